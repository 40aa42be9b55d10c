/*
 * Loads six WAV clips from the application's resources into prefetched media players kept in
 * static arrays, so the static play, stop and close methods work once one SoundPlayer has been
 * built. A sound is chosen by its index in soundNames, and mimeTypes and players line up with it
 * by the same index.
 */
package cn.com.brironor;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static String[] soundNames = new String[] { "select.wav", "openbag.wav", "getitem.wav", "movestone.wav", "bow.wav", "intowall.wav" };
    private static String[] mimeTypes = new String[] { "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav" };
    /**
     * A slot stays null when its player could not be created.
     */
    private static Player[] players = new Player[6];
    private static int current = 0;

    public SoundPlayer() {
        for (int i = 0; i < players.length; i++) {
            // The leading slash looks the name up from the root of the resources.
            InputStream is = this.getClass().getResourceAsStream("/" + soundNames[i]);

            try {
                // If createPlayer throws, the slot stays null; if a later step throws, the slot
                // keeps a player that was not fully prepared.
                players[i] = Manager.createPlayer(is, mimeTypes[i]);
                players[i].realize();
                players[i].prefetch();
                // A loop count of 1 plays the clip once per start.
                players[i].setLoopCount(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops every other clip so only one plays at a time; a clip already playing is not restarted.
     * A null slot is skipped; the second catch also absorbs an out-of-range index.
     */
    public static void playSound(int s) {
        for (int i = 0; i < players.length; i++)
            if (i != s && players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException ex) {
                }
            }

        try {
            if (players[s].getState() != Player.STARTED) {
                players[s].start();
            }
        } catch (MediaException ex) {
        } catch (Exception ignored) {
        }
    }

    public static final void stopAll() {
        for (int i = 0; i < players.length; i++)
            if (players[i] != null) try {
            	players[i].stop();
            } catch (MediaException ex) {
            }
    }

    public static final void closeAll() {
        // Releases each player but leaves it in the array.
        for (int i = 0; i < players.length; i++)
        	if (players[i] != null) players[i].close();
    }
}
