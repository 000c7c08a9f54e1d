/*
 * A text box that breaks a string into wrapped lines, some of them colored, and draws the part of
 * those lines that fits in view, scrolling one line at a time. setText splits the text at '#'
 * color markers into TextBlock segments, numbers all their lines in one sequence and sizes the box
 * to fit. draw shows only lines numbered from scrollIndex up to scrollIndex + visibleLines. It
 * also moves a pixel offset forward on each frame while a scroll started by handleCommand or by
 * the animation timer is running. setText must run before draw, because draw reads the line list,
 * and release clears that list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox extends UiWidget {

    private GameScreen game = null;
    
    /**
     * Two pixels of spacing are added to the font height, so each text row is fontHeight + 2
     * pixels tall.
     */
    private int lineHeight = GameScreen.fontHeight + 2;
    private String title;
    /**
     * Number of wrapped text rows across all blocks; setText sets it and scrolling uses it.
     */
    public int totalLines;
    /**
     * Number of rows that fit in the box; setText works it out from the box height and maxLines.
     */
    public int visibleLines;
    private Vector lines = null;
    private boolean fullScreen = false;
    private long lastTime;
    private boolean animating;
    private boolean frameVisible = true;
    private int colorFrom = 0x790000;
    private int colorTo = 0x790000;
    private boolean gradient;
    /**
     * Index of the first visible row; draw changes it by one each time a scroll finishes.
     */
    public int scrollIndex;
    /**
     * In animated mode, draw uses this as the number of rows on show and sets the box height to
     * scale * 25.
     */
    private byte scale = 1;
    /**
     * Left text indent in pixels; nothing resets it to zero, so once it is set it stays in force
     * for every later setText call.
     */
    private int indent = 0;
    private boolean scrollingDown;
    private boolean scrollingUp;
    /**
     * Pixel shift of the text during a scroll; it moves toward plus or minus lineHeight and then
     * returns to zero.
     */
    private int scrollOffset;
    /**
     * A scroll moves fontHeight / 8 pixels per frame. For example, with fontHeight 16 the step is
     * 2 and lineHeight is 18, so one row takes 9 frames.
     */
    private int scrollStep = GameScreen.fontHeight >> 3;
    /**
     * Holds the last block that draw rendered, so that release can clear its arrays.
     */
    private TextBlock currentLine = null;
    private int lineCount;
    /**
     * if true,display softkey text,else not.
     */
    public static boolean showSoftKeys = false;
    private String subtitle;

    public MessageBox(GameScreen parent, int width, int height) {
        this.game = parent;
        setBounds(width, height);
        this.visible = false;
    }

    public MessageBox(GameScreen parent, int width, int height, GameData data) {
        this.game = parent;
        setBounds(width, height);
        this.visible = false;
    }

    /**
     * Full-screen form: the box covers the whole screen and draw centers the rows vertically.
     */
    public MessageBox(GameScreen parent) {
        this.game = parent;
        this.fullScreen = true;
        setBounds(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        this.visible = false;
    }

    public final void setTitle(String msgTitle) {
        this.title = msgTitle;
    }

    public final void enableAnimation(boolean scrolling) {
        this.animating = scrolling;
    }

    public final void setVisible(boolean visible) {
        this.frameVisible = visible;
    }

    /**
     * Setting colors turns on the colored drawing path in draw. Equal colors give plain text;
     * different colors give outlined text.
     */
    public final void setColors(int colorFrom, int colorTo) {
        this.colorFrom = colorFrom;
        this.colorTo = colorTo;
        this.gradient = true;
    }

    /**
     * Uses a fixed 10-pixel indent for this call and for all later ones.
     */
    public final void setTextWithIndent(String text, int maxLines, int scrollStep) {
        this.indent = 10;
        setText(text, maxLines);
    }

    /**
     * Sets the number of rows the animated mode shows; the value stays for later calls.
     */
    public final void setTextScaled(String text, int maxLines, byte scale) {
        this.scale = scale;
        setText(text, maxLines);
    }

    public final void setText(String text,int maxLines)
    {
        // Keeps a copy because the parsing loop below keeps cutting down text; the fallback in the
        // outer catch lays out this copy without color markers.
        String originalText = new String(text);
        int availableWidth;
        if (this.indent == 0) {
            // Without an indent, one full gap is taken from the width; with an indent, the indent
            // and half a gap are taken.
            availableWidth = this.width - gap;
        } else {
            availableWidth = this.width - this.indent - (gap >> 1);
        }

        try
        {
            if (this.lines == null)
            {
                this.lines = new Vector();
            }
            else
            {
                this.lines.removeAllElements();
            }
            // Height left for rows after two paddings, 4 pixels and one row each for the title and
            // subtitle. For example, with height 100, pad 5, lineHeight 18 and a title: 100 - 10 -
            // 4 - 18 = 68, and 68 / 18 = 3 rows.
            int availableHeight = this.height - (pad << 1) - 4;
            if (title != null) {
                availableHeight -= lineHeight;
            }
            if (subtitle != null) {
                availableHeight -= lineHeight;
            }
            int innerHeightGuess = availableHeight / lineHeight;

            // A maxLines value larger than the space allows is cut down. In the example above, a
            // request for 5 rows becomes 3.
            if (innerHeightGuess < maxLines)
            {
                maxLines = innerHeightGuess;
            }
            this.visibleLines = maxLines;
            // The box then shrinks to fit its rows exactly; in the example, (3 + 1) * 18 + 10 + 4
            // = 86. A later setText call starts from this smaller height, so the box cannot grow
            // back.
            int totalHeight = (this.visibleLines + (title != null ? 1 : 0) + (subtitle != null ? 1 : 0)) * lineHeight + (pad << 1) + 4;
            // A box taller than the screen is cut to screen height, and the row count is worked
            // out again from that height.
            if (totalHeight > GameScreen.screenHeight)
            {
                totalHeight = GameScreen.screenHeight;
                this.visibleLines = (totalHeight - ((pad << 1) + 2)) / lineHeight - (title != null ? 1 : 0) - (subtitle != null ? 1 : 0);
            }
            setBounds(this.width, totalHeight);

            // '#' 后跟颜色字符(r/b/w)，直到下一个 '#' 为一段彩色文字
            TextBlock previousBlock = null;
            int i;
            try
            {
                int separatorPosition;
                // Each pass adds the default-colored text before a '#' and then a colored run. The
                // color comes from the letter after the '#', and the run ends at the next '#'. An
                // unknown letter gives color 0.
                while ((separatorPosition = text.indexOf(0x23)) != -1) {

                    if (separatorPosition != 0) {
                        // Each block receives the previous block's remaining and endOffset, so its
                        // layout carries on from where the previous block stopped and does not
                        // start a new row.
                        previousBlock = new TextBlock(this, 0x5B3713, text.substring(0, separatorPosition), (previousBlock == null) ? 0 : previousBlock.remaining, (previousBlock == null) ? 0 : previousBlock.endOffset, availableWidth);
                        this.lines.addElement(previousBlock);
                    }
                    int colorType;
                    char colorChar = text.charAt(separatorPosition + 1);
                    if (colorChar == 'r') {
                        colorType = 0xFF0000;
                    } else if (colorChar == 'b') {
                        colorType = 0xAAF1;
                    } else if (colorChar == 'w') {
                        colorType = 0xFFFFFF;
                    } else {
                        colorType = 0;
                    }
                    text = text.substring(separatorPosition + 1 + 1, text.length());
                    // If the closing '#' is missing, substring throws here. The inner catch keeps
                    // the blocks built so far, and the rest of the text is added below in the
                    // default color.
                    int secondSep = text.indexOf(0x23);
                    previousBlock = new TextBlock(this, colorType, text.substring(0, secondSep), ((previousBlock == null) ? 0 : previousBlock.remaining), ((previousBlock == null) ? 0 : previousBlock.endOffset),  availableWidth);
                    this.lines.addElement(previousBlock);
                    text = text.substring(secondSep + 1, text.length());
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Text after the last marker, or text with no markers at all, becomes a final block in
            // the default color.
            if ((text != null) && (text.length() > 0))
            {
                previousBlock = new TextBlock(this, 0x5B3713, text, (previousBlock == null) ? 0 : previousBlock.remaining, (previousBlock == null) ? 0 : previousBlock.endOffset, availableWidth);

                this.lines.addElement(previousBlock);
            }
            int lineNumber = 0;
            previousBlock = null;
            int blockCount = this.lines.size();
            // assignLineNumbers takes the next free row number and returns the one after its
            // block, so row numbers run on across blocks.
            for (i = 0; i < blockCount; ++i)
            {
                previousBlock = (TextBlock) this.lines.elementAt(i);
                lineNumber = previousBlock.assignLineNumbers(lineNumber);
            }
            // If the last block ends on a partly filled row (remaining > 0), that row is counted
            // as one more, so scrolling can reach it.
            if ((previousBlock != null) && (previousBlock.remaining > 0))
            {
                ++lineNumber;
            }
            this.totalLines = lineNumber;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            lines = new Vector();
            TextBlock previousBlock  = new TextBlock(this, 0x5B3713, originalText, 0, 0, availableWidth);
            lines.addElement(previousBlock);

            int lineNumber = 0;
            previousBlock = null;
            int blockCount = lines.size();
            for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex)
            {
                previousBlock = (TextBlock) lines.elementAt(blockIndex);
                lineNumber = previousBlock.assignLineNumbers(lineNumber);
            }
            if ((previousBlock != null) && (previousBlock.remaining > 0))
            {
                ++lineNumber;
            }
            this.totalLines = lineNumber;
        }

        // In animated mode, a new text starts at the top with no offset, and the timer restarts,
        // so the first automatic scroll comes 2500 ms later.
        if (this.animating)
        {
            scrollIndex = 0;
            scrollOffset = 0;
            scrollingDown = false;
            lastTime = System.currentTimeMillis();
        }
    }

    public final void handleCommand(int commandId) {
        // Commands that checkRepeat flags are ignored.
        if (checkRepeat(commandId)) {
            return;
        }

        switch (commandId) {
            case 2:
            case 16:
            case 25:
                // Commands 2, 16 and 25 start a downward scroll only while rows remain below the
                // view. For example, with 7 rows and 3 visible, this works while scrollIndex < 4.
                // draw carries out the scroll.
                if(scrollIndex<totalLines-visibleLines){
                    scrollingDown=true;
                    return;
                }
                break;
            case 1:
                // Command 1 starts an upward scroll only when the view is not at the top.
                if (scrollIndex > 0) {
                    scrollingUp = true;
                }
        }
    }

    public final boolean isAtEnd() {
        // Also true when all the text fits, because then totalLines - visibleLines <= 0.
        return scrollIndex >= totalLines - visibleLines;
    }

    /**
     * After this, lines is null, so setText must run again before the next draw.
     */
    public final void release() {
        if (lines != null) {
            lines.removeAllElements();
            lines = null;
        }
        if (currentLine != null) {
            currentLine.lineNumbers = null;
            if (currentLine.lines != null) {
                int length = currentLine.lines.length;
                for (int i = 0; i < length; ++i) {
                    currentLine.lines[i] = null;
                }
                currentLine.lines = null;
            }
            currentLine = null;
        }
    }

    public final boolean handlePointer(int mx, int my) {
        // A tap in the 40-pixel bottom-left corner sets keyState 25 and reports the tap as
        // handled. This corner matches the left soft-key label that draw shows.
        if (mx > 0 && mx < 40 && my > GameScreen.screenHeight - 40) {
            GameScreen.keyState = 25;
            GameScreen.instance.setArrowMode((byte) 1);
            return true;
        }

        // The bottom-right corner sets keyState 64 in the same way.
        if (mx > GameScreen.screenWidth - 40 && mx < GameScreen.screenWidth && my > GameScreen.screenHeight - 40) {
            GameScreen.keyState = 64;
            GameScreen.instance.setArrowMode((byte) 1);
            return true;
        }
        // With keepKeyState set, a tap in the bottom strip one itemHeight tall sets keyState 16.
        // Without it, a tap inside the box does the same. Both cases return false, as do taps
        // elsewhere, which switch the arrow mode to 3.
        if (GameScreen.keepKeyState) {
            if (GameData.contains(mx, my, 0, GameScreen.screenHeight - itemHeight, GameScreen.screenWidth, GameScreen.screenHeight)) {
                game.setArrowMode((byte) 1);
                GameScreen.keyState = 16;
                return false;
            }
        } else if (mx >= this.x && mx <= this.x + this.width && my >= this.y && my <= this.y + this.height) {
            game.setArrowMode((byte) 1);
            GameScreen.keyState = 16;
            return false;
        }
        game.setArrowMode((byte) 3);
        return false;
    }

    public final void draw(Graphics g) {
        // Vertical space taken by the subtitle and title rows above the text.
        int pt2 = 0;
        if (fullScreen) {
            drawPanel(g, x, y, width, height, false);
        } else {
            if (animating) {
                // Animated mode resets the height on every frame, so it ignores the height that
                // setText worked out.
                height = scale * 25;
            }
            if (frameVisible) {
                if (subtitle != null) {
                    // The panel starts 10 pixels down so that the header overlaps its top edge.
                    // The subtitle sits centered between two arrow icons.
                    drawPanel(g, x, y + 10, width, height - 10, true);
                    pt2 += lineHeight;
                    g.drawImage(arrowIcons[0], x + (width >> 1) - (GameScreen.cjkCharWidth << 1), y + pt2 + pad + (lineHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
                    g.drawImage(arrowIcons[1], x + (width >> 1) + (GameScreen.cjkCharWidth << 1), y + pt2 + pad + (lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                    g.setColor(16777215);
                    g.drawString(subtitle, x + (width >> 1), y + pt2 + pad, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawPanel(g, x, (y + (this.title != null ? 10 : 0)), this.width, this.height - (this.title != null ? 10 : 0), true);
                }
            }
            if (title != null) {
                drawTitleBar(title, 0xFFFFFF, 0xFFFFFF, g, x, y, GameScreen.cjkCharWidth << 2);
                pt2 += lineHeight;
            }
        }

        // pt0 and pt1 are the top-left corner of the text area. An indented box also gets an extra
        // padding above the text.
        int pt0 = (indent != 0) ? (x + gap + indent) : (x + gap);
        int pt1 = (indent != 0) ? ((y + (pad + pad)) + 2 + pt2) : (y + pad + 2 + pt2);
        int pt3 = width - ((gap << 1) + indent);
        int pt4 = height - (pad + gap) - 1;
        int blockCount = lines.size();

        // pt5 is the y position of the current row and pt6 its x position. Subtracting
        // scrollOffset moves every row up during a downward scroll.
        int pt5 = pt1 - scrollOffset;

        int pt6 = pt0;
        if (fullScreen) {
            // In full-screen mode, the visible rows are centered vertically in the box.
            pt1 = y + ((height - visibleLines * lineHeight) >> 1);
            pt5 = pt1 - scrollOffset;
            pt4 = visibleLines * lineHeight;

        }
        if (animating) {
            g.setClip(pt0, y + 4, pt3 + gap + gap, height - 4);
            // In animated mode, the scale rows are centered vertically. When there are more rows
            // than scale, a downward scroll starts every 2500 ms.
            pt5 = (y + ((height + 2 - GameScreen.fontHeight * scale) >> 1)) - scrollOffset;
            long now = System.currentTimeMillis();
            if (totalLines > scale && now - lastTime > 2500) {
                scrollingDown = true;
                lastTime = now;
            }
        } else {
            // The clip limits drawing to the text area, so rows that move past its edges during a
            // scroll are cut off.
            g.setClip(pt0, pt1, pt3 + gap + gap, pt4 - pt2);
        }
        for (int i = 0; i < blockCount; ++i) {
            currentLine = (TextBlock) lines.elementAt(i);
            final int len = currentLine.lineNumbers.length;
            lineCount = len;
            g.setColor(currentLine.color);
            int lastX = pt6;
            boolean flag = false;
            for (int j = 0; j < len; j++) {
                // Only rows whose global number is inside the current window are drawn; the rest
                // are skipped.
                if (currentLine.lineNumbers[j] < scrollIndex || currentLine.lineNumbers[j] >= scrollIndex + visibleLines) {
                    continue;
                }
                if (gradient) {
                    if (colorFrom == colorTo) {
                        g.setColor(colorFrom);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawString(currentLine.lines[j], pt6, pt5, 20);
                    } else {
                        GameScreen.drawOutlinedText(currentLine.lines[j], pt6, pt5, colorFrom, colorTo, 20, g);
                    }
                } else {
                    // Without setColors, text is always drawn in white.
                    g.setColor(0xffffff);
                    g.drawString(currentLine.lines[j], pt6, pt5, 20);
                }
                flag = true;
                lastX = pt6;
                pt6 = pt0;
                pt5 += lineHeight;
            }
            // 最后一行未写满时，下一段接在同一行后面
            if (flag && currentLine.remaining > 0) {
                pt5 -= lineHeight;
                pt6 = lastX + GameScreen.stringWidth( currentLine.lines[len - 1]);
            }
        }

        // Each frame moves the offset by scrollStep. When a full row has been covered, the offset
        // returns to zero, the scroll stops and scrollIndex moves by one.
        if (scrollingDown) {
            scrollOffset += scrollStep;
            if (scrollOffset >= lineHeight) {
                scrollOffset = 0;
                scrollingDown = false;
                scrollIndex++;
                // Animated text loops back to the start. For example, with 5 rows and scale 2,
                // scrollIndex goes 0, 1, 2, 3 and then back to 0.
                if (animating && scrollIndex > totalLines - scale) {
                    scrollIndex = 0;
                }
            }
        } else if (scrollingUp) {
            scrollOffset -= scrollStep;
            if (scrollOffset <= -lineHeight) {
                scrollOffset = 0;
                scrollingUp = false;
                scrollIndex--;
            }
        }
        // Restores a full-screen clip so that drawing after this is not cut off.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // Soft-key labels are drawn in the two bottom corners that handlePointer treats as tap
        // areas.
        if (showSoftKeys) {
            final String lt = "发送";
            GameScreen.drawShadowText(lt, 4, GameScreen.screenHeight - 4, 0xFFFFFF, 0, Graphics.LEFT | Graphics.BOTTOM, g);

            GameScreen.drawShadowText("取消", GameScreen.screenWidth - (GameScreen.cjkCharWidth << 1) - 4, GameScreen.screenHeight - 4, 0xFFFFFF, 0, Graphics.LEFT | Graphics.BOTTOM, g);

        }

    }
}
