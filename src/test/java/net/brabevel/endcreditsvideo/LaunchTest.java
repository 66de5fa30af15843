package net.brabevel.endcreditsvideo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as the player meets it: the README's start command in a child JVM, with the mixin woven by Mixin. */
class LaunchTest {

    static final String VIDEO_SCREEN = "Screen opened: net.brabevel.endcreditsvideo.video.VideoCreditsScreen";
    static final String FINISHED = "Credits finished - back to the game";

    @TempDir
    static Path temp;
    /** The End credits with a 1 s video, volume 2 over a blue background, recorded to a wave file. */
    static String endRun;

    @BeforeAll
    static void playEndCredits() throws Exception {
        endRun = launch("end", "{\"volume\": 2.0, \"backgroundColor\": \"#0000FF\"}", 1.0, true,
                "--credits", "end", "--screenshot", temp.resolve("end/shot.png") + "@500");
    }

    /** Starts the game in temp/name with that config and, when seconds > 0, a video at the default path. */
    static String launch(String name, String config, double seconds, boolean audio, String... args) throws Exception {
        Path gameDir = temp.resolve(name);
        Files.createDirectories(gameDir.resolve("config/endcreditsvideo"));
        if (config != null) {
            Files.writeString(gameDir.resolve("config/endcreditsvideo.json"), config);
        }
        if (seconds > 0) {
            TestVideos.write(gameDir.resolve("config/endcreditsvideo/credits.mp4"), 64, 48, seconds, audio);
        }
        Path alConf = Files.writeString(gameDir.resolve("al.conf"),
                "[general]\ndrivers=wave\nsample-type=int16\n[wave]\nfile=" + gameDir.resolve("out.wav") + "\n");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes" + File.pathSeparator + "target/lib/*", "net.fabricmc.loader.launch.ClientLauncher",
                "--gameDir", gameDir.toString(), "--timeout", "20"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().remove("ALSOFT_DRIVERS");
        builder.environment().put("ALSOFT_CONF", alConf.toString());
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
        assertFalse(out.contains("Timeout"), out);
        return out;
    }

    @Test
    void modStartWritesConfigAndFolderThenVanillaCreditsWithoutVideo() throws Exception {
        String out = launch("start", "{\"volume\": 5, \"enabled\": true}", 0, false, "--key", "256@500");
        Path gameDir = temp.resolve("start");
        JsonObject cfg = JsonParser.parseString(Files.readString(gameDir.resolve("config/endcreditsvideo.json")))
                .getAsJsonObject();
        assertEquals(11, cfg.size());
        assertEquals(2.0, cfg.get("volume").getAsDouble());
        assertEquals("#000000", cfg.get("backgroundColor").getAsString());
        assertTrue(Files.isDirectory(gameDir.resolve("config/endcreditsvideo")));
        assertTrue(out.contains("Video file: " + gameDir.resolve("config/endcreditsvideo/credits.mp4")), out);
        assertTrue(out.contains("Credits video not found"), out);
        assertTrue(out.contains("Screen opened: net.minecraft.client.gui.screens.WinScreen\n" + FINISHED), out);
    }

    @Test
    void endCreditsOpenTheVideo() {
        assertTrue(endRun.contains("Credits type: End credits"), endRun);
        assertTrue(endRun.contains(VIDEO_SCREEN), endRun);
        assertFalse(endRun.contains("Screen opened: net.minecraft.client.gui.screens.WinScreen"), endRun);
    }

    @Test
    void menuCreditsOpenTheVideo() throws Exception {
        String out = launch("menu", "{\"replaceEndCredits\": false}", 1.0, false, "--credits", "menu");
        assertTrue(out.contains("Credits type: menu credits"), out);
        assertTrue(out.contains(VIDEO_SCREEN), out);
    }

    @Test
    void playbackDrawsTheFrameWithHintStopsMusicAndPlaysSoundAtVolume() throws Exception {
        BufferedImage shot = ImageIO.read(temp.resolve("end/shot.png").toFile());
        assertEquals(0xFF0000FF, shot.getRGB(50, 240)); // background left of the fitted 640x480 picture
        assertEquals('R', TestVideos.dominant(shot.getRGB(427, 300)));
        assertEquals('G', TestVideos.dominant(shot.getRGB(427, 30)));
        boolean hint = false;
        for (int x = 760; x < 854; x++) {
            for (int y = 462; y < 476; y++) {
                hint |= (shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
            }
        }
        assertTrue(hint, "skip hint");
        assertTrue(endRun.contains("Music stopped"), endRun);

        launch("quiet", "{\"volume\": 0.5}", 1.0, true, "--credits", "end");
        double loud = rms(temp.resolve("end/out.wav"));
        double quiet = rms(temp.resolve("quiet/out.wav"));
        assertTrue(quiet > 100 && loud > quiet * 1.5, loud + " vs " + quiet);
    }

    @Test
    void naturalEndRunsTheCallbackOnce() {
        int first = endRun.indexOf(FINISHED);
        assertTrue(first > endRun.indexOf(VIDEO_SCREEN), endRun);
        assertEquals(first, endRun.lastIndexOf(FINISHED), endRun);
    }

    @Test
    void escapeSkipsTheVideo() throws Exception {
        String out = launch("skip", null, 3.0, false, "--key", "256@300",
                "--screenshot", temp.resolve("skip/late.png") + "@2000");
        assertTrue(out.contains(VIDEO_SCREEN + "\n") && out.contains(FINISHED), out);
        assertFalse(Files.exists(temp.resolve("skip/late.png")));
    }

    /** Root mean square of the 16-bit samples after the wave file's "data" tag. */
    static double rms(Path wave) throws Exception {
        byte[] bytes = Files.readAllBytes(wave);
        int data = new String(bytes, 0, 200, "ISO-8859-1").indexOf("data") + 8;
        ByteBuffer samples = ByteBuffer.wrap(bytes, data, bytes.length - data).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int n = 0;
        for (; samples.remaining() >= 2; n++) {
            double s = samples.getShort();
            sum += s * s;
        }
        return Math.sqrt(sum / n);
    }
}
