// Stand-in for Minecraft's client: the window size, the GUI and the managers the screens use.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;

public final class Minecraft {

    private static Minecraft instance;

    public final int width;
    public final int height;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    private final TextureManager textureManager = new TextureManager();
    private final MusicManager musicManager = new MusicManager();

    public Minecraft(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }
}
