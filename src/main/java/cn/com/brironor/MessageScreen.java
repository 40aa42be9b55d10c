/*
 * Drives a three-state message screen. State 0 shows a scrollable title and body with accept and
 * cancel keys. State 1 watches SmsSender.sendResults, adds each newly reported success to a
 * per-mode counter saved through SaveData, and then shows a thanks, waiting or retry view. State 2
 * shows a single message before switching to another screen. setState builds the wrapped line
 * tables that paint reads, so it must run, directly or through show, before paint draws a state;
 * paint draws and also acts on GameContext.keyCode on every call, and the static state, -1 for
 * nothing to draw, is shared by all instances.
 */
package cn.com.brironor;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen {
    private GameContext game;
    private String title = null;
    private String body = "";
    /**
     * Line tables from GameContext.wrapText as read by drawWrapped: entry 0 is the line count and
     * entries 1 onward are the character length of each line.
     */
    private byte[] titleWidths;
    private byte[] bodyWidths;
    private byte[] hintWidths;
    private byte[] okWidths;

    /**
     * Wrapped into bodyWidths by setState(1) and drawn in state 1 once any of the first three send
     * results is -1.
     */
    private String errorText = "G\u1eedi tin nh\u1eafn SMS kh\u00f4ng th\u00e0nh c\u00f4ng\uff0ch\u00e3y th\u1eed l\u1ea1i (kh\u00f4ng g\u1eedi c\u00e1c kho\u1ea3n kh\u1ea5u tr\u1eeb kh\u00f4ng th\u00e0nh c\u00f4ng)\u3002N\u1ebfu kh\u00f4ng g\u1eedi \u0111\u01b0\u1ee3c nhi\u1ec1u l\u1ea7n\uff0cki\u1ec3m tra \u0111i\u1ec7n tho\u1ea1i\uff0cthi\u1ebft l\u1eadp c\u00e1c ch\u01b0\u01a1ng tr\u00ecnh tr\u00f2 ch\u01a1i cho ph\u00e9p g\u1eedi tin nh\u1eafn SMS\u3002";
    /**
     * Picked by gameMode in setState(1) and setState(2); a mode with no case leaves the text from
     * the previous call in place.
     */
    private String message = "";

    /**
     * Wrapped into purchaseWidths only for game modes 1 and 2.
     */
    private String purchaseText = "Ch\u1ec9 c\u1ea7n tra\u0309 \u201cgi\u00e1 \u0111\u1eb7c bi\u1ec7t\u201d tr\u1ea3 2 nh\u00e2n d\u00e2n t\u1ec7 trong phi\u00ean b\u1ea3n d\u00e0i h\u01a1n c\u1ee7a tr\u00f2 ch\u01a1i c\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c m\u1ed9t phi\u00ean b\u1ea3n\uff0c\u0111\u1ea7y \u0111\u1ee7 to\u00e0n b\u1ed9 c\u00e1c tr\u00f2 ch\u01a1i c\u00f3 th\u1ec3 l\u00e0 s\u1eed d\u1ee5ng v\u0129nh vi\u1ec5n\uff0ckh\u00f4ng c\u00f3 ph\u00ed\u3002";

    //~ Static fields/initializers ----------------------------------------------

    public static int state = -1;

    //~ Instance fields --------------------------------------------------------

    private int scrollOffset = 0;
    /**
     * How many successes from sendResults have already been added to the saved counters;
     * setState(1) resets it so each success is counted once.
     */
    private int lastCount = 0;
    /**
     * Counts from 0 to 10 and wraps while a send is pending; show resets it.
     */
    private int animFrame = 0;
    public boolean[] flags = new boolean[10];
    private byte[] purchaseWidths;

    //~ Constructors -----------------------------------------------------------

    public MessageScreen( GameContext game ) {
        this.game = game;
    }

    //~ Methods ----------------------------------------------------------------

    private static void drawWrapped( Graphics g, String text, int left, int top, int align, byte[] widths ) {
        // Draws one wrapped line per row, each row fontHeight + 2 pixels below the last. Line i
        // starts at the sum of widths[1..i] and ends widths[i + 1] characters later, except the
        // last line, which runs to the end of the text. Example: widths {3, 5, 4, 6} on a
        // 15-character text gives spans 0-5, 5-9 and 9-15, drawn at top, top + 14 and top + 28
        // with a 12-pixel font.
        int start = 0;
        int end = 0;

        for ( int i = 0; i < widths[0]; ++i ) {
            if ( i == 0 ) {
                start = 0;
            } else {
                start += widths[i];
            }

            if ( i + 1 >= widths[0] ) {
                end = text.length();
            } else {
                end = start + widths[i + 1];
            }

            // Clamps end so substring cannot run past the text when the table adds up to more than
            // its length.
            if ( end >= text.length() ) {
                end = text.length();
            }

            // Skips empty rows, such as a line that starts at or past the end of the text.
            if ( start < end ) {
                g.setFont( Fonts.font );
                g.drawString( text.substring( start, end ), left, top + (Fonts.fontHeight + 2) * i, align );
            }
        }
    }

    public final void show( String title, String message ) {
        this.title = title;
        this.body = message;
        this.animFrame = 0;
        // setState(0) wraps the new title and body into their line tables before any paint.
        this.setState( 0 );
        // Clearing both key fields stops a key left over from the previous screen from being acted
        // on by the first paint, which reads keyCode directly.
        GameContext.keyCode = 0;
        GameContext.lastKeyCode = 0;
        this.scrollOffset = 0;
    }

    /**
     * Sets the shared state and builds the texts and line tables that paint needs for it;
     * scrollOffset always goes back to the first line.
     */
    public final void setState( int state ) {
    	this.scrollOffset = 0;
        MessageScreen.state = state;

        switch ( MessageScreen.state ) {
        case 0:

                // Both tables are rebuilt here, so paint in state 0 needs an earlier call with a
                // non-null title and body.
                this.titleWidths = GameContext.wrapText( this.title, 220, 220 / Fonts.fontHeight );
                this.bodyWidths = GameContext.wrapText( this.body, 220, 220 / Fonts.fontHeight );
                this.scrollOffset = 0;

            break;

        case 1:

                System.out.println( "set sms status send!" );
                // bodyWidths is reused for the error text, so the state 0 body wrapping is gone
                // once this state is entered.
                this.bodyWidths = GameContext.wrapText( this.errorText, 220, 220 / Fonts.fontHeight );

                switch ( GameContext.gameMode ) {

                case 1:
                    this.message = "C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 tham gia tro\u0300 ch\u01a1i\uff01ch\u1ebf \u0111\u1ed9 c\u00e2u truy\u00ea\u0323n \u0111\u00e3 \u0111\u01b0\u1ee3c v\u0129nh vi\u1ec5n m\u1edf ra\u3002";
                    this.purchaseWidths = GameContext.wrapText( this.purchaseText, 220, 220 / Fonts.fontHeight );

                    break;

                case 2:
                    this.message = "C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 tham gia tro\u0300 ch\u01a1i\uff01ca\u0301c th\u00e1ch th\u1ee9c cu\u0309a tro\u0300 ch\u01a1i \u0111\u01b0\u1ee3c v\u0129nh vi\u1ec5n m\u1edf ra\u3002";
                    this.purchaseWidths = GameContext.wrapText( this.purchaseText, 220, 220 / Fonts.fontHeight );

                    break;

                case 3:
                    this.message = "C\u1ea3m \u01a1n b\u1ea1n ch\u01a1i tro\u0300 ch\u01a1i\uff01Tr\u00f2 ch\u01a1i n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c chuy\u1ec3n \u0111\u1ed5i sang m\u1ed9t phi\u00ean b\u1ea3n \u0111\u1ea7y \u0111\u1ee7 c\u1ee7a tr\u00f2 ch\u01a1i\uff0cc\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng v\u0129nh vi\u1ec5n\uff0ckh\u00f4ng c\u00f3 ph\u00ed\u3002";

                    break;

                default:
                    break;
                }

                // Wraps the thanks text only once a message has been chosen; paint also checks
                // hintWidths for null before drawing it.
                if ( this.message != "" ) {
                    this.hintWidths = GameContext.wrapText( this.message, 220, 220 / Fonts.fontHeight );
                }

                this.lastCount = 0;

                // Zeroing every slot marks all sends as pending, and paint state 1 shows the
                // waiting view while a slot below slotCount stays 0.
                for ( int i = 0; i < SmsSender.sendResults.length; ++i ) {
                    SmsSender.sendResults[i] = 0;
                }

            break;

        case 2:

                switch ( GameContext.gameMode ) {
                case 1:
                    this.message = "C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 tham gia tro\u0300 ch\u01a1i\uff01ch\u1ebf \u0111\u1ed9 c\u00e2u truy\u00ea\u0323n \u0111\u00e3 \u0111\u01b0\u1ee3c v\u0129nh vi\u1ec5n m\u1edf ra\u3002";
                    this.purchaseWidths = GameContext.wrapText( this.purchaseText, 220, 220 / Fonts.fontHeight );

                    break;

                case 2:
                    this.message = "C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 tham gia tro\u0300 ch\u01a1i\uff01ca\u0301c th\u00e1ch th\u1ee9c cu\u0309a tro\u0300 ch\u01a1i \u0111\u01b0\u1ee3c v\u0129nh vi\u1ec5n m\u1edf ra\u3002";
                    this.purchaseWidths = GameContext.wrapText( this.purchaseText, 220, 220 / Fonts.fontHeight );

                    break;

                case 3:
                    this.message = "C\u1ea3m \u01a1n b\u1ea1n ch\u01a1i tro\u0300 ch\u01a1i\uff01Tr\u00f2 ch\u01a1i n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c chuy\u1ec3n \u0111\u1ed5i sang m\u1ed9t phi\u00ean b\u1ea3n \u0111\u1ea7y \u0111\u1ee7 c\u1ee7a tr\u00f2 ch\u01a1i\uff0cc\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng v\u0129nh vi\u1ec5n\uff0ckh\u00f4ng c\u00f3 ph\u00ed\u3002";

                    break;

                case 5:
                	this.message = "T\u1ea3i l\u00ean th\u00e0nh c\u00f4ng\uff01";
                	break;
                default:
                    break;
                }

                // Wraps with 12 where the other calls pass 220 / fontHeight.
                this.okWidths = GameContext.wrapText( this.message, 220, 12 );

            break;

        default:
            break;
        }
    }

    /**
     * Draws the current state and handles GameContext.keyCode in the same call, so each repaint
     * while a key code is still set acts on it again unless the branch clears it.
     */
    public final void paint( Graphics g ) {
        int top;
        int bh;
        boolean scrolling;

        switch ( MessageScreen.state ) {
        case 0:

                MessageScreen.drawFrame( g );

                g.setFont( Fonts.font );
                top = Fonts.fontHeight + 10;

                g.setColor( 0xFFFFFF );
                g.drawString( "Nh\u1eafc ph\u00ed", 120, 3, Graphics.TOP | Graphics.HCENTER );

                if ( this.title.length() > 0 ) {
                    g.setColor( 0xFFFFFF );
                    MessageScreen.drawWrapped( g, this.title, 10, top, Graphics.TOP | Graphics.LEFT, this.titleWidths );
                    // Example with a 12-pixel font and a two-line title: top goes from 22 to 22 +
                    // 2 * 14 + 10 = 60.
                    top += (this.titleWidths[0] * (Fonts.fontHeight + 2)) + 10;
                }

                // Height left for the body between top and the bottom bar; with top 60 it is 320 -
                // 22 - 60 = 238, which fits 238 / 14 = 17 lines.
                bh = (320 - (Fonts.fontHeight + 10)) - top;
                scrolling = (bh / (Fonts.fontHeight + 2)) < this.bodyWidths[0];
                g.setColor( 0xFFFFFF );
                // The clip is a whole number of rows tall, so lines moved up by scrollOffset rows
                // or below the last full row are cut off; it is reset to the full screen before
                // the scrollbar and buttons are drawn.
                g.setClip( 0, top, 240, (bh / (Fonts.fontHeight + 2)) * (Fonts.fontHeight + 2) );
                g.setColor( 0xFFFFFF );
                MessageScreen.drawWrapped( g, this.body, 10,
                                           top - (this.scrollOffset * (Fonts.fontHeight + 2)), Graphics.TOP | Graphics.LEFT,
                                           this.bodyWidths );
                g.setClip( 0, 0, 240, 320 );

                if ( scrolling ) {
                    // The bar is drawn only when the body has more lines than fit.
                    MessageScreen.drawScrollbar( g, this.scrollOffset, this.bodyWidths[0],
                                                 bh, 230, top );
                }

                switch ( GameContext.keyCode ) {
                // onCancel runs before state is set to -1, so any state that onCancel sets is
                // replaced by -1.
                case -7:
                	game.onCancel();
                    MessageScreen.state = -1;

                    break;

                case -6:
                    // setState(1) runs before onAccept, so the send results are zeroed and the
                    // mode text chosen before anything onAccept starts.
                    this.setState( 1 );

                    game.onAccept();
                    break;

                default:
                    break;
                }

                switch ( GameContext.keyCode ) {
                // -2 or 56 moves down one line while the last body line is not yet shown; -1 or 50
                // moves up, stopping at 0. Example: 20 lines with 17 visible allows offsets 0 to
                // 3.
                case -2:
                case 56:

                   if (this.scrollOffset+bh/ (Fonts.fontHeight + 2)<this.bodyWidths[0])
                        this.scrollOffset++;

                    break;

                case -1:
                case 50:

                    if ( this.scrollOffset > 0 )
                        this.scrollOffset--;

                    break;

                default:
                    break;
                }

                GameContext.drawLeftButton(g, "Ok", 0xFFFFFF, 0);
                GameContext.drawRightButton(g, "Hu\u0309y", 0xFFFFFF, 0);

            break;

        case 1:

                MessageScreen.drawFrame( g );

                g.setFont( Fonts.font );

                // Counts successes in the first three slots only, whatever slotCount is.
                int totalCount = 0;

                if ( SmsSender.sendResults[0] == 1 ) {
                    ++totalCount;
                }

                if ( SmsSender.sendResults[1] == 1 ) {
                    ++totalCount;
                }

                if ( SmsSender.sendResults[2] == 1 ) {
                    ++totalCount;
                }

                // Only the change since the last paint is added, so each success counts once
                // though paint runs many times: seeing 0, then 1, then 2 successes adds 1 each
                // time.
                if ( totalCount != this.lastCount ) {
                    switch ( GameContext.gameMode ) {
                    case 1:
                        // Mode 1's counter is capped at 2 and stored at record 49, which SaveData
                        // treats as a one-byte value at offset 3; modes 2 and 3 use records 65 and
                        // 81, offsets 4 and 5.
                        GameContext.count1 += totalCount - this.lastCount;

                        if ( GameContext.count1 > 2 ) {
                            GameContext.count1 = 2;
                        }

                        SaveData.writeInt( GameContext.count1, 49, 0 );

                        break;

                    case 2:
                        GameContext.count2 += totalCount - this.lastCount;

                        if ( GameContext.count2 > 2 ) {
                            GameContext.count2 = 2;
                        }

                        SaveData.writeInt( GameContext.count2, 65, 0 );

                        break;

                    case 3:
                        // totalCount has no cap and is compared with slotCount below; count3 is
                        // capped at 3.
                        GameContext.totalCount += totalCount - this.lastCount;
                        GameContext.count3 += totalCount - this.lastCount;

                        if ( GameContext.count3 > 3 ) {
                            GameContext.count3 = 3;
                        }

                        SaveData.writeInt( GameContext.count3, 81, 0 );

                        break;

                    default:
                        break;
                    }

                    this.lastCount = totalCount;
                    // Saves once per change rather than on every paint.
                    SaveData.saveData();
                }

                boolean isSending = false;

                // Any slot below slotCount still at 0 means a send is pending.
                for ( int i = 0; i < GameContext.slotCount; ++i ) {
                    if ( SmsSender.sendResults[i] == 0 ) {
                        isSending = true;
                    }
                }

                if ( isSending ) {
                    g.setColor( 0xFFFFFF );
                    g.drawString( "SMS", 120, 3, Graphics.TOP | Graphics.HCENTER );
                    g.drawString( "G\u1eedi tin nh\u1eafn v\u0103n b\u1ea3n",120, 160 - Fonts.fontHeight, Graphics.TOP | Graphics.HCENTER );
                    g.drawString( "Xin vui l\u00f2ng ch\u1edd\u2026", 120, 162, Graphics.TOP | Graphics.HCENTER );
                    this.animFrame++;

                    if ( this.animFrame > 10 ) {
                        this.animFrame = 0;
                    }

                    // Clearing keyCode drops key presses made while waiting.
                    GameContext.keyCode = 0;
                } else {
                    boolean hasRemain = false;

                    // Decides whether enough sends have succeeded for the current mode; any other
                    // mode never counts as done.
                    switch ( GameContext.gameMode ) {

                    case 1:
                        if (GameContext.count1 >= 2) hasRemain = true;
                        break;

                    case 2:
                        if ( GameContext.count2 >= 2 ) hasRemain = true;
                        break;

                    case 3:
                        if (GameContext.totalCount >= GameContext.slotCount) hasRemain = true;
                        break;
                    }

                    if ( hasRemain ) {
                        g.setColor( 0xFFFFFF );
                        g.drawString( "Mua gi\u00fap", 120, 3, Graphics.TOP | Graphics.HCENTER );

                        top = Fonts.fontHeight + 10;

                        if ( (this.message != "") &&
                                (this.hintWidths != null) )
                            MessageScreen.drawWrapped( g, this.message, 10,
                                                           top, Graphics.TOP | Graphics.LEFT, this.hintWidths );

                        GameContext.drawLeftButton(g, "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", 0xFFFFFF, 0);

                        switch ( GameContext.keyCode ) {
                        // -6 and -5 both continue; state becomes -1 after onContinue returns,
                        // replacing any state it set.
                        case -6:

                        case -5:
                        	game.onContinue();
                        	MessageScreen.state = -1;

                            break;

                        default:
                            break;
                        }
                    } else if(SmsSender.sendResults[0]!=-1&&SmsSender.sendResults[1]!=-1&&SmsSender.sendResults[2]!=-1){
                        // Reached when the target is not met and none of the first three slots
                        // holds -1, so the waiting view stays up.
                        g.setColor( 0xFFFFFF );
                        g.drawString( "SMS", 120, 3, Graphics.TOP | Graphics.HCENTER );
                        g.drawString( "G\u1eedi tin nh\u1eafn v\u0103n b\u1ea3n", 120, 160 - Fonts.fontHeight, Graphics.TOP | Graphics.HCENTER );
                        g.drawString( "Xin vui l\u00f2ng ch\u1edd\u2026", 120, 162, Graphics.TOP | Graphics.HCENTER );
                        this.animFrame++;

                        if ( this.animFrame > 10 ) {
                            this.animFrame = 0;
                        }

                        GameContext.keyCode = 0;
                    } else {
                        // At least one of the first three slots holds -1: shows errorText with
                        // retry and back choices.
                        g.setColor( 0xFFFFFF );
                        top = Fonts.fontHeight + 10;
                        g.drawString( "L\u1eddi khuy\u00ean", 120, 3, Graphics.TOP | Graphics.HCENTER );
                        MessageScreen.drawWrapped( g, this.errorText, 10, top, Graphics.TOP | Graphics.LEFT, this.bodyWidths );
                        GameContext.drawLeftButton(g, "Th\u01b0\u0309 la\u0323i", 0xFFFFFF, 0);
                        GameContext.drawRightButton(g, "Quay la\u0323i", 0xFFFFFF, 0);
                        switch ( GameContext.keyCode ) {
                        // Here state is set to -1 before the callback, so a state set by onCancel
                        // or onRetry stays.
                        case -7:
                            MessageScreen.state = -1;
                            game.onCancel();
                        	break;
                        case -6:

                        case -5:
                            MessageScreen.state = -1;
                            game.onRetry();
                            break;

                        default:
                            break;
                        }
                    }
                }

                break;

        case 2:
                // Plain black background, with the message centred at x 120 using okWidths.
                MessageScreen.fillBackground( g, 0 );
                g.setColor( 0xFFFFFF );
                MessageScreen.drawWrapped( g, this.message, 120, 5, Graphics.TOP | Graphics.HCENTER, this.okWidths );
                GameContext.drawLeftButton(g, "Ok", 0xFFFFFF, 0);

                switch ( GameContext.keyCode ) {
                case -6:

                case -5:
                    MessageScreen.state = -1;

                    // nextScreen 7 goes to screen 7; any other value goes to screen 2.
                    if ( GameContext.nextScreen == 7 ) {
                    	GameContext.setScreen((byte) 7);
                        return;
                    }

                    GameContext.setScreen((byte) 2);

                    break;

                default:
                    break;
                }

            break;

        default:
            break;
        }
    }

    /**
     * Fills the 240 by 320 area that every state draws into.
     */
    private static void fillBackground( Graphics g, int color ) {
        g.setColor( color );
        g.fillRect( 0, 0, 240, 320 );
    }

    /**
     * Gray background with black bars fontHeight + 6 tall at the top and bottom, behind the header
     * text drawn at y 3.
     */
    public static void drawFrame( Graphics g ) {
        MessageScreen.fillBackground( g, 0x272727 );
        g.setColor( 0 );
        g.fillRect( 0, 0, 240, 6 + Fonts.fontHeight );
        g.fillRect( 0, 320 - Fonts.fontHeight - 6, 240, 6 + Fonts.fontHeight );
    }

    /**
     * Draws a 6-pixel-wide track at left and a 3-pixel thumb inside it. The thumb's height is the
     * visible share of the lines and its offset is the scrolled share of the track; multiplying
     * before dividing keeps integer precision. Example: area 238, 12-pixel font, 20 lines, offset
     * 3 gives 17 visible lines and a thumb 238 * 17 / 20 = 202 tall at top + 3 * 238 / 20 = top +
     * 35.
     */
    public static void drawScrollbar( Graphics g, int scrollOffset, int totalLines, int areaHeight, int left, int top ) {
        int viewLines = areaHeight / (Fonts.fontHeight + 2);
        // When every line fits, the thumb fills the whole track.
        int barHeight = areaHeight * (viewLines > totalLines ? totalLines : viewLines);
        barHeight /= totalLines;

        g.setColor( 0xAF7E15 );
        g.drawRect( left, top, 6, areaHeight );
        g.setColor( 0xAF7E15 );
        g.fillRect( left + 2, top + (scrollOffset * areaHeight / totalLines), 3, barHeight );
    }
}
