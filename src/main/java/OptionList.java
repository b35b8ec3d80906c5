/*
 * Draws a framed list box on a 176 by 220 screen and turns key codes into selection moves, check
 * toggles or multi-tap text entry, reporting OK and BACK through its listener. The owner builds
 * it, fills it with addItem, calls layout to size the box from the font and strings, then calls
 * paint for each frame and handleKey for each key. handleKey depends on visibleCount, which only
 * paint measures, and on scrollTime, which paint and the marquee share. Bits of flags choose
 * centering, background, shadowed text, button-style rows, border, alignment and softkey labels.
 * The marquee, the cursor blink and multi-tap timing all read BaseCanvas.frameTime.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class OptionList
  {
      /**
       * Behaviour switch: 1 adds check boxes, 2 keeps the selection on the top row and moves the
       * window a row at a time, 3 edits items[0] as text, and 0 is a plain list.
       */
      int mode;
      int topIndex;
      int selectedIndex;
      int itemCount;
      /**
       * Rows that fit in the box, as counted by the last paint; layout sets it to
       * Integer.MAX_VALUE until paint runs.
       */
      int visibleCount;
      int boxX;
      int boxY;
      int boxWidth;
      int boxHeight;
      /**
       * Bits read by layout and paint: 1 left align, 2 center (when 1 is clear), 4 reverse
       * marquee, 8 and 0x10 center the box horizontally and vertically, 0x20 softkey labels, 0x40
       * text shadow, 0x80 background, 0x100 border, 0x200 rounded button rows.
       */
      int flags;
      int backColor;
      int borderColor;
      int textColor;
      int highlightColor;
      /**
       * One entry per item slot, created only in mode 1; toggled by the select keys and read by
       * paint.
       */
      boolean[] checked;
      /**
       * Position within the current digit key's letters during a run of quick taps.
       */
      byte tapIndex;
      int lastKey;
      long lastKeyTime;
      /**
       * Frame time when the selection last moved; the marquee delay counts from here.
       */
      long scrollTime;
      long cursorTime;
      boolean upperCase;
      Font font;
      CommandListener listener;
      Image background;
      String title;
      String[] items;
      // characters cycled through by the digit keys 0-9 in text entry mode
      String[] digitLabels;


   /**
    * mode is assigned before allocItems because the check array is only created when mode is 1;
    * numberOfEntriesA fixes the capacity for good.
    */
   OptionList(int modeA, int numberOfEntriesA, String captionA, int flagsA, Font fontA, int backColorA, int textColorA, int borderColorA, int highlightColorA)
    {
        mode = modeA;
        allocItems(numberOfEntriesA);
        title = captionA;
        flags = flagsA;
        font = fontA;
        backColor = backColorA;
        textColor = textColorA;
        borderColor = borderColorA;
        highlightColor = highlightColorA;
    }

    /**
     * Items beyond the capacity given to the constructor are dropped without error.
     */
    void addItem(String s)
    {
        if(itemCount == items.length)
            return;
        items[itemCount] = s;
        itemCount++;
    }

    /**
     * Height is font height plus 2 per item (the -2 and the two +1 cancel), so 3 items in a
     * 12-pixel font give 42; this matches the row spacing paint uses, so every row fits unless
     * boxHeight is reduced afterwards.
     */
    void layout()
    {
        boxWidth = 0;
        boxHeight = itemCount * (font.getHeight() + 2) - 2 + 1 + 1;
        if((flags & 0x200) != 0)
            boxHeight += 2 * itemCount;
        if(title.length() > 0)
        {
            boxHeight += font.getHeight() + 4 + ((flags & 0x200) != 0 ? 2 : 0);
            boxWidth = font.stringWidth(title);
        }
        for(int i = 0; i < itemCount; i++)
            if(font.stringWidth(items[i]) > boxWidth)
                boxWidth = font.stringWidth(items[i]);

        // 14 pixels make room for the check box and its gap; the 8 added next pads the text, which
        // paint starts 4 pixels in.
        if(mode == 1)
            boxWidth += 14;
        boxWidth += 8;
        visibleCount = 0x7fffffff;
    }

    /**
     * Drops every reference so the strings, image and listener can be collected; layout, paint and
     * handleKey all read these fields, so the object cannot be used afterwards.
     */
    void release()
    {
        if(items != null)
        {
            for(int i = 0; i < items.length; i++)
                items[i] = null;

        }
        if(digitLabels != null)
        {
            for(int i = 0; i < digitLabels.length; i++)
                digitLabels[i] = null;

        }
        items = null;
        checked = null;
        digitLabels = null;
        title = null;
        background = null;
        listener = null;
        font = null;
    }

    void handleKey(int keyCode)
    {
        // In text entry only items[0] is edited: key 1 confirms, key 2 deletes the last character
        // and any other code goes to multiTap.
        if (mode == 3) {
            switch (keyCode)
            {
                case 1:
                    // The listener is cast to Displayable and passed as the source, so it must be
                    // both a CommandListener and a Displayable; the Command carries only its type.
                    listener.commandAction(new Command("", Command.OK, 1), (Displayable) listener);
                    break;

                case 2:
                    if (items[0].length() > 0)
                        items[0] = items[0].substring(0, items[0].length() - 1);
                    break;

                default:
                    items[0] = multiTap(items[0], keyCode);
                    break;
            }
            return;
        }
        switch(keyCode)
        {
        case 2:
            listener.commandAction(new Command("", Command.BACK, 1), (Displayable) listener);
            break;

        case 1:
        case 7:
        case 53:  // '5'
            // In check mode the select keys toggle the current item before OK is reported.
            if(mode == 1)
                checked[selectedIndex] = !checked[selectedIndex];
            listener.commandAction(new Command("", Command.OK, 1), (Displayable) listener);
            break;

        case 3:
        case 50:  // '2'
            selectedIndex--;
            if(selectedIndex < 0)
            {
                // Page mode stops at the top instead of wrapping; other modes wrap to the last
                // item and move the window to the final page.
                if(mode == 2)
                    selectedIndex = 0;
                else
                {
                    selectedIndex = itemCount - 1;
                    topIndex = itemCount - visibleCount;
                }
            }
            scrollTime = BaseCanvas.frameTime;
            // In page mode the window always starts at the selection.
            if(topIndex > selectedIndex || mode == 2)
                topIndex = selectedIndex;
            break;

        case 4:
        case 56:  // '8'
            selectedIndex++;
            // Page mode clamps so the last full page stays in view: with 10 items and 4 visible
            // the selection stops at 6 and the window shows items 6 to 9.
            if(mode == 2)
            {
                if(selectedIndex > itemCount - visibleCount)
                    selectedIndex = itemCount - visibleCount;
                topIndex = selectedIndex;
            } else
            if(selectedIndex >= itemCount)
                topIndex = selectedIndex = 0;
            scrollTime = BaseCanvas.frameTime;
            // Scrolls one row when the selection passes the bottom of the window: with topIndex 0,
            // 4 visible and selection 4, the window starts at 1.
            if(topIndex <= selectedIndex - visibleCount && itemCount != 0)
                topIndex = selectedIndex - visibleCount + 1;
            break;
        }
    }

    /**
     * Layers are drawn in order background, title, buttons, check boxes, highlight, text, cursor,
     * scroll bar, border and softkeys, each over the earlier ones; visibleCount is stored here for
     * handleKey.
     */
    void paint(Graphics g)
    {
        // The first paint starts the marquee timer if no key has set it yet.
        if(scrollTime == 0L)
            scrollTime = BaseCanvas.frameTime;
        if((flags & 8) != 0)
            boxX = (176 - boxWidth) >> 1;
        if((flags & 0x10) != 0)
            boxY = (220 - boxHeight) >> 1;
        if((flags & 0x80) != 0)
            if(background == null)
            {
                g.setColor(backColor);
                g.fillRect(boxX, boxY, boxWidth, boxHeight);
            } else
            {
                // The clip is narrowed so the image covers only the box, then restored for the
                // rest of the screen.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.drawImage(background, boxX, boxY, 0);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        g.setFont(font);
        // Inner height between the top and bottom border pixels.
        int space = (boxHeight - 1) - 1;
        int itemHeight = font.getHeight() + 2;
        if((flags & 0x200) != 0)
            itemHeight += 2;
        int x = boxX + 4;
        int y = boxY + 1;
        if(title.length() > 0)
        {
            if((flags & 0x40) != 0)
            {
                g.setColor(0);
                g.drawString(title, (boxX + 1) + (boxWidth - font.stringWidth(title) >> 1), y, 20);
            }
            g.setColor(textColor);
            g.drawString(title, boxX + (boxWidth - font.stringWidth(title) >> 1), y, 20);
            y += itemHeight;
            g.setColor(borderColor);
            g.drawLine(boxX + 5, y, (boxX + boxWidth) - 6, y);
            y += 2;
            space -= itemHeight + 2;
        }
        // The +2 allows for the last row's trailing gap: with a 42-pixel box and 14-pixel rows,
        // space is 40 and 3 rows fit.
        int visible = (space + 2) / itemHeight;
        if(visible > itemCount - topIndex)
            visible = itemCount - topIndex;
        visibleCount = visible;
        // Centers the rows in the leftover height; with the layout height this is (40 - 42) >> 1 =
        // -1.
        int offset = (space - visible * itemHeight) >> 1;
        int rowY = y + offset;
        int scrollBarWidth = 0;
        if(visible < itemCount)
            scrollBarWidth = 3;
        if((flags & 0x200) != 0)
        {
            int buttonY = rowY;
            // Each button is a black rounded rectangle shifted 2 pixels down and right as a
            // shadow, then the face in highlight or background color.
            for(int i = 0; i < visible; i++)
            {
                g.setColor(0);
                g.fillRoundRect(boxX + 3, buttonY + 3, (boxWidth - 3) - scrollBarWidth, itemHeight - 2 - 2, 5, 5);
                g.setColor(topIndex + i != selectedIndex ? backColor : highlightColor);
                g.fillRoundRect(boxX + 1, buttonY + 1, (boxWidth - 3) - scrollBarWidth, itemHeight - 2 - 2, 5, 5);
                buttonY += itemHeight;
            }

        }
        if(mode == 1)
        {
            // The box outline spans 9 pixels (drawRect of 8 by 8) and is centered in the row
            // height.
            int checkY = rowY + ((itemHeight - 9) >> 1);
            for(int i = 0; i < visible; i++)
            {
                g.setColor(borderColor);
                g.drawRect(x, checkY, 8, 8);
                if(checked[topIndex + i])
                    g.fillRect(x + 2, checkY + 2, 5, 5);
                checkY += itemHeight;
            }

            x += 14;
        }
        if(mode == 0 || mode == 1)
            if(itemCount != 0 && (flags & 0x200) == 0)
            {
                g.setColor(highlightColor);
                // The outline plus a second vertical line inside each side makes the sides of the
                // highlight 2 pixels thick.
                int selectedY = rowY + (selectedIndex - topIndex) * itemHeight;
                g.drawRect(boxX + 1, selectedY, (boxWidth - 3) - scrollBarWidth, itemHeight - 2 + 1 + 1);
                g.drawLine(boxX + 2, selectedY + 1, boxX + 2, (selectedY + itemHeight) - 2);
                g.drawLine((boxX + boxWidth) - 3 - scrollBarWidth, selectedY + 1, (boxX + boxWidth) - 3 - scrollBarWidth, (selectedY + itemHeight) - 2);
            }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Text width left after the inset, the right margin and any scroll bar; the clip keeps
        // long or scrolled text inside it.
        int virtualWidth = (boxWidth - (x - boxX)) - 1 - 2 - scrollBarWidth;
        g.setClip(x, rowY, virtualWidth, visible * itemHeight);
        int strWidth = 0;
        int alignX = 0;
        for(int i = 0; i < visible; i++)
        {
            int offsetX = 0;
            strWidth = font.stringWidth(items[topIndex + i]);
            if(topIndex + i == selectedIndex && (mode == 0 || mode == 1))
            {
                int d = strWidth - virtualWidth;
                if(d > 0)
                {
                    // after a 2 second pause the too wide selected text scrolls back and forth
                    int n = (int)((BaseCanvas.frameTime - scrollTime) - 2000L) / 100;
                    if(n > 0)
                    {
                        // Triangle wave with period 2d: for d 5 and n 7, n/d is 1 (odd), so
                        // offsetX is 5 - 2 = 3, moving back toward 0.
                        offsetX = ((n / d) & 1) == 0 ? n % d : d - n % d;
                        if((flags & 4) != 0)
                            offsetX = -offsetX;
                    } else
                    {
                        offsetX = 0;
                    }
                }
            }
            // Without bit 1 the text is right-aligned; bit 2 halves that gap to center it.
            alignX = (flags & 1) != 0 ? 0 : virtualWidth - strWidth;
            if((flags & 2) != 0)
                alignX >>= 1;
            if((flags & 0x40) != 0)
            {
                g.setColor(0);
                g.drawString(items[topIndex + i], ((x + 1) - offsetX) + alignX, rowY, 20);
            }
            g.setColor(textColor);
            g.drawString(items[topIndex + i], x - offsetX + alignX, rowY, 20);
            rowY += itemHeight;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // The cursor blinks with a 500 ms half period and sits after the last drawn row's text,
        // reusing strWidth and alignX from the final loop pass.
        if(mode == 3)
            if(((BaseCanvas.frameTime - cursorTime) / 500L & 1L) == 0L)
            {
                g.setColor(highlightColor);
                g.drawLine((x + strWidth + alignX) - 1, rowY - itemHeight + 1, (x + strWidth + alignX) - 1, rowY - 2);
            }
        if(visible < itemCount)
        {
            g.setColor(0xc0c0f0);
            g.fillRect((boxX + boxWidth - 3 - 1), rowY - itemHeight * visible, 3, itemHeight * visible);
            // Track and thumb scale by visible/itemCount and topIndex/itemCount: 14-pixel rows, 3
            // of 6 visible and topIndex 2 give a 42-pixel track and a 21-pixel thumb at offset 14.
            int barHeight = itemHeight * visible * visible / itemCount;
            g.setColor(0x606060);
            g.fillRect((boxX + boxWidth - 3 - 1), (rowY - itemHeight * visible) + (itemHeight * visible * topIndex) / itemCount, 3, barHeight);
        }
        if((flags & 0x100) != 0)
        {
            g.setColor(borderColor);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        }
        if((flags & 0x20) != 0)
        {
            String lstr = "select";
            String rstr = "back";
            // Both softkey boxes take the width of the select label plus 4 and sit in the bottom
            // corners.
            int w = font.stringWidth(lstr) + 4;
            int h = font.getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 220 - h, w, h);
            g.fillRect(176 - w, 220 - h, w, h);
            g.setColor(0);
            g.drawString(lstr, 2, 220 - h, 0);
            g.drawString(rstr, (176 - w) + ((w - font.stringWidth(rstr)) >> 1), 220 - h, 0);
            g.drawRect(0, 220 - h, w - 1, h - 1);
            g.drawRect(176 - w, 220 - h, w - 1, h - 1);
        }
    }

    /**
     * Replaces the arrays, discarding any items; mode must already be set.
     */
    void allocItems(int n)
    {
        items = new String[n];
        if(mode == 1)
            checked = new boolean[n];
    }

    /**
     * Returns the edited string; a key less than 1000 ms after the previous one counts as part of
     * the same tap run.
     */
    String multiTap(String s, int keyCode)
    {
        long d = BaseCanvas.frameTime - lastKeyTime;
        lastKeyTime = BaseCanvas.frameTime;
        if(keyCode == 35)  // '#' toggles upper case
        {
            // '#' also recases the last character if it came within a second, and records 35 as
            // lastKey so the next digit starts a new character.
            upperCase = !upperCase;
            if(s.length() > 0 && d < 1000L){
                s = s.substring(0, s.length() - 1) + (upperCase ?
                    Character.toUpperCase(s.charAt(s.length() - 1)) :
                    Character.toLowerCase(s.charAt(s.length() - 1)));
            }
            lastKey = keyCode;
        } else
        {
            // Codes outside '0' to '9' leave the text unchanged.
            if((keyCode < 48) ||
               (keyCode > 57))
                return s;
            String letters = digitLabels[keyCode - 48];
            if(upperCase)
                letters = letters.toUpperCase();
            // A different key or empty text appends the key's first letter, up to 15 characters;
            // the same key after a pause of a second or more does the same.
            if(s.length() == 0 || lastKey != keyCode)
            {
                lastKey = keyCode;
                tapIndex = 0;
                if(s.length() < 15)
                    s = s + letters.charAt(0);
            } else
            if(d >= 1000L)
            {
                tapIndex = 0;
                if(s.length() < 15)
                    s = s + letters.charAt(0);
            } else
            {
                // A quick repeat replaces the last character with the next letter, wrapping after
                // the last one, so the length never grows here.
                tapIndex++;
                if(tapIndex >= letters.length())
                    tapIndex = 0;
                s = s.substring(0, s.length() - 1) + letters.charAt(tapIndex);
            }
        }
        return s;
    }
}
