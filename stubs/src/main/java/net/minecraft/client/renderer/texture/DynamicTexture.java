// Stand-in for Minecraft's DynamicTexture: a pixel image and its uploaded copy, which the stand-in
// renderer draws from.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

import org.lwjgl.system.MemoryUtil;

public class DynamicTexture implements AutoCloseable {

    private NativeImage pixels;
    private final BufferedImage uploaded;

    /**
     * The label is ignored here, unlike Minecraft, which names its GPU texture with it.
     */
    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        this.uploaded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Copies the RGBA pixels to the image that blit draws. */
    public void upload() {
        // Minecraft uploads to the GPU; this stub fills a BufferedImage instead.
        int width = pixels.getWidth();
        int height = pixels.getHeight();
        ByteBuffer rgba = MemoryUtil.memByteBuffer(pixels.getPointer(), width * height * 4);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba.get(i * 4 + 3) & 0xFF) << 24 | (rgba.get(i * 4) & 0xFF) << 16
                    | (rgba.get(i * 4 + 1) & 0xFF) << 8 | (rgba.get(i * 4 + 2) & 0xFF);
        }
        uploaded.setRGB(0, 0, width, height, argb, 0, width);
    }

    public BufferedImage uploaded() {
        return uploaded;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
