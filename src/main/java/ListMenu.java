/*
 * A scrolling, selectable text menu. Each label becomes a TextRenderer row, and an enabled flag
 * per value decides which rows are shown and can be reached. navigate moves a cursor over the
 * enabled rows only, maps it back to the array index held in selected, can toggle a checked flag,
 * and advances shared animations. paint clamps the scroll offset and draws the rows, the scroll
 * arrows and the two markers beside the cursor row. labels, values and enabled run parallel by
 * index, so getValue reads the entry at selected.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu
{
    private static final byte NORMAL = 8;
    private static final byte MAIN_MENU_Y_PADDING = 52;

    private static ListMenu current;

    private byte[] values;
    private TextRenderer[] items;
    private String[] labels;
    private boolean[] enabled;
    private boolean[] checked;
    private String checkedText;
    private String uncheckedText;
    private int layoutMode;

    private int visibleCount;
    
    private short itemHeight;
    /**
     * The clipped drawing height is the smaller of all enabled rows and viewportLimit, and
     * updateViewHeight recomputes it.
     */
    private int viewHeight;
    private int viewportLimit;

    /**
     * This is an index into the full arrays, while cursor counts only enabled rows; with enabled =
     * {true,false,true}, cursor 1 maps to selected 2.
     */
    private byte selected;
    private byte cursor;
    /**
     * This offset is added to baseY when painting and is kept between frames; paint changes it
     * only when the list would run past the top or bottom of the view.
     */
    private int scrollAdjust;
    private byte enabledCount;
    /**
     * navigate sets this to 52 - cursor*itemHeight, so before scrollAdjust the cursor row would
     * sit at y 52.
     */
    private int baseY;

    public ListMenu(String[] labels, byte[] values, int maxHeight)
    {
    	checkedText = "";
		this.uncheckedText = "";
        this.layoutMode = NORMAL;
        scrollAdjust = 0;
        baseY = MAIN_MENU_Y_PADDING;
        enabledCount = 0;
    	this.labels = labels;
        int i;
        items = new TextRenderer[labels.length];
        for(i = 0; i < labels.length; i++)
        {
        	items[i] = new TextRenderer(labels[i], 6, 128, (byte) 0);
        }

        this.values = values;
        enabled = new boolean[values.length];
        // Enabling every entry fills in enabledCount and leaves selected at 0, and
        // updateViewHeight below depends on that count.
        for(byte index = 0; index < enabled.length; index++)
            setEnabled(index, true);

        itemHeight = (short)TextRenderer.fontHeights[6];
        // Integer division drops a partial row, so with maxHeight 69 and a row height of 10 the
        // limit is 60.
        viewportLimit = maxHeight / itemHeight * itemHeight;
        updateViewHeight();
        // This counts the rows that fit below the first, capped at the last index; paint uses it
        // to place the lower scroll arrow.
        visibleCount = (maxHeight - TextRenderer.fontHeights[6]) / itemHeight;
        visibleCount = Math.min(visibleCount, enabled.length - 1);
        clampScroll();
    }

    private void updateViewHeight()
    {
        int newHeight = enabledCount * itemHeight;
        if(viewportLimit < newHeight)
            viewHeight = viewportLimit;
        else
            viewHeight = newHeight;
    }

    private void clampScroll()
        {
            // the clamped first visible row is computed but not stored
            Math.min(Math.max(cursor - visibleCount / 2, 0), Math.max(enabled.length - visibleCount - 1, 0));
        }

    public ListMenu(String[] labels, byte[] values, boolean checked[], String checkedText, String uncheckedText, int layoutMode, int maxHeight)
    {
        this(labels, values, 69);
        this.checked = checked;
        this.checkedText = checkedText;
        this.uncheckedText = uncheckedText;
        this.layoutMode = layoutMode;

        // Each row's renderer is rebuilt so its text carries the checked or unchecked marker.
        for(int i = 0; i < checked.length; i++)
            setChecked(i, checked[i]);

    }

    public final void bind(ListMenu notCurrent)
    {
        current = notCurrent;
        selected = 0;
        if(current.enabled != null)
        {
            cursor = 0;
        }
        if(current.enabled != null)
        {
                // This moves selected forward to the first enabled index of the bound menu,
                // clamping at the last index.
                while(!current.enabled[selected])
                {
                        selected++;
                        if(selected > (byte)(current.values.length - 1))
                                selected = (byte)(current.values.length - 1);
                }
        }
        updateViewHeight();
    }

    public final void setEnabled(byte index, boolean enabledFlag)
    {
        enabled[index] = enabledFlag;
        enabledCount = (byte)values.length;
        // The count drops by one for each disabled entry, and because the walk runs from the end,
        // selected is left at the lowest enabled index.
        for(byte i = (byte)(values.length - 1); i >= 0; i--)
        {
            if(!enabled[i])
            {
                enabledCount--;
                continue;
            }
            selected = i;
        }

    }

    public final void navigate(int elapsed, boolean allowChecked)
    {
    	int c, limit;
    	
        // previous item
        if(KeyInput.isHeld(513))
        {
            cursor--;
            if(cursor < 0)
                cursor = (byte)(enabledCount - 1);
            selected = -1;
            c = -1;
            // The loop walks the full array counting enabled entries until the cursor-th one is
            // reached, so disabled entries are skipped.
            while(c != cursor)
            {
                selected++;
                if(enabled[selected])
                    c++;
            }
            limit = 0;
            if(cursor < limit)
                cursor = (byte)((enabledCount - 1 + limit) - 0);
            KeyInput.needsRepaint = true;
            baseY = 52 - cursor * itemHeight;
        } else
        // next item
        if(KeyInput.isHeld(32770))
        {
            cursor++;
            if(cursor >= enabledCount)
                cursor = 0;
            selected = -1;
            c = -1;
            while(c != cursor)
            {
                selected++;
                if(enabled[selected])
                	c++;
            }
            limit = 0;
            if(cursor >= enabledCount + limit)
                cursor = (byte)(0 + limit);
            KeyInput.needsRepaint = true;
            baseY = 52 - cursor * itemHeight;
        }
        // toggle the checked state of the selected item
        if(allowChecked && checked != null && selected < checked.length)
            if(KeyInput.isHeld(4240))
            {
                // Only entries that have a checked slot can toggle, and setChecked also rebuilds
                // that row's text.
                setChecked(selected, !checked[selected]);
                KeyInput.needsRepaint = true;
            }
        CityScene.fogWobble.advance(elapsed);
        KeyInput.bobber.advance(elapsed);
        // A repaint is requested on every call because the animations above change each frame.
        KeyInput.needsRepaint = true;
        clampScroll();
    }

    public final byte getSelected()
    {
        return selected;
    }
    
    public final byte getValue()
    {
        return values[selected];
    }


    public final void setChecked(int index, boolean isChecked)
    {
        if(checked == null || index >= checked.length)
            return;
        checked[index] = isChecked;
        String textItem = null;
		// In NORMAL layout the marker goes after the label; any other layout mode puts it before.
		if(layoutMode == NORMAL)
		    textItem = new StringBuffer().append(labels[index]).append(isChecked ? checkedText : uncheckedText).toString();
		else
		    textItem = new StringBuffer().append(isChecked ? checkedText : uncheckedText).append(labels[index]).toString();
		items[index] = new TextRenderer(textItem, 6, 128, (byte) 0);
    }

    public final boolean isChecked()
    {
        return checked[selected];
    }

    public final boolean isValid()
    {
        // This tells whether selected has a checked entry, which guards isChecked; both need the
        // checked array from the second constructor.
        return selected < checked.length;
    }

    public final void paint(Graphics g, int top)
    {
    	int linesPassed, j;

        linesPassed = 0;
        if(KeyInput.bobber != null)
            linesPassed = KeyInput.bobber.value >> 2;
        // The title graphic is centred horizontally and bobs vertically with bobber, which is read
        // only when it exists.
        CityScene.drawHudItem(g, (128 - CityScene.hud.getWidth(13)) >> 1, linesPassed, 13, true);
        
        int top2 = top;
        // The first row is kept between top + viewHeight - all rows and top. With top 52,
        // viewHeight 60, 10 rows of 10 and cursor 8, baseY is -28 and the lower bound is 12, so
        // scrollAdjust becomes 40 and the cursor row lands at 92.
        if(baseY + scrollAdjust <= (top + viewHeight) - enabledCount * itemHeight)
            scrollAdjust = (top + viewHeight - enabledCount * itemHeight) - baseY;
        else
        if(baseY + scrollAdjust >= top)
            scrollAdjust = top - baseY;
        
        // more items below
        if(baseY + scrollAdjust != (top + viewHeight) - enabledCount * itemHeight)
        {
            // The clip is widened to the whole 128-pixel screen so the arrow can be drawn outside
            // the view, just below visibleCount + 1 rows.
            g.setClip(0, 0, 128, 128);
            byte bottomFrag = 16;
            int y2 = top2 + itemHeight * (visibleCount + 1);
            CityScene.drawHudItem(g, 57, y2, bottomFrag, true);
        }
        // more items above
        if(baseY + scrollAdjust != top)
        {
            g.setClip(0, 0, 128, 128);
            byte UpFrag = 17;
            CityScene.drawHudItem(g, 57, top2 - 7, UpFrag, true);
        }
        g.setClip(0, top2, 128, viewHeight);

        j = 0;
        linesPassed = baseY + scrollAdjust;
        for(int x = 0; x < enabled.length; x++)
        {
            int x2 = 64;
            // j counts only drawn rows, so disabled entries leave no gap.
            int y = linesPassed + itemHeight * j;
            if(enabled[x])
            {
                items[x].drawLine(g, x2, y, 0, 1);
                j++;
            }
        }
        
        short width = 0;
        width = items[selected].getLineWidth(0);
        
        // The markers sit on the cursor row. With a line width of 40 the text's left edge is 128 -
        // 84 = 44, so the left marker starts near 37 and the right one near 89, and fogWobble
        // moves them in opposite directions.
        linesPassed = baseY + scrollAdjust + itemHeight * (cursor);
        g.setClip(0, (top), 128, viewHeight);
        // marker left of the current item
        CityScene.drawHudItem(g, 128 - ((width + 128) >> 1) - 7 + (CityScene.fogWobble.value / 3), linesPassed + 2, 14, false);
        
        g.setClip(0, (top), 128, viewHeight);
        
        // marker right of the current item
        CityScene.drawHudItem(g, 128 - ((width + 128) >> 1) + width + 5 - (CityScene.fogWobble.value / 3), linesPassed + 2, 15, true);
        
        return;
    }
}
