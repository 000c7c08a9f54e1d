package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import efgame.GameMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game-screen canvas.
 * <p>
 * Manages the active {@link Screen} scene, the modal popup chain, soft-key hints, a
 * deferred state-transition state machine, an off-screen back buffer, and the per-frame render
 * loop that runs on a dedicated thread.
 * </p>
 * <p>
 * The {@code UiWidget popupTop} field heads a singly-linked list of modal widgets; newly pushed
 * widgets are appended at its tail.
 * </p>
 */
public final class GameScreen extends FullCanvas implements Runnable
{
    /** Shared small-size font used for all game text rendering. */
    public static final Font smallFont = Font.getFont(0, 0, 8);
                                        /** Pixel height of {@link #smallFont}. */
    public static final int fontHeight = smallFont.getHeight();
                                        /** Half of {@link #fontHeight}. */
    public static final int fontHalfHeight = fontHeight >> 1;
                                        /** Pixel width of one CJK character in {@link #smallFont}. */
    public static final int cjkCharWidth = smallFont.stringWidth("\u4e00");
                                        /** Index of the active soft-key hint for the left side. */
    private byte leftHint;
                                        /** Index of the active soft-key hint for the right side. */
    private byte rightHint;
                                        /** Pre-loaded soft-key hint icons (indices 0-3). */
    private static Image[] hintImages;

    /** Preload soft-key hint UI tiles and load the first four as individual icons. */
    static
    {
        // Result unused; only requests the large font.
        Font.getFont(0, 0, 16);
        // In-game soft-key hint tiles from UI atlas 7 (ui7).
        AssetLoader.load("ui7", null, false, (byte) 0);
        // Indices 0 to 3 are the only valid values for setHints and for the hints drawn in
        // showPagedText.
        hintImages = new Image[4];
        hintImages[0] = AssetLoader.load("ui_7_0", false).toImage();
        hintImages[1] = AssetLoader.load("ui_7_1", false).toImage();
        hintImages[2] = AssetLoader.load("ui_7_2", false).toImage();
        hintImages[3] = AssetLoader.load("ui_7_3", false).toImage();
    }

    /**
     * Pending scene state machine.
     * <ul>
     *   <li>{@code -1} &mdash; idle (screen hidden or nothing scheduled)</li>
     *   <li>{@code 0}  &mdash; deferred scene switch</li>
     *   <li>{@code 1}  &mdash; running: input dispatch and rendering</li>
     *   <li>{@code 2}  &mdash; stop the current scene, then switch to {@link #pendingArg}</li>
     * </ul>
     */
    private byte pendingState = -1;
                                        /** Scene ID to switch to on the next frame. */
    private byte pendingSceneId;
                                        /** Scene ID queued while a scene is running. */
    private byte pendingArg;

    /**
     * Code of the last key pressed, mapped to the game's key codes. 0 = nothing; 1 = Up; 2 = Down;
     * 4 = Left; 8 = Right; 16 = OK; other values for number and soft keys.
     * Written by the event thread, consumed by the render thread.
     */
    public static int keyState;
                                        /** Back-reference to the hosting MIDlet. */
    private MIDlet midlet;
                                        /** The currently active scene. */
    private Screen currentScene;
                                        /** Off-screen 2D graphics context (the back buffer). */
    private Graphics backGraphics;
                                        /** Off-screen back-buffer image. */
    private Image backBuffer;
                                        /** Scene factory used to look up {@link Screen} instances by ID. */
    private Lookup sceneFactory;
                                        /** Cached screen width in pixels. */
    public static int screenWidth;
                                        /** Cached screen height in pixels. */
    public static int screenHeight;
                                        /**
     * Head of the modal popup {@link UiWidget} chain. The list is a singly-linked list
     * linked via {@link UiWidget#next}; newly pushed widgets are appended at the tail.
     */
    private UiWidget popupTop;
                                        /** The one and only GameScreen instance. */
    public static GameScreen instance;
                                        /** Touch-arrow indicator sprite sheet. */
    private Image touchArrowImage;
                                        /** Timestamp at the start of the current frame (ms). */
    private long frameStartTime;
                                        /** Elapsed time since frame start (ms). */
    private long frameElapsed;
                                        /**
     * If {@code true}, {@link #clearKeyState()} keeps a key state of 256, and the scene
     * behind an open popup is not repainted.
     */
    public static boolean keepKeyState;

    /**
     * Active panel — the {@link AssetLoader} currently playing an animation in the bottom strip.
     * Set by {@link #switchPanel} to one of: {@link #gPanel} / {@link #tPanel} / {@link #xPanel}.
     */
    private AssetLoader activePanel;
                                        /** Panel animation from atlas g (mode {@code arrowMode == 1}). */
    private AssetLoader gPanel;
                                        /** Panel animation from atlas t (mode {@code arrowMode == 2}). */
    private AssetLoader tPanel;
                                        /** Panel animation from atlas x (mode {@code arrowMode == 3}). */
    private AssetLoader xPanel;
                                        /** Timestamp of the last animated frame draw (ms). */
    private long lastAnimTime;
                                        /**
     * Panel mode. Selects which {@link AssetLoader} is active:
     * <ul>
     *   <li>{@code 1} = gPanel</li>
     *   <li>{@code 2} = tPanel</li>
     *   <li>{@code 3} = xPanel</li>
     * </ul>
     */
    public byte arrowMode;
                                        /** X position where the active panel animation is anchored. */
    private int panelX;
                                        /** Y position where the active panel animation is anchored. */
    private int panelY;
                                        /**
     * Touch start X coordinate. Set on first {@link #pointerPressed} when a popup is open;
     * cleared on {@link #pointerReleased}. 0 = consumed.
     */
    public int touchStartX;
                                        /** Touch end X coordinate. Set on {@link #pointerReleased} when a popup is open. */
    public int touchEndX;
                                        /**
     * Touch start Y coordinate. Set on first {@link #pointerPressed} when a popup is open;
     * cleared on {@link #pointerReleased}. 0 = consumed.
     */
    public int touchStartY;
                                        /** Touch end Y coordinate. Set on {@link #pointerReleased} when a popup is open. */
    public int touchEndY;
                                        /** Absolute horizontal swipe distance ({@code |touchStartX - touchEndX|}). */
    public int swipeDeltaX;
                                        /** Absolute vertical swipe distance ({@code |touchStartY - touchEndY|}). */
    public int swipeDeltaY;
                                        /** Set when a swipe has written the key state; cleared by {@link #clearSwipe()}. */
    public static boolean swipeFlag;
                                        /** Swipe line animation start X. */
    private int lineStartX;
                                        /** Swipe line animation start Y. */
    private int lineStartY;
                                        /** Swipe line animation end X. */
    private int lineEndX;
                                        /** Swipe line animation end Y. */
    private int lineEndY;
                                        /** Per-frame X step along the swipe line (fixed-point &lt;&lt; 7). */
    private int lineStepX;
                                        /** Per-frame Y step along the swipe line (fixed-point &lt;&lt; 7). */
    private int lineStepY;
                                        /** Line direction X component (endX - startX). */
    private int lineDeltaX;
                                        /** Line direction Y component (endY - startY). */
    private int lineDeltaY;
                                        /** Accumulated X offset along the swipe line (fixed-point &lt;&lt; 7). */
    private int lineOffsetX;
                                        /** Accumulated Y offset along the swipe line (fixed-point &lt;&lt; 7). */
    private int lineOffsetY;
                                        /** Animated arrow tick counter. Drives the swipe indicator arrow. */
    private int arrowTick;
                                        /** True while the swipe trajectory is still animating. */
    private boolean lineActive;
                                        /** Temporary image used by {@link #cropImage}. */
    private static Image clipImage;
                                        /** Nokia DirectGraphics wrapper used for transformed drawing. */
    private static DirectGraphics directGraphics;
                                        /** Decompressor for .bin compressed images. */
    private static Decompressor imageDecoder;
                                        /** File extension for compressed images. */
    private static String binExtension;
                                        /** File extension for standard PNG images. */
    private static String pngExtension;
                                        /** Pre-split (wrapped) lines of the currently-displayed text page. */
    private String[] wrappedLines;


