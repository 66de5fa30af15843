// Stand-in for Minecraft's client main: opens the sound device, then the credits, and runs the game
// loop (20 ticks a second, a frame every 10 ms) until no screen is open.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

public final class Main {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int width = 854;
        int height = 480;
        float master = 1.0f;
        boolean poem = true;
        long timeoutMs = 60_000L;
        List<String[]> keys = new ArrayList<>();
        List<String[]> screenshots = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--width" -> width = Integer.parseInt(value);
                case "--height" -> height = Integer.parseInt(value);
                case "--master" -> master = Float.parseFloat(value);
                case "--credits" -> poem = !value.equals("menu");
                case "--key" -> keys.add(value.split("@"));
                case "--screenshot" -> screenshots.add(value.split("@(?=\\d+$)"));
                case "--timeout" -> timeoutMs = Long.parseLong(value) * 1000L;
                // Any option this stub does not know stops the start with an exception, whereas
                // the real client parser lets unrecognized arguments through.
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }

        Minecraft mc = new Minecraft(width, height);
        long device = openSound();
        mc.options.setSoundSourceVolume(SoundSource.MASTER, master);
        mc.getMusicManager().startPlaying();
        mc.gui.setScreen(new WinScreen(poem, () -> {
            System.out.println("Credits finished - back to the game");
            mc.gui.setScreen(null);
        }));

        BufferedImage window = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window, mc.getTextureManager());
        long start = System.currentTimeMillis();
        long ticks = 0L;
        // The stub leaves the loop once no screen is open or the time runs out, whereas the real
        // client keeps running with no screen until it is stopped.
        while (mc.gui.screen != null) {
            long now = System.currentTimeMillis() - start;
            if (now > timeoutMs) {
                System.out.println("Timeout - screen still open: " + mc.gui.screen.getClass().getName());
                break;
            }
            for (String[] key : List.copyOf(keys)) {
                if (mc.gui.screen != null && Long.parseLong(key[1]) <= now) {
                    keys.remove(key);
                    mc.gui.screen.keyPressed(new KeyEvent(Integer.parseInt(key[0])));
                }
            }
            for (; ticks * 50L <= now && mc.gui.screen != null; ticks++) {
                mc.gui.screen.tick();
            }
            if (mc.gui.screen == null) {
                break;
            }
            graphics.fill(0, 0, width, height, 0xFF000000);
            // The mouse is always given as 0,0 and the partial tick as 0, where the real client
            // passes the cursor position and the fraction of a tick gone by.
            mc.gui.screen.extractRenderState(graphics, 0, 0, 0.0f);
            for (String[] shot : List.copyOf(screenshots)) {
                if (Long.parseLong(shot[1]) <= now) {
                    screenshots.remove(shot);
                    ImageIO.write(window, "png", new File(shot[0]));
                }
            }
            Thread.sleep(10L);
        }
        if (device != 0L) {
            long context = ALC10.alcGetCurrentContext();
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
        }
    }

    /** Opens the OpenAL device and context as the sound engine does at start; 0 when there is none. */
    private static long openSound() {
        try {
            long device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                System.out.println("Sound engine: no OpenAL device - playing without sound");
                return 0L;
            }
            ALCCapabilities caps = ALC.createCapabilities(device);
            ALC10.alcMakeContextCurrent(ALC10.alcCreateContext(device, (IntBuffer) null));
            AL.createCapabilities(caps);
            return device;
        } catch (Throwable t) {
            System.out.println("Sound engine could not start: " + t);
            return 0L;
        }
    }
}
