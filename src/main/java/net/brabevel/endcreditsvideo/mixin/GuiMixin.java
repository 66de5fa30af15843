package net.brabevel.endcreditsvideo.mixin;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.WinScreen;
import net.brabevel.endcreditsvideo.EndCreditsVideoClient;
import net.brabevel.endcreditsvideo.video.CreditsReplacer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Intercepts screen swaps through {@code Gui.setScreen} and swaps the credits
 * screen for the video screen when possible.
 */
@Mixin(Gui.class)
public abstract class GuiMixin {

    /**
     * Rewrites the setScreen argument at method entry, so setScreen goes on to open the returned
     * screen. Returning the argument unchanged keeps vanilla behavior.
     */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen endcreditsvideo$replaceCredits(Screen screen) {
        // Log every screen swap to help diagnose whether the credits arrive here.
        if (screen != null) {
            EndCreditsVideoClient.LOGGER.info("[EndCreditsVideo] Opening screen: {}", screen.getClass().getName());
        }
        if (screen instanceof WinScreen win) {
            // null means no replacement is possible, and the WinScreen opens as usual.
            Screen replacement = CreditsReplacer.tryReplace(win);
            if (replacement != null) {
                return replacement;
            }
        }
        return screen;
    }
}