                                        /** True while paged-text is being rendered (left hint suppressed). */
    private static boolean textActive;
                                        /**
     * When set, paged text cannot be cancelled with the right soft key, and the left soft key
     * also closes the final page.
     */
    public static boolean lastPage;
                                        /** When set, {@link #renderFrame()} waits for a confirm key before redrawing the scene. */
    public static boolean pausedForMessage;

    // Static boolean flags for the up/down touch hint arrows; cleared when their bounce animation ends.
    private static boolean dragUp, dragDown;
    private static boolean dragUpDone, dragDownDone;

    /**
     * Construct the game screen and start the main run loop thread.
     * Loads the g, t and x panel animations and the touch-arrow sprite sheet, then launches {@link #run()}.
     */
    public GameScreen(MIDlet midlet)
    {
        super();
        new Hashtable();
        gPanel = null;
        tPanel = null;
        xPanel = null;
        activePanel = null;
        touchStartX = 0;
        touchEndX = 0;
        touchStartY = 0;
        touchEndY = 0;
        Runtime.getRuntime();
        this.midlet = midlet;
        GameScreen gameScreen;
        gameScreen = this;
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        gameScreen.backBuffer = Image.createImage(gameScreen.screenWidth, gameScreen.screenHeight);
        gameScreen.backGraphics = gameScreen.backBuffer.getGraphics();
        if(gameScreen.backGraphics != null)
            gameScreen.backGraphics.setFont(smallFont);
        try
        {

            // Panel animations g_0, t_0 and x_0 for panel modes 1-3.
        AssetLoader.load("g", null, false, (byte) 0);
        // Loading errors here are only printed, and construction continues, so panels or the arrow
        // image may be null.
        gameScreen.gPanel = AssetLoader.load("g_0", true);
        AssetLoader.load("t", null, false, (byte) 0);
        gameScreen.tPanel = AssetLoader.load("t_0", true);
        AssetLoader.load("x", null, false, (byte) 0);
        gameScreen.xPanel = AssetLoader.load("x_0", true);
        // Selects the g panel and starts its one-shot play from frame 0.
        gameScreen.switchPanel((byte) 1, 0, 0);
            // touch_arrow.png = 4 frames of 22×22 sprites. Loaded via the generic loadImage path.
        gameScreen.touchArrowImage = loadImage("/touch_arrow");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // instance is published and the thread started last, so run sees every field set. The loop
        // stays idle (-1) until setPendingState schedules a scene.
        instance = this;
        new Thread(this).start();
    }

    /**
     * Get the off-screen back buffer graphics.
     *
     * @return the back buffer graphics
     */
    public final Graphics getBackGraphics()
    {
        return backGraphics;
    }

    /**
     * Get the parent MIDlet.
     *
     * @return the MIDlet instance
     */
    public final MIDlet getMidlet()
    {
        return midlet;
    }

    /**
     * Append a modal popup widget to the popup chain.
     * Key state is cleared and the widget's soft-key hints are shown.
     *
     * @param uiWidget the widget to push (receives key input and paints on top)
     */
    public final void pushPopup(UiWidget uiWidget)
    {
        if(popupTop == null)
        {
            popupTop = uiWidget;
        } else
        {
            popupTop.append(uiWidget);
        }
        // Clears the key that opened the popup so it is not delivered to the popup on the next
        // frame. The hints come from the newly pushed widget, not the head.
        clearKeyState();
        resetHints();
        setHints(uiWidget.softKeyLeft, uiWidget.softKeyRight);
    }

    /**
     * Pop and release all stacked popup widgets until the popup list is empty.
     */
    public final void drainPopups()
    {
        while(popupTop != null)
            popPopup();
    }

    /**
     * Remove the most recently pushed popup (the tail of the chain), releasing its resources.
     * If more widgets remain, the soft-key hints of the new last widget are shown.
     * If the chain becomes empty, the current scene is restarted.
     */
    public final void popPopup()
    {
        if(popupTop == null)
            return;
        UiWidget prevWidget = popupTop;
        UiWidget widget = null;
        // After this walk, prevWidget is the tail and widget is the node before it; widget stays
        // null when the chain holds one node. Every node before the tail is invalidated.
        for(; prevWidget.next != null; prevWidget = prevWidget.next)
        {
            widget = prevWidget;
            prevWidget.invalidate(true);
        }

        clearKeyState();
        resetHints();
        // With a single popup the head itself is released, and the scene is started again because
        // it regains input.
        if(widget == null)
        {
            popupTop.release();
            popupTop = null;
            currentScene.start();
            return;
        }
        prevWidget.release();
        // The node before the tail becomes the new tail, and its soft-key hints are restored.
        widget.next = null;
        setHints(widget.softKeyLeft, widget.softKeyRight);
        return;
    }

    /**
     * Get the currently active scene.
     *
     * @return the current {@link Screen} instance (may be {@code null})
     */
    public final Screen getCurrentScene()
    {
        return currentScene;
    }

    /**
     * Schedule a deferred scene switch.
     * If a scene is currently running (state 1), the current scene is stopped on the next
     * frame before the switch happens.
     *
     * @param sceneId the scene ID to transition to
     */
    public final void setPendingState(byte sceneId)
    {
        if(pendingState == 1)
        {
            // While a scene runs, the stop must happen on the render thread between frames. State
            // 2 stores the target, and the loop turns it into state 0 on the next pass.
            pendingState = 2;
            pendingArg = sceneId;
            return;
        } else
        {
            // From idle (-1) or a pending switch, this goes straight to state 0, which also wakes
            // an idle loop.
            pendingSceneId = sceneId;
            pendingState = 0;
            return;
        }
    }

    /**
     * Static screen-width accessor (cached from {@code super.getWidth()} during construction).
     *
     * @return the screen width in pixels
     */
    public static int getScreenWidth()
    {
        return screenWidth;
    }

    /**
     * Static screen-height accessor (cached from {@code super.getHeight()} during construction).
     *
     * @return the screen height in pixels
     */
    public static int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * Render loop on its own thread. Each pass acts on pendingState (1 = input and render, 0 =
     * perform the switch, 2 = stop and reschedule, -1 = idle), then paces the pass to about 17 ms.
     */
    public final void run()
    {
        // Target frame time in ms.
        long frameTimeMs = 17L;
        do
        {
            if(GameMIDlet.exitRequested)
                break;
            try
            {
                frameStartTime = System.currentTimeMillis();
                // Key state is not consumed here, so a key that stays down is delivered every
                // frame, about 58 times a second at 17 ms, until it is released or cleared.
                if(pendingState == 1)
                {
                    if(popupTop != null)
                    {
                        popupTop.dispatchKey(keyState);
                    } else
                    {
                        currentScene.keyPressed(keyState);
                    }
                    renderFrame();
                } else
                if(pendingState == 0)
                {
                    byte sceneId = pendingSceneId;
                    GameScreen gameScreen = this;
                    if(gameScreen.sceneFactory != null)
                    {
                        // The scene factory must be installed before the first switch. Without it
                        // the state still advances to 1 with no scene change.
                        gameScreen.currentScene = gameScreen.sceneFactory.lookup(sceneId);
                        gameScreen.currentScene.setScene(gameScreen);
                        gameScreen.currentScene.start();
                    }
                    pendingState = 1;
                } else
                if(pendingState == 2)
                {
                    // Order matters. Hints are reset and the old scene is stopped before
                    // setPendingState runs, and because state is now 2 rather than 1, that call
                    // schedules state 0 with pendingArg.
                    resetHints();
                    currentScene.stop();
                    currentScene = null;
                    setPendingState(pendingArg);
                    keyState = 0;
                } else
                {
                    frameElapsed = System.currentTimeMillis() - frameStartTime;
                    if(frameElapsed < frameTimeMs)
                    {
                        // Sleeps the rest of the 17 ms budget. Example: a 5 ms pass sleeps 12 ms,
                        // and an overrun still sleeps 1 ms so other threads get time.
                        Thread.sleep(frameTimeMs - frameElapsed);
                    } else
                    {
                        Thread.sleep(1L);
                    }
                }
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                if(frameElapsed < frameTimeMs)
                {
                    Thread.sleep(frameTimeMs - frameElapsed);
                } else
                {
                    Thread.sleep(1L);
                }
                continue;
            }
            catch(Exception e)
            {
                // Any exception leaves the loop permanently after the dialog is shown, and no
                // further frames are processed.
                e.printStackTrace();
                Dialog.show(e.getMessage(), 5, (byte) 0, (byte) 0, (byte) 0, this, false);
                return;
            }
        } while(true);
        if(GameMIDlet.exitRequested)
            try
            {
                ((GameMIDlet)midlet).shutdown();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Install the scene factory used to look up {@link Screen} instances by ID.
     *
     * @param lookup the scene factory
     */
    public final void setSceneFactory(Lookup lookup)
    {
        sceneFactory = lookup;
    }

    /**
     * Get the current key state.
     *
     * @return the key code (0 = nothing, 1 = Up, 2 = Down, 4 = Left, 8 = Right, 16 = OK)
     */
    public static int getKeyState()
    {
        return keyState;
    }

    /**
     * Reset the key state to nothing.
     * Does nothing if {@link #keepKeyState} is set and the current state is 256.
     */
    public static void clearKeyState()
    {
        // A key state of 256 survives clearing only while keepKeyState is set. Every other value
        // is reset.
        if(keepKeyState && keyState == 256)
            return;
        keyState = 0;
    }

    /**
     * J2ME lifecycle handler: key pressed.
     * Maps MIDP game actions and keycodes to the game's key codes
     * (1 = Up, 2 = Down, 4 = Left, 8 = Right, 16 = OK).
     *
     * @param keyCode the key that was pressed
     */
    public final void keyPressed(int keyCode)
    {
        if(keyCode == 0)
        {
            keyState = 0;
            return;
        }
        try
        {
            // MIDP game actions: 1 = UP, 6 = DOWN, 2 = LEFT, 5 = RIGHT and 8 = FIRE. An exception
            // from an invalid code is printed, and mapping continues with the character checks.
            int gameAction = super.getGameAction(keyCode);
            if(gameAction == 1)
            {

                keyState = 0x1;
                return;
            }
            switch(gameAction)
            {
            default:
                break;

            case 6: // '\006'
                keyState = 0x2;
                return;

            case 2: // '\002'
                keyState = 0x4;
                return;

            case 5: // '\005'
                keyState = 0x8;
                return;

            case 8: // '\b'
                keyState = 0x10;
                return;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached when the game action was not a direction or fire. Digit keys and these letters
        // map to the same codes, and the first matching test wins.
        if(keyCode == '2' || keyCode == 't')
        {

            keyState = 0x1;
            return;
        }
        if(keyCode == '8' || keyCode == 'b')
        {

            keyState = 0x2;
            return;
        }
        if(keyCode == '4' || keyCode == 'f')
        {

            keyState = 0x4;
            return;
        }
        if(keyCode == '6' || keyCode == 'h')
        {

            keyState = 0x8;
            return;
        }
        if(keyCode == '5' || keyCode == 'g')
        {

            keyState = 0x10;
            return;
        }
        if(keyCode == '1' || keyCode == 'r')
        {
            keyState = 80;
            return;
        }
        if(keyCode == '3' || keyCode == 'y')
        {
            keyState = 81;
            return;
        }
        if(keyCode == '7' || keyCode == 'v')
        {

            keyState =  83;
            return;
        }
        if(keyCode == '9' || keyCode == 'n')
        {

            keyState =  84;
            return;
        }
        if(keyCode == '0' || keyCode == 'w')
        {

            keyState = 0x55;
            return;
        }
        if(keyCode == '#' || keyCode == 't')
        {

            keyState = 0x57;
            return;
        }
        if(keyCode == '*' || keyCode == 'u')
        {


            keyState = 0x56;
            return;
        }
        if(keyCode == -6 || keyCode == -21 || keyCode == -202 || keyCode == 21 || keyCode == -11)
        {

            keyState = 0x19; // left soft key
            return;
        }
        if(keyCode == -7 || keyCode == -22 || keyCode == -203 || keyCode == 22 || keyCode == -8)
        {

            keyState = 0x40; // right soft key
            return;
        }
        // Codes not listed above are stored unchanged, so scenes can receive raw key codes.
        keyState = keyCode;
    }

    /**
     * Switch the active animated panel drawn in the bottom strip.
     * <p>
     * {@code arrowMode} picks which {@link AssetLoader}.
     * Only modes 1, 2, 3 are recognized; any other value leaves {@link #activePanel} unchanged.
     * </p>
     *
     * @param mode  {@code 1} = gPanel,  {@code 2} = tPanel,  {@code 3} = xPanel
     * @param x     anchor X for the animation
     * @param y     anchor Y for the animation
     */
    public final void switchPanel(byte mode, int x, int y)
    {
        arrowMode = mode;
        if(mode == 1)
        {
            activePanel = gPanel;
        } else
        if(mode == 2)
        {
            activePanel = tPanel;
        } else
        if(mode == 3)
        {
            activePanel = xPanel;
        }
        panelX = x;
        panelY = y;
        // Restarting at frame 0 makes renderFrame play the panel animation again. A mode other
        // than 1 to 3 keeps the previous panel but still re-anchors it.
        activePanel.setFrame((byte) 0);
        lastAnimTime = System.currentTimeMillis();
    }

    /**
     * Change the panel-indicator mode without moving the animation.
     *
     * @param mode the new panel mode
     */
    public final void setArrowMode(byte mode)
    {
        arrowMode = mode;
    }

    /**
     * J2ME lifecycle handler: pointer pressed.
     * <p>
     * When a popup is open ({@link #popupTop} != null), offers the press to the popup and records
     * the start coordinates for touch-swipe tracking. When no popup is open, delegates to the
     * current scene.
     * </p>
     *
     * @param x the pointer X coordinate
     * @param y the pointer Y coordinate
     */
    public final void pointerPressed(int x, int y)
    {
        // The scene receives the press only when no popup is open. With a popup open, the popup's
        // return value has no further effect here.
        if(popupTop == null || !popupTop.deliverPointer(x, y))
            if(popupTop == null)
                currentScene.pointerPressed(x, y);
        if(popupTop != null)
        {
            // Coordinates are kept only while zero, so the first press of a gesture wins until
            // pointerReleased clears them.
            if(touchStartX == 0)
                touchStartX = x;
            if(touchStartY == 0)
                touchStartY = y;
        }
    }

    protected final void pointerDragged(int x, int y)
    {
        // Stubbed
    }

    /**
     * J2ME lifecycle handler: pointer released.
     * <p>
     * Only handles touch gestures when a popup is open. If the start was a tap (start == end),
     * delegates to {@link #switchPanel}. Otherwise a swipe of at least 10 pixels sets the key
     * state to the swipe direction and starts the swipe line animation.
     * </p>
     *
     * @param x  the release X coordinate
     * @param y  the release Y coordinate
     */
    public final void pointerReleased(int x, int y)
    {
        keyState = 0;
        // A press is recorded only while a popup is open, and (0, 0) means no press, so a press
        // exactly at the origin is ignored. Any release first clears the key state.
        if(touchStartX == 0 && touchStartY == 0)
            return;
        if(popupTop != null)
        {
            touchEndX = x;
            touchEndY = y;
            swipeDeltaX = Math.abs(touchStartX - touchEndX);
            swipeDeltaY = Math.abs(touchStartY - touchEndY);
            // A tap re-anchors the panel animation at the tap point in the current mode and
            // restarts it from frame 0.
            if(swipeDeltaX == 0 && swipeDeltaY == 0)
            {
                switchPanel(arrowMode, x, y);
            } else
            if(swipeDeltaX > swipeDeltaY && swipeDeltaX >= 10)
            {
                if(touchStartX - touchEndX >= 0)
                {
                    keyState = 0x4;
                } else
                {
                    keyState = 0x8;
                }
                startLine(touchStartX, touchStartY, touchEndX, touchEndY);
                // swipeFlag lets clearSwipe drop this synthetic key once it is consumed. A real
                // key release does not go through it.
                swipeFlag = true;
            } else
            if(swipeDeltaX < swipeDeltaY && swipeDeltaY >= 10)
            {
                if(touchStartY - touchEndY >= 0)
                {
                    keyState = 0x1;
                    dragUp = true;
                } else
                {
                    keyState = 0x2;
                    dragDown = true;
                }
                startLine(touchStartX, touchStartY, touchEndX, touchEndY);
                swipeFlag = true;
            }
        }
        touchStartX = 0;
        touchStartY = 0;
        touchEndX = 0;
        touchEndY = 0;
    }

    /**
     * Consume and clear any pending swipe flag, so a swipe's key state fires only once.
     */
    public static void clearSwipe()
    {
        // Leaves the key state alone when no swipe is pending.
        if(swipeFlag)
        {
            keyState = 0;
            swipeFlag = false;
        }
    }

    /**
     * Start the line animation from the given touch start coordinates to the end coordinates.
     * Computes the normalized direction (dx/len, dy/len), scaled by 25, as fixed-point offsets
     * (shifted left by 7 bits) for per-frame accumulation.
     *
     * @param x1 touch-start X
     * @param y1 touch-start Y
     * @param x2 touch-end X
     * @param y2 touch-end Y
     */
    private void startLine(int x1, int y1, int x2, int y2)
    {
        lineOffsetX = 0;
        lineOffsetY = 0;
        lineStartX = x1;
        lineStartY = y1;
        lineEndX = x2;
        lineEndY = y2;
        lineDeltaX = lineEndX - lineStartX;
        lineDeltaY = lineEndY - lineStartY;
        long dist = DataTable.integerSqrt(lineDeltaX * lineDeltaX + lineDeltaY * lineDeltaY);
        // A zero length is clamped to 1 so the division below cannot divide by zero. Swipes reach
        // here only after a 10-pixel threshold.
        if(dist <= 0L)
            dist = 1L;
        // Precedence makes this ((25 * dx) << 7) / dist: a unit direction scaled to 25 pixels per
        // frame, in fixed point with 7 fraction bits. Example: dx = 30, dy = 40 gives dist = 50,
        // stepX = 96000 / 50 = 1920 (15 px) and stepY = 2560 (20 px). So the head moves 25 px per
        // frame along the swipe.
        lineStepX = (int)((0x19 * lineDeltaX << 7) / dist);
        lineStepY = (int)((0x19 * lineDeltaY << 7) / dist);
        lineActive = true;
    }

    /**
     * J2ME lifecycle handler: key released.
     * Always clears the key state.
     *
     * @param keyCode unused
     */
    public final void keyReleased(int keyCode)
    {
        keyState = 0;
    }

    /**
     * Set the soft-key hint icons displayed at the bottom of the screen.
     *
     * @param leftHint  left-soft-key hint index (0-{@code hintImages.length-1}, -1 = hide)
     * @param rightHint right-soft-key hint index (0-{@code hintImages.length-1}, -1 = hide)
     */
    public final void setHints(byte leftHint, byte rightHint)
    {
        this.leftHint = leftHint;
        this.rightHint = rightHint;
    }

    /** Clear both soft-key hints (set to -1 = hidden). */
    public final void resetHints()
    {
        leftHint = -1;
        rightHint = -1;
    }

    /**
     * Split a sprite-sheet image into a grid of 16×16 sub-images.
     *
     * @param path       the resource path of the image to load and split
     * @param tileWidth  unused; tiles are always 16 pixels wide
     * @param tileHeight unused; tiles are always 16 pixels high
     * @return array of sub-images, indexed (top-left to bottom-right), or {@code null} on error
     */
    public static Image[] splitImages(String path, int tileWidth, int tileHeight)
    {
        Image[] subImages;
        subImages = null;
        try
        {
            Image image = loadImage(path);
            int tileWidth_val = 16;
            int tileHeight_val = 16;
            int width = image.getWidth();
            // Tiles are always 16 by 16. Partial tiles on the right and bottom edges are dropped.
            // Example: a 40 by 20 image gives 2 tiles.
            int tilesPerRow = width / tileWidth_val;
            int totalHeight = image.getHeight();
            int tileRows = totalHeight / tileHeight_val;
            int totalTiles = tilesPerRow * tileRows;
            Image[] resultImages = new Image[totalTiles];
            int tilePos = 0;
            int yOffset = 0;
            for(int row = 0; row < tileRows; row++)
            {
                int xOffset = 0;
                for(int col = 0; col < tilesPerRow; col++)
                {
                    resultImages[tilePos] = Image.createImage(image, xOffset, yOffset, tileWidth_val, tileHeight_val, 0);
                    xOffset += tileWidth_val;
                    tilePos++;
                }
                yOffset += tileHeight_val;
            }
            subImages = resultImages;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Null on any failure, including a null image from loadImage.
        return subImages;
    }

    /**
     * Draw text with an outline/shadow (double-pass rendering).
     * Renders the shadow at (x+1, y+1) then the main text at (x, y).
     *
     * @param text          the string to draw
     * @param x             target X coordinate (anchor-relative)
     * @param y             target Y coordinate (anchor-relative)
     * @param textColor     text RGB color
     * @param shadowColor   shadow RGB color
     * @param anchor        anchor flags (e.g. {@code TOP | LEFT} = 20)
     * @param graphics      target graphics context
     */
    public static void drawOutlinedText(String text, int x, int y, int textColor, int shadowColor, int anchor, Graphics graphics)
    {
        // The shadow is drawn first so the text lands on top. The graphics colour is left at
        // textColor.
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);            
    }

    /**
     * Draw text with a drop-shadow (double-pass rendering).
     * Identical to {@link #drawOutlinedText}.
     *
     * @param text        the string to draw
     * @param x           target X coordinate (anchor-relative)
     * @param y           target Y coordinate (anchor-relative)
     * @param textColor   text RGB color
     * @param shadowColor shadow RGB color
     * @param anchor      anchor flags
     * @param graphics    target graphics context
     */
    public static void drawShadowText(String text, int x, int y, int textColor, int shadowColor, int anchor, Graphics graphics)
    {
                graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);      
    }

    /**
     * Crop a rectangular region from an image using MIDP's create-image
     * with the appropriate transform value.
     * <p>
     * Negative transform values (-1 to -6) are mapped to
     * {@link javax.microedition.lcdui.game.Sprite} transform constants.
     * </p>
     *
     * @param sourceImage  the source image to crop from
     * @param x            crop X offset
     * @param y            crop Y offset
     * @param width        crop width
     * @param height       crop height
     * @param transform    negative transform constants (-6 = rotate270,
     *                     -5 = rotate180, -4 = rotate90, -3 = mirror+rotate180,
     *                     -2 = mirror, -1 = none)
     * @return the cropped and transformed {@link Image}; for other transform values
     *         the previously cropped image
     */
    public static Image cropImage(Image sourceImage, int x, int y, int width, int height, int transform)
    {
        try
        {
            switch(transform)
            {
            case -6: // '\uFFFA'
                // The Sprite transforms used are 6 = ROT270, 3 = ROT180, 5 = ROT90, 1 =
                // MIRROR_ROT180, 2 = MIRROR and 0 = NONE.
                clipImage = Image.createImage(sourceImage, x, y, width, height, 6);
                break;

            case -5: // '\uFFFB'
                clipImage = Image.createImage(sourceImage, x, y, width, height, 3);
                break;

            case -4: // '\uFFFC'
                clipImage = Image.createImage(sourceImage, x, y, width, height, 5);
                break;

            case -3: // '\uFFFD'
                clipImage = Image.createImage(sourceImage, x, y, width, height, 1);
                break;

            case -2: // '\uFFFE'
                clipImage = Image.createImage(sourceImage, x, y, width, height, 2);
                break;

            case -1: // '\uFFFF'
                clipImage = Image.createImage(sourceImage, x, y, width, height, 0);
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // After an exception or an unlisted transform, the image from the previous successful crop
        // is returned, or null before the first crop.
        return clipImage;
    }

    /**
     * Draw a rotated/flipped region of an image with optional mirror flip.
     * <p>
     * Consumes {@link #drawRotatedPart} internally.
     * The {@code rotation} parameter (-1 to -6) selects the transform; modes that rotate
     * by 90 or 270 degrees swap the clip width and height.
     * </p>
     *
     * @param image       the source image
     * @param cropX       crop X within the image
     * @param cropY       crop Y within the image
     * @param cropWidth   crop width
     * @param cropHeight  crop height
     * @param rotation    rotation mode -1 to -6
     * @param flipX       mirror horizontally if {@code true}
     * @param x           target X position
     * @param y           target Y position
     * @param graphics    target graphics context
     */
    public static void drawRotatedImage(Image image, int cropX, int cropY, int cropWidth, int cropHeight, int rotation, boolean flipX, int x, int y, Graphics graphics)
    {
        try
        {
            switch(rotation)
            {
            case -6: // '\uFFFA'
                // Rotations by 90 or 270 degrees swap the destination size, so the clip uses
                // height by width.
                graphics.setClip(x, y, cropHeight, cropWidth);
                if(flipX)
                {
                    drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 7, x, y, 0, flipX); //mirrored
                    break;
                }
                drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 6, x, y, 0, flipX); //no mirror
                break;

            case -5: // '\uFFFB'
                graphics.setClip(x, y, cropWidth, cropHeight);
                if(flipX)
                {
                    drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 1, x, y, 0, flipX); //mirrored
                    break;
                }
                drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 3, x, y, 0, flipX); //no mirror
                break;

            case -4: // '\uFFFC'
                graphics.setClip(x, y, cropHeight, cropWidth);
                if(flipX)
                {
                    drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 4, x, y, 0, flipX); //mirrored
                    break;
                }
                drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 5, x, y, 0, flipX); //no mirror
                break;

            case -3: // '\uFFFD'
                graphics.setClip(x, y, cropWidth, cropHeight);
                if(flipX)
                {
                    drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 3, x, y, 0, flipX); //mirrored
                    break;
                }
                drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 1, x, y, 0, flipX); //no mirror
                break;

            case -2: // '\uFFFE'
                graphics.setClip(x, y, cropWidth, cropHeight);
                if(flipX)
                {
                    drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 0, x, y, 0, flipX); //mirrored
                    break;
                }
                drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 2, x, y, 0, flipX); //no mirror
                break;

            case -1: // '\uFFFF'
                graphics.setClip(x, y, cropWidth, cropHeight); // normal
                if(flipX)
                {
                    drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 2, x, y, 0, flipX); //mirrored
                    break;
                }
                drawRotatedPart(graphics, image, cropX, cropY, cropWidth, cropHeight, 0, x, y, 0, flipX); //no mirror
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The clip is always reset to the full screen, so any clip the caller set is lost.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw a single rotated/flipped image part.
     * Rotation 0 is drawn with {@link Graphics#drawImage(Image, int, int, int)}; all other
     * modes use Nokia's {@link DirectGraphics}.
     *
     * @param graphics       target graphics context
     * @param image          the source image
     * @param cropX          crop X within the source image
     * @param cropY          crop Y within the source image
     * @param cropWidth      crop width
     * @param cropHeight     crop height
     * @param rotation       rotation mode 0-7 (see {@link #drawRotatedImage})
     * @param x              target X position
     * @param y              target Y position
     * @param anchor         unused
     * @param flipX          mirror horizontally if {@code true}
     */
    private static void drawRotatedPart(Graphics graphics, Image image, int cropX, int cropY, int cropWidth, int cropHeight, int rotation, int x, int y, int anchor, boolean flipX)
    {
        int transform = 0;
        int adjX = 0;
        int adjY = 0;
        switch(rotation)
        {
        default:
            break;

        case 0: // '\0'
            if(flipX)
            {
                // Anchor 24 is TOP|RIGHT. Adding the image width places the mirrored right edge
                // where the unmirrored left edge would be.
                graphics.drawImage(image, x - cropX + image.getWidth(), y - cropY, 24);
                return;
            }

             // Anchor 20 is TOP|LEFT. The whole image is offset so the crop corner lands on (x,
             // y), and the caller's clip hides the rest.
             graphics.drawImage(image, x - cropX, y - cropY, 20);
            return;

        case 1: // '\001'
            // DirectGraphics constants are summed here: 8192 is FLIP_HORIZONTAL, and 90, 180 and
            // 270 are the rotations. So 8372 = flip plus 180, 8462 = flip plus 270 and 8282 = flip
            // plus 90.
            transform = 8372;
            adjX = cropX;
            adjY = image.getHeight() - (cropY + cropHeight);
            break;

        case 2: // '\002'
            transform = 8192;
            // After a horizontal flip the crop starts this far from the left edge. Example: width
            // 64, cropX 16 and cropWidth 16 give adjX = 32.
            adjX = image.getWidth() - (cropX + cropWidth);
            adjY = cropY;
            break;

        case 3: // '\003'
            transform = 180;
            adjX = image.getWidth() - (cropX + cropWidth);
            adjY = image.getHeight() - (cropY + cropHeight);
            break;

        case 4: // '\004'
            transform = 8462;
            adjX = cropY;
            adjY = cropX;
            break;

        case 5: // '\005'
            transform = 270;
            adjY = cropX;
            adjX = image.getHeight() - (cropY + cropHeight);
            break;

        case 6: // '\006'
            transform = 90;
            adjX = cropY;
            adjY = image.getWidth() - (cropX + cropWidth);
            break;

        case 7: // '\007'
            transform = 8282;
            adjX = image.getHeight() - (cropY + cropHeight);
            adjY = image.getWidth() - (cropX + cropWidth);
            break;
        }
        // Fetched on each call for the given Graphics and kept only in the shared static field.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if(flipX)
        {
            directGraphics.drawImage(image, x - adjX + image.getWidth(), y - adjY, 24, transform);
            return;
        }
        directGraphics.drawImage(image, x - adjX, y - adjY, 20, transform);
        return;
    }

    /**
     * MIDP lifecycle: called when the screen becomes visible. Puts the render loop back
     * into the running state and notifies the current scene.
     */
    public final void showNotify()
    {
        if(currentScene != null)
        {
            // Only an idle loop is set running; a pending switch (0 or 2) is left to complete.
            if(pendingState == -1)
                pendingState = 1;
            currentScene.pause();
        }
    }

    /**
     * MIDP lifecycle: called when the screen loses visibility. Sets the render loop idle
     * so it stops drawing, and notifies the current scene.
     */
    public final void hideNotify()
    {
        if(currentScene != null)
        {
            // Forces idle, which also drops a scene switch that was scheduled but not yet
            // processed.
            pendingState = -1;
            currentScene.resume();
        }
    }

    /**
     * Get the pixel width of a string in {@link #smallFont}.
     *
     * @param text the string to measure
     * @return the pixel width
     */
    public static int stringWidth(String text)
    {
        return smallFont.stringWidth(text);
    }

    /**
     * Load an image from a resource path.
     * <p>
     * Supports two formats:
     * <ul>
     *   <li><b>.bin</b> — compressed image (decompressed via {@link Decompressor})</li>
     *   <li><b>.png</b>  — standard PNG (loaded via {@link Image#createImage(String)})</li>
     * </ul>
     * If the path already ends with ".bin", it is loaded directly.
     * Otherwise ".png" is appended to the path.
     * </p>
     *
     * @param path the resource path
     * @return the loaded image, or {@code null} on error
     */
    public static Image loadImage(String path)
    {
        try
        {
            // Anything not ending in ".bin" gets ".png" appended. Example: "/touch_arrow" becomes
            // "/touch_arrow.png", so the branch below sees ".bin" only when the caller passed it.
            if(!path.endsWith(binExtension))
                path = (new StringBuffer()).append(path).append(pngExtension).toString();
            Image image;
            if(path.endsWith(binExtension))
            {
                // Resolved through String's class, so paths need a leading "/" to be read from the
                // resource root. The whole resource is read into one buffer sized by available().
                DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
                byte data[] = new byte[dataInputStream.available()];
                dataInputStream.readFully(data);
                dataInputStream.close();
                imageDecoder = new Decompressor();
                data = imageDecoder.decompress(data);
                imageDecoder = null;
                image = Image.createImage(data, 0, data.length);
            }
            else
            {
                image = Image.createImage(path);
            }
            return image;
        }
        catch(Exception ex)
        {
            System.out.println("=====Error on loadImage======");
            System.out.println((new StringBuffer()).append("image file is: ").append(path).toString());
            ex.printStackTrace();
            // Every failure is logged with the resolved path and returns null. Callers must handle
            // null.
            return null;
        }
    }


    /**
     * Render text one character at a time, page by page.
     * <p>
     * Pauses for {@code delay} ms between characters. The left soft key first completes the
     * current page and then moves to the next one; the right soft key cancels the text unless
     * {@link #lastPage} is set.
     * </p>
     *
     * @param text  the text to display (may contain \n to force line break)
     * @param delay milliseconds to wait between characters
     */
    public final void showPagedText(String text, long delay)
    {
        // Blocks the calling thread until the text ends. textActive stops renderFrame from drawing
        // the left hint over the one drawn here.
        textActive = true;
        Vector wrappedWithPadding = new Vector();
        // Leaves a 10-pixel margin, 5 px on each side once lines are centred.
        wrapText(wrappedWithPadding, text, screenWidth - 10);
        String[] allWrappedLines = new String[wrappedWithPadding.size()];
        wrappedWithPadding.copyInto(allWrappedLines);
        int lineHeight = fontHeight + 2;
        int splitPages = 0;
        // Example: screen height 208 and font height 14 give a line height of 16 and (208 - 17) /
        // 17 = 11 lines per page, so 23 lines make 3 pages. Empty text still gives one page.
        int linesPerPage = (screenHeight - (fontHeight + 2 + 1)) / (lineHeight + 1);
        if(allWrappedLines.length % linesPerPage == 0)
            splitPages = allWrappedLines.length / linesPerPage;
        else
            splitPages = allWrappedLines.length / linesPerPage + 1;
        int pageIdx = 0;
        while(pageIdx < splitPages)
        {
            int startIdx = pageIdx * linesPerPage;
            int endIdx = startIdx + linesPerPage;
            int pageLineCount = linesPerPage;
            if(endIdx >= allWrappedLines.length)
            {
                endIdx = allWrappedLines.length;
                pageLineCount = endIdx - startIdx;
            }
            wrappedLines = null;
            wrappedLines = new String[pageLineCount];
            System.arraycopy(allWrappedLines, startIdx, wrappedLines, 0, pageLineCount);
            int row = 0;
            int col = 0;
            // Shift binds after subtraction, which centres the page vertically. Example: (208 - 16
            // * 11) >> 1 = 16.
            int y = (screenHeight - lineHeight * wrappedLines.length >> 1) + 0;
            int lastRow = wrappedLines.length - 1;
            int key;
            while(true)
            {

                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                int baseY = y;
                backGraphics.setColor(0xffffff);
                key = getKeyState();
                // The left hint is shown only when the left key can move on: there is another
                // page, or lastPage lets it close the final one.
                if(pageIdx < splitPages - 1 || lastPage)
                    backGraphics.drawImage(hintImages[0], 1, screenHeight - 1, 36);
                if(key != -1 && !lastPage)
                    backGraphics.drawImage(hintImages[1], screenWidth - 1, screenHeight - 1, 40);
                // Anchor 33 is BOTTOM|HCENTER, giving a centred "page/total" counter.
                backGraphics.drawString((new StringBuffer()).append(pageIdx + 1).append("/").append(splitPages).toString(), screenWidth >> 1, screenHeight, 33);
                int lineIdx = 0;
                do
                {
                    if(lineIdx > row)
                        break;
                    if(lineIdx == row)
                        backGraphics.drawString(wrappedLines[lineIdx].substring(0, col), screenWidth - smallFont.stringWidth(wrappedLines[lineIdx]) >> 1, baseY, 20);
                    else
                        backGraphics.drawString(wrappedLines[lineIdx], screenWidth - smallFont.stringWidth(wrappedLines[lineIdx]) >> 1, baseY, 20);
                    baseY += lineHeight;
                    lineIdx++;
                } while(true);
                // The left key first reveals the rest of the page, then advances. On the final
                // page it ends the text only when lastPage is set; otherwise only the right key
                // ends it.
                if((key == 0x19 && pageIdx < splitPages) || (key == 0x19 && lastPage))
                {
                    if(row < lastRow)
                    {
                        // Show the whole page at once.
                        row = lastRow;
                        col = wrappedLines[lastRow].length();
                        clearKeyState();
                        if(pageIdx < splitPages - 1 || lastPage)
                            continue;
                    } else
                    if(pageIdx < splitPages - 1 || lastPage)
                    {
                        clearKeyState();
                        pageIdx++;
                        break;
                    }
                } else
                if(key == 0x40 && !lastPage)
                {
                    textActive = false;
                    return;
                }
                // row and col track the typing position. col counts the characters shown on row
                // and wraps to the next row at its end. On the last row it stops at the full
                // length.
                if(row < lastRow)
                {
                    col++;
                    if(col >= wrappedLines[row].length())
                    {
                        row++;
                        col = 0;
                    }
                } else
                if(col < wrappedLines[row].length())
                {
                    col++;
                }
                renderFrame();
                try
                {
                    Thread.sleep(delay);
                }
                catch(Exception e) { }
            }
        }
        textActive = false;
    }

    /**
     * Wrap text in {@link #smallFont} into the given {@code Vector} of lines.
     * A line breaks at the character that would exceed the line width, and at each
     * {@code '\n'}, which is dropped from the line; the remainder is appended as the last line.
     *
     * @param vectorOut  the output vector to populate with wrapped lines
     * @param text       the text to wrap
     * @param lineWidth  the pixel width available per line
     */
    public static void wrapText(Vector vectorOut, String text, int lineWidth)
    {
        try
        {
            while(true)
            {
                int remWidth = lineWidth;
                String textPiece = text;
                int lastFit = 0;
                int totalWidth = 0;
                int i = 0;
                int breakAt;
                while(true)
                {
                    if(i >= textPiece.length())
                    {
                        breakAt = 0;
                        break;
                    }
                    if(textPiece.charAt(i) == '\n')
                    {
                        // A newline at index 0 yields an empty line. Later, breakAt points just
                        // past the newline, and the newline is cut from the line below, so the
                        // rest starts after it.
                        breakAt = i == 0 ? lastFit + 1 : lastFit + 2;
                        break;
                    }
                    if((totalWidth += smallFont.charWidth(textPiece.charAt(i))) > remWidth)
                    {
                        // breakAt equals the index of the first character that did not fit. A lone
                        // character wider than the line still makes a one-character line, so the
                        // loop always advances. Example: width 100 and 12 px characters give 8
                        // characters (96 px) per line.
                        breakAt = lastFit + 1;
                        break;
                    }
                    lastFit = i;
                    i++;
                }
                // Nothing was left to break, so the rest of the text becomes the last line. Empty
                // text, or text ending in a newline, therefore adds one empty line.
                if(breakAt == 0)
                {
                    vectorOut.addElement(text);
                    return;
                }
                String line;
                if(text.charAt(breakAt - 1) == '\n')
                    line = text.substring(0, breakAt - 1);
                else
                    line = text.substring(0, breakAt);
                vectorOut.addElement(line);
                text = text.substring(breakAt, text.length());
            }
        }
        catch(Exception e)
        {
            // On any exception, such as null text, the lines already added stay in the vector.
            e.printStackTrace();
        }
    }

    /**
     * J2ME lifecycle paint callback. Draws the back buffer to the canvas.
     *
     * @param graphics the target canvas graphics context
     */
    public final void paint(Graphics graphics)
    {
        // All drawing goes into the back buffer on the render thread. This only copies it, at the
        // request of repaint and serviceRepaints in renderFrame.
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Render a single frame to the back buffer and flush it to the canvas.
     */
    public final void renderFrame()
    {
        if(pausedForMessage)
        {
            clearKeyState();
            // Polls every 20 ms until the left soft key (0x19) or OK (0x10) is read, blocking the
            // render thread meanwhile.
            do
            {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                backGraphics.setColor(0xffffff);
                backGraphics.drawString("\u8BF7\u6309\u786E\u5B9A\u952E\u8FD4\u56DE!", screenWidth - smallFont.stringWidth("\u8BF7\u6309\u4EFB\u610F\u952E\u8FD4\u56DE!") >> 1, screenHeight >> 1, 20);
                int tmpKeyState = getKeyState();
                if(tmpKeyState == 0x19 || tmpKeyState == 0x10)
                    break;
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawShadowText("\u786E\u5B9A", 2, screenHeight - 2, 0xffffff, 0, 36, backGraphics);
                repaint();
                serviceRepaints();
                GameData.sleepMillis(20L);
            } while(true);
            clearKeyState();
            currentScene.release();
            currentScene.paint(backGraphics);
            // At most three popups are drawn here: the head and the next two nodes.
            if(popupTop != null)
            {
                popupTop.draw(backGraphics);
                if(popupTop.next != null)
                {
                    popupTop.next.draw(backGraphics);
                    if(popupTop.next.next != null)
                        popupTop.next.next.draw(backGraphics);
                }
            }
        }
        if(popupTop != null)
        {
            // With keepKeyState set, the scene behind the popup is not repainted, so the back
            // buffer keeps its previous content there.
            if(!keepKeyState)
                currentScene.paint(backGraphics);
            popupTop.paintChain(backGraphics);
            if(popupTop.visible)
            {
                showDragHints(backGraphics, screenWidth >> 1, screenHeight - 15);
            }
            if(lineActive)
            {
                // The head moves one step per rendered frame, and the line is drawn from the head
                // to the fixed end point, so it shrinks toward the release point. Example: a 30 px
                // rightward swipe draws from 15 and then from 30, and stops on the third frame,
                // when the head reaches 45.
                lineOffsetX += lineStepX;
                lineOffsetY += lineStepY;
                int endX = lineStartX + (lineOffsetX >> 7);
                int endY = lineStartY + (lineOffsetY >> 7);
                // The four branches pick the overshoot test by the signs of the delta, so the line
                // stops once the head passes the end point on either axis. A zero delta on one
                // axis takes the non-negative branch, where that axis stays equal to the end and
                // never triggers.
                if(lineDeltaX < 0)
                {
                    if(lineDeltaY < 0)
                    {
                        if(endX < lineEndX || endY < lineEndY)
                        {
                            lineActive = false;
                        } else
                        {
                            backGraphics.setColor(0xff0000);
                            backGraphics.drawLine(endX, endY, lineEndX, lineEndY);
                        }
                    } else
                    if(endX < lineEndX || endY > lineEndY)
                    {
                        lineActive = false;
                    } else
                    {
                            backGraphics.setColor(0xff0000);
                            backGraphics.drawLine(endX, endY, lineEndX, lineEndY);


                    }
                } else
                if(lineDeltaY < 0)
                {
                    if(endX > lineEndX || endY < lineEndY)
                    {
                        lineActive = false;
                    } else
                    {
                            backGraphics.setColor(0xff0000);
                            backGraphics.drawLine(endX, endY, lineEndX, lineEndY);
                        
                    }
                } else
                if(endX > lineEndX || endY > lineEndY)
                {
                    lineActive = false;
                } else
                {
                        backGraphics.setColor(0xff0000);
                        backGraphics.drawLine(endX, endY, lineEndX, lineEndY);
                    
                }
            }
        }
        // The panel plays once. It is drawn only while frameIndex is below frameCount - 1, and
        // switchPanel's reset to frame 0 restarts it. It steps at most every 30 ms, roughly every
        // second frame, and is drawn 7 px below its anchor.
        if(activePanel != null && activePanel.frameIndex < activePanel.frameCount - 1)
        {
            activePanel.drawFrame(panelX, panelY + 7, backGraphics);
            if(System.currentTimeMillis() - lastAnimTime > 30L)
            {
                activePanel.advance();
                lastAnimTime = System.currentTimeMillis();
            }
        }
        // The clip is reset before drawing hints so that a clip left by the scene or a popup
        // cannot hide them. Hint indices must stay within 0 to 3.
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        if(leftHint != -1 && !textActive)
            backGraphics.drawImage(hintImages[leftHint], 1, screenHeight - 1, 36);
        if(rightHint != -1)
            backGraphics.drawImage(hintImages[rightHint], screenWidth - 1, screenHeight - 1, 40);
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the four touch hint arrows centred on midX and advances the up/down bounce while a
     * vertical swipe is animating.
     */
    private void showDragHints(Graphics g, int midX, int baseY)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        int offset = 0;
        if(dragUp || dragDown)
        {
            // Bounces the offset 1..4..0 over seven frames, then clears the drag state.
            if(++arrowTick <= 4)
                offset = arrowTick;
            else
                offset = 7 - arrowTick;

            // At tick 7 the offset is back to 0, so the arrows come to rest. The up or down key
            // set by the swipe is cleared here, unless keepKeyState holds 256.
            if(arrowTick >= 7 && offset <= 0)
            {
                arrowTick = 0;
                offset = 0;
                dragUp  = false;
                dragDown = false;
                dragUpDone  = false;
                dragDownDone = false;
                clearKeyState();
            }
        }

        // touch_arrow holds four 22-pixel frames at x = 0, 22, 44 and 66. Anchor 10 is
        // VCENTER|RIGHT and 6 is VCENTER|LEFT. Only the first two frames move: up is raised and
        // down is lowered by the offset.
        g.drawRegion(touchArrowImage, 0, 0, 22, 22, 0, midX - 10, baseY - (dragUp  ? offset : 0), 10);
        g.drawRegion(touchArrowImage, 22, 0, 22, 22, 0, midX + 10, baseY + (dragDown ? offset : 0), 6);
        g.drawRegion(touchArrowImage, 44, 0, 22, 22, 0, midX - 10 - 40, baseY, 10);
        g.drawRegion(touchArrowImage, 66, 0, 22, 22, 0, midX + 10 + 40, baseY, 6);
    }

    /**
     * Runs after the earlier static block and field initializers, since static initializers
     * execute in source order. loadImage depends on the extensions set here.
     */
    static
    {

        keepKeyState = false;
        clipImage = null;
        binExtension = ".bin";
        pngExtension = ".png";
        textActive = false;
        lastPage = false;
        pausedForMessage = false;

    }
}
