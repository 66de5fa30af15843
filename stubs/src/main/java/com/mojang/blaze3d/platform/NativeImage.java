// Stand-in for Minecraft's NativeImage: width*height RGBA pixels in native memory.
package com.mojang.blaze3d.platform;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private long pointer;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4L;
        this.pointer = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPointer() {
        return pointer;
    }

    @Override
    public void close() {
        MemoryUtil.nmemFree(pointer);
        pointer = 0L;
    }
}
