// Stand-in for Minecraft's SoundSource: the volume sliders.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER
}
