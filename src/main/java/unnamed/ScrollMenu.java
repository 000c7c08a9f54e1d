/*
 * A centred popup list with an optional wrapped title that shows visibleCount rows of 30 pixels
 * from firstVisibleIndex onward and tracks one selected row. Key codes 1 and 2 move the selection
 * with wrap-around; pointer taps either map on-screen buttons to key states or pick a row.
 * runMenuLoop and runSkillMenu poll the key state every 20 ms until confirm or back and return the
 * choice or -1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu extends UiWidget {


    private GameScreen screen;
    private UiWidget parentMenu;
    private String[] headerLines;
    private String[] items;
    private Image[] icons;
    public byte[] itemIds;
    public boolean[] itemEnabled;
    private int visibleCount;
    private int selectedIndex;
    private int firstVisibleIndex;
    private int rowHeight;
    /**
     * Shared by all menus: the last selection made by key or tap. runSkillMenu falls back on it
     * when the index reads -2.
     */
    private static int lastSelectedIndex;
    /**
     * The baseline screen is 176x208; offsetX and offsetY hold half of any extra width or height.
     */
    public static int minScreenWidth;
    public static int minScreenHeight;
    public static int offsetX;
    public static int offsetY;
    private int listHeight;
    private boolean drawEnabled;
    private int pad;

    public ScrollMenu(int width, int visibleCount, String title,
                      String[] items, Image[] icons, byte[] ids,
                      GameScreen screen, Screen parentScreen, UiWidget parentMenu) {

        this.rowHeight = GameScreen.fontHeight + 2;
        this.drawEnabled = true;
        this.pad = 10;
        this.screen = screen;
        this.parentMenu = parentMenu;





        // Shift binds more loosely than minus, so this is (width - 176) / 2, e.g. 32 on a 240-wide
        // screen. On smaller screens the static offsets keep their previous value.
        if (screen.getWidth() > minScreenWidth) offsetX = screen.getWidth() - minScreenWidth >> 1;
        if (screen.getHeight() > minScreenHeight) offsetY = screen.getHeight() - minScreenHeight >> 1;

        this.rowHeight = 30;
        this.visibleCount = visibleCount;
        // The height is the rows plus both pads plus 10; for example, 5 rows with UiWidget.pad 4
        // give 150 + 8 + 10 = 168. The box is then centred on the screen.
        setBounds(width, visibleCount * this.rowHeight + (UiWidget.pad << 1) + 10);
        setPosition(GameScreen.getScreenWidth() - this.width >> 1,
                GameScreen.getScreenHeight() - this.height >> 1);

        if (title != null) {
            Vector wrapped = new Vector();
            GameScreen.wrapText(wrapped, title, this.width - this.gap - 2);
            this.headerLines = new String[wrapped.size()];
            wrapped.copyInto(this.headerLines);
        } else {
            this.headerLines = new String[0];
        }

        // Trailing "-" entries are dropped: count ends one past the last item that is not "-", so
        // {A, B, -, -} keeps 2 items. A list made only of "-" still keeps its first entry.
        if (items != null) {
            int count = 1;
            for (int i = 0, len = items.length; i < len; i++)
                if (items[i] != "-") count = i + 1;
            this.items = new String[count];
            for (int i = 0; i < count; i++)
                this.items[i] = items[i];
        }

        // icons passed in are not kept
        this.icons = null;
        this.itemIds = ids;

        if (this.icons != null) {
            int iconWidth = this.icons[0].getWidth();
        }

        // Fewer rows than requested shrink the box and re-centre it vertically only. The test uses
        // the untrimmed length and changes only the local visibleCount, so the field keeps the
        // requested row count.
        if (items.length + this.headerLines.length < visibleCount) {
            visibleCount = items.length + this.headerLines.length;
            setBounds(this.width, visibleCount * this.rowHeight + (UiWidget.pad << 1) + 2);
            setPosition(this.x, GameScreen.getScreenHeight() - this.height >> 1);
        }

        this.visible = false;
        this.listHeight = this.rowHeight * Math.min(this.items.length, this.visibleCount);
    }

    /**
     * Code 1 moves up and code 2 moves down; other codes leave the selection as it is. With 10
     * items and 4 visible, up from row 0 selects row 9 and scrolls to show rows 6 to 9. Down from
     * row 9 returns to row 0 with the window at the top.
     */
    public final void handleCommand(int cmd) {
        if (checkRepeat(cmd)) return;
        if (cmd == 1) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.items.length - 1;
                if (this.visibleCount < this.items.length)
                    this.firstVisibleIndex = this.items.length - this.visibleCount;
            } else if (this.firstVisibleIndex > this.selectedIndex)
                --this.firstVisibleIndex;
        } else if (cmd == 2) {
            ++this.selectedIndex;
            if (this.selectedIndex >= this.items.length) {
                this.selectedIndex = 0;
                this.firstVisibleIndex = 0;
            } else if (this.selectedIndex >= this.firstVisibleIndex + this.visibleCount)
                ++this.firstVisibleIndex;
        }
        lastSelectedIndex = this.selectedIndex;
    }

    public final int getSelectedIndex(boolean animated) {
        return this.selectedIndex;
    }

    /**
     * Returns the id paired with the selected row, or -1 when no ids were given.
     */
    public final int getSelectedId() {
        if (this.itemIds != null && this.itemIds.length > 0)
            return this.itemIds[this.selectedIndex];
        return -1;
    }

    public final void setItem(String text, int index) {
        if (index >= 0 && index < this.items.length)
            this.items[index] = text;
    }

    /**
     * Afterwards the menu holds no title or items and must not be drawn or navigated again.
     */
    public final void release() {
        this.icons = null;
        if (this.headerLines != null) {
            for (int i = 0; i < this.headerLines.length; ++i)
                this.headerLines[i] = null;
            this.headerLines = null;
        }
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i)
                this.items[i] = null;
            this.items = null;
        }
        this.parentMenu = null;
    }

    /**
     * Returns true only when a tap should act at once as confirm or back. Otherwise it may set a
     * key state or the selection, and it returns false.
     */
    public final boolean handlePointer(int mx, int my) {
        // The bottom-left 40-pixel corner sets key state 25, which the menu loops treat as
        // confirm; the bottom-right corner below sets 64, which they treat as back.
        if (mx > 0 && mx < 40 && my > GameScreen.screenHeight - 40) {
            GameScreen.keyState = 25;
            GameScreen.instance.setArrowMode((byte) 1);
            return true;
        }
        if (mx > GameScreen.screenWidth - 40 && mx < GameScreen.screenWidth
                && my > GameScreen.screenHeight - 40) {
            GameScreen.keyState = 64;
            GameScreen.instance.setArrowMode((byte) 1);
            return true;
        }
        // A 110-pixel strip centred at the bottom acts as four buttons. On a 240-wide screen, x
        // left of 90 gives 4, 90 to 120 gives 1 (up), 120 to 150 gives 2 (down) and right of 150
        // gives 8.
        if (GameData.contains(mx, my,
                (GameScreen.screenWidth >> 1) - 55, GameScreen.screenHeight - 25,
                (GameScreen.screenWidth >> 1) + 55, GameScreen.screenHeight)) {
            if (mx < GameScreen.screenWidth >> 1) {
                if (mx < (GameScreen.screenWidth >> 1) - 30)
                    GameScreen.keyState = 4;
                else
                    GameScreen.keyState = 1;
            } else if (mx > (GameScreen.screenWidth >> 1) + 30)
                GameScreen.keyState = 8;
            else
                GameScreen.keyState = 2;
            GameScreen.instance.setArrowMode((byte) 1);
            this.screen.switchPanel(this.screen.arrowMode, mx, my);
            return false;
        }
        // Rows start one row lower when a title is shown, and the right padding is left out of the
        // hit area.
        int itemTop = this.y;
        if (this.headerLines.length != 0)
            itemTop += this.rowHeight;
        if (GameData.contains(mx, my, this.x, itemTop,
                this.x + this.width - this.pad - 10, itemTop + this.listHeight)) {
            // Picks the row under the tap: a tap 65 pixels into the list with firstVisibleIndex 3
            // picks 3 + 65/30 = 5. Tapping the row that is already selected confirms it; the first
            // tap only selects.
            int index = this.firstVisibleIndex + (my - itemTop) / this.rowHeight;
            if (this.selectedIndex == index) {
                GameScreen.keyState = 25;
                return true;
            }
            this.selectedIndex = index;
            lastSelectedIndex = this.selectedIndex;
            return false;
        }
        this.screen.setArrowMode((byte) 3);
        return false;
    }

    public final void draw(Graphics g) {
        if (this.drawEnabled)
            drawPanel(g, this.x, this.y, this.width, this.height, true);

        int drawX = this.x;
        int drawY = this.y;

        if (this.icons != null) {
            int iconWidth = this.icons[0].getWidth();
        }

        if (this.headerLines.length != 0) {
            int titleWidth;
            // The title bar is four CJK character widths wide, or the title width plus 15 when the
            // title is wider. It sits 10 pixels above the panel top and shows only the first
            // wrapped line.
            if (GameScreen.stringWidth(this.headerLines[0]) >= GameScreen.cjkCharWidth << 2)
                titleWidth = GameScreen.stringWidth(this.headerLines[0]) + 15;
            else
                titleWidth = GameScreen.cjkCharWidth << 2;
            drawTitleBar(this.headerLines[0], 16777215, 16777215, g, drawX, drawY - 10, titleWidth);
            drawY += this.rowHeight;
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int itemCount = this.items.length;
        // Draws at most visibleCount rows starting at firstVisibleIndex, with a separate colour
        // set for the selected row.
        for (int i = this.firstVisibleIndex; i < this.firstVisibleIndex + this.visibleCount && i < itemCount; ++i) {
            if (i == this.selectedIndex) {
                UiWidget.drawButton(g, drawX + this.pad, drawY, this.width - (this.pad << 1),
                        GameScreen.fontHeight + 4, 16714752, 9633792, 16720961, 1572864,
                        9633792, this.items[i], 16777215, 16777215);
            } else {
                UiWidget.drawButton(g, drawX + this.pad, drawY, this.width - (this.pad << 1),
                        GameScreen.fontHeight + 4, 12482435, 6048338, 11967653, 2695460,
                        7758187, this.items[i], 16777215, 16777215);
            }
            drawY += this.rowHeight;
        }
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Blocks until confirm (key state 25 or 16) or back (64), and a soft key of -1 turns that exit
     * off. The id or index is returned cast to byte, so values above 127 come back negative. The
     * parentMenu refreshed each frame belongs to this instance, not to menu.
     */
    public final byte runMenuLoop(boolean returnId, ScrollMenu menu, GameScreen screen,
                            boolean drawBackground, boolean allowBack) {
        screen.pushPopup(menu);
        byte confirmKey = menu.getSoftKeyLeft();
        byte backKey = menu.getSoftKeyRight();

        if (drawBackground) {
            screen.getCurrentScene().paint(screen.getBackGraphics());
            screen.renderFrame();
        }

        while (true) {
            int keyState = GameScreen.getKeyState();
            if (confirmKey != -1 && (keyState == 25 || keyState == 16)) {
                screen.popPopup();
                int result;
                if (returnId) {
                    result = menu.getSelectedId();
                } else {
                    result = menu.selectedIndex;
                }
                return (byte) result;
            }
            if (backKey != -1 && keyState == 64) {
                screen.popPopup();
                return -1;
            }
            menu.handleCommand(keyState);
            if (this.parentMenu != null)
                this.parentMenu.invalidate(true);
            screen.renderFrame();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps a description box below the list that shows descriptions[selected] and sets that box
     * as the list's parent so it is refreshed every frame. descriptions needs an entry for every
     * row index. Both exits pop twice, and a confirm always returns the selected id, never the
     * index.
     */
    public static byte runSkillMenu(boolean returnId, ScrollMenu skillMenu,
                                    String[] descriptions, GameScreen screen,
                                    GameData table, int unused) {
        MessageBox info = new MessageBox(screen, GameScreen.screenWidth,
                GameScreen.fontHeight << 1, table);
        int lastIdx = skillMenu.selectedIndex;
        info.setTitle("\u6280\u80fd\u8bf4\u660e");
        info.enableAnimation(true);
        info.setPosition(0, skillMenu.y + skillMenu.height + 19 + 4);
        info.invalidate(true);
        info.setSoftKeys((byte) 0, (byte) 1);
        info.setTextScaled(descriptions[lastIdx], 4, (byte) 2);

        screen.pushPopup(info);
        screen.getCurrentScene().paint(screen.getBackGraphics());
        screen.renderFrame();
        skillMenu.parentMenu = info;
        info.append(skillMenu);
        byte confirmKey = skillMenu.getSoftKeyLeft();
        byte backKey = skillMenu.getSoftKeyRight();

        while (true) {
            int keyState = GameScreen.getKeyState();
            if (confirmKey != -1 && (keyState == 25 || keyState == 16)) {
                screen.popPopup();
                screen.popPopup();
                return (byte) skillMenu.getSelectedId();
            }
            if (backKey != -1 && keyState == 64) {
                screen.popPopup();
                screen.popPopup();
                return -1;
            }
            skillMenu.handleCommand(keyState);
            int currentIdx;
            // The description text is replaced only when the selection changes.
            if ((currentIdx = skillMenu.selectedIndex) != lastIdx) {
                if (currentIdx == -2) currentIdx = lastSelectedIndex;
                info.setText(descriptions[currentIdx], 4);
                lastIdx = currentIdx;
            }
            info.invalidate(true);
            screen.renderFrame();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static {
        lastSelectedIndex = 0;
        minScreenWidth = 176;
        minScreenHeight = 208;
        offsetX = 0;
        offsetY = 0;
    }
}
