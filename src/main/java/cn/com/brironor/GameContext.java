/*
 * Runs the screen: a loop thread repaints every 50 ms, and each paint sorts and draws the sprite
 * queue that SpriteManager fills, then the open MessageScreen, then clears the pressed key. The
 * constructor restores the purchase counts from the save and decides whether the fee prompt opens.
 * The prompt's callbacks either send the purchase messages through SmsSender or move to
 * nextScreen.
 */
package cn.com.brironor;

import cn.com.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full screen canvas. Its loop repaints about every 50 ms; paint draws the queued
 * sprites and then the MessageScreen while one is open. A key press is kept in keyCode for the
 * next paint only, so one press acts once.
 */
public final class GameContext extends Canvas implements Runnable {

    //~ Static fields/initializers ----------------------------------------------

    private static final String FEE_TITLE = "Phi\u00ean b\u1ea3n \u0111\u1ea7y \u0111\u1ee7";
    private static final String FEE_TEXT = "M\u1edf phi\u00ean b\u1ea3n \u0111\u1ea7y \u0111\u1ee7 c\u1ee7a tr\u00f2 ch\u01a1i c\u1ea7n g\u1eedi 2 tin nh\u1eafn SMS c\u00f3 t\u00ednh ph\u00ed\u3002";

    public static int keyCode = 0;
    /**
     * lastKeyCode is never cleared here, so it still holds the last press after paint resets
     * keyCode.
     */
    public static int lastKeyCode = 0;
    /**
     * 1 and 2 unlock parts of the game, 3 is the full version, 5 an upload.
     */
    public static int gameMode = 0;
    /**
     * count1 to count3 come from save indices 49, 65 and 81; count3 at or above slotCount means
     * the full version is bought.
     */
    public static int count1 = 0;
    public static int count2 = 0;
    public static int count3 = 0;
    public static int totalCount = 0;
    /**
     * How many messages one purchase sends.
     */
    public static int slotCount = 2;
    /**
     * Where both onCancel and onContinue go.
     */
    public static int nextScreen = 0;
    /**
     * The game's current screen; the screens themselves are not in these files.
     */
    public static byte screen = 0;

    //~ Instance fields --------------------------------------------------------

    public MessageScreen messageScreen;

    //~ Constructors -----------------------------------------------------------

    /**
     * Reads the counts back from the save (SaveData.loadData must have run) and opens the fee
     * prompt of the full version unless the saved count shows it bought.
     */
    public GameContext() {
        this.setFullScreenMode( true );
        count1 = SaveData.readInt( 49, 0 );
        count2 = SaveData.readInt( 65, 0 );
        count3 = SaveData.readInt( 81, 0 );
        gameMode = 3;
        this.messageScreen = new MessageScreen( this );

        // With slotCount 2, a saved count3 of 0 or 1 opens the prompt; 2 or more skips it and puts
        // the MessageScreen in state 2.
        if ( count3 < slotCount ) {
            this.messageScreen.show( FEE_TITLE, FEE_TEXT );
        } else {
            this.messageScreen.setState( 2 );
        }
    }

    //~ Methods ----------------------------------------------------------------

