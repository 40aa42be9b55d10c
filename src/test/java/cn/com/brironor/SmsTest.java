/*
 * Each test starts the shared MIDlet, clears the recorded requests and ends with the unpaid SMS
 * connection. The class starts one local HTTP server for all tests and points http.proxyHost and
 * http.proxyPort at it, so proxied requests are answered with a 2-byte "ok" and their paths
 * recorded. Outcomes are read from SmsSender.sendResults and GameState.state, and sends that run
 * on other threads are awaited or joined before the asserts.
 */
package cn.com.brironor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.GameMIDlet;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SmsSender, the item billing thread with its report, and the HTTP GET. The JVM's HTTP proxy is a
 * server on 127.0.0.1 that this test runs, so the report's fixed URL never leaves the machine.
 */
public class SmsTest {
    private static HttpServer server;
    private static final List<String> requests = Collections.synchronizedList( new ArrayList<String>() );

    @BeforeClass
    public static void startProxy() throws IOException {
        // Port 0 lets the system pick a free port, read back below.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", exchange -> {
            requests.add( exchange.getRequestURI().getPath() );
            // Content length 2 matches the "ok" body written next.
            exchange.sendResponseHeaders( 200, 2 );
            exchange.getResponseBody().write( "ok".getBytes() );
            exchange.close();
        } );
        server.start();
        System.setProperty( "http.proxyHost", "127.0.0.1" );
        System.setProperty( "http.proxyPort", String.valueOf( server.getAddress().getPort() ) );
    }

    @AfterClass
    public static void stopProxy() {
        server.stop( 0 );
    }

    @Before
    public void start() throws Exception {
        Phone.start();
        // Cleared so each test sees only its own requests.
        requests.clear();
    }

    @After
    public void unpaid() {
        Phone.unpaidSms();
    }

    /**
     * Binds a free port and closes it at once, leaving a port where nothing listens, so connecting
     * there fails.
     */
    private static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket( 0 );
        socket.close();
        return socket.getLocalPort();
    }

    private static void sendItem() throws InterruptedException {
        // Port 129 and payload values 1 to 6; the tests then read the outcome in sendResults[1].
        // join waits for the whole send before the asserts.
        SmsSendThread thread = new SmsSendThread( GameMIDlet.instance, null, 0, 129, 1, 2, 3, 4, 5, 6, 1 );
        thread.start();
        thread.join();
    }

    @Test
    public void sendSmsPrefixesPlusExceptOnServiceNumbers() throws Exception {
        List<String> sent = Phone.paySms();
        // Service numbers such as 10661234 and numbers already starting with '+' pass unchanged;
        // 841234 is sent as +841234.
        SmsSender.sendSms( "10661234", "a", 0 );
        Phone.await( () -> SmsSender.sendResults[0] == 1 );
        SmsSender.sendSms( "+841234", "b", 1 );
        Phone.await( () -> SmsSender.sendResults[1] == 1 );
        SmsSender.sendSms( "841234", "c", 2 );
        Phone.await( () -> SmsSender.sendResults[2] == 1 );
        assertEquals( Arrays.asList( "sms://10661234 a", "sms://+841234 b", "sms://+841234 c" ), sent );

        // Back to back, each message still goes to its own number.
        sent.clear();
        SmsSender.sendSms( "10661234", "d", 0 );
        SmsSender.sendSms( "841234", "e", 1 );
        Phone.await( () -> sent.size() == 2 );
        Collections.sort( sent );
        assertEquals( Arrays.asList( "sms://+841234 e", "sms://10661234 d" ), sent );

        // Unpaid again, so the send fails and slot 0 turns -1.
        Phone.unpaidSms();
        SmsSender.sendSms( "10661234", "a", 0 );
        Phone.await( () -> SmsSender.sendResults[0] == -1 );
        SmsSender.resetResults();
        // resetResults sets all three slots to 0.
        assertEquals( 0, SmsSender.sendResults[0] + SmsSender.sendResults[1] + SmsSender.sendResults[2] );
    }

    @Test
    public void itemBillingUnpaidSetsState20() throws Exception {
        // Unpaid: the item send fails, the state becomes 20 and slot 1 holds -1.
        GameState.setState( 0 );
        sendItem();
        assertEquals( 20, GameState.state );
        assertEquals( -1, SmsSender.sendResults[1] );
    }

    @Test
    public void itemBillingPaidReportsOnceIn15Days() throws Exception {
        List<String> sent = Phone.paySms();
        // lastSendTime 0 makes a report due; starting from state 20 shows that the paid send sets
        // it back to 0.
        ResponseHandler.lastSendTime = 0;
        GameState.setState( 20 );
        sendItem();
        assertEquals( 0, GameState.state );
        assertEquals( 1, SmsSender.sendResults[1] );
        // The payload goes to the SMS_NUMBER property on port 129.
        assertEquals( Arrays.asList( "sms://10660001:129 1#2#3#4#5#6" ), sent );
        // The report runs on its own thread; lastSendTime changes only once the server answers.
        Phone.await( () -> ResponseHandler.lastSendTime != 0 );
        assertEquals( Arrays.asList( "/sms/uptcmd.php" ), requests );

        // A second send right after: the message goes out, but no report is made and lastSendTime
        // stays.
        long reported = ResponseHandler.lastSendTime;
        sendItem();
        Thread.sleep( 300 );
        assertEquals( 2, sent.size() );
        assertEquals( 1, requests.size() );
        assertEquals( reported, ResponseHandler.lastSendTime );

        ResponseHandler.lastSendTime = 0;
        // A report is due again, but the proxy now points at a closed port, so the report fails
        // and onError leaves lastSendTime at 0.
        System.setProperty( "http.proxyPort", String.valueOf( closedPort() ) );
        try {
            sendItem();
            Thread.sleep( 500 );
        } finally {
            // Restored in finally so later tests reach the server again.
            System.setProperty( "http.proxyPort", String.valueOf( server.getAddress().getPort() ) );
        }
        assertEquals( 0, ResponseHandler.lastSendTime );
    }

    @Test
    public void fetchHandsBodyOrErrorToOwnerWithItsCallback() throws Exception {
        // got[0] is the body or the exception, got[1] the callback number it arrived with.
        final Object[] got = new Object[2];
        ResponseHandler owner = new ResponseHandler( GameMIDlet.instance, null, 0, 0, 0, 0, 0, 0, 0, 0 ) {
            public void onResponse( byte[] data, int callback ) {
                got[0] = new String( data );
                got[1] = callback;
            }

            public void onError( Exception e, int callback ) {
                got[0] = e;
                got[1] = callback;
            }
        };

        // Callback 7 must come back with the 2-byte body "ok".
        HttpFetchThread fetch = new HttpFetchThread( owner, "http://127.0.0.1:" + server.getAddress().getPort() + "/body", 7 );
        fetch.start();
        fetch.join();
        assertEquals( "ok", got[0] );
        assertEquals( 7, got[1] );
        assertEquals( Arrays.asList( "/body" ), requests );

        // Nothing listens here, so onError gets an IOException with callback 8.
        fetch = new HttpFetchThread( owner, "http://127.0.0.1:" + closedPort() + "/body", 8 );
        fetch.start();
        fetch.join();
        assertTrue( got[0] instanceof IOException );
        assertEquals( 8, got[1] );

        // The connection drops while the body is read.
        final ServerSocket dropping = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) );
        new Thread( () -> {
            try ( Socket socket = dropping.accept() ) {
                BufferedReader request = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
                // Reads the request headers up to the blank line before answering.
                while ( !request.readLine().isEmpty() ) {
                }
                // Announces a 9-byte chunk, sends only 2 bytes and closes, so the body read fails
                // partway.
                socket.getOutputStream().write( "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nok".getBytes() );
            } catch ( IOException e ) {
            }
        } ).start();
        // Cleared so the assert below sees this fetch's error, not the last one.
        got[0] = null;
        fetch = new HttpFetchThread( owner, "http://127.0.0.1:" + dropping.getLocalPort() + "/body", 9 );
        fetch.start();
        fetch.join();
        dropping.close();
        assertTrue( got[0] instanceof IOException );
        assertEquals( 9, got[1] );
    }
}
