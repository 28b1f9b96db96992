public final class Palette
{
    
    static final int cityPalette[] = {
            0x443c43, 0x443b4b, 0x443b4b, 0x443b4b, 0x443c43, 0x443c43, 0x443c43, 0x786650, 
            0x786650, 0x786650, 0x917a60, 0x917a60, 0x917a60, 0x3e4739, 0x3e4739, 0x3e4739
    };

	/**
	 * Entries line up with FADEIN_DELTA by index.
	 */
	static final int FADEIN_OFFSET[] = {
			-10,
			1,
			1,
			1,
			1
    };
    
	static final int FADEIN_DELTA[] = {
			-2,
			1,
			1,
			0,
			0,
    };

	/**
	 * The top of the last text row that fits on the 128-pixel-high screen.
	 */
	static final int BOTTOM_Y = 128 - TextRenderer.fontHeights[6];
}
