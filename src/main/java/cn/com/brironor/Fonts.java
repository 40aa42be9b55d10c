package cn.com.brironor;

import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font font;
    public static final int fontHeight;

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size; fontHeight caches
     * that font's pixel height for all layout.
     */
    static
    {
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
    }
}
