package net.brabevel.endcreditsvideo.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.brabevel.endcreditsvideo.TestVideos;
import net.brabevel.endcreditsvideo.config.CreditsVideoConfig;
import net.brabevel.endcreditsvideo.config.CreditsVideoConfig.FitMode;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryUtil;

/** The rules the jobs rest on, in this JVM: config, the replacement's fallbacks, the player and the screen. */
class RulesTest {

    @TempDir
    Path gameDir;
    Path video;

    @BeforeEach
    void setUp() {
        FabricLoader.init(gameDir);
        video = gameDir.resolve("config/endcreditsvideo/credits.mp4");
    }

    void config(String json) throws Exception {
        Files.createDirectories(video.getParent());
        Files.writeString(CreditsVideoConfig.file(), json);
    }

    Screen replace(boolean poem, Runnable onFinished) {
        return CreditsReplacer.tryReplace(new WinScreen(poem, onFinished));
    }

    @Test
    void playerConfigIsReadAtEachCreditsOpeningWithRelativePath() throws Exception {
        config("{\"videoPath\": \"clips/credits.mp4\", \"volume\": 9}");
        Files.createDirectories(gameDir.resolve("clips"));
        TestVideos.write(gameDir.resolve("clips/credits.mp4"), 64, 48, 0.2, false);
        Screen screen = replace(true, () -> {});
        assertInstanceOf(VideoCreditsScreen.class, screen);
        screen.removed();
        assertTrue(Files.readString(CreditsVideoConfig.file()).contains("\"volume\": 2.0"));
        config("{\"videoPath\": \"clips/credits.mp4\", \"enabled\": false}");
        assertNull(replace(true, () -> {}));
    }

    @Test
    void configClampsParsesAndFallsBack() throws Exception {
        config("{\"volume\": 3.5, \"maxWidth\": 100, \"fitMode\": \" fill \", \"videoPath\": \" \","
                + " \"backgroundColor\": \"#1A2B3C\"}");
        CreditsVideoConfig cfg = CreditsVideoConfig.load();
        assertEquals(2.0, cfg.volume);
        assertEquals(160, cfg.maxWidth);
        assertEquals(FitMode.FILL, cfg.fit());
        assertEquals(video, cfg.resolveVideo());
        assertEquals(0xFF1A2B3C, cfg.backgroundArgb());

        config("{\"volume\": -1, \"maxWidth\": 5000, \"fitMode\": \"zoom\", \"backgroundColor\": \"#12345G\","
                + " \"videoPath\": \"/videos/end.mp4\"}");
        cfg = CreditsVideoConfig.load();
        assertEquals(0.0, cfg.volume);
        assertEquals(3840, cfg.maxWidth);
        assertEquals(FitMode.FIT, cfg.fit());
        assertTrue(Files.readString(CreditsVideoConfig.file()).contains("\"fitMode\": \"FIT\""));
        assertEquals(0xFF000000, cfg.backgroundArgb());
        assertEquals(Path.of("/videos/end.mp4"), cfg.resolveVideo());

        config("{\"volume\": 1.5,");
        cfg = CreditsVideoConfig.load();
        assertEquals(1.0, cfg.volume);
        assertEquals("{\"volume\": 1.5,", Files.readString(CreditsVideoConfig.file()));
    }

    @Test
    void vanillaCreditsStayWhenReplacementIsNotPossible() throws Exception {
        config("{}");
        TestVideos.write(video, 64, 48, 0.2, false);
        config("{\"enabled\": false}");
        assertNull(replace(true, () -> {}));
        config("{\"replaceEndCredits\": false}");
        assertNull(replace(true, () -> {}));
        config("{\"replaceMenuCredits\": false}");
        assertNull(replace(false, () -> {}));
        config("{\"videoPath\": \"missing.mp4\"}");
        assertNull(replace(true, () -> {}));
        Files.writeString(video, "not a video");
        config("{}");
        assertNull(replace(true, () -> {}));
    }

    @Test
    void playerScalesDownToEvenSizeNeverUpAndLoops() throws Exception {
        Files.createDirectories(video.getParent());
        VideoPlayer player = VideoPlayer.open(TestVideos.write(video, 330, 150, 0.2, false), 160, false);
        assertEquals(160, player.width());
        assertEquals(72, player.height());
        player.close();

        TestVideos.write(video, 64, 48, 0.4, false);
        VideoPlayer once = VideoPlayer.open(video, 1280, false);
        VideoPlayer looping = VideoPlayer.open(video, 1280, true);
        assertEquals(64, looping.width());
        assertEquals(48, looping.height());
        once.start();
        looping.start();
        Thread.sleep(1500);
        long frame = MemoryUtil.nmemAlloc(64 * 48 * 4);
        assertTrue(looping.copyLatestFrameTo(frame));
        assertFalse(looping.isFinished());
        assertTrue(once.isFinished());
        looping.close();
        once.close();
        MemoryUtil.nmemFree(frame);
    }

    @Test
    void fitFillAndStretchPlaceTheVideo() throws Exception {
        Minecraft mc = new Minecraft(854, 240);
        config("{}");
        TestVideos.write(video, 64, 48, 2.0, false);
        // Samples left bar, centre and top centre: a 64x48 video with its top sixth green, the rest red.
        for (String[] expected : new String[][] {{"FIT", "BRG"}, {"FILL", "RRR"}, {"STRETCH", "RRG"}}) {
            config("{\"fitMode\": \"" + expected[0] + "\", \"backgroundColor\": \"#0000FF\", \"showSkipHint\": false}");
            mc.gui.setScreen(replace(true, () -> {}));
            Thread.sleep(400);
            BufferedImage window = new BufferedImage(854, 240, BufferedImage.TYPE_INT_ARGB);
            mc.gui.screen.extractRenderState(new GuiGraphicsExtractor(window, mc.getTextureManager()), 0, 0, 0);
            String seen = "" + TestVideos.dominant(window.getRGB(100, 120)) + TestVideos.dominant(window.getRGB(427, 120))
                    + TestVideos.dominant(window.getRGB(427, 20));
            assertEquals(expected[1], seen, expected[0]);
            mc.gui.setScreen(null);
        }
        assertNull(mc.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("endcreditsvideo", "video_frame")));
    }

    @Test
    void escapeSkipsOnlyWhenAllowedAndEveryKeyIsSwallowed() throws Exception {
        config("{}");
        TestVideos.write(video, 64, 48, 0.2, false);
        for (boolean allowSkip : new boolean[] {false, true}) {
            config("{\"allowSkip\": " + allowSkip + "}");
            AtomicInteger finished = new AtomicInteger();
            Screen screen = replace(true, finished::incrementAndGet);
            assertTrue(screen.keyPressed(new KeyEvent(65)));
            assertTrue(screen.keyPressed(new KeyEvent(256)));
            assertTrue(screen.keyPressed(new KeyEvent(256)));
            assertEquals(allowSkip ? 1 : 0, finished.get());
            screen.removed();
        }
    }
}
