/*
 * Client startup loads and sanitizes the config, creates the config/endcreditsvideo folder, and
 * logs where the credits video is expected.
 */
package net.brabevel.endcreditsvideo;

import java.io.IOException;
import java.nio.file.Files;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.brabevel.endcreditsvideo.config.CreditsVideoConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EndCreditsVideoClient implements ClientModInitializer {

    public static final String MOD_ID = "endcreditsvideo";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        // load() also rewrites the JSON file with sanitized values unless the existing file could
        // not be parsed.
        CreditsVideoConfig cfg = CreditsVideoConfig.load();
        try {
            // The default videoPath points into this folder, so a player can drop credits.mp4
            // here.
            Files.createDirectories(FabricLoader.getInstance().getConfigDir().resolve(MOD_ID));
        } catch (IOException e) {
            // A failure is only logged, and the missing video later falls back to vanilla credits.
            LOGGER.warn("Could not create config/{} folder", MOD_ID, e);
        }
        LOGGER.info("End Credits Video ready. Video file: {}", cfg.resolveVideo());
    }
}