    public void run() {
        // Never ends; serviceRepaints waits for the paint to finish, so frames don't pile up ahead
        // of the sleep.
        while ( true ) {
            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep( 50 );
            } catch ( InterruptedException e ) {
            }
        }
    }

    /**
     * Synchronized with paint, so a press never lands between a paint's reads of keyCode and its
     * clearing of it.
     */
    protected synchronized void keyPressed( int code ) {
        keyCode = code;
        lastKeyCode = code;
    }

    /**
     * Draws the queued slots in ascending depth order, so a deeper entry is drawn over the others,
     * and empties the queue.
     */
    protected synchronized void paint( Graphics g ) {
        int[] queue = SpriteManager.spriteQueue;

        g.setClip( 0, 0, 240, 320 );
        g.setColor( 0 );
        g.fillRect( 0, 0, 240, 320 );

        // Insertion sort on depth; the strict > keeps entries of equal depth in queue order.
        // Example: slots queued with depths 5 then 1 become 1, 5, so the depth-5 slot is drawn
        // last, on top.
        for ( int i = 1; i < SpriteManager.queueCount; i++ ) {
            int slot = queue[i];
            int j = i;

            for ( ; (j > 0) && (SpriteManager.depth[queue[j - 1]] > SpriteManager.depth[slot]); j-- ) {
                queue[j] = queue[j - 1];
            }

            queue[j] = slot;
        }

        for ( int i = 0; i < SpriteManager.queueCount; i++ ) {
            SpriteManager.drawEntry( g, queue[i] );
        }

        // Emptying the queue means anything that should show must be queued again before each
        // paint.
        SpriteManager.queueCount = 0;
        // Resets the clip so the MessageScreen can draw on the whole 240x320 screen whatever clip
        // the entries left.
        g.setClip( 0, 0, 240, 320 );

        // -1 means no MessageScreen is open.
        if ( MessageScreen.state != -1 ) {
            this.messageScreen.paint( g );
        }

        keyCode = 0;
    }

    /**
     * Element 0 is the number of lines, element i + 1 the number of characters of line i. Each line
     * fits width pixels in Fonts.font and breaks after a space where it can; n, the callers'
     * estimate of characters per line, is where the search for each line's end starts.
     */
    static byte[] wrapText( String text, int width, int n ) {
        int len = text.length();
        // At most len lines of at least one character each, plus the count at index 0.
        byte[] widths = new byte[len + 1];
        int start = 0;

        while ( start < len ) {
            // First guess: n characters, at least one and no further than the text's end.
            int end = Math.max( start + 1, Math.min( start + n, len ) );

            // Shrinks while too wide, but never below one character, so a single over-wide
            // character still makes a line and the loop always advances.
            while ( (end > start + 1) && (Fonts.font.substringWidth( text, start, end - start ) > width) ) {
                end--;
            }

            // Grows while one more character still fits.
            while ( (end < len) && (Fonts.font.substringWidth( text, start, end + 1 - start ) <= width) ) {
                end++;
            }

            // Breaks after the last space in the line when it lies past the line's first
            // character, otherwise mid-word. Example: "ab cd" with room for four characters and n
            // 3 grows to "ab c", backs up to "ab ", then takes "cd", giving {2, 3, 2}.
            if ( end < len ) {
                int space = text.lastIndexOf( ' ', end - 1 );

                if ( space > start ) {
                    end = space + 1;
                }
            }

            // The pre-increment makes widths[0] both the count and the index of the entry just
            // written.
            widths[++widths[0]] = (byte) (end - start);
            start = end;
        }

        return widths;
    }

    static void drawLeftButton( Graphics g, String label, int color, int n ) {
        g.setFont( Fonts.font );
        g.setColor( color );
        // Anchored by its bottom-left corner, 5 pixels in and 3 above the bottom of the 320-pixel
        // screen; drawRightButton mirrors this at x 235.
        g.drawString( label, 5, 317, Graphics.BOTTOM | Graphics.LEFT );
    }

    static void drawRightButton( Graphics g, String label, int color, int n ) {
        g.setFont( Fonts.font );
        g.setColor( color );
        g.drawString( label, 235, 317, Graphics.BOTTOM | Graphics.RIGHT );
    }

    static void setScreen( byte s ) {
        screen = s;
    }

    /**
     * Sends the purchase: slotCount messages of the SMS_TEXT property to the SMS_NUMBER property.
     */
    void onAccept() {
        // Both properties are read again on every purchase; message i records its outcome under
        // index i of SmsSender's results.
        String number = GameMIDlet.instance.getAppProperty( "SMS_NUMBER" );
        String text = GameMIDlet.instance.getAppProperty( "SMS_TEXT" );

        for ( int i = 0; i < slotCount; i++ ) {
            SmsSender.sendSms( number, text, i );
        }
    }

    void onRetry() {
        // State 1 puts the prompt back to waiting before the messages are sent again.
        this.messageScreen.setState( 1 );
        this.onAccept();
    }

    void onCancel() {
        setScreen( (byte) nextScreen );
    }

    void onContinue() {
        setScreen( (byte) nextScreen );
    }
}
