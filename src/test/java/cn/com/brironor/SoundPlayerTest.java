/*
 * Reaches into SoundPlayer's private players array and each player's private clip field by
 * reflection, so the test can check isOpen and isRunning directly. After Phone.start the six clips
 * are open; the test rewinds them, empties slot 0, and then plays, stops and closes the rest.
 */
package cn.com.brironor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.sound.sampled.Clip;

import org.junit.Test;

/**
 * The six clips that the start preloads, played on ALSA's null device (stubs/asound.conf). The
 * state of each is read from the Java Sound clip that MicroEmulator's player holds.
 */
public class SoundPlayerTest {
    private static Object[] players() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField( "players" );
        f.setAccessible( true );
        return (Object[]) f.get( null );
    }

    private static Clip[] clips() throws Exception {
        Object[] players = players();
        Clip[] clips = new Clip[players.length];
        for ( int i = 0; i < players.length; i++ ) {
            // clip is looked up on each player's own class, the emulator's player type.
            Field c = players[i].getClass().getDeclaredField( "clip" );
            c.setAccessible( true );
            clips[i] = (Clip) c.get( players[i] );
        }
        return clips;
    }

    @Test
    public void playsOneClipStopsTheOthersAndCloses() throws Exception {
        Phone.start();
        final Clip[] clips = clips();
        for ( int i = 0; i < 6; i++ ) {
            assertTrue( clips[i].isOpen() );
        }
        // Preloading plays each clip once (setLoopCount); rewind them once that has ended.
        Phone.await( () -> !clips[0].isRunning() && !clips[5].isRunning() );
        for ( int i = 0; i < 6; i++ ) {
            clips[i].setFramePosition( 0 );
        }
        // A clip that failed to load leaves its slot null; the others still play, stop and close.
        players()[0] = null;

        SoundPlayer.playSound( 1 );
        Phone.await( () -> clips[1].isRunning() );
        SoundPlayer.playSound( 2 );
        // Checked without waiting: starting clip 2 has already stopped clip 1.
        assertFalse( clips[1].isRunning() );
        Phone.await( () -> clips[2].isRunning() );

        SoundPlayer.stopAll();
        Phone.await( () -> !clips[2].isRunning() );

        SoundPlayer.closeAll();
        // Starts at 1 because slot 0 was emptied above.
        for ( int i = 1; i < 6; i++ ) {
            assertFalse( clips[i].isOpen() );
        }
    }
}
