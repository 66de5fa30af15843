// Stand-in for Minecraft's Gui: the screen that is open.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {

    private final Minecraft minecraft;
    public Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            System.out.println("Screen opened: " + screen.getClass().getName());
            screen.init(minecraft, minecraft.width, minecraft.height);
        }
    }
}
