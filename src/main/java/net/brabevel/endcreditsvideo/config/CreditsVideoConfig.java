package net.brabevel.endcreditsvideo.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.brabevel.endcreditsvideo.EndCreditsVideoClient;

/**
 * Config file: config/endcreditsvideo.json. Every field of this class is part
 * of the player-facing config format.
 */
public final class CreditsVideoConfig {

    /**
     * How the video is fitted into the screen.
     * <ul>
     *   <li>{@code FIT} - whole video visible, bars may appear</li>
     *   <li>{@code FILL} - fills the screen, cropping parts of the picture</li>
     *   <li>{@code STRETCH} - squashes/stretches to fit exactly (distorts)</li>
     * </ul>
     */
    public enum FitMode { FIT, FILL, STRETCH }

    /** Master switch for the whole mod. */
    public boolean enabled = true;

    /**
     * Path to the credits video. Absolute, or relative to the game
     * directory. Formats: everything FFmpeg can decode.
     */
    public String videoPath = "config/endcreditsvideo/credits.mp4";

    /** Volume of the video audio in addition to the Master volume (0.0 - 2.0). */
    public double volume = 1.0;

    /** How the video is fitted to the screen: FIT, FILL or STRETCH. */
    public String fitMode = "FIT";

    /** Replace the End credits with the video. */
    public boolean replaceEndCredits = true;

    /** Replace the main-menu credits with the video. */
    public boolean replaceMenuCredits = true;

    /** Allow skipping the video by pressing ESC. */
    public boolean allowSkip = true;

    /** Show a "Press ESC to skip" hint in the corner while playing. */
    public boolean showSkipHint = true;

    /** Loop the video instead of finishing after the first run. */
    public boolean loop = false;

    /** Largest width the video is PLAYED in; larger videos are scaled down. */
    public int maxWidth = 1280;

    /** Background color as "#RRGGBB" (visible with bars and before the first frame). */
    public String backgroundColor = "#000000";

    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("endcreditsvideo.json");
    }

    /** Loads all values from the config file - defaults plus file. */
    public static CreditsVideoConfig load() {
        Path path = file();
        CreditsVideoConfig cfg = new CreditsVideoConfig();
        boolean safeToWrite = true; // missing file: writing creates it with all defaults
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // An empty file yields null, and the defaults stay. Fields missing from the file
                // keep their initializer values.
                CreditsVideoConfig read = GSON.fromJson(reader, CreditsVideoConfig.class);
                if (read != null) {
                    cfg = read;
                }
            } catch (IOException | JsonParseException e) {
                // Do NOT overwrite an unreadable file - it may be a typo the player can fix.
                safeToWrite = false;
                EndCreditsVideoClient.LOGGER.warn("Could not read {} - using defaults for now: {}",
                        path, e.getMessage());
            }
        }
        // Runs even when the file was unreadable. Example: volume 3.5 becomes 2.0 and maxWidth 100
        // becomes 160.
        cfg.sanitize();
        if (safeToWrite) {
            cfg.save(); // keeps the file up to date with sanitized values and new fields
        }
        return cfg;
    }

    /** Saves the current values. */
    public void save() {
        try (Writer writer = Files.newBufferedWriter(file())) {
            GSON.toJson(this, writer);
        } catch (IOException e) {
            EndCreditsVideoClient.LOGGER.warn("Could not write {}", file(), e);
        }
    }

    /**
     * A blank or null path falls back to the default. Volume is clamped to 0.0..2.0 and maxWidth
     * to 160..3840. backgroundColor is only null-checked here; bad hex is handled in
     * backgroundArgb.
     */
    private void sanitize() {
        if (videoPath == null || videoPath.isBlank()) {
            videoPath = "config/endcreditsvideo/credits.mp4";
        }
        volume = Math.max(0.0, Math.min(2.0, volume));
        maxWidth = Math.max(160, Math.min(3840, maxWidth));
        if (backgroundColor == null) {
            backgroundColor = "#000000";
        }
        // fit() rewrites an unknown or null fitMode to "FIT", so the next save stores a valid
        // value.
        fit(); // normalizes fitMode
    }

    /** Resolves videoPath (relative paths against the game directory). */
    public Path resolveVideo() {
        Path p = Paths.get(videoPath);
        // Relative paths resolve against the game directory, not the config directory. The default
        // becomes <gameDir>/config/endcreditsvideo/credits.mp4.
        if (!p.isAbsolute()) {
            p = FabricLoader.getInstance().getGameDir().resolve(videoPath);
        }
        return p.normalize();
    }

    /**
     * Case and surrounding spaces are ignored, so " fill " gives FILL. Any failure, null included,
     * resets the field to "FIT".
     */
    public FitMode fit() {
        try {
            return FitMode.valueOf(fitMode.trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            fitMode = "FIT";
            return FitMode.FIT;
        }
    }

    /** backgroundColor as ARGB int - alpha always opaque, also for invalid input. */
    public int backgroundArgb() {
        try {
            String s = backgroundColor.trim();
            if (s.startsWith("#")) {
                s = s.substring(1);
            }
            // Example: "#1A2B3C" gives 0xFF1A2B3C. The mask keeps only the low 24 bits, so alpha
            // is always forced to opaque. Input that does not parse falls back to opaque black.
            return 0xFF000000 | (Integer.parseInt(s, 16) & 0x00FFFFFF);
        } catch (Exception e) {
            return 0xFF000000;
        }
    }
}
