public final class Palette
{
    
    static final int cityPalette[] = {
            0x443c43, 0x443b4b, 0x443b4b, 0x443b4b, 0x443c43, 0x443c43, 0x443c43, 0x786650, 
            0x786650, 0x786650, 0x917a60, 0x917a60, 0x917a60, 0x3e4739, 0x3e4739, 0x3e4739
    };

	/**
	 * The x offsets of the HUD's weapon icon, one a weapon; entries line up with WEAPON_ICON_DY
	 * by index.
	 */
	static final int WEAPON_ICON_DX[] = {
			-10,
			1,
			1,
			1,
			1
    };
    
	static final int WEAPON_ICON_DY[] = {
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
