package net.brabevel.endcreditsvideo.video;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.WinScreen;
import net.brabevel.endcreditsvideo.EndCreditsVideoClient;
import net.brabevel.endcreditsvideo.config.CreditsVideoConfig;

/**
 * Decides when a vanilla credits screen should be replaced by the video
 * screen - only while a readable video file exists. In every other case the
 * original {@link WinScreen} stays untouched, so vanilla credits keep working
 * (disabled in config, missing callback, missing file, video that cannot be
 * opened).
 */
public final class CreditsReplacer {

    private CreditsReplacer() {}

    public static Screen tryReplace(WinScreen original) {
        // Reloaded on every credits opening, so edits to the file apply without a restart. A
        // readable file is also rewritten here.
        CreditsVideoConfig cfg = CreditsVideoConfig.load();
        EndCreditsVideoClient.LOGGER.info("Credits screen opening - checking for video (enabled={})", cfg.enabled);
        if (!cfg.enabled) {
            return null;
        }
        // If the flag cannot be read, this counts as End credits, so replaceEndCredits decides.
        boolean endCredits = readPoemFlag(original);
        EndCreditsVideoClient.LOGGER.info("Credits type: {}", endCredits ? "End credits" : "menu credits");
        if (endCredits ? !cfg.replaceEndCredits : !cfg.replaceMenuCredits) {
            EndCreditsVideoClient.LOGGER.info("Replacement for this credits type is turned off in the config");
            return null;
        }
        // Without the callback the video screen could not continue the game when it ends, so
        // vanilla credits are kept.
        Runnable onFinished = readOnFinished(original);
        if (onFinished == null) {
            EndCreditsVideoClient.LOGGER.warn("Could not read the credits finish callback - showing vanilla credits");
            return null;
        }
        Path file = cfg.resolveVideo();
        // Checked before opening, so a missing file only logs a warning instead of reaching
        // FFmpeg.
        if (!Files.isRegularFile(file)) {
            EndCreditsVideoClient.LOGGER.warn("Credits video not found at {} - showing vanilla credits", file);
            return null;
        }
        EndCreditsVideoClient.LOGGER.info("Opening credits video {}", file);
        // From here on the player holds an open grabber. VideoCreditsScreen.removed closes it.
        VideoPlayer player = VideoPlayer.open(file, cfg.maxWidth, cfg.loop);
        if (player == null) {
            EndCreditsVideoClient.LOGGER.warn("Video could not be opened - showing vanilla credits");
            return null;
        }
        EndCreditsVideoClient.LOGGER.info("Replacing credits with video ({}x{})", player.width(), player.height());
        return new VideoCreditsScreen(player, onFinished, cfg);
    }

    /** The finish callback of the credits screen: its first non-static Runnable field. */
    private static Runnable readOnFinished(WinScreen screen) {
        try {
            // Only fields declared on WinScreen itself are searched, not inherited ones. Static
            // Runnables are skipped.
            for (Field f : WinScreen.class.getDeclaredFields()) {
                if (f.getType() == Runnable.class && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return (Runnable) f.get(screen);
                }
            }
            return null;
        } catch (Throwable t) {
            EndCreditsVideoClient.LOGGER.warn("Reflection on WinScreen failed", t);
            return null;
        }
    }

    /** "poem" flag marks the End credits; default true (End credits) if it cannot be read. */
    private static boolean readPoemFlag(WinScreen screen) {
        try {
            // Looked up by this exact name. If no such field exists, the catch returns true.
            Field f = WinScreen.class.getDeclaredField("poem");
            f.setAccessible(true);
            return f.getBoolean(screen);
        } catch (Throwable t) {
            return true;
        }
    }
}
