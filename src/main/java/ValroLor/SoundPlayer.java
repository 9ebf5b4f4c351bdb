/*
 * Plays short sound clips from one pack entry through the device Sound API. load reads the entry
 * as a skipped int, a clip count, then each clip as a length and its bytes; play builds a new
 * Sound from one clip, and the listener releases each Sound when event 1 arrives.
 */
package ValroLor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundPlayer implements SoundListener {

    private static Sound sound;
    private static byte[][] samples;
    private static int count;
    private static SoundPlayer instance;

    public SoundPlayer() {
    }

    public void soundStateChanged(Sound p, int event) {
        switch (event) {
            case 1:
                p.release();
                // Cleared only when the finished Sound is still the latest one, so a newer clip
                // keeps its reference.
                if (p == sound)
                    sound = null;
                break;
            default:
                break;
        }
    }

    public static void load(int id) {

        instance = new SoundPlayer();
        PackReader packer = PackReader.open(id);
        packer.readInt();
        samples = new byte[packer.readInt()][0];
        int len;
        for (int i = 0; i < samples.length; i++) {
            len = packer.readInt();
            samples[i] = new byte[len];
            for (int j = 0; j < samples[i].length; j++) {
                samples[i][j] = packer.readByte();
            }

        }
    }

    public static void play(int id) {

        // load must have run first; the previous Sound is replaced without being stopped here.
        sound = new Sound(samples[id], 1);
        sound.setSoundListener(instance);
        sound.play(1);
    }

    public static void stop() {
        if (sound != null) {

            sound.stop();
        }
    }

    public static void unload() {
        stop();
        instance = null;
        sound = null;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = null;
        }
        samples = null;
    }
}
