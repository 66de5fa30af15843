package net.brabevel.endcreditsvideo.video;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.brabevel.endcreditsvideo.EndCreditsVideoClient;

/**
 * GPU-side copy of the current frame, held in a Minecraft DynamicTexture so it
 * can be drawn with a GuiGraphicsExtractor blit.
 * <p>
 * All methods belong to the render thread.
 */
final class VideoTexture implements AutoCloseable {

    private final Identifier id;
    private final DynamicTexture texture;

    VideoTexture(int width, int height) {
        // The texture is exactly the video size, so one frame copy of width*height*4 bytes fills
        // its pixel image.
        this.texture = new DynamicTexture(() -> "endcreditsvideo_frame", width, height, true);
        // The id is fixed, so only one VideoTexture can be registered under it at a time.
        this.id = Identifier.fromNamespaceAndPath(EndCreditsVideoClient.MOD_ID, "video_frame");
        Minecraft.getInstance().getTextureManager().register(this.id, this.texture);
    }

    Identifier id() {
        return id;
    }

    /** Copies the newest frame into the texture. @return false if no image or no new frame is available. */
    boolean update(VideoPlayer player) {
        NativeImage image = texture.getPixels();
        if (image == null) {
            return false;
        }
        if (player.copyLatestFrameTo(image.getPointer())) {
            // Uploads the whole image to the GPU, and only after a new frame was copied.
            texture.upload();
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        Minecraft.getInstance().getTextureManager().release(this.id);
    }
}
