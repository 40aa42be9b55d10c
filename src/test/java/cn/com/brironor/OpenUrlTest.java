/*
 * Checks both effects of openUrl: the URL printed on the captured standard output and the game
 * canvas leaving the display.
 */
package cn.com.brironor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * openUrl ends the MIDlet, so it runs in a JVM of its own. MicroEmulator answers the platform
 * request by printing the URL.
 */
public class OpenUrlTest {

    @Test
    public void openUrlAsksThePlatformThenEndsTheMidlet() throws Exception {
        Phone.start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush, so the printed URL shows in out as soon as it is written.
        System.setOut( new PrintStream( out, true ) );
        try {
            SmsSender.openUrl( "http://127.0.0.1/guide" );
            Phone.await( () -> out.toString().contains( "http://127.0.0.1/guide" ) );
        } finally {
            // Restored in finally so a failed await doesn't leave later output captured.
            System.setOut( console );
        }
        Phone.await( () -> !(Phone.current() instanceof GameContext) );
    }
}
