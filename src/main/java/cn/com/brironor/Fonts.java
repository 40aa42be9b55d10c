package cn.com.brironor;

import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font font;
    public static final int fontHeight;

    /**
     * fontHeight caches the font's pixel height for all layout.
     */
    static
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
    }
}
