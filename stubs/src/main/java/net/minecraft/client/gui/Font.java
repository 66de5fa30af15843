// Stand-in for Minecraft's Font: text measured and drawn with a 9 px AWT font.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

public class Font {

    final java.awt.Font awt = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    public int width(String text) {
        return (int) Math.ceil(awt.getStringBounds(text, new FontRenderContext(null, false, false)).getWidth());
    }
}
