/*
 * Drives the running MIDlet with key presses and waits for the resulting state, since the game
 * loop handles keys on its own thread. Each test starts from the canvas that Phone.start returns
 * and ends by restoring the unpaid SMS connection, so a paid test can't make the next one's sends
 * succeed. Statics such as gameMode, count3 and MessageScreen.state persist between tests, which
 * is why each test sets the ones it relies on.
 */
package cn.com.brironor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the fee prompt, the purchase by SMS, the final message and the save, through the
 * running MIDlet.
 */
public class GameContextTest {
    private GameContext game;

    @Before
    public void start() throws Exception {
        this.game = Phone.start();
    }

    @After
    public void unpaid() {
        Phone.unpaidSms();
    }

    /**
     * scrollOffset is private in MessageScreen, so it is read by reflection.
     */
    private int scrollOffset() {
        try {
            Field f = MessageScreen.class.getDeclaredField( "scrollOffset" );
            f.setAccessible( true );
            return f.getInt( this.game.messageScreen );
        } catch ( ReflectiveOperationException e ) {
            throw new AssertionError( e );
        }
    }

    private void show( String body ) {
        // Locked on the canvas as paint is, so the prompt is not changed in the middle of a frame.
        synchronized ( this.game ) {
            // Resets counts that an earlier test may have raised.
            GameContext.gameMode = 3;
            GameContext.count3 = 0;
            GameContext.totalCount = 0;
            this.game.messageScreen.show( "Title", body );
        }
    }

    @Test
    public void startOpensFeePromptFullScreen() {
        assertTrue( MIDletBridge.getMIDletAccess().getDisplayAccess().isFullScreenMode() );
        assertEquals( 240, this.game.getWidth() );
        assertEquals( 320, this.game.getHeight() );
        assertEquals( 3, GameContext.gameMode );
        assertEquals( 0, MessageScreen.state );
    }

    @Test
    public void unpaidPromptScrollsFailsRetriesAndGoesBack() throws Exception {
        // Two hundred numbered words make a body long enough to scroll.
        StringBuffer body = new StringBuffer();
        for ( int i = 0; i < 200; i++ ) {
            body.append( "line " ).append( i ).append( ' ' );
        }
        this.show( body.toString() );

        // -2 scrolls down one step and 50 back up; -1 at the top leaves the offset at 0.
        Phone.press( -2 );
        Phone.await( () -> this.scrollOffset() == 1 );
        Phone.press( 50 );
        Phone.await( () -> this.scrollOffset() == 0 );
        Phone.press( -1 );
        Thread.sleep( 200 );
        assertEquals( 0, this.scrollOffset() );

        // With no paid SMS connection both messages fail (-1) and the prompt goes to state 1.
        Phone.press( -6 );
        Phone.await( () -> MessageScreen.state == 1 && SmsSender.sendResults[0] == -1 && SmsSender.sendResults[1] == -1 );
        // Planting 5 lets the await tell the retry's fresh -1 from the earlier one.
        SmsSender.sendResults[0] = 5;
        Phone.press( -5 );
        Phone.await( () -> MessageScreen.state == 1 && SmsSender.sendResults[0] == -1 );
        assertEquals( 0, GameContext.count3 );

        // Starting from 9 shows that -7 really moved the screen.
        GameContext.screen = 9;
        Phone.press( -7 );
        Phone.await( () -> MessageScreen.state == -1 );
        assertEquals( GameContext.nextScreen, GameContext.screen );
    }

    @Test
    public void paidPurchaseCountsSavesAndContinues() throws Exception {
        // The paid connection comes first, so both sends succeed and are recorded.
        List<String> sent = Phone.paySms();
        this.show( "Body" );

        Phone.press( -6 );
        Phone.await( () -> GameContext.count3 == 2 );
        // Address and text are the SMS_NUMBER and SMS_TEXT properties from the built manifest.
        assertEquals( Arrays.asList( "sms://10660001 MUA GAME", "sms://10660001 MUA GAME" ), sent );
        // Reloading shows that count3 reached storage: index 81 keeps its byte at 5 << 4.
        SaveData.loadData();
        assertEquals( 2, SaveData.getByte( 5 << 4 ) );

        Phone.press( -6 );
        Phone.await( () -> MessageScreen.state == -1 );
    }

    @Test
    public void finalMessageGoesToScreenTwoOrSeven() throws Exception {
        // gameMode 5 with state 2: -6 goes to screen 2 even though nextScreen is 0, while -5
        // follows nextScreen to 7.
        GameContext.gameMode = 5;
        GameContext.nextScreen = 0;
        GameContext.screen = 0;
        synchronized ( this.game ) {
            this.game.messageScreen.setState( 2 );
        }
        Phone.press( -6 );
        Phone.await( () -> GameContext.screen == 2 && MessageScreen.state == -1 );

        GameContext.nextScreen = 7;
        synchronized ( this.game ) {
            this.game.messageScreen.setState( 2 );
        }
        Phone.press( -5 );
        Phone.await( () -> GameContext.screen == 7 && MessageScreen.state == -1 );
    }

    @Test
    public void saveKeepsLittleEndianIntsAndCountsComeBackAtStart() throws Exception {
        synchronized ( this.game ) {
            // As these asserts show, index 0x12 writes two little-endian bytes at 0x10 and 0x20.
            // Index 0x112 would use 0x110 and 0x120, but 0x120 keeps nothing (as the setByte at 18
            // << 4 shows), so only 0x78 comes back.
            SaveData.writeInt( 0x1234, 0x12, 0 );
            assertEquals( 0x34, SaveData.getByte( 0x10 ) );
            assertEquals( 0x12, SaveData.getByte( 0x20 ) );
            SaveData.writeInt( 0x5678, 0x112, 0 );
            assertEquals( 0x78, SaveData.readInt( 0x112, 0 ) );
            SaveData.setByte( (byte) 7, 18 << 4 );
            assertEquals( 0, SaveData.getByte( 18 << 4 ) );

            SaveData.writeInt( 2, 81, 0 );
            // Saved with count3 2, overwritten in memory, then reloaded, so the 2 seen below comes
            // from storage.
            SaveData.saveData();
            SaveData.writeInt( 0, 81, 0 );
            SaveData.loadData();
            assertEquals( 0x1234, SaveData.readInt( 0x12, 0 ) );
            // A fresh GameContext reads count3 2, which reaches slotCount, so it skips the fee
            // prompt.
            new GameContext();
            assertEquals( 2, GameContext.count3 );
            assertEquals( 2, MessageScreen.state );
            // Closes the screen again for the tests that follow.
            MessageScreen.state = -1;
        }
    }
}
