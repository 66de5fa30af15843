package net.brabevel.endcreditsvideo.video;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.brabevel.endcreditsvideo.EndCreditsVideoClient;
import net.brabevel.endcreditsvideo.config.CreditsVideoConfig;

/**
 * Full-screen video playback, drawn through {@link GuiGraphicsExtractor#blit}
 * from a dynamic texture that receives the newest decoded frame.
 */
public final class VideoCreditsScreen extends Screen {

    private static final String HINT = "Press ESC to skip";

    private final VideoPlayer player;
    private final Runnable onFinished;
    private final CreditsVideoConfig cfg;
    /**
     * Resolved once, so a later change to cfg.fitMode does not affect an open screen.
     */
    private final CreditsVideoConfig.FitMode fit;

    private VideoTexture texture;
    private boolean hasFrame;
    private boolean done;
    private long openedAtMs;

    VideoCreditsScreen(VideoPlayer player, Runnable onFinished, CreditsVideoConfig cfg) {
        super(Component.empty());
        this.player = player;
        this.onFinished = onFinished;
        this.cfg = cfg;
        this.fit = cfg.fit();
    }

    @Override
    protected void init() {
        // init runs again on every resize. The guard keeps one texture and one decoder start per
        // screen.
        if (texture == null) {
            texture = new VideoTexture(player.width(), player.height());
            openedAtMs = System.currentTimeMillis();
            player.start();
        }
    }

    @Override
    public void tick() {
        // No music must play over the video.
        Minecraft.getInstance().getMusicManager().stopPlaying();
        // A failure ends the screen the same way as a natural end, so the game continues after a
        // broken video.
        if (player.isFinished() || player.hasFailed()) {
            finish();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Volume setting is read live: a change in the Options applies immediately.
        float master = Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER);
        // Example: volume 1.5 with Master at 0.6 gives a gain of 0.9.
        player.setVolume((float) (cfg.volume * master));

        // Frame -> GPU. Only blit once a frame has arrived; otherwise background only.
        if (texture != null && texture.update(player)) {
            hasFrame = true;
        }

        // Background (also visible in the bars when fitting, and before the first frame).
        graphics.fill(0, 0, this.width, this.height, cfg.backgroundArgb());

        if (hasFrame) {
            drawVideo(graphics);
        }

        // Hint in the corner, fading out between 3 and 4 seconds.
        if (cfg.showSkipHint && cfg.allowSkip) {
            long elapsed = System.currentTimeMillis() - openedAtMs;
            if (elapsed < 4000L) {
                // Example: at 3500 ms alpha is 255*500/1000 = 127. At 3970 ms it is 7, under the
                // cutoff of 8, so nothing is drawn.
                int alpha = elapsed < 3000L ? 255 : (int) (255L * (4000L - elapsed) / 1000L);
                if (alpha > 8) {
                    int x = this.width - this.font.width(HINT) - 6;
                    graphics.text(this.font, Component.literal(HINT), x, this.height - 14,
                            (alpha << 24) | 0xFFFFFF);
                }
            }
        }

    }

    private void drawVideo(GuiGraphicsExtractor graphics) {
        int vw = player.width();
        int vh = player.height();
        int dw;
        int dh;
        switch (fit) {
            case STRETCH -> {
                dw = this.width;
                dh = this.height;
            }
            case FILL -> {
                // FILL uses the larger ratio. A 1280x720 video on an 800x800 screen becomes
                // 1422x800, drawn at x = -311.
                float s = Math.max((float) this.width / vw, (float) this.height / vh);
                dw = Math.round(vw * s);
                dh = Math.round(vh * s);
            }
            default -> { // FIT
                // FIT uses the smaller ratio. The same video on 800x800 becomes 800x450, drawn at
                // y = 175.
                float s = Math.min((float) this.width / vw, (float) this.height / vh);
                dw = Math.round(vw * s);
                dh = Math.round(vh * s);
            }
        }
        int x = (this.width - dw) / 2;
        int y = (this.height - dh) / 2;
        boolean crop = fit == CreditsVideoConfig.FitMode.FILL;
        if (crop) {
            // Clips the parts of a FILL image that extend past the screen edges.
            graphics.enableScissor(0, 0, this.width, this.height);
        }
        // Full uv range; the texture itself is exactly the video size.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture.id(), x, y,
                0.0f, 0.0f, dw, dh, vw, vh, vw, vh);
        if (crop) {
            graphics.disableScissor();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        EndCreditsVideoClient.LOGGER.info("[EndCreditsVideo] Key pressed: {}", event.key());
        super.keyPressed(event); // -> onClose() on ESC when allowed
        // Every key is consumed, so no key press passes through this screen during playback.
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return cfg.allowSkip;
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public boolean isPauseScreen() {
        return true; // game is paused while the video runs
    }

    /**
     * Frees nothing itself. The player and texture are released in removed.
     */
    private void finish() {
        if (done) {
            return; // idempotent: natural end, skip and close can overlap
        }
        done = true;
        onFinished.run(); // continue like the vanilla credits would
    }

    @Override
    public void removed() {
        // Runs whenever this screen is swapped out, whether by skip, natural end or anything else.
        player.close();
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }
}
