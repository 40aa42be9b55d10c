/*
 * Every test shares one emulated MIDlet per JVM: start launches it only once and waits for the
 * game canvas. Keys go through MicroEmulator's display access, and await polls a condition because
 * the game reacts on its own threads. paySms swaps the "sms" connection for dynamic proxies that
 * record each message; unpaidSms removes that registration again.
 */
package cn.com.brironor;

import static org.junit.Assert.assertTrue;

import cn.com.GameMIDlet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Test helper: starts the game MIDlet under MicroEmulator's Headless in this JVM, presses keys,
 * and lets a test's own call make SMS sends succeed.
 */
final class Phone {
    /**
     * Kept so unpaidSms can unregister the same object that paySms registered.
     */
    private static Object smsDelegate;

    static GameContext start() throws Exception {
        if ( GameMIDlet.instance == null ) {
            // 240x320 is the size the game draws for; memory RMS keeps saves inside this JVM; the
            // system class loader lets tests see the same statics the MIDlet uses; properties come
            // from the built manifest.
            Headless.main( new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader",
                                          "system", "cn.com.GameMIDlet", "--propertiesjad",
                                          "target/classes/META-INF/MANIFEST.MF" } );
        }

        await( () -> current() instanceof GameContext );
        return (GameContext) current();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void press( int key ) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( key );
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a condition never met
     * fails the test.
     */
    static void await( BooleanSupplier condition ) throws InterruptedException {
        for ( int i = 0; (i < 200) && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 50 );
        }

        assertTrue( condition.getAsBoolean() );
    }

    /**
     * Registers an SMS connection whose sends succeed; each send is recorded as "address text".
     */
    static List<String> paySms() {
        // Synchronized because sends are recorded on other threads while the test reads the list.
        final List<String> sent = Collections.synchronizedList( new ArrayList<String>() );
        final InvocationHandler connection = ( p, m, a ) -> {
            // newMessage gets a TextMessage proxy: setAddress fills fields[0], any other setter
            // fills fields[1], and toString gives "address text".
            if ( m.getName().equals( "newMessage" ) ) {
                final String[] fields = new String[2];
                return proxy( TextMessage.class, ( q, n, b ) -> {
                    if ( n.getName().startsWith( "set" ) ) {
                        fields[n.getName().equals( "setAddress" ) ? 0 : 1] = (String) b[0];
                    }
                    return n.getName().equals( "toString" ) ? fields[0] + " " + fields[1] : null;
                } );
            }
            if ( m.getName().equals( "send" ) ) {
                sent.add( a[0].toString() );
            }
            return null;
        };
        // Any open on the sms scheme gets a connection backed by the handler above.
        smsDelegate = proxy( ConnectorDelegate.class,
                             ( p, m, a ) -> m.getName().equals( "open" ) ? proxy( MessageConnection.class, connection ) : null );
        ImplFactory.registerGCF( "sms", smsDelegate );
        return sent;
    }

    /**
     * Back to MicroEmulator's own SMS connection, which opens nothing.
     */
    static void unpaidSms() {
        if ( smsDelegate != null ) {
            ImplFactory.unregistedGCF( "sms", smsDelegate );
        }
    }

    private static Object proxy( Class<?> type, InvocationHandler handler ) {
        return Proxy.newProxyInstance( Phone.class.getClassLoader(), new Class<?>[] { type }, handler );
    }
}
