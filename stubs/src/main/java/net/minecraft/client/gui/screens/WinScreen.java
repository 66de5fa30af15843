// Stand-in for Minecraft's WinScreen: the vanilla credits, with the End poem first when poem is true.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class WinScreen extends Screen {

    private final boolean poem;
    private final Runnable onFinished;

    public WinScreen(boolean poem, Runnable onFinished) {
        super(Component.literal("Credits"));
        this.poem = poem;
        this.onFinished = onFinished;
    }

    @Override
    public void onClose() {
        onFinished.run();
    }
}
