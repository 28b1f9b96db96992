/**
 * Metrics of the bitmap fonts 0..6 (the game uses 5 and 6). A font is one strip image,
 * /fnts/<fontNames[i]>.png, with its glyphs side by side in charset order; glyphOffsets gives each
 * glyph's right edge in the strip and glyphRows its row. Glyph 0, the blank, has no image.
 */
public class FontData {
    /**
     * A glyph's number is its index in this string, so the space is glyph 0.
     */
    private static final String CHARSET = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?'\"-+*/\\|()[]<>=%&#_";
    /**
     * All glyphs of a font share one width, so glyph g's right edge is g times it: glyph 3 of font
     * 6 is at 15.
     */
    private static final int[] GLYPH_WIDTHS = {4, 4, 4, 4, 4, 4, 5};

    static final String[] fontNames = {"small", "small", "small", "small", "small", "small", "big"};
    static final String[] charsets = new String[7];
    static final short[][] glyphOffsets = new short[7][CHARSET.length()];
    /**
     * Never filled, so every glyph sits in the strip's first row.
     */
    static final byte[][] glyphRows = new byte[7][CHARSET.length()];
    static final short[] fontHeights = {7, 7, 7, 7, 7, 7, 9};
    static final int[] spaceWidths = {3, 3, 3, 3, 3, 3, 4};
    static final int[] charSpacing = {1, 1, 1, 1, 1, 1, 1};

    static {
        for (int font = 0; font < 7; font++) {
            charsets[font] = CHARSET;
            for (int glyph = 0; glyph < CHARSET.length(); glyph++) {
                glyphOffsets[font][glyph] = (short) (glyph * GLYPH_WIDTHS[font]);
            }
        }
    }
}
