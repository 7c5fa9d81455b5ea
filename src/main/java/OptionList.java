/*
 * Draws and drives a boxed, scrollable list of strings for a 176 by 208 screen: a constructor
 * stores colours, font and layout flags, addItem fills the fixed-size array, and layout sizes the
 * box. Every paint draws one frame, with flag bits choosing centring, background, outlined text,
 * rounded rows, border and soft-key labels. handleKey moves cursor and scrollOffset, or reports OK
 * and BACK through the listener. In mode 3 the keys instead edit items[0] via multiTap. paint
 * stores the real visibleRows that handleKey's scrolling relies on, so a list should be painted
 * before it takes keys.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This module implements scrollable option/menu lists used by the game UI.

public final class OptionList
{
    /**
     * Shared by every list; when null, the cursor is drawn as line arrows instead.
     */
    public static Sprite cursorImage = null;
    public int mode;
    public int itemCount;
    public int cursor;
    public int scrollOffset;
    /**
     * Holds Integer.MAX_VALUE after layout until paint counts the rows that actually fit.
     */
    public int visibleRows;
    public int left;
    public int top;
    public int width;
    public int height;
    public int flags;
    public String title;
    public String[] items;
    public boolean[] checked;
    public Font font;
    public Image background;
    /**
     * Static, so the last list laid out sets it for all lists.
     */
    public static int lineHeight;
    public int backColor;
    public int textColor;
    public int highlightColor;
    public int accentColor;
    public CommandListener listener;
    /**
     * Zero means unset, and paint then starts it; cursor moves reset it, restarting the wide-item
     * scroll delay.
     */
    public long lastInputTime;
    public long flashStart;
    public long lastKeyTime;
    /**
     * Indexed by digit minus 48 in multiTap and must be filled before mode 3 input arrives.
     */
    public String[] keyChars;
    public int lastKey;
    public byte repeatIndex;
    public boolean upperCase;

    /**
     * mode is assigned before allocateItems because that call allocates the checked array only
     * when mode is 1.
     */
    public OptionList(int selectMode, int capacity, String titleText, int layoutFlags, Font menuFont, int bgColor, int forecolor, int selectColor, int accentCol)
    {
        mode = selectMode;
        allocateItems(capacity);
        title = titleText;
        flags = layoutFlags;
        font = menuFont;
        backColor = bgColor;
        textColor = forecolor;
        highlightColor = selectColor;
        accentColor = accentCol;
    }

    /**
     * Height is one lineHeight per item plus padding; with a font 12 high, 5 items give 14 * 5 - 2
     * + 2 = 70, rounded rows (0x200) add 10, and a title adds 16; a mode 0 list with a title ends
     * 176 wide.
     */
    public final void layout()
    {
        width = 0;
        lineHeight = font.getHeight() + 2;
        height = lineHeight * itemCount - 2 + 1 + 1;
        if((flags & 0x200) != 0)
        {
            height += 2 * itemCount;
        }
        if(title.length() > 0)
        {
            height += font.getHeight() + 4;
            width = 168;
        }
        // Until paint runs, handleKey treats every row as visible.
        visibleRows = 0x7fffffff;
        switch(mode)
        {
        default:
            break;

        case 1:
            width += 15;
            break;
        }
        width += 8;
    }

    /**
     * Items beyond the array's capacity are dropped without notice.
     */
    public final void addItem(String text)
    {
        if(itemCount == items.length)
        {
            return;
        } else
        {
            items[itemCount] = text;
            itemCount++;
            return;
        }
    }

    /**
     * checked is replaced only in mode 1; other modes keep whatever checked held before.
     */
    public final void allocateItems(int capacity)
    {
        Game.clearArray(items, Game.ARRAY_STR);
        items = new String[capacity];
        if(mode == 1)
        {
            checked = new boolean[capacity];
        }
    }

    public final void paint(Graphics g)
    {
        g.setFont(font);
        if(lastInputTime == 0L)
        {
            lastInputTime = PuzzleCanvas.elapsedTime;
        }
        // Flags 8 and 0x10 centre the box on the 176 by 208 screen; a width of 120 gives left =
        // 28.
        if((flags & 8) != 0)
        {
            left = 176 - width >> 1;
        }
        if((flags & 0x10) != 0)
        {
            top = 208 - height >> 1;
        }
        if((flags & 0x80) != 0)
        {
            if(background == null)
            {
                g.setColor(backColor);
                g.fillRect(left, top, width, height);
            } else
            {
                // The caller's clip is saved first so it can be restored after the background is
                // drawn.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // The background image is clipped to the panel, then the caller's clip is restored.
                g.setClip(left, top, width, height);
                g.drawImage(background, left, top, 0);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        // Inner height after the 1-pixel margin at top and bottom.
        int span = height - 1 - 1;
        int rowHeight = font.getHeight() + 2;
        if((flags & 0x200) != 0)
        {
            rowHeight += 2;
        }
        int textX = left + 4;
        int y = top + 1;
        if(title.length() > 0)
        {
            int titleX = left + (width - font.stringWidth(title) >> 1);
            // Flag 0x40 outlines text by drawing four diagonal copies in backColor under the
            // coloured string.
            if((flags & 0x40) != 0)
            {
                g.setColor(backColor);
                g.drawString(title, titleX - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(title, titleX + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(title, titleX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(title, titleX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(accentColor);
            g.drawString(title, titleX, y, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;
            g.setColor(highlightColor);
            y += 2;
            span -= rowHeight + 2;
        }
        int rows;
        // Rows that fit, capped at the items left below scrollOffset; span 68 and rowHeight 14
        // give 70 / 14 = 5.
        if((rows = (span + 2) / rowHeight) > itemCount - scrollOffset)
        {
            rows = itemCount - scrollOffset;
        }
        visibleRows = rows;
        // Leftover height is split evenly above and below the rows, and the scrollbar spans only
        // the rows.
        int slack = span - rows * rowHeight;
        int rowY;
        int barTop = rowY = y + (slack >> 1);
        int barHeight = span - slack;
        if((flags & 0x200) != 0)
        {
            span = rowY;
            // Each rounded row gets a black shadow offset by 2 pixels, and the cursor row is
            // filled with accentColor.
            for(int row = 0; row < rows; row++)
            {
                g.setColor(0);
                g.fillRoundRect(left + 3, span + 3, width - 3, rowHeight - 2 - 2, 5, 5);
                g.setColor(scrollOffset + row == cursor ? accentColor : backColor);
                g.fillRoundRect(left + 1, span + 1, width - 3, rowHeight - 2 - 2, 5, 5);
                span += rowHeight;
            }

        }
        if((mode == 0 || mode == 1) && itemCount != 0 && (flags & 0x200) == 0)
        {
            g.setColor(accentColor);
            int cursorY = rowY + (cursor - scrollOffset) * rowHeight;
            if(cursorImage == null)
            {
                g.setColor(accentColor);
                int textWidth = g.getFont().stringWidth(items[cursor]);
                if(mode == 1)
                {
                    textWidth += 22;
                }
                // The arrow tip sits 4 pixels left of the centred text; the long stroke starts at
                // the screen's left midpoint (0, 104), and two strokes from its midpoint to just
                // beside the tip widen it into a wedge, mirrored at 176 - arrowX on the right.
                int arrowX = (176 - textWidth >> 1) - 4;
                int arrowY = cursorY + (rowHeight >> 1);
                g.drawLine(0, 104, arrowX, arrowY);
                g.drawLine(0 + arrowX >> 1, 104 + arrowY >> 1, arrowX + 1, arrowY - 2);
                g.drawLine(0 + arrowX >> 1, 104 + arrowY >> 1, arrowX + 1, arrowY + 2);
                int rightX = 176 - arrowX;
                g.drawLine(176, 104, rightX, arrowY);
                g.drawLine(176 + rightX >> 1, 104 + arrowY >> 1, rightX - 1, arrowY - 2);
                g.drawLine(176 + rightX >> 1, 104 + arrowY >> 1, rightX - 1, arrowY + 2);
            } else
            {
                int textWidth = g.getFont().stringWidth(items[cursor]);
                if(mode == 1)
                {
                    textWidth += 22;
                }
                // Sprite frame 0 is placed left of the centred text and centred on the cursor row.
                cursorImage.drawFrame(g, 0, (176 - textWidth >> 1) - cursorImage.frameWidth - 4, cursorY + (rowHeight - cursorImage.frameHeight >> 1));
            }
        }
        if(mode == 1)
        {
            span = rowY + (rowHeight - 8 >> 1);
            for(int row = 0; row < rows; row++)
            {
                // Each checkbox sits 7 pixels left of its centred text: a 10-pixel frame in
                // backColor around an 8-pixel box in textColor, with a 5-pixel fill when checked.
                int boxX = (176 - g.getFont().stringWidth(items[scrollOffset + row]) >> 1) - 7;
                g.setColor(backColor);
                g.drawRect(boxX - 1, span - 1, 10, 10);
                g.setColor(textColor);
                g.drawRect(boxX, span, 8, 8);
                if(checked[scrollOffset + row])
                {
                    g.setColor(backColor);
                    g.fillRect(boxX + 2, span + 2, 5, 5);
                }
                span += rowHeight;
            }

            textX += 15;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Text is clipped to the list's inner width plus 2 pixels on each side so long or
        // scrolling items cannot spill over the frame.
        int availWidth = width - (textX - left) - 1 - 2;
        g.setClip(textX - 2, rowY - 2, availWidth + 4, rows * rowHeight + 4);
        int itemWidth = 0;
        for(int row = 0; row < rows; row++)
        {
            int scroll = 0;
            itemWidth = font.stringWidth(items[scrollOffset + row]);
            int overflow;
            // a selected entry wider than the list scrolls back and forth after a 2 s pause
            if(scrollOffset + row == cursor && (mode == 0 || mode == 1) && (overflow = itemWidth - availWidth) > 0)
            {
                int ticks;
                if((ticks = (int)(PuzzleCanvas.elapsedTime - lastInputTime - 2000L) / 100) > 0)
                {
                    // The offset bounces: with overflow 30, ticks 45 gives 45 / 30 = 1 (odd), so
                    // scroll = 30 - 15 = 15 and the text is moving back; flag 4 reverses the
                    // direction.
                    if((ticks / overflow & 1) == 0)
                    {
                        scroll = ticks % overflow;
                    } else
                    {
                        scroll = overflow - ticks % overflow;
                    }
                    if((flags & 4) != 0)
                    {
                        scroll = -scroll;
                    }
                } else
                {
                    scroll = 0;
                }
            }
            // Flag 1 left-aligns, otherwise the text is pushed right by the spare width, which
            // flag 2 halves to centre it; span is reused here for that offset.
            span = (flags & 1) != 0 ? 0 : availWidth - itemWidth;
            if((flags & 2) != 0)
            {
                span >>= 1;
            }
            int x = textX - scroll + span;
            if((flags & 0x40) != 0)
            {
                g.setColor(backColor);
                g.drawString(items[scrollOffset + row], x - 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(items[scrollOffset + row], x + 1, rowY - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(items[scrollOffset + row], x - 1, rowY - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(items[scrollOffset + row], x + 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(textColor);
            g.drawString(items[scrollOffset + row], x, rowY, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // blinking caret behind the text in entry mode
        if(mode == 3 && ((PuzzleCanvas.elapsedTime - flashStart) / 500L & 1L) == 0L)
        {
            g.setColor(accentColor);
            // Uses itemWidth and offset from the last row drawn, and rowY already moved past it,
            // so the caret sits at the end of that row's text and shows for 500 ms of every
            // second.
            g.drawLine((textX + itemWidth + span) - 1, (rowY - rowHeight) + 1, (textX + itemWidth + span) - 1, rowY - 2);
        }
        // A 3-pixel bar at x 173 appears only when items are hidden; barHeight 70, rows 5 and
        // itemCount 10 give a 35-pixel thumb, moved down 35 when scrollOffset is 5.
        if(rows < itemCount)
        {
            g.setColor(0x606060);
            g.fillRect(173, barTop, 3, barHeight);
            int thumbHeight = (barHeight * rows) / itemCount;
            g.setColor(0xa0a0a0);
            g.fillRect(173, barTop + (barHeight * scrollOffset) / itemCount, 3, thumbHeight);
        }
        if((flags & 0x100) != 0)
        {
            g.setColor(highlightColor);
            g.drawRect(left, top, width - 1, height - 1);
        }
        if((flags & 0x20) != 0)
        {
            // Both soft-key boxes take their width from "select", so "back" is centred in a box of
            // that width.
            String s = "select", s1 = "back";
            int boxWidth = font.stringWidth(s) + 4;
            int fontHeight = font.getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 208 - fontHeight, boxWidth, fontHeight);
            g.fillRect(176 - boxWidth, 208 - fontHeight, boxWidth, fontHeight);
            g.setColor(0);
            g.drawString(s, 2, 208 - fontHeight, 0);
            g.drawString(s1, 176 - boxWidth + (boxWidth - font.stringWidth(s1) >> 1), 208 - fontHeight, 0);
            g.drawRect(0, 208 - fontHeight, boxWidth - 1, fontHeight - 1);
            g.drawRect(176 - boxWidth, 208 - fontHeight, boxWidth - 1, fontHeight - 1);
        }
    }

    /**
     * The listener is cast to Displayable, so it must be one, and each OK or BACK sends a new
     * unlabelled Command.
     */
    public final void handleKey(int key)
    {
        int action = Game.getKeyAction(key);
        if(mode == 3)
        {
            switch(action)
            {
            case 20:
                // A key that maps to '5' (53) is not taken as OK here but falls through to
                // multiTap as a digit.
                if(Game.keyCodeToKey(key) != 53)
                {
                    listener.commandAction(new Command("", Command.OK, 1), (Displayable)listener);
                    return;
                }
                break;

            case 21:
                // Deletes the last character of the entry, which is an empty string if it was
                // empty.
                if(items[0].length() > 0)
                {
                    items[0] = items[0].substring(0, items[0].length() - 1);
                }
                return;
            }
            items[0] = multiTap(items[0], key);
            return;
        }
        switch(action)
        {
        case 1:
        case 3:
            // Outside mode 2, moving up from the first item wraps to the last and scrolls to the
            // final page, e.g. 10 items and 4 visible give cursor 9 and scrollOffset 6; mode 2
            // stops at 0, and its scrollOffset always follows the cursor, so it scrolls the view
            // instead.
            cursor--;
            if(cursor < 0)
            {
                if(mode != 2)
                {
                    cursor = itemCount - 1;
                    scrollOffset = itemCount - visibleRows;
                } else
                {
                    cursor = 0;
                }
            }
            lastInputTime = PuzzleCanvas.elapsedTime;
            if(scrollOffset > cursor || mode == 2)
            {
                scrollOffset = cursor;
            }
            break;

        case 2:
        case 4:
            cursor++;
            // In mode 2 the cursor stops at the last full page; other modes wrap past the end back
            // to the top.
            if(mode == 2)
            {
                if(cursor > itemCount - visibleRows)
                {
                    cursor = itemCount - visibleRows;
                }
                scrollOffset = cursor;
            } else
            if(cursor >= itemCount)
            {
                scrollOffset = 0;
                cursor = 0;
            }
            lastInputTime = PuzzleCanvas.elapsedTime;
            // Keeps the cursor on the bottom visible row: cursor 4 with 4 visible and scrollOffset
            // 0 sets scrollOffset to 1.
            if(scrollOffset <= cursor - visibleRows && itemCount != 0)
            {
                scrollOffset = cursor - visibleRows + 1;
            }
            break;

        case 20:
            if(mode == 1)
            {
                // The check is toggled before the listener is notified, so the listener sees the
                // new state.
                checked[cursor] = !checked[cursor];
            }
            listener.commandAction(new Command("", Command.OK, 1), (Displayable)listener);
            return;

        case 21:
            listener.commandAction(new Command("", Command.BACK, 1), (Displayable)listener);
            return;
        }
    }

    public final String multiTap(String s, int key)
    {
        String letters = null;
        int action = Game.getKeyAction(key);
        int keyChar = Game.keyCodeToKey(key);
        // lastKeyTime is updated on every call, including ignored keys, so any key press restarts
        // the 1-second cycle window.
        long elapsed = PuzzleCanvas.elapsedTime - lastKeyTime;
        lastKeyTime = PuzzleCanvas.elapsedTime;
        if(action == 22)
        {
            upperCase = !upperCase;
            // Toggling within a second of the last key also recases the character just typed;
            // lastKey is then set to this key, so the next digit always appends.
            if(s.length() > 0 && elapsed < 1000L)
            {
                s = s.substring(0, s.length() - 1) + (upperCase ? Character.toUpperCase(s.charAt(s.length() - 1)) : Character.toLowerCase(s.charAt(s.length() - 1)));
            }
            lastKey = keyChar;
        } else
        if(action == 37)
        {
            if(s.length() > 0)
            {
                s = s.substring(0, s.length() - 1);
            }
        } else
        {
            // Only digit characters 48 to 57 enter text; any other key leaves the string
            // unchanged.
            if(keyChar < 48 || keyChar > 57)
            {
                return s;
            }
            letters = keyChars[keyChar - 48];
            if(upperCase)
            {
                letters = letters.toUpperCase();
            }
            // A different key or a pause of a second or more appends the key's first letter, up to
            // 15 characters; a quick repeat replaces the last character with the next letter,
            // wrapping, so a 3-letter key pressed four times quickly returns to its first letter.
            if(s.length() == 0 || lastKey != keyChar)
            {
                lastKey = keyChar;
                repeatIndex = 0;
                if(s.length() < 15)
                {
                    s += letters.charAt(0);
                }
            } else
            if(elapsed >= 1000L)
            {
                repeatIndex = 0;
                if(s.length() < 15)
                {
                    s += letters.charAt(0);
                }
            } else
            {
                repeatIndex++;
                if(repeatIndex >= letters.length())
                {
                    repeatIndex = 0;
                }
                s = s.substring(0, s.length() - 1) + letters.charAt(repeatIndex);
            }
        }
        return s;
    }

    /**
     * Afterwards paint and handleKey would dereference null fields, so the list must not be used
     * again.
     */
    public final void dispose()
    {
        Game.clearArray(items, Game.ARRAY_STR);
        Game.clearArray(keyChars, Game.ARRAY_STR);
        keyChars = null;
        items = null;
        checked = null;
        title = null;
        background = null;
        listener = null;
        font = null;
    }
}
