// Stand-in for Minecraft's MusicManager: whether music plays.
package net.minecraft.client.sounds;

public class MusicManager {

    private boolean playing;

    public void startPlaying() {
        playing = true;
    }

    public void stopPlaying() {
        if (playing) {
            playing = false;
            System.out.println("Music stopped");
        }
    }
}
