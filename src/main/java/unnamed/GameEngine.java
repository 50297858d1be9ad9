/*
 * Runs a MIDP game on a fixed 240 by 430 full-screen canvas, with its own loop thread and abstract
 * hooks for the game itself. Key callbacks and the queue methods buffer input under locks. Each
 * frame the loop snapshots that input, calls updateStep, repaints and then sleeps until
 * getStepDelay milliseconds have passed. advance turns the input into menu, list, text-entry and
 * scroll-stack navigation for the current GameImage screen. The class also manages sound through
 * MMAPI players guarded by playerLock, stores two saves in the record stores "a" and "b", and
 * handles pause and resume through hideNotify, requestPause, wakeLoop and the thread-state
 * handshake in run. Call initScreen, and initPlayers and initCharSet where sound and text entry
 * are used, before startLoop starts the thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can be the body of the engine's own game thread. Implements
 * PlayerListener so that it can be registered for player events.
 */
public abstract class GameEngine extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Thread handshake value, read and changed under loopLock: 0 means the loop is running, 1
     * means a pause was requested, 2 means run is waiting on loopLock, and 3 means wakeLoop came
     * before the loop reached a requested pause.
     */
    private volatile int threadState;
    /**
     * Cleared by stopRunning. The loop finishes its current frame, then calls onStop and
     * notifyDestroyed.
     */
    public volatile boolean running;
    /**
     * Each key group holds two slot indices from updateKeyFlags. For example, slot 14 comes from
     * key code -5 and slot 5 from the digit key 5, so either key can act for the group.
     */
    public static final int[] actionKeys;
    public static final int[] prevKeys;
    public static final int[] nextKeys;
    public static final int[] upKeys;
    public static final int[] downKeys;
    /**
     * Shared by every engine instance and written on the game thread while queued pointer events
     * are replayed. After clearPointer they are -1, unless the pointer is still held.
     */
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static int bottomBarHeight;
    public static boolean pointerHeld;
    public static boolean touchEnabled;
    public static boolean soundMuted;
    /**
     * Counts advance calls until a held touch fires again. The text-entry modes and the list modes
     * share it.
     */
    public static int holdCounter;
    public static boolean holdTriggered;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean selectHeld;
    public static boolean cancelHeld;
    public static boolean hidden = false;
    private int blinkTimer;
    private boolean saveAReady;
    private Player[] players;
    /**
     * A stack of up to five records of 7 shorts each, with record n starting at n*7. The layout is
     * given at pushState.
     */
    private short[] scrollStates;
    private Object keyStateLock;
    private Thread gameThread;
    private long lastFrameTime;
    private byte[] loopLock;
    /**
     * The dialog built by createDialog, kept until takePendingScreen hands it over and clears it.
     */
    private GameImage pendingScreen;
    private int[] playerPriorities;
    private int scrollTop;
    /**
     * Live per-slot key bits written from key callbacks under keyStateLock: 1 means pressed, 2
     * means released, and 4 means a frame has already seen the press.
     */
    private byte[] pendingKeyFlags;
    private Object queueLock;
    private long screenTime;
    private boolean saveBReady;
    private boolean[] playerPaused;
    /**
     * The per-frame snapshot of pendingKeyFlags taken at the start of each loop pass. isKeyPressed
     * and isKeyGroupActive read it by default.
     */
    private byte[] keyFlags;
    private int charIndex;
    /**
     * Pointer events as triples of x, y and type (0 down, 1 up, 2 drag), filled by queueEvent and
     * swapped into eventBuffer once per frame.
     */
    private short[] eventQueue;
    private long tickTime;
    /**
     * Three optional status lines drawn by paintStatus: frame count, free memory and total memory.
     * A null line is hidden, and the loop refreshes only lines that are not null.
     */
    private char[][] statusLines;
    private byte[][] soundData;
    private short[] eventBuffer;
    /**
     * Alternates a wrapped text array with an int[] of {value, target}, so n entries take 2n
     * elements.
     */
    private Vector pendingEntries;
    /**
     * Index into commandNames of a matched key sequence, set on the key thread and consumed by the
     * next loop pass. -1 means nothing is pending.
     */
    private int pendingCommand;
    private String[] soundMimeTypes;
    private int frameCount;
    private int[] playerSoundIds;
    /**
     * Length of the longest registered command, which limits how long the typed sequence may grow.
     */
    private int maxCommandLength;
    private StringBuffer commandBuffer;
    private int[] loopCounts;
    private int eventCount;
    private Vector commandNames;
    private Object playerLock;
    public int maxTextLength;
    public char[] charSet;
    public char[] inputText;
    public boolean blinkPhase;
    public char[] leftSoftKeyLabel;
    public char[] rightSoftKeyLabel;
    public int layoutOffset;
    public int backY;
    public int backWidth;
    public int backHalfHeight;
    public int scrollOffset;
    public int firstRow;
    public int rowHeight;
    public int zoneWidth;
    public int zoneGap;
    public int dpadLeftX;
    public int dpadUpY;
    public int dpadDownY;
    public int zoneHeight;
    public int altLeftX;
    public int altUpY;
    public int altDownY;
    public int softLeftX;
    public int softRightX;
    public int softY;
    public GameImage screen;
    public int currentScreen;
    public int fireX;
    public int fireY;
    public int fireWidth;
    public int fireHalfHeight;
    public int menuGap;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHalfHeight;
    public int zoneX;
    public int zoneY;
    public int zoneWidthAlt;
    public int zoneHalfHeightAlt;
    public GameImage font;
    public int featureFlags;
    public long pausedAt;

    static {
        // Slot indices follow updateKeyFlags: 14, 17, 18, 15 and 16 come from the key codes -5,
        // -3, -4, -1 and -2, paired with the digit keys 5, 4, 6, 2 and 8.
        actionKeys = new int[]{14, 5};
        prevKeys = new int[]{17, 4};
        nextKeys = new int[]{18, 6};
        upKeys = new int[]{15, 2};
        downKeys = new int[]{16, 8};
    }

    /**
     * Called by the text-entry edits in advance so the subclass can repaint the edited text.
     */
    public abstract void redraw();

    /**
     * When it returns true, advance recreates the current screen through createScreen and skips
     * the built-in navigation, soft keys, timeout and tick handling for that call.
     */
    public abstract boolean hasCustomInput();

    /**
     * Called by switchScreen with the new and previous ids, and by advance with the same id twice.
     * It must return the screen to show.
     */
    public abstract GameImage createScreen(int screenId, int previousScreenId);

    public abstract void onSoftKeyAction(GameImage screen, int screenId, Object softKey);

    /**
     * Read once per frame as the target frame length in milliseconds. run passes the same value to
     * updateStep and uses it to time the sleep.
     */
    public abstract int getStepDelay();

    public abstract void updateStep(int stepDelay);

    public abstract void onAlarm(int screenId);

    public abstract void onTickEvent(int screenId);

    public abstract void onInit();

    public abstract void onStop();

    public abstract void onSuspend();

    public abstract void drawOverlay(GameImage graphics, GameImage screen);

    public abstract void onItemAction(GameImage screen, int screenId);

    public abstract boolean writeSaveB(DataOutputStream out);

    public abstract boolean writeSaveA(DataOutputStream out);

    /**
     * Receives the time the pause began (pausedAt) and how many milliseconds it lasted, once the
     * loop resumes.
     */
    public abstract void onSessionUpdate(long pausedSince, long pausedFor);

    public abstract void drawLayer(GameImage screen, int screenId);

    /**
     * Must return the given text split into lines. addEntry and createDialog store its result as
     * item or body text.
     */
    public abstract char[][] wrapText(char[] text, char[][] lines);

    public abstract void onCommand(String command);

    public abstract void readSaveA(DataInputStream in);

    public abstract void readSaveB(DataInputStream in);

    public abstract void drawScene(GameImage graphics);

    /**
     * Compares the event by reference with END_OF_MEDIA. Other events are ignored.
     */
    public void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            this.indexOfPlayer(player, true);
            this.indexOfPlayer(player, false);
        }
    }

    /**
     * Every boolean-taking constructor ignores its arguments and delegates, and the chain ends at
     * the sixteen-argument one. As it unwinds, the fields are set in this order: full-screen mode,
     * the loop lock and pause state, the feature flags, the null playerLock, the pointer queues,
     * and the command list with its pointer checks. Last of all, this constructor sets every touch
     * zone to -1, which disables each zone until a subclass lays it out.
     */
    public GameEngine() {
        this(false);
        this.dpadLeftX = -1;
        this.dpadUpY = -1;
        this.dpadDownY = -1;
        this.zoneHeight = -1;
        this.altLeftX = -1;
        this.altUpY = -1;
        this.altDownY = -1;
        this.softLeftX = -1;
        this.softRightX = -1;
        this.softY = -1;
    }

    public GameEngine(final boolean flag1) {
        this(false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2) {
        this(false, false, false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3) {
        this(false, false, false, false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4) {
        this(false, false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5) {
        this(false, false, false, false, false, false);
    }

    /**
     * Throws a RuntimeException on a device without pointer press or drag events, so the engine
     * can't be built there. The three registered key sequences take command indices 0, 1 and 2, in
     * that order, and the loop in run handles indices 0 and 2 itself.
     */
    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6) {
        this(false, false, false, false, false, false, false);
        this.pendingCommand = -1;
        this.maxCommandLength = 0;
        this.commandNames = new Vector();
        this.statusLines = new char[3][];
        this.initBuffers();
        this.queueLock = new Object();
        if (!this.hasPointerEvents()) {
            throw new RuntimeException("!hasPointerEvents");
        }
        if (!this.hasPointerMotionEvents()) {
            throw new RuntimeException("!hasPointerMotionEvents");
        }
        this.addCommand("#7377");
        this.addCommand("#3767");
        this.addCommand("#2006");
        this.running = true;
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10) {
        this(false, false, false, false, false, false, false, false, false);
        // An empty array used only as the monitor for the thread-state handshake.
        this.loopLock = new byte[0];
        // -1 means no pause is in progress. requestPause records the first hide time and run
        // resets it after resuming.
        this.pausedAt = -1L;
        this.threadState = 0;
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11) {
        this(false, false, false, false, false, false, false, false, false, false);
        this.featureFlags = 0;
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        this.playerLock = null;
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
        this.eventCount = 0;
        // 1536 shorts hold 512 pointer events of three shorts each. Further events in the same
        // frame are dropped.
        this.eventQueue = new short[1536];
        this.eventBuffer = new short[1536];
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13, final boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13, final boolean flag14, final boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameEngine(final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4, final boolean flag5, final boolean flag6, final boolean flag7, final boolean flag8, final boolean flag9, final boolean flag10, final boolean flag11, final boolean flag12, final boolean flag13, final boolean flag14, final boolean flag15, final boolean flag16) {
        // Passing false to GameCanvas keeps the normal key events, so keyPressed and keyReleased
        // still run.
        super(false);
        this.setFullScreenMode(true);
    }

    /**
     * Sets the shared hidden flag before requesting the pause, so a later showNotify won't wake
     * the loop while that flag is still true.
     */
    public final void hideNotify() {
        GameEngine.hidden = true;
        this.requestPause();
    }

    public final void showNotify() {
        // Resumes only while hidden is false. hideNotify sets it to true.
        if (!GameEngine.hidden) {
            this.wakeLoop();
        }
    }

    public static void setSoundMuted(final boolean soundMuted) {
        GameEngine.soundMuted = soundMuted;
    }

    /**
     * Layout uses a fixed 240 by 430 size, whatever the display provides. sizeChanged is ignored.
     */
    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 430;
    }

    public final void sizeChanged(final int width, final int height) {
    }

    public final boolean isFireTouched() {
        // The fire zone is centred vertically on fireY and spans twice fireHalfHeight. For
        // example, fireY 400 with a half height of 20 covers y 380 to 420.
        return isPointInRect(this.fireX, this.fireY - this.fireHalfHeight, this.fireWidth, this.fireHalfHeight + this.fireHalfHeight);
    }

    public final boolean isBackTouched() {
        // The back zone starts at x 0 and, like the fire zone, is centred vertically on backY.
        return isPointInRect(0, this.backY - this.backHalfHeight, this.backWidth, this.backHalfHeight + this.backHalfHeight);
    }

    public static boolean wasPointerPressed() {
        return GameEngine.pointerPressed;
    }

    public static boolean isPointerHeld() {
        return GameEngine.pointerHeld;
    }

    public static boolean isPointerReleased() {
        return GameEngine.pointerReleased;
    }

    public static boolean isSoundMuted() {
        return GameEngine.soundMuted;
    }

    private void appendChar(final char c) {
        // Grows the array by one on each call, so inputText.length is always the exact text
        // length. Callers check maxTextLength before calling.
        final char[] inputText = new char[this.inputText.length + 1];
        System.arraycopy(this.inputText, 0, inputText, 0, this.inputText.length);
        inputText[this.inputText.length] = c;
        this.inputText = inputText;
    }

    private void replaceLastChar(final char c) {
        // Expects at least one character. advance only calls this when inputText is not empty.
        this.inputText[this.inputText.length - 1] = c;
        this.redraw();
    }

    public final void addCommand(final String command) {
        // Duplicate names are kept, but indexOf in keyPressed always matches the first one.
        this.commandNames.addElement(command);
        // maxCommandLength tracks the longest command, which bounds how long a code sequence may
        // grow.
        this.maxCommandLength = Math.max(command.length(), this.maxCommandLength);
    }

    public final boolean deleteChar() {
        // Returns false and leaves the text unchanged when there is nothing to delete.
        if (this.inputText.length == 0) {
            return false;
        }
        final char[] inputText = new char[this.inputText.length - 1];
        System.arraycopy(this.inputText, 0, inputText, 0, this.inputText.length - 1);
        this.inputText = inputText;
        this.redraw();
        return true;
    }

    public final boolean canAddChar() {
        return this.inputText.length < this.maxTextLength;
    }

    public final boolean isLeftSoftPressed() {
        // The left soft key is the bottom-left 80 pixels of the bottom bar, and it counts only on
        // the frame the pointer is released.
        return GameEngine.pointerReleased && isPointInRect(0, 430 - GameEngine.bottomBarHeight, 80, GameEngine.bottomBarHeight);
    }

    public final boolean isRightSoftPressed() {
        // The right soft key starts at x 160, and inclusive bounds make it reach x 240, the right
        // edge of the fixed layout.
        return GameEngine.pointerReleased && isPointInRect(160, 430 - GameEngine.bottomBarHeight, 80, GameEngine.bottomBarHeight);
    }

    public static boolean isPointInRect(final int x, final int y, final int width, final int height) {
        // Both edges are inclusive, so a rectangle of width 80 at x 0 matches x from 0 to 80.
        return GameEngine.pointerX >= x && GameEngine.pointerX <= x + width && GameEngine.pointerY >= y && GameEngine.pointerY <= y + height;
    }

    /**
     * Clears the one-frame tap flags. Coordinates are kept while the pointer is held so drags
     * still hit zones. Otherwise they move to -1, so rectangles starting at 0 no longer match.
     */
    public static void clearPointer() {
        GameEngine.pointerPressed = false;
        GameEngine.pointerReleased = false;
        if (!GameEngine.pointerHeld) {
            GameEngine.pointerX = -1;
            GameEngine.pointerY = -1;
        }
    }

    public final void scrollPage() {
        // Requires a pushed scroll state. With scrollTop at -1 the base would be -7.
        final int base = this.scrollTop * 7;
        final short position = this.scrollStates[base];
        final short count = this.scrollStates[base + 4];
        final short pageSize = this.scrollStates[base + 1];
        short step;
        // When everything fits on one page the step is a full page. Otherwise it is two rows short
        // of a page, so two rows stay visible across the jump. For example, with 20 items, a page
        // of 6 and position 0, the step is 4 and the new position is min(4, 14) = 4.
        if (count <= pageSize) {
            step = pageSize;
        }
        else {
            step = (short)(pageSize - 2);
        }
        // Only moves while the last page isn't showing yet, and clamps the result to count -
        // pageSize.
        if (position < count - pageSize) {
            this.scrollStates[base] = (short)Math.min(position + step, count - pageSize);
        }
    }

    public final boolean isSoundEnabled() {
        return this.hasFeature(1);
    }

    public final void setSoundEnabled(final boolean enabled) {
        // Bit 1 of featureFlags gates playSound and is what isSoundEnabled reports.
        if (enabled) {
            this.featureFlags |= 0x1;
        }
        else {
            this.featureFlags &= ~1;
        }
        if ((1 & 1) > 0) {
            // Stops and releases every active player and clears their paused marks, whatever the
            // new setting is.
            this.resetPlayers();
        }
        if ((1 & 2) > 0) {
            Display.getDisplay(BaseMidlet.getInstance()).vibrate(0);
        }
    }

    /**
     * Locks the engine, like paintStatus, so a game step and a status paint never run at the same
     * time.
     */
    private synchronized void onFrame(final int stepDelay) {
        this.updateStep(stepDelay);
    }

    public final void stopRunning(final boolean unused) {
        // Clearing running first makes a loop woken by wakeLoop leave its while loop instead of
        // waiting again.
        this.running = false;
        this.wakeLoop();
        // Joining from the game thread itself would wait forever, so that call just returns and
        // the loop ends after the current frame.
        if (Thread.currentThread() == this.gameThread) {
            return;
        }
        try {
            this.gameThread.join();
        }
        catch (Exception ex) {}
    }

    public final void requestPause() {
        synchronized (this.loopLock) {
            // Repeated pause requests keep the earliest time, so onSessionUpdate measures from the
            // first hide.
            if (this.pausedAt == -1L) {
                this.pausedAt = System.currentTimeMillis();
            }
            if (this.playerLock != null) {
                synchronized (this.playerLock) {
                    // Pauses playing sounds at once on the calling thread, instead of waiting for
                    // the loop to reach its pause point.
                    this.applyPlayerState(true);
                }
            }
            // Never overwrites state 2, because the loop is already waiting there, and does
            // nothing once running is false.
            if (this.running && this.threadState != 2) {
                this.threadState = 1;
            }
        }
    }

    public final void startLoop() {
        synchronized (this.loopLock) {
            // Creates the thread only once. Later calls, and calls after stopRunning, only wake
            // the loop.
            if (this.gameThread == null && this.running) {
                this.threadState = 0;
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }
            else {
                this.wakeLoop();
            }
        }
    }

    public final void resetPlayers() {
        // Does nothing before initPlayers creates the players array.
        if (this.players != null) {
            for (int i = 0; i < this.players.length; ++i) {
                // Clearing the paused mark first means a later resume won't restart these sounds.
                this.playerPaused[i] = false;
                if (this.playerSoundIds[i] != -1) {
                    this.releasePlayer(this.playerSoundIds[i], true);
                }
            }
        }
    }

    // true pauses every active player, false restarts the ones paused before
    private void applyPlayerState(final boolean pause) {
        if (!pause) {
            if (this.players != null) {
                for (int i = 0; i < this.players.length; ++i) {
                    if (this.playerPaused[i]) {
                        // playSound replaces the slot's contents, so the sound starts again from
                        // the beginning. It also does nothing while sound is disabled.
                        this.playSound(this.playerSoundIds[i], this.playerPriorities[i]);
                        this.playerPaused[i] = false;
                    }
                }
            }
        }
        else if (this.players != null) {
            for (int j = 0; j < this.players.length; ++j) {
                if (this.playerSoundIds[j] != -1) {
                    // With reset false, stopPlayer marks a playing slot as paused before closing
                    // it, so the resume branch above can find it.
                    this.releasePlayer(this.playerSoundIds[j], false);
                }
            }
        }
    }

    public final void resumeAfterDelay() {
        try {
            // Waits 3.5 seconds after a resume before restarting the paused sounds. This runs on
            // the game thread, so no frame runs during the wait.
            Thread.sleep(3500L);
        }
        catch (InterruptedException ex) {}
        if (this.playerLock != null) {
            synchronized (this.playerLock) {
                this.applyPlayerState(false);
            }
        }
    }

    public final void wakeLoop() {
        synchronized (this.loopLock) {
            // A pause was requested but the loop hasn't reached it, so state 3 lets the loop run
            // its suspend and resume bookkeeping without waiting.
            if (this.threadState == 1) {
                this.threadState = 3;
            }
            else if (this.threadState != 3) {
                // Covers states 0 and 2. Resetting to 0 before notifyAll means a loop that wakes
                // from state 2 continues normally.
                this.threadState = 0;
                this.loopLock.notifyAll();
            }
        }
    }

    public final void run() {
        int frames = 0;
        // Fresh key arrays discard any key state left from before the thread started.
        this.initBuffers();
        this.lastFrameTime = System.currentTimeMillis();
        long fpsStart = System.currentTimeMillis();
        while (this.running) {
            if (this.pendingCommand != -1) {
                // Command index 0 toggles the frame-count line: when it is null it becomes a
                // placeholder that the timing code below fills in, and otherwise it goes back to
                // null.
                if (this.pendingCommand == 0) {
                    char[] chars = null;
                    if (this.statusLines[0] == null) {
                        chars = "N/A".toCharArray();
                    }
                    this.statusLines[0] = chars;
                }
                else if (this.pendingCommand == 2) {
                    char[] chars2 = null;
                    if (this.statusLines[2] == null) {
                        chars2 = "N/A".toCharArray();
                    }
                    this.statusLines[1] = chars2;
                    this.statusLines[2] = chars2;
                }
                else {
                    this.onCommand((String)this.commandNames.elementAt(this.pendingCommand));
                }
                this.pendingCommand = -1;
            }
            synchronized (this.keyStateLock) {
                // Takes the frame's key snapshot first, then ages the live flags. A slot that was
                // released (value 3 or 7) is cleared, and a slot still pressed gets bit 4. For
                // example, a press gives 1, which becomes 5 after one frame, so isKeyPressed sees
                // it only once. A press and release within one frame gives 3 and is still seen
                // once.
                System.arraycopy(this.pendingKeyFlags, 0, this.keyFlags, 0, 23);
                for (int i = 0; i < 23; ++i) {
                    if (this.pendingKeyFlags[i] == 7 || this.pendingKeyFlags[i] == 3) {
                        this.pendingKeyFlags[i] = 0;
                    }
                    else if (this.pendingKeyFlags[i] != 0) {
                        this.pendingKeyFlags[i] |= 0x4;
                    }
                }
            }
            int queued;
            // Swaps the queued events out under queueLock, so pointer callbacks can keep queueing
            // while this frame replays them.
            synchronized (this.queueLock) {
                queued = this.eventCount;
                System.arraycopy(this.eventQueue, 0, this.eventBuffer, 0, this.eventCount);
                this.eventCount = 0;
            }
            for (int j = 0; j < queued; j += 3) {
                final short x = this.eventBuffer[j];
                final short y = this.eventBuffer[j + 1];
                final short type = this.eventBuffer[j + 2];
                // Replays every event in order. The coordinates of the last one win, while the
                // pressed and released flags accumulate over the frame, and only a later up event
                // clears pointerHeld.
                GameEngine.pointerX = x;
                GameEngine.pointerY = y;
                if (type == 0) {
                    GameEngine.pointerPressed = true;
                    GameEngine.pointerHeld = true;
                }
                else if (type == 1) {
                    // The up event marks a finished tap, with pointerHeld cleared.
                    GameEngine.pointerReleased = true;
                    GameEngine.pointerHeld = false;
                }
                else if (type == 2) {
                    GameEngine.pointerHeld = true;
                }
            }
            final int stepDelay = this.getStepDelay();
            this.onFrame(stepDelay);
            ++frames;
            this.repaint();
            this.serviceRepaints();
            ++this.frameCount;
            boolean firstWait;
            synchronized (this.loopLock) {
                // A pending pause clears all keys, calls onSuspend and waits until wakeLoop
                // notifies. After waking, it reports the pause length, clears pausedAt and
                // restarts paused sounds after the delay.
                if (this.threadState == 1) {
                    this.markKeysReleased();
                    this.threadState = 2;
                    this.onSuspend();
                    try {
                        this.loopLock.wait();
                    }
                    catch (Exception ex) {}
                    this.onSessionUpdate(this.pausedAt, System.currentTimeMillis() - this.pausedAt);
                    this.pausedAt = -1L;
                    this.resumeAfterDelay();
                }
                else if (this.threadState == 3) {
                    this.markKeysReleased();
                    this.onSuspend();
                    this.onSessionUpdate(this.pausedAt, System.currentTimeMillis() - this.pausedAt);
                    this.pausedAt = -1L;
                    this.resumeAfterDelay();
                    this.threadState = 0;
                }
                firstWait = true;
            }
            while (true) {
                final long now = System.currentTimeMillis();
                // Frame timing. For example, with a 50 ms step and a frame that took 20 ms, the
                // loop sleeps 30 ms and then breaks on the next pass.
                int remaining = (int)(stepDelay - (now - this.lastFrameTime));
                if (firstWait) {
                    // On the first pass the sleep is forced to at least 1 ms, so even a late frame
                    // yields. A 70 ms frame gives -20, which becomes 1 ms, and then the loop
                    // proceeds.
                    remaining = Math.max(1, remaining);
                    firstWait = false;
                }
                if (remaining <= 0) {
                    // lastFrameTime becomes the actual time, so time lost in a slow frame is not
                    // made up later.
                    this.lastFrameTime = now;
                    final char[][] statusLines = this.statusLines;
                    if (now - fpsStart > 1000L) {
                        if (statusLines[0] != null) {
                            statusLines[0] = Integer.toString(frames).toCharArray();
                        }
                        frames = 0;
                        fpsStart = now;
                    }
                    if (statusLines[2] != null) {
                        statusLines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                        statusLines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(remaining);
                }
                catch (Exception ex2) {}
            }
        }
        // Reached only after running is cleared. Once onStop returns, the MIDlet tells the
        // platform it has been destroyed.
        this.onStop();
        if (BaseMidlet.getInstance() != null) {
            BaseMidlet.getInstance().notifyDestroyed();
        }
    }

    private void updateKeyFlags(final int keyCode, final int flag) {
        int keyIndex;
        // Relies on the MIDP key codes KEY_NUM0 to KEY_NUM9 being consecutive, so digits map to
        // slots 0 to 9. Slots 12 and 13 get no key.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            keyIndex = keyCode - Canvas.KEY_NUM0;
        }
        else {
            switch (keyCode) {
                case -99:
                    keyIndex = 20;
                    break;
                case -98:
                    keyIndex = 19;
                    break;
                case -7:
                    keyIndex = 22;
                    break;
                case -6:
                    keyIndex = 21;
                    break;
                case -5:
                    keyIndex = 14;
                    break;
                case -4:
                    keyIndex = 18;
                    break;
                case -3:
                    keyIndex = 17;
                    break;
                case -2:
                    keyIndex = 16;
                    break;
                case -1:
                    keyIndex = 15;
                    break;
                case Canvas.KEY_POUND:
                    keyIndex = 11;
                    break;
                case Canvas.KEY_STAR:
                    keyIndex = 10;
                    break;
                default:
                    keyIndex = -1;
                    break;
            }
        }
        synchronized (this.keyStateLock) {
            if (keyIndex != -1) {
                int newFlags = flag;
                // A press (flag 1) always overwrites the slot with 1. A release is ORed in only if
                // the slot is not 0, so a release with no recorded press is ignored.
                if (flag != 1) {
                    if (this.pendingKeyFlags[keyIndex] == 0) {
                        return;
                    }
                    newFlags = (this.pendingKeyFlags[keyIndex] | flag);
                }
                this.pendingKeyFlags[keyIndex] = (byte)newFlags;
            }
        }
    }

    public final void keyPressed(final int keyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            // '#' always starts a new sequence, even in the middle of one. The buffer then holds
            // '#' followed by the typed keys, because the MIDP codes for digits, '*' and '#' equal
            // their characters.
            this.commandBuffer = new StringBuffer();
        }
        if (this.commandBuffer != null) {
            // A digit ends the sequence once it already holds maxCommandLength characters. Any key
            // other than a digit, '*' or '#' ends it without a match.
            if ((this.commandBuffer.length() >= this.maxCommandLength || keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND) {
                this.commandBuffer = null;
            }
            else {
                this.commandBuffer.append((char)keyCode);
                // The whole buffer is checked against the registered names after each key. A match
                // hands its index to the game thread and ends the sequence.
                final int indexOf = this.commandNames.indexOf(this.commandBuffer.toString());
                if (indexOf != -1) {
                    this.commandBuffer = null;
                    this.pendingCommand = indexOf;
                }
            }
        }
        // The key is still recorded for the game, whether or not it was part of a sequence.
        this.updateKeyFlags(keyCode, 1);
    }

    public final void keyReleased(final int keyCode) {
        this.updateKeyFlags(keyCode, 2);
    }

    // bit 0x8000000 selects the live flags and marks a hit key as consumed
    public final boolean isKeyPressed(final int key) {
        final boolean immediate = (key & 0x8000000) != 0x0;
        // Removes the 0x8000000 bit to get the slot index.
        final int keyIndex = key & 0xF7FFFFFF;
        byte[] flags;
        if (!immediate) {
            flags = this.keyFlags;
        }
        else {
            flags = this.pendingKeyFlags;
        }
        // In live mode the frame snapshot is checked first, so a press seen this frame counts in
        // either mode.
        if (immediate && this.isKeyPressed(keyIndex)) {
            return true;
        }
        final boolean pressed = (flags[keyIndex] & 0x1) != 0x0 && (flags[keyIndex] & 0x4) == 0x0;
        if (immediate && pressed) {
            // Adds the released bit to the live flags, so the next frame clears this slot instead
            // of reporting the press again.
            this.pendingKeyFlags[keyIndex] |= 0x2;
        }
        return pressed;
    }

    public final boolean isKeyGroupHeld(final int[] keys) {
        // Despite the name, each key counts only on the frame its press is first seen, through
        // isKeyPressed.
        for (int i = 0; i < keys.length; ++i) {
            if (this.isKeyPressed(keys[i])) {
                return true;
            }
        }
        // For the action group only, and only with touch on, a release inside the zone rectangle,
        // which is 6 pixels taller, also counts. It doesn't count while the pointer is inside both
        // the fire and back rectangles.
        if (keys[0] == GameEngine.actionKeys[0] && GameEngine.touchEnabled) {
            final boolean inZone = isPointInRect(this.zoneX, this.zoneY - this.zoneHalfHeightAlt, this.zoneWidthAlt, this.zoneHalfHeightAlt + this.zoneHalfHeightAlt + 6) & GameEngine.pointerReleased;
            final boolean notBoth = !(this.isFireTouched() && this.isBackTouched());
            return inZone & notBoth;
        }
        return false;
    }

    public final boolean isKeyGroupActive(final int[] keys) {
        for (int i = 0; i < keys.length; ++i) {
            final int keyIndex = keys[i];
            // Counts a slot as active while it is pressed or already seen, but not at 7, which
            // means it was seen and has just been released.
            if (this.keyFlags[keyIndex] != 7 && ((this.keyFlags[keyIndex] & 0x4) != 0x0 || (this.keyFlags[keyIndex] & 0x1) != 0x0)) {
                return true;
            }
        }
        // Touch fallbacks follow the group's first slot: 16 checks the menu zone, 17 the back zone
        // and 18 the fire zone. These use the current pointer position and don't need a release.
        switch (keys[0]) {
            case 16:
                return isPointInRect(this.menuX, this.menuY - this.menuHalfHeight, this.menuWidth, this.menuHalfHeight + this.menuHalfHeight + 6);
            case 17:
                return this.isBackTouched();
            case 18:
                return this.isFireTouched();
            default:
                return false;
        }
    }

    public final void markKeysReleased() {
        // Used when pausing: the next snapshot clears every active slot, so keys held while hidden
        // don't stay down.
        for (int i = 0; i < 23; ++i) {
            if (this.pendingKeyFlags[i] != 0) {
                this.pendingKeyFlags[i] |= 0x2;
            }
        }
    }

    public final void advance(final int elapsed) {
        final long previousTime = this.screenTime;
        // Input is handled only when screenTime was above zero before this call. switchScreen
        // resets it to 0, so the first advance on a new screen only runs its timers. For example,
        // after a switch, advance(50) skips input and the next call handles it.
        final int sign = previousTime < 0L ? -1 : (previousTime == 0L ? 0 : 1);
        this.screenTime += elapsed;
        this.tickTime += elapsed;
        // The touch direction flags last one advance call. They are cleared here and set again
        // only when a hold fires.
        GameEngine.upHeld = false;
        GameEngine.downHeld = false;
        GameEngine.leftHeld = false;
        GameEngine.rightHeld = false;
        GameEngine.selectHeld = false;
        GameEngine.cancelHeld = false;
        if (sign > 0) {
            boolean upTouched = false;
            boolean downTouched = false;
            boolean leftTouched = false;
            boolean rightTouched = false;
            boolean selectTouched = false;
            boolean cancelTouched = false;
            final int screenMode = this.screen.getType();
            // Each zone is ignored while its coordinate is -1. The select and cancel zones swap
            // the dimensions, using zoneHeight as the width and zoneWidth as the height.
            if (GameEngine.pointerReleased || GameEngine.pointerHeld) {
                upTouched = (isPointInRect(this.dpadLeftX, this.dpadUpY, this.zoneWidth, this.zoneHeight) && this.dpadUpY != -1);
                downTouched = (isPointInRect(this.dpadLeftX, this.dpadDownY, this.zoneWidth, this.zoneHeight) && this.dpadDownY != -1);
                leftTouched = (isPointInRect(this.altLeftX, this.altUpY, this.zoneWidth, this.zoneHeight) && this.altUpY != -1);
                rightTouched = (isPointInRect(this.altLeftX, this.altDownY, this.zoneWidth, this.zoneHeight) && this.altDownY != -1);
                selectTouched = (isPointInRect(this.softLeftX, this.softY, this.zoneHeight, this.zoneWidth) && this.softLeftX != -1);
                cancelTouched = (isPointInRect(this.softRightX, this.softY, this.zoneHeight, this.zoneWidth) && this.softRightX != -1);
            }
            // Mode 2: a tap anywhere except the soft keys activates the selected item. This
            // returns early, before the timeout and tick checks.
            if (screenMode == 2 && GameEngine.pointerReleased && !this.isLeftSoftPressed() && !this.isRightSoftPressed()) {
                this.handleSoftKey();
                return;
            }
            if (screenMode == 4) {
                // Hold repeat: a new press sets the counter to 5, and each call while held counts
                // down, so a hold fires on its fifth call and then on every fifth call. A release
                // before the first firing sets the counter to 0, so a short tap fires once at
                // once.
                if (GameEngine.pointerPressed) {
                    GameEngine.holdCounter = 5;
                    GameEngine.holdTriggered = false;
                }
                if (GameEngine.pointerHeld || (GameEngine.pointerReleased && !GameEngine.holdTriggered)) {
                    --GameEngine.holdCounter;
                    if (GameEngine.pointerReleased && !GameEngine.holdTriggered) {
                        GameEngine.holdCounter = 0;
                    }
                    if (GameEngine.holdCounter <= 0) {
                        GameEngine.holdTriggered = true;
                        GameEngine.holdCounter = 5;
                        // In mode 4 only the four horizontal and soft zones are used. The
                        // text-entry code below reads them as next, previous, delete and add.
                        GameEngine.leftHeld = leftTouched;
                        GameEngine.rightHeld = rightTouched;
                        GameEngine.selectHeld = selectTouched;
                        GameEngine.cancelHeld = cancelTouched;
                    }
                }
            }
            if (screenMode == 1 || screenMode == 128 || screenMode == 256 || screenMode == 1024) {
                if (GameEngine.pointerPressed) {
                    GameEngine.holdCounter = 5;
                    GameEngine.holdTriggered = false;
                }
                if (GameEngine.pointerHeld || (GameEngine.pointerReleased && !GameEngine.holdTriggered)) {
                    --GameEngine.holdCounter;
                    if (GameEngine.pointerReleased && !GameEngine.holdTriggered) {
                        GameEngine.holdCounter = 0;
                    }
                    if (GameEngine.holdCounter <= 0) {
                        GameEngine.holdTriggered = true;
                        GameEngine.holdCounter = 5;
                        GameEngine.upHeld = upTouched;
                        GameEngine.downHeld = downTouched;
                        GameEngine.leftHeld = leftTouched;
                        GameEngine.rightHeld = rightTouched;
                        GameEngine.selectHeld = selectTouched;
                        GameEngine.cancelHeld = cancelTouched;
                    }
                }
                // Tap-to-select runs only for mode 1 and only when the up and down zones weren't
                // touched. It walks the visible rows starting at the current scrollOffset. For
                // example, with a rowHeight of 20 and a two-line item, a row starting at y 60
                // covers y 60 to 100.
                if (screenMode != 128 && screenMode != 256 && screenMode != 131072 && screenMode != 1024 && !upTouched && !downTouched) {
                    final char[][][] itemTexts = this.screen.getItemTexts();
                    int row = this.firstRow;
                    while (row < this.firstRow + GameScreen.visibleRows) {
                        final int itemHeight = itemTexts[row].length * this.rowHeight;
                        // A held pointer only moves the selection. A release on a row also
                        // activates it and skips the rest of the method.
                        if (isPointInRect(0, this.scrollOffset, 240, itemHeight)) {
                            this.screen.setSelectedIndex(row);
                            if (GameEngine.pointerReleased && !upTouched && !downTouched) {
                                this.handleSoftKey();
                                return;
                            }
                        }
                        row++;
                        // Adds each row's height to the scrollOffset field itself, so the next row
                        // starts where this one ends and the field ends below the last visible
                        // row.
                        this.scrollOffset += itemHeight;
                    }
                }
            }
            // Modes 64, 16 and 32 activate the selected item on any release.
            if ((screenMode == 64 || screenMode == 16 || screenMode == 32) && GameEngine.pointerReleased) {
                this.handleSoftKey();
                return;
            }
            final int currentMode = this.screen.getType();
            if (currentMode != 1) {
                final boolean upTouchHeld = GameEngine.upHeld;
                final boolean downTouchHeld = GameEngine.downHeld;
                boolean changed = false;
                // Scroll-stack handling. Orientation 1 uses the next and previous groups, and any
                // other value uses down and up. Down moves one step, up to the maximum position.
                // Up moves one step back, down to 0.
                if (this.scrollTop != -1) {
                    final int base = this.scrollTop * 7;
                    final boolean horizontal = this.scrollStates[base + 5] == 1;
                    final short position = this.scrollStates[base];
                    final int maxPosition = this.scrollStates[base + 2];
                    final short count = this.scrollStates[base + 4];
                    final short pageSize = this.scrollStates[base + 1];
                    final boolean pageOnAction = this.scrollStates[base + 6] == 1;
                    short newPosition;
                    if (!this.isKeyGroupHeld(horizontal ? GameEngine.nextKeys : GameEngine.downKeys) && !downTouchHeld) {
                        if (this.isKeyGroupHeld(horizontal ? GameEngine.prevKeys : GameEngine.upKeys) || upTouchHeld) {
                            newPosition = (short)Math.max(position - 1, 0);
                        }
                        else if (!pageOnAction) {
                            newPosition = position;
                        }
                        else if (!this.isKeyGroupHeld(GameEngine.actionKeys) || position >= count - pageSize) {
                            newPosition = position;
                        }
                        else {
                            newPosition = (short)Math.min(position + pageSize, count - pageSize);
                        }
                    }
                    else if (position >= maxPosition) {
                        newPosition = position;
                    }
                    else {
                        newPosition = (short)Math.min(position + 1, maxPosition);
                    }
                    this.scrollStates[base] = newPosition;
                    changed = position != newPosition;
                }
                // The layer is redrawn only when the position actually moved.
                if (changed) {
                    this.drawLayer(this.screen, this.currentScreen);
                }
            }
            if (this.hasCustomInput()) {
                final int screenId = this.screen.getScreenId();
                // Recreates the current screen with the same id as both new and previous id.
                // Unlike switchScreen, this doesn't reset the timers, and the return skips them as
                // well.
                this.createScreen(screenId, screenId);
                return;
            }
            final boolean textMode = currentMode == 4 || currentMode == 8;
            if (currentMode == 4) {
                final boolean nextChar = GameEngine.leftHeld;
                final boolean prevChar = GameEngine.rightHeld;
                final boolean removeChar = GameEngine.selectHeld;
                final boolean addChar = GameEngine.cancelHeld;
                // The cursor blink flips every 500 ms of elapsed time and forces a redraw.
                if ((this.blinkTimer -= elapsed) < 0) {
                    this.blinkTimer = 500;
                    this.blinkPhase = !this.blinkPhase;
                    this.redraw();
                }
                if (this.isKeyPressed(15) || this.isKeyPressed(2) || nextChar) {
                    // Steps forward through charSet and wraps from the last symbol to the first.
                    // If the text is empty the symbol is appended, otherwise it replaces the last
                    // character.
                    this.charIndex = ((this.charIndex >= this.charSet.length - 1) ? 0 : (this.charIndex + 1));
                    if (this.inputText.length == 0) {
                        if (this.inputText.length < this.maxTextLength) {
                            this.appendChar(this.charSet[this.charIndex]);
                        }
                    }
                    else {
                        this.replaceLastChar(this.charSet[this.charIndex]);
                    }
                    this.redraw();
                }
                if (this.isKeyPressed(16) || this.isKeyPressed(8) || prevChar) {
                    // Steps backward and wraps from the first symbol to the last (index 62 for the
                    // 63 symbols of initCharSet).
                    --this.charIndex;
                    if (this.charIndex < 0) {
                        this.charIndex = this.charSet.length - 1;
                    }
                    if (this.inputText.length == 0) {
                        if (this.inputText.length < this.maxTextLength) {
                            this.appendChar(this.charSet[this.charIndex]);
                        }
                    }
                    else {
                        this.replaceLastChar(this.charSet[this.charIndex]);
                    }
                    this.redraw();
                }
                if (this.isKeyPressed(17) || this.isKeyPressed(4) || removeChar) {
                    this.deleteChar();
                    this.redraw();
                }
                if (this.isKeyPressed(18) || this.isKeyPressed(6) || addChar) {
                    // Appends the current symbol until the text reaches maxTextLength. It redraws
                    // even when the text is full.
                    if (this.inputText.length < this.maxTextLength) {
                        this.appendChar(this.charSet[this.charIndex]);
                    }
                    this.redraw();
                }
            }
            else if (currentMode != 8) {
                // Modes other than 4 and 8 move the selection with the down and up groups or the
                // touch flags. Down is checked first.
                if ((textMode && this.isKeyPressed(16)) || (!textMode && this.isKeyGroupHeld(GameEngine.downKeys)) || GameEngine.downHeld) {
                    this.screen.selectNext();
                }
                else if ((textMode && this.isKeyPressed(15)) || (!textMode && this.isKeyGroupHeld(GameEngine.upKeys)) || GameEngine.upHeld) {
                    this.screen.selectPrevious();
                }
            }
            // In text modes only slot 14 confirms, so digit 5 can't interrupt typing. Other modes
            // use the action group, including its touch zone.
            if ((textMode && this.isKeyPressed(14)) || (!textMode && this.isKeyGroupHeld(GameEngine.actionKeys))) {
                this.handleSoftKey();
            }
            else if (!this.isKeyPressed(21) && !this.isLeftSoftPressed()) {
                // Soft key target codes: -3 does nothing, -2 activates the selected item, and -1
                // calls onSoftKeyAction with the key's label. Any other value switches to that screen.
                // The left soft key is checked before the right.
                if (this.isKeyPressed(22) || this.isRightSoftPressed()) {
                    final char[] rightSoftKeyLabel = this.rightSoftKeyLabel;
                    final int target = this.screen.getSoftKeyTarget(rightSoftKeyLabel);
                    if (target != -3) {
                        if (target != -2) {
                            if (target != -1) {
                                this.switchScreen(target);
                            }
                            else {
                                this.onSoftKeyAction(this.screen, this.currentScreen, rightSoftKeyLabel);
                            }
                        }
                        else {
                            this.handleSoftKey();
                        }
                    }
                }
            }
            else {
                final char[] leftSoftKeyLabel = this.leftSoftKeyLabel;
                final int target = this.screen.getSoftKeyTarget(leftSoftKeyLabel);
                if (target != -3) {
                    if (target != -2) {
                        if (target != -1) {
                            this.switchScreen(target);
                        }
                        else {
                            this.onSoftKeyAction(this.screen, this.currentScreen, leftSoftKeyLabel);
                        }
                    }
                    else {
                        this.handleSoftKey();
                    }
                }
            }
        }
        // A timeout of -1 disables the alarm. After the timeout passes, onAlarm is called on every
        // advance until switchScreen resets screenTime.
        final int timeout = this.screen.getTimeout();
        if (timeout != -1 && this.screenTime > timeout) {
            this.onAlarm(this.currentScreen);
        }
        final int tickInterval = this.screen.getTickInterval();
        if (tickInterval != -1 && this.tickTime > tickInterval) {
            // Subtracting the interval keeps the tick phase, with at most one tick per call. For
            // example, with an interval of 100 and tickTime 250, there is one tick and 150 is left
            // for the next call.
            this.tickTime -= tickInterval;
            this.onTickEvent(this.currentScreen);
        }
    }

    /**
     * Acts on the selected item's target: -3 does nothing, -1 calls onItemAction, and anything else
     * switches screen.
     */
    private void handleSoftKey() {
        // The screen's target array is indexed by the selected row, so the two must stay the same
        // length.
        final int target = this.screen.getTargets()[this.screen.getSelectedIndex()];
        if (target != -3) {
            if (target == -1) {
                this.onItemAction(this.screen, this.currentScreen);
                return;
            }
            this.switchScreen(target);
        }
    }

    public final void switchScreen(final int screenId) {
        // Resets the first visible row and both timers before building the new screen, so the new
        // screen starts with no timeout or tick time counted.
        this.firstRow = 0;
        final int previousScreen = this.currentScreen;
        this.currentScreen = screenId;
        this.screenTime = 0L;
        this.tickTime = 0L;
        this.screen = this.createScreen(screenId, previousScreen);
        this.screen.setScreenId(this.currentScreen);
        this.leftSoftKeyLabel = this.screen.getLeftSoftKey();
        this.rightSoftKeyLabel = this.screen.getRightSoftKey();
        // drawLayer is skipped when switching to the screen already shown, although the screen
        // object is still rebuilt.
        if (screenId != previousScreen) {
            this.drawLayer(this.screen, screenId);
        }
    }

    public final void paintScreen(final GameImage gameImage) {
        // Fills the whole fixed layout with one colour before the subclass draws the overlay.
        gameImage.setColor(16173933);
        gameImage.fillRect(0, 0, 240, 430);
        this.drawOverlay(gameImage, this.screen);
    }

    public final synchronized void paintStatus(final GameImage gameImage) {
        this.drawScene(gameImage);
        // Returns early when there is nothing to show: no frame count, and either no memory lines
        // or no font.
        if (this.statusLines[0] == null && (this.statusLines[2] == null || this.font == null)) {
            return;
        }
        int y = 0;
        gameImage.setClip(0, 0, 240, 430);
        final int lineHeight = this.font.getFontHeight() + 1;
        // Each of the three lines keeps its own slot of font height plus one, even when it is
        // null, so the lines never shift. A filled box the width of the text is drawn behind it.
        for (int i = 0; i < 3; ++i) {
            final char[] line = this.statusLines[i];
            if (line != null) {
                final int width = this.font.charsWidth(line, 0, line.length);
                gameImage.setColor(16711935);
                gameImage.fillRect(0, y, width, lineHeight);
                gameImage.setColor(0);
                this.font.drawChars(gameImage, line, 0, line.length, 0, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
    }

    public final void addEntry(final int index, final int itemValue, final char[] text, final char[][] lines, final int itemTarget) {
        // Entries are collected apart from the dialog and only attached when takePendingScreen
        // runs, so they can be added before or after createDialog.
        final char[][] wrapped = this.wrapText(text, lines);
        if (this.pendingEntries == null) {
            this.pendingEntries = new Vector(2);
        }
        this.pendingEntries.addElement(wrapped);
        this.pendingEntries.addElement(new int[] { itemValue, itemTarget });
    }

    public final void createDialog(final int type, final int id, final char[] text, final char[] leftLabel, final int leftTarget, final char[] rightLabel, final int rightTarget) {
        // Builds a fresh screen, sets its type and id, and clears the title and data. Body text is
        // wrapped only when it is given.
        this.pendingScreen = new GameImage();
        final int[] attributes = this.pendingScreen.getAttributes();
        attributes[0] = type;
        attributes[1] = id;
        attributes[5] = -1;
        attributes[6] = -1;
        this.pendingScreen.refresh();
        this.pendingScreen.setBodyText((text == null) ? null : this.wrapText(text, null));
        this.pendingScreen.setTitleText(null);
        this.pendingScreen.setLeftSoftKey(leftLabel, leftTarget);
        this.pendingScreen.setRightSoftKey(rightLabel, rightTarget);
        this.pendingScreen.setData(null);
    }

    public final GameImage takePendingScreen() {
        // Requires a previous createDialog, because pendingScreen is used directly once entries
        // exist. Each pair of entries becomes one item. For example, 3 entries give 6 elements and
        // items 0 to 2.
        final GameImage pendingScreen = this.pendingScreen;
        this.pendingScreen = null;
        if (this.pendingEntries != null) {
            pendingScreen.setItemCount(this.pendingEntries.size() / 2);
            for (int i = 0; i < this.pendingEntries.size(); i += 2) {
                final int[] values = (int[])this.pendingEntries.elementAt(i + 1);
                pendingScreen.setItem(i / 2, (char[][])this.pendingEntries.elementAt(i), values[0]);
                pendingScreen.setItemTarget(i / 2, values[1]);
            }
            // Clearing the entries means the next dialog starts with no items.
            this.pendingEntries = null;
        }
        return pendingScreen;
    }

    // each state uses 7 shorts: position, page size, max position, step, count, orientation, page-on-action
    public final void pushState(final int viewExtent, final int itemCount, final int itemStep, final int orientation, final boolean pageOnAction) {
        // scrollTop is capped at 4, so a sixth push overwrites the fifth record instead of growing
        // the stack.
        this.scrollTop = Math.min(this.scrollTop + 1, 4);
        final int base = this.scrollTop * 7;
        if (itemStep != 0) {
            // Page size is how many whole steps fit in the view, and the maximum position is count
            // minus page. For example, a view of 300 with a step of 40 gives a page of 7, and 20
            // items give a maximum of 13. When everything fits, the maximum is negative.
            final short pageSize = (short)(viewExtent / itemStep);
            this.scrollStates[base + 1] = pageSize;
            this.scrollStates[base + 2] = (short)(itemCount - pageSize);
        }
        else {
            // A step of 0 gives a page of 0 and a maximum of 0, which avoids dividing by zero.
            this.scrollStates[base + 2] = 0;
            this.scrollStates[base + 1] = 0;
        }
        this.scrollStates[base + 3] = (short)itemStep;
        this.scrollStates[base + 4] = (short)itemCount;
        this.scrollStates[base] = 0;
        this.scrollStates[base + 6] = (short)(pageOnAction ? 1 : 0);
        this.scrollStates[base + 5] = (short)orientation;
    }

    public final void initScreen() {
        this.screen = new GameImage();
        // onInit runs before the scroll stack exists, so scroll methods can't be used from it. The
        // stack then starts empty at -1.
        this.onInit();
        this.scrollTop = -1;
        this.scrollStates = new short[35];
    }

    private Player findPlayer(final int soundId) {
        Player player = null;
        // Returns the first slot that holds this sound and has a player. A slot whose player was
        // closed keeps its id but is skipped.
        for (int i = 0; i < this.players.length && player == null; ++i) {
            if (this.playerSoundIds[i] == soundId) {
                player = this.players[i];
            }
        }
        return player;
    }

    /**
     * Returns the sound id or the slot index of the matching player, depending on wantSoundId. It
     * returns -1 when none matches.
     */
    private int indexOfPlayer(final Player player, final boolean wantSoundId) {
        int result = -1;
        for (int i = 0; i < this.players.length && result == -1; ++i) {
            if (this.players[i] != null && this.players[i].equals(player)) {
                if (wantSoundId) {
                    result = this.playerSoundIds[i];
                }
                else {
                    result = i;
                }
            }
        }
        return result;
    }

    public final long soundProperty(final int property, final int soundId, long value) {
        // Negative ids and any exception, such as an id beyond the arrays or calls before
        // initPlayers, give -1.
        if (isValidIndex(soundId)) {
            try {
                switch (property) {
                    // Property 7 reads the loop count and 8 writes it. Property 101 reports 1 if a
                    // player for the sound is in the STARTED state and 0 if not. Any other
                    // property returns -1 and changes nothing.
                    case 7:
                        return this.loopCounts[soundId];
                    case 8:
                        // A requested count of 0 is stored as 1, so playSound never passes zero to
                        // setLoopCount.
                        if (value == 0L) {
                            value = 1L;
                        }
                        this.loopCounts[soundId] = (int)value;
                        break;
                    case 101: {
                        Player player = this.findPlayer(soundId);
                        if (player != null && player.getState() != Player.STARTED) {
                            player = null;
                        }
                        if (player == null) {
                            return 0L;
                        }
                        break;
                    }
                    default:
                        return -1L;
                }
                return 1L;
            }
            catch (Exception ex) {}
        }
        return -1L;
    }

    private void stopPlayer(final int soundId, final boolean reset) {
        final Player player = this.findPlayer(soundId);
        if (player != null) {
            final int slot = this.indexOfPlayer(player, false);
            // Every player is closed and dropped, so one that has finished frees its resources
            // too. Only a playing one is marked: with reset false, the slot is marked paused, so
            // applyPlayerState(false) restarts the sound from the beginning through playSound.
            if (player.getState() == Player.STARTED) {
                if (!reset) {
                    this.soundProperty(6, soundId, player.getMediaTime());
                }
                if (reset) {
                    this.soundProperty(6, soundId, 0L);
                    this.playerPaused[slot] = false;
                }
                else {
                    this.playerPaused[slot] = true;
                }
            }
            // 28 combines stop (16), deallocate (4) and close (8), and applyPlayerCommand runs
            // them in that order.
            applyPlayerCommand(player, 28);
            // The slot keeps its sound id and priority after its player is dropped. resetPlayers
            // and applyPlayerState rely on those ids.
            this.players[slot] = null;
        }
    }

    private void releasePlayer(final int soundId, final boolean reset) {
        if (isValidIndex(soundId)) {
            synchronized (this.playerLock) {
                this.stopPlayer(soundId, reset);
            }
        }
    }

    public final void stopSound(final int soundId) {
        this.releasePlayer(soundId, true);
    }

    // bit flags: 1 prefetch, 2 realize, 16 stop, 4 deallocate, 8 close
    private static void applyPlayerCommand(final Player player, final int command) {
        // The steps always run in the fixed order prefetch, realize, stop, deallocate, close,
        // whatever the bit order. The first one that throws skips the rest.
        try {
            if ((command & 0x1) > 0) {
                player.prefetch();
            }
            if ((command & 0x2) > 0) {
                player.realize();
            }
            if ((command & 0x10) > 0) {
                player.stop();
            }
            if ((command & 0x4) > 0) {
                player.deallocate();
            }
            if ((command & 0x8) > 0) {
                player.close();
            }
        }
        catch (Exception ex) {}
    }

    public final void initBuffers() {
        // 23 slots cover the indices used by updateKeyFlags, 0 to 22.
        this.pendingKeyFlags = new byte[23];
        this.keyFlags = new byte[23];
        this.keyStateLock = new Object();
    }

    public final void initCharSet() {
        // 63 symbols: two alphabets of 26, ten digits and an underscore. Text entry starts at the
        // first symbol with empty text and a limit of 15.
        this.charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_".toCharArray();
        this.charIndex = 0;
        this.inputText = new char[0];
        this.maxTextLength = 15;
    }

    public final void resetScreen() {
        this.pendingEntries = null;
        this.currentScreen = 0;
        this.screen.setScreenId(0);
        // Screen 0 of type 0 with soft-key targets of -3, which do nothing, and a timeout and tick
        // of -1, which disable both timers.
        this.screen.setType(0);
        this.screen.setBodyText(null);
        this.screen.setTitleText(null);
        this.screen.setLeftSoftKey(null, -3);
        this.screen.setRightSoftKey(null, -3);
        this.screen.setTimeout(-1);
        this.screen.setTickInterval(-1);
        this.screen.refresh();
    }

    public final void playSound(final int soundId, final int priority) {
        // Returns at once while sound is off. Once it is on, initPlayers must have run, because
        // playerLock is used as the monitor.
        if (!this.hasFeature(1)) {
            return;
        }
        synchronized (this.playerLock) {
            if (isValidIndex(soundId)) {
                int slot = -1;
                // Takes the first slot that is empty, stopped, or playing a sound of strictly
                // lower priority. With the single slot from initPlayers, a sound playing at
                // priority 3 blocks new sounds of priority 3 or less and gives way to priority 4.
                for (int i = 0; i < this.players.length && slot == -1; ++i) {
                    if (this.players[i] == null) {
                        slot = i;
                    }
                    else if (this.players[i].getState() == Player.STARTED) {
                        if (this.playerPriorities[i] < priority) {
                            slot = i;
                        }
                    }
                    else {
                        slot = i;
                    }
                }
                Player player;
                if (slot != -1 && this.soundData[soundId] != null) {
                    if (this.players[slot] != null) {
                        // The displaced sound is stopped with reset true, so it won't be restarted
                        // on resume.
                        this.stopPlayer(this.playerSoundIds[slot], true);
                    }
                    this.playerPriorities[slot] = priority;
                    this.playerSoundIds[slot] = soundId;
                    Player created;
                    try {
                        // A new player is created from the stored bytes for every play and
                        // prefetched. If creation fails the slot is left empty but keeps the new
                        // id and priority.
                        created = Manager.createPlayer(new ByteArrayInputStream(this.soundData[soundId]), this.soundMimeTypes[soundId]);
                        applyPlayerCommand(created, 1);
                    }
                    catch (Exception ex) {
                        created = null;
                    }
                    this.players[slot] = created;
                    player = this.players[slot];
                }
                else {
                    player = null;
                }
                if (player != null) {
                    try {
                        // 3 means prefetch then realize. The loop count is applied on every start.
                        applyPlayerCommand(player, 3);
                        player.setLoopCount(this.loopCounts[soundId]);
                        player.start();
                    }
                    catch (Exception ex2) {}
                }
            }
        }
    }

    public final void setLoopCount(final int soundId, final int loopCount) {
        this.soundProperty(8, soundId, loopCount);
    }

    public final boolean loadSound(final String resource, final String mimeType, final int soundId) {
        try {
            // Reads the whole resource and stores the result of GameImage.readData on it under
            // soundId. The MIME type is kept for createPlayer.
            final byte[] data = GameImage.readResource(resource);
            final ByteArrayInputStream stream = new ByteArrayInputStream(data);
            boolean loaded = false;
            if (isValidIndex(soundId)) {
                // An id at or beyond the count given to initPlayers throws here, and the outer
                // catch returns false.
                this.hasSound(soundId);
                try {
                    this.soundData[soundId] = GameImage.readData(stream);
                    loaded = this.soundData[soundId] != null;
                    this.soundMimeTypes[soundId] = mimeType;
                }
                catch (Exception ex) {}
            }
            this.soundProperty(2, soundId, 100L);
            return loaded;
        }
        catch (Exception ex2) {
            return false;
        }
    }

    public final void initPlayers(final int soundCount) {
        // Creates exactly one player slot, so only one sound can play at a time, while soundCount
        // sounds can be stored. Each loop count starts at 1 and the slot starts with no sound id.
        this.players = new Player[1];
        this.playerSoundIds = new int[1];
        this.soundData = new byte[soundCount][];
        this.soundMimeTypes = new String[soundCount];
        for (int i = 0; i < 1; ++i) {
            this.playerSoundIds[i] = -1;
        }
        this.loopCounts = new int[soundCount];
        for (int j = 0; j < soundCount; ++j) {
            this.loopCounts[j] = 1;
        }
        this.playerPriorities = new int[this.players.length];
        this.playerPaused = new boolean[this.players.length];
        for (int k = 0; k < this.players.length; ++k) {
            this.playerPaused[k] = false;
        }
        // playSound, releasePlayer and the pause and resume paths synchronize on this lock, so it
        // must exist before any of them run with sound on.
        this.playerLock = new Object();
    }

    public static boolean writeRecord(final byte[] data, final String name) {
        RecordStore store;
        try {
            try {
                // Deletes the store first, so each save starts from an empty store. The add branch
                // then normally runs and creates record ID 1, which readRecord reads.
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception ex2) {}
            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception ex) {
            return false;
        }
        boolean written = false;
        try {
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            written = true;
        }
        catch (Exception ex3) {}
        finally {
            // A failure to close the store counts as a failed write, even after the record was
            // stored.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex4) {
                written = false;
            }
        }
        return written;
    }

    public static byte[] readRecord(final String name) {
        RecordStore store;
        try {
            // Returns null when the store doesn't exist, because it is opened without create.
            store = RecordStore.openRecordStore(name, false);
        }
        catch (Exception ex) {
            return null;
        }
        byte[] record = null;
        try {
            // Any failure to read record 1, or to close the store, leaves the result null.
            record = store.getRecord(1);
        }
        catch (Exception ex2) {}
        finally {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex3) {
                record = null;
            }
        }
        return record;
    }

    private static boolean isValidIndex(final int index) {
        return index >= 0;
    }

    public final boolean hasSound(final int soundId) {
        return this.soundData[soundId] != null;
    }

    public final void popState() {
        // Never goes below 0, so the bottom record stays active. Only initScreen makes the stack
        // empty again.
        this.scrollTop = Math.max(this.scrollTop - 1, 0);
    }

    public final int getPageSize() {
        return this.scrollStates[this.scrollTop * 7 + 1];
    }

    public final int getScrollPosition() {
        return this.scrollStates[this.scrollTop * 7];
    }

    public final int getScrollDistance() {
        final int base = this.scrollTop * 7;
        // Position times step. For example, position 3 with a step of 40 gives 120.
        return this.scrollStates[base] * this.scrollStates[base + 3];
    }

    /**
     * Changes the bounds of the top record but keeps its position, which may now be past the new
     * maximum.
     */
    public final void setScrollBounds(final int pageSize, final int itemCount) {
        final int base = this.scrollTop * 7;
        this.scrollStates[base + 1] = (short)pageSize;
        this.scrollStates[base + 2] = (short)(itemCount - pageSize);
        this.scrollStates[base + 4] = (short)itemCount;
    }

    public final boolean isAtBottom() {
        if (this.scrollTop != -1) {
            final int base = this.scrollTop * 7;
            // An empty stack counts as being at the bottom. Otherwise the position must reach
            // count minus page.
            if (this.scrollStates[base] < this.scrollStates[base + 4] - this.scrollStates[base + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isAtTop() {
        return this.scrollTop == -1 || this.scrollStates[this.scrollTop * 7] == 0;
    }

    public final void queueDown(final int x, final int y) {
        this.queueEvent(x, y, (short)0);
    }

    public final void queueDrag(final int x, final int y) {
        this.queueEvent(x, y, (short)2);
    }

    public final void queueUp(final int x, final int y) {
        this.queueEvent(x, y, (short)1);
    }

    private void queueEvent(final int x, final int y, final short type) {
        synchronized (this.queueLock) {
            // Drops the event when the queue is full, until the next frame empties it.
            if (this.eventCount < 1536) {
                this.eventQueue[this.eventCount] = (short)x;
                this.eventQueue[this.eventCount + 1] = (short)y;
                this.eventQueue[this.eventCount + 2] = type;
                this.eventCount += 3;
            }
        }
    }

    public final boolean hasFeature(final int feature) {
        // True when any bit of the mask is set in featureFlags.
        return (this.featureFlags & feature) > 0;
    }

    public final void loadStateB() {
        // Read failures and exceptions from readSaveB are ignored. The ready flag is set in every
        // case, so saving is allowed once a load has been attempted.
        final byte[] record = readRecord("b");
        if (record != null) {
            final ByteArrayInputStream in = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(in);
            try {
                this.readSaveB(dataInputStream);
            }
            catch (Exception ex) {}
            finally {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex) {}
            }
        }
        this.saveBReady = true;
    }

    public final boolean saveStateB(final int slot) {
        // Refused for slots above 4 and until loadStateB has run. Nothing is written when
        // writeSaveB returns false.
        if (slot <= 4 && this.saveBReady) {
            boolean written = false;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(out);
            try {
                if (this.writeSaveB(dataOutputStream)) {
                    dataOutputStream.flush();
                    written = writeRecord(out.toByteArray(), "b");
                }
            }
            catch (Exception ex) {
                written = false;
            }
            finally {
                try {
                    dataOutputStream.close();
                }
                catch (Exception ex) {}
            }
            return written;
        }
        return false;
    }

    public final void loadStateA() {
        // Same pattern as loadStateB, for store "a" and the saveAReady flag.
        final byte[] record = readRecord("a");
        if (record != null) {
            final ByteArrayInputStream in = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(in);
            try {
                this.readSaveA(dataInputStream);
            }
            catch (Exception ex) {}
            finally {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex) {}
            }
        }
        this.saveAReady = true;
    }

    public final boolean saveStateA(final int slot) {
        // Same rules as saveStateB, using writeSaveA and store "a".
        if (slot <= 4 && this.saveAReady) {
            boolean written = false;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(out);
            try {
                if (this.writeSaveA(dataOutputStream)) {
                    dataOutputStream.flush();
                    written = writeRecord(out.toByteArray(), "a");
                }
            }
            catch (Exception ex) {
                written = false;
            }
            finally {
                try {
                    dataOutputStream.close();
                }
                catch (Exception ex) {}
            }
            return written;
        }
        return false;
    }

    public final void exit() {
        this.stopRunning(false);
    }

    public final void openUrl(final String url) {
        try {
            // Under MIDP, platformRequest returns true when the MIDlet must exit before the
            // request can be handled, so the loop is stopped in that case. A failed request is
            // ignored.
            if (BaseMidlet.getInstance().platformRequest(url)) {
                this.stopRunning(false);
            }
        }
        catch (Exception ex) {}
    }
}
