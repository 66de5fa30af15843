// Stand-in for Minecraft's GuiGraphicsExtractor and renderer: draws straight into the window image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {

    private final Graphics2D graphics;
    private final TextureManager textures;

    public GuiGraphicsExtractor(BufferedImage window, TextureManager textures) {
        this.graphics = window.createGraphics();
        this.textures = textures;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** y is the top of the text line. */
    public void text(Font font, Component text, int x, int y, int argb) {
        graphics.setFont(font.awt);
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text.getString(), x, y + font.awt.getSize());
    }

    /** Draws the texture's uploaded pixels u,v .. u+uWidth,v+vHeight scaled into x,y .. x+width,y+height. */
    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage texture = textures.getTexture(id).uploaded();
        float sx = (float) texture.getWidth() / textureWidth;
        float sy = (float) texture.getHeight() / textureHeight;
        graphics.drawImage(texture, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + uWidth) * sx), Math.round((v + vHeight) * sy), null);
    }

    /**
     * Sets the clip outright, whereas Minecraft intersects a new scissor with any enclosing one
     * and disableScissor pops only the innermost, so nested scissors behave differently in this
     * stub.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        graphics.setClip(null);
    }
}
