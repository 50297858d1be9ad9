/*
 * Runs the game on top of GameEngine: the engine asks createScreen for each screen, which is built
 * from createDialog and addEntry calls, and item, soft key, alarm and tick events come back
 * through onItemAction, onSoftKeyAction, onAlarm and onTickEvent. On the game screen, createScreen
 * reads the level's keys each frame instead of building a new screen, and updateStep runs
 * updateLevel, which steps the chain, joins its parts, moves shots, bonuses and floating scores,
 * and ends the level as lost or won. The board, the shot and bonus lists, the score and the HUD
 * items are shared by the update, scoring and drawing methods, and startLevel builds them for each
 * level, so the level code needs a started level. Save A holds the sound flag and save B the
 * high-score table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: its screens, built as GameImage screens, and the level, a chain of gems
 * rolling along the board's path towards the floor while the shooter at the bottom fires gems
 * into it.
 */
public final class GameScreen extends GameEngine {
    // Screen ids.
    static final int TITLE = 1;
    static final int MENU = 2;
    static final int HELP = 3;
    static final int SCORES = 4;
    static final int EXIT = 5;
    static final int GAME = 6;
    static final int PAUSE = 7;
    static final int RESULT = 8;
    static final int NAME = 9;
    // Item values that onItemAction acts on.
    private static final int ACTION_SOUND = 1;
    private static final int ACTION_MORE = 2;
    private static final int ACTION_YES = 3;
    private static final int ACTION_NAME = 4;
    private static final int ACTION_PAGE = 5;
    // Sound ids; 6 and 7 are the effects that bonuses play.
    private static final int SOUND_BONUS = 0;
    private static final int SOUND_SHOT = 1;
    private static final int SOUND_MATCH = 2;
    private static final int SOUND_WON = 3;
    private static final int SOUND_LOST = 4;
    private static final int SOUND_ROLL = 5;
    /**
     * The index of each file here is its sound id: onInit loads file i into player i, so these
     * eight entries must stay in the same order as the ids above.
     */
    private static final String[] SOUND_FILES = {"/bonus.wav", "/shot.wav", "/match.wav", "/won.wav", "/lost.wav", "/roll.wav", "/effect6.wav", "/effect7.wav"};
    // Layout: the HUD bar on top, the shooter's row, the move buttons and the soft key bar.
    private static final int HUD_HEIGHT = 24;
    /**
     * The shooter's top row in pixels. Shots start on it, and updateBonuses catches a bonus whose
     * top is within 18 pixels of it either way.
     */
    private static final int SHOOTER_Y = 350;
    /**
     * The top of the move buttons, which are 26 pixels tall. A bonus whose top falls below this
     * row is taken out by updateBonuses, and the effect frame in drawLevel ends just above it.
     */
    private static final int BUTTON_Y = 372;
    private static final int TEXT_TOP = 40;
    private static final int TEXT_WIDTH = 224;
    /**
     * drawLayer fills and draws the help text only within this height, and pushState is given it
     * as the height of the view that scrolls.
     */
    private static final int HELP_HEIGHT = 321;
    /**
     * Indexed by gem depth: 0 to 5 are the chain's colours and 6 is the wild gem that a lit
     * power-up fires. gemArt holds one image per entry, and floating scores and the next-gem
     * marker take their colour from here.
     */
    private static final int[] GEM_COLOURS = {0xe03030, 0x30c040, 0x3060e0, 0xe0d030, 0xb040d0, 0x30d0d0, 0xffffff};
    /**
     * The number of rows in the high-score table; readSaveB reads no more rows than this, whatever
     * count was saved.
     */
    private static final int TABLE_SIZE = 5;

    private static final char[] TEXT_TITLE = "Stop the chain of gems before it reaches the end of the path.".toCharArray();
    private static final char[] TEXT_START = "Tap or press fire".toCharArray();
    private static final char[] TEXT_PLAY = "Play".toCharArray();
    private static final char[] TEXT_SOUND_ON = "Sound: on".toCharArray();
    private static final char[] TEXT_SOUND_OFF = "Sound: off".toCharArray();
    private static final char[] TEXT_HELP = "Help".toCharArray();
    private static final char[] TEXT_SCORES = "High scores".toCharArray();
    private static final char[] TEXT_MORE = "More".toCharArray();
    private static final char[] TEXT_EXIT = "Exit".toCharArray();
    private static final char[] TEXT_SELECT = "Select".toCharArray();
    private static final char[] TEXT_BACK = "Back".toCharArray();
    private static final char[] TEXT_YES = "Yes".toCharArray();
    private static final char[] TEXT_NO = "No".toCharArray();
    private static final char[] TEXT_OK = "OK".toCharArray();
    private static final char[] TEXT_PAUSE = "Pause".toCharArray();
    private static final char[] TEXT_RESUME = "Resume".toCharArray();
    private static final char[] TEXT_QUIT = "Quit to menu".toCharArray();
    private static final char[] TEXT_CONTINUE = "Continue".toCharArray();
    private static final char[] TEXT_ASK_EXIT = "Exit the game?".toCharArray();
    private static final char[] TEXT_PAUSED = "Paused".toCharArray();
    private static final char[] TEXT_ENTER_NAME = "A new high score! Enter your name: up and down change the letter, right adds one, left deletes.".toCharArray();
    private static final char[] TEXT_NO_SCORES = "No scores yet.".toCharArray();
    private static final char[] TEXT_RULES = ("A chain of gems rolls along the path towards the hole at its end. If a gem reaches the hole, the level is lost.\n"
            + "Fire gems into the chain from the shooter at the bottom. Three or more touching gems of one colour vanish and score, and the chain closes up again.\n"
            + "Clear the whole chain to win the level. The time left on the clock adds to the score.\n"
            + "Keys: 4 and 6 or left and right move the shooter, 5 or fire shoots. Touch: the arrows at the bottom move it, a tap on the board shoots.\n"
            + "Vanishing gems may drop a bonus. Catch it with the shooter or shoot it. A bonus may score, stop the clock or start it again, add time, light the bonus holders, give a wild gem that matches any colour, or flash the bar.\n"
            + "The white gem on the shooter is the wild one. The small gem beside the shooter comes next.\n"
            + "Pause with the right soft key. A finished game with a good score enters the high scores.").toCharArray();
    /**
     * Indexed by the power number that showMessage is given, so it must lie from 0 to 9.
     */
    private static final char[][] POWER_NAMES = {"Sparkle!".toCharArray(), "The clock goes on".toCharArray(), "Thunder!".toCharArray(),
        "Flash!".toCharArray(), "The clock stops".toCharArray(), "Bonus holders lit".toCharArray(), "Wild gem".toCharArray(),
        "No extra time".toCharArray(), "One more second".toCharArray(), "Two more seconds".toCharArray()};
    private static final char[] TEXT_LEFT = "<".toCharArray();
    private static final char[] TEXT_RIGHT = ">".toCharArray();
    private static final char[] TEXT_UP = "+".toCharArray();
    private static final char[] TEXT_DOWN = "-".toCharArray();
    private static final char[] TEXT_DELETE = "Del".toCharArray();
    private static final char[] TEXT_ADD = "Add".toCharArray();

    // How many list rows the engine's row hit test looks at.
    public static int visibleRows;

    /**
     * This and the other HUD items are made new by startLevel, so they are null until the first
     * level starts. While it is showing, drawLevel draws a double frame round the board, white
     * when its value is 6.
     */
    public HudItem effects;
    /**
     * When on, the next shot leaves as the wild gem, depth 6, and the flag is cleared; meanwhile
     * the shooter shows the wild gem and the HUD square beside the score lights up.
     */
    public HudItem powerUps;
    /**
     * While it is showing, drawLevel flashes the HUD bar yellow.
     */
    public HudItem hud;
    /**
     * The three holders drawn in the HUD; onBonusEnd switches every one of them off.
     */
    public HudItem[] bonusSlots;
    /**
     * Starts at 90 each level and ticks once per tick event of the game screen. Its current value
     * is in the HUD text, the text turns light blue while it is not on, and each second left
     * scores ten points on a win.
     */
    public HudItem timer;
    public HudItem scores;
    /**
     * Carried over from level to level; it goes back to zero only when level 1 starts or after a
     * name has been entered.
     */
    public int score;
    /**
     * Rebuilt by the controller's update each time the score or the clock changes.
     */
    public char[] hudText = new char[0];

    private final Random random = new Random();
    /**
     * Owns the list of falling bonuses, which updateShots, updateBonuses, removeMatch and
     * drawLevel all walk.
     */
    final GameController controller;
    private ScaledImage[] gemArt;
    private ScaledImage shooterArt;
    private ScaledImage bonusArt;
    /**
     * The help text is drawn into this image off screen, and drawOverlay then copies it in one
     * drawImage call.
     */
    private ScaledImage layer;
    /**
     * The y where a screen's list starts, just under its body text; updateStep also starts the
     * engine's row hit test from it.
     */
    private int listTop;
    int lineHeight;
    // The level.
    MathUtil board;
    int level;
    /**
     * On the result screen it picks where Continue leads, and when the game screen is made after a
     * result, a true value starts the next level instead of level 1.
     */
    boolean levelWon;
    /**
     * The shooter's centre in pixels: 120 at the start of a level and kept from 12 to 228 by
     * readLevelInput.
     */
    int shooterX;
    /**
     * Colour index of the gem the next shot carries; nextGem moves into it after each shot.
     */
    int currentGem;
    private int nextGem;
    /**
     * Shots in flight. readLevelInput fires only while this list is empty, so at most one shot
     * flies at a time.
     */
    Vector shots = new Vector();
    // Floating scores: x, y, x and y steps (16.16), points, colour and frames left.
    private Vector floats = new Vector();
    private char[] message;
    /**
     * A wall-clock time; onSessionUpdate moves it on by the length of a pause so a message is not
     * lost while the game is suspended.
     */
    private long messageUntil;
    /**
     * Counts steps; drawLevel uses it to flash the HUD bar two frames on, two off.
     */
    private int frame;
    // The high-score table, best first.
    private char[][] names = new char[TABLE_SIZE][];
    private int[] tableScores = new int[TABLE_SIZE];
    /**
     * How many rows of the table are filled, from 0 to TABLE_SIZE; rows from this index on are not
     * read.
     */
    private int tableCount;

    public GameScreen() {
        this.controller = new GameController(this);
        this.initScreen();
    }

    public final void onInit() {
        this.font = new GameImage(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.lineHeight = this.font.getFontHeight() + 2;
        this.rowHeight = this.font.getFontHeight() + 10;
        GameEngine.bottomBarHeight = 30;
        GameEngine.touchEnabled = true;
        // The players are made for all eight sounds before any file is loaded into them by index.
        this.initPlayers(SOUND_FILES.length);
        for (int i = 0; i < SOUND_FILES.length; i++) {
            this.loadSound(SOUND_FILES[i], "audio/x-wav", i);
        }
        // Sound is on until the saved setting says otherwise.
        this.setSoundEnabled(true);
        this.loadStateA();
        this.loadStateB();
        // One image per colour index, read from /gem0.png to /gem6.png, so a gem's depth picks its
        // art directly.
        this.gemArt = new ScaledImage[GEM_COLOURS.length];
        for (int i = 0; i < this.gemArt.length; i++) {
            this.gemArt[i] = ScaledImage.load("/gem" + i + ".png");
        }
        this.shooterArt = ScaledImage.load("/shooter.png");
        this.bonusArt = ScaledImage.load("/bonus.png");
        // The help text is drawn into this layer, 240 by 321 once enlarged.
        this.layer = ScaledImage.create(160, 214);
        // The first screen is opened only after the sounds, the saved state and all the art are in
        // place.
        this.switchScreen(TITLE);
    }

    public final void paint(Graphics graphics) {
        this.paintStatus(new GameImage(graphics));
    }

    protected final void pointerPressed(int x, int y) {
        this.queueDown(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.queueUp(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        this.queueDrag(x, y);
    }

    public final int getStepDelay() {
        return 50;
    }

    /**
     * Runs once per step; the level moves only while the game screen is current, so pause and the
     * result screen freeze it.
     */
    public final void updateStep(int stepDelay) {
        // The row hit test adds each row's height to scrollOffset, so it starts at the list's top.
        this.scrollOffset = this.listTop;
        this.advance(stepDelay);
        if (this.currentScreen == GAME) {
            this.updateLevel();
        }
        ++this.frame;
        GameEngine.clearPointer();
    }

    // Redraws the frame.
    public final void redraw() {
        this.repaint();
    }

    /**
     * The level reads its own keys and taps. A frame without them takes the engine's own path,
     * whose timer checks run the level's clock.
     */
    public final boolean hasCustomInput() {
        return this.currentScreen == GAME && (GameEngine.pointerReleased || GameEngine.pointerHeld
                || this.isKeyGroupActive(GameEngine.prevKeys) || this.isKeyGroupActive(GameEngine.nextKeys)
                || this.isKeyGroupHeld(GameEngine.actionKeys) || this.isKeyPressed(22));
    }

    /**
     * When the game screen is asked for while it is already showing, nothing is built: the level's
     * keys are read and the same screen object is returned, which keeps its state from frame to
     * frame.
     */
    public final GameImage createScreen(int screenId, int previousScreenId) {
        if (screenId == GAME && previousScreenId == GAME) {
            this.readLevelInput();
            return this.screen;
        }
        // Leaving the help screen drops the scroll state that was pushed when it was made, so the
        // two calls stay paired.
        if (previousScreenId == HELP && screenId != HELP) {
            this.popState();
        }
        switch (screenId) {
            case TITLE:
                // createDialog takes the type, the screen id, the body text and then each soft
                // key's label and target; a null label with -3 means no key. In this code, entries
                // whose target is -1 carry an action value for onItemAction, and the others name
                // the screen they lead to.
                this.createDialog(64, TITLE, TEXT_TITLE, null, -3, null, -3);
                this.addEntry(0, 0, TEXT_START, null, MENU);
                break;
            case MENU:
                this.createDialog(1, MENU, null, TEXT_SELECT, -2, TEXT_EXIT, EXIT);
                this.addEntry(0, 0, TEXT_PLAY, null, GAME);
                this.addEntry(1, ACTION_SOUND, this.isSoundEnabled() ? TEXT_SOUND_ON : TEXT_SOUND_OFF, null, -1);
                this.addEntry(2, 0, TEXT_HELP, null, HELP);
                this.addEntry(3, 0, TEXT_SCORES, null, SCORES);
                this.addEntry(4, ACTION_MORE, TEXT_MORE, null, -1);
                this.addEntry(5, 0, TEXT_EXIT, null, EXIT);
                break;
            case HELP:
                this.createDialog(128, HELP, TEXT_RULES, null, -3, TEXT_BACK, MENU);
                this.addEntry(0, ACTION_PAGE, TEXT_BACK, null, -1);
                break;
            case SCORES:
                this.createDialog(64, SCORES, this.tableText(), null, -3, TEXT_BACK, MENU);
                this.addEntry(0, 0, TEXT_BACK, null, MENU);
                break;
            case EXIT:
                this.createDialog(1, EXIT, TEXT_ASK_EXIT, TEXT_YES, -1, TEXT_NO, MENU);
                this.addEntry(0, ACTION_YES, TEXT_YES, null, -1);
                this.addEntry(1, 0, TEXT_NO, null, MENU);
                break;
            case GAME:
                // Coming back from pause keeps the running level. After a won result the next
                // level starts, so winning level 2 leads to startLevel(3); from anywhere else
                // level 1 starts, which also sets the score to zero.
                if (previousScreenId != PAUSE) {
                    this.startLevel(previousScreenId == RESULT && this.levelWon ? this.level + 1 : 1);
                }
                this.createDialog(0, GAME, null, null, -3, TEXT_PAUSE, PAUSE);
                break;
            case PAUSE:
                this.createDialog(1, PAUSE, TEXT_PAUSED, null, -3, null, -3);
                this.addEntry(0, 0, TEXT_RESUME, null, GAME);
                this.addEntry(1, 0, TEXT_QUIT, null, MENU);
                break;
            case RESULT:
                this.createDialog(64, RESULT, this.resultText(), null, -3, null, -3);
                // After a win Continue plays on; after a loss it asks for a name only when the
                // score makes the table, and otherwise goes back to the menu.
                this.addEntry(0, 0, TEXT_CONTINUE, null, this.levelWon ? GAME : this.isHighScore() ? NAME : MENU);
                break;
            default:
                this.initCharSet();
                this.createDialog(4, NAME, TEXT_ENTER_NAME, TEXT_OK, -1, TEXT_BACK, MENU);
                this.addEntry(0, ACTION_NAME, TEXT_OK, null, -1);
                break;
        }
        GameImage created = this.takePendingScreen();
        if (screenId == TITLE) {
            // The title's 3000 ms timeout pairs with onAlarm, which moves on to the menu.
            created.setTimeout(3000);
        } else if (screenId == GAME) {
            // A tick every 1000 ms drives onTickEvent, which runs the level's clock one second at
            // a time.
            created.setTickInterval(1000);
        } else if (screenId == HELP) {
            // The help view is HELP_HEIGHT tall, with one line of lineHeight per line of wrapped
            // body text.
            this.pushState(HELP_HEIGHT, created.getBodyText().length, this.lineHeight, 0, false);
        }
        // The hit test looks at as many rows as the new screen has items.
        GameScreen.visibleRows = created.getItemTexts().length;
        char[][] body = created.getBodyText();
        this.listTop = TEXT_TOP + (body == null ? 0 : body.length * this.lineHeight + 16);
        this.setZones(screenId);
        return created;
    }

    /**
     * Places the touch zones that the engine's input reads for this screen; every other zone is
     * off.
     */
    private void setZones(int screenId) {
        // Every zone is first reset: -1 and -100 put positions off the screen and zero sizes make
        // hit areas empty, so a zone from the last screen cannot stay live.
        this.dpadUpY = this.dpadDownY = this.altUpY = this.altDownY = this.softLeftX = this.softRightX = -1;
        this.backY = this.fireX = this.fireY = this.zoneX = this.zoneY = this.menuX = this.menuY = -100;
        this.backWidth = this.backHalfHeight = this.fireWidth = this.fireHalfHeight = this.zoneWidthAlt = this.zoneHalfHeightAlt = 0;
        // The buttons are centred at y 385 with half height 13, covering 372 to 398 as drawLevel
        // draws them: the back zone spans x 0 to 70, the fire zone 170 to 240. The board zone is
        // centred at y 194 with half height 170, from the HUD's bottom at 24 down to 364, full
        // width.
        if (screenId == GAME) {
            // The move buttons: the back zone on the left, the fire zone on the right. A tap on
            // the board above them shoots.
            this.backY = this.fireY = BUTTON_Y + 13;
            this.backHalfHeight = this.fireHalfHeight = 13;
            this.backWidth = this.fireWidth = 70;
            this.fireX = 170;
            this.zoneX = 0;
            this.zoneY = HUD_HEIGHT + 170;
            this.zoneHalfHeightAlt = 170;
            this.zoneWidthAlt = 240;
        } else if (screenId == HELP) {
            // Two 40 by 40 boxes at x 196: the up box from y 44 and the down box from y 317, 44
            // above the help view's bottom, the same boxes drawOverlay draws.
            this.dpadLeftX = 196;
            this.dpadUpY = TEXT_TOP + 4;
            this.dpadDownY = TEXT_TOP + HELP_HEIGHT - 44;
            this.zoneWidth = 40;
            this.zoneHeight = 40;
        } else if (screenId == NAME) {
            // Letter up and down on the left, delete and add on the right.
            this.altLeftX = 20;
            this.altUpY = 230;
            this.altDownY = 280;
            this.softLeftX = 100;
            this.softRightX = 170;
            this.softY = 230;
            this.zoneWidth = 60;
            this.zoneHeight = 40;
        }
    }

    /**
     * The action is the value of the selected item, not its index; items with value 0 never reach
     * an action here.
     */
    public final void onItemAction(GameImage screen, int screenId) {
        int action = screen.getItemValues()[screen.getSelectedIndex()];
        if (action == ACTION_SOUND) {
            this.setSoundEnabled(!this.isSoundEnabled());
            // The sound flag is saved straight away, so the setting survives even if onStop does
            // not run.
            this.saveStateA(0);
            // The menu is built again for its label, with the same item selected.
            int selected = screen.getSelectedIndex();
            this.switchScreen(MENU);
            this.screen.setSelectedIndex(selected);
        } else if (action == ACTION_MORE) {
            // The address is read from the MIDlet-Info-URL attribute of the MIDlet's descriptor or
            // manifest.
            this.openUrl(BaseMidlet.getInstance().getAppProperty("MIDlet-Info-URL"));
        } else if (action == ACTION_YES) {
            this.exit();
        } else if (action == ACTION_NAME) {
            this.enterName();
        } else if (action == ACTION_PAGE) {
            // Fire pages the help forward, and at its end goes back.
            if (this.isAtBottom()) {
                this.switchScreen(MENU);
            } else {
                this.scrollPage();
                // After a page of scrolling, the help layer is drawn again at the new position.
                this.drawLayer(screen, screenId);
            }
        }
    }

    /**
     * The labels are compared by reference, so only the very TEXT_YES and TEXT_OK arrays given to
     * createDialog match, not another array with the same text.
     */
    public final void onSoftKeyAction(GameImage screen, int screenId, Object softKey) {
        if (softKey == TEXT_YES) {
            this.exit();
        } else if (softKey == TEXT_OK) {
            this.enterName();
        }
    }

    public final void onAlarm(int screenId) {
        if (screenId == TITLE) {
            this.switchScreen(MENU);
        }
    }

    // The level's clock: one second each tick of the game screen.
    public final void onTickEvent(int screenId) {
        if (screenId == GAME) {
            // The HUD text is rebuilt right after the tick so the new time shows in the same
            // frame.
            this.timer.tick();
            this.controller.update();
        }
    }

    /**
     * Both saves are written on stop: the sound flag and the high-score table.
     */
    public final void onStop() {
        this.saveStateA(0);
        this.saveStateB(0);
    }

    /**
     * A suspended game comes back paused instead of rolling on unseen.
     */
    public final void onSuspend() {
        if (this.currentScreen == GAME) {
            this.switchScreen(PAUSE);
        }
    }

    // What runs on the wall clock moves on by the time the game was paused.
    public final void onSessionUpdate(long pausedSince, long pausedFor) {
        // Only deadlines still ahead when the pause began move on: a message due 500 ms after the
        // pause started, with a 10-second pause, is still due 500 ms after play resumes.
        if (this.messageUntil > pausedSince) {
            this.messageUntil += pausedFor;
        }
        // The HUD items are made together in startLevel, so a null timer means no level has
        // started and no items exist to shift.
        if (this.timer != null) {
            HudItem[] timed = {this.effects, this.hud, this.timer};
            for (int i = 0; i < timed.length; i++) {
                if (timed[i].until > pausedSince) {
                    timed[i].until += pausedFor;
                }
            }
        }
    }

    // #3767 ends the running level as won.
    public final void onCommand(String command) {
        // Nothing happens unless the game screen is current; the command text itself is not looked
        // at.
        if (this.currentScreen == GAME) {
            this.endLevel(true);
        }
    }

    /**
     * Save A is a single boolean, the sound flag.
     */
    public final boolean writeSaveA(DataOutputStream out) {
        try {
            out.writeBoolean(this.isSoundEnabled());
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * If reading fails, the sound setting stays as it was.
     */
    public final void readSaveA(DataInputStream in) {
        try {
            this.setSoundEnabled(in.readBoolean());
        } catch (IOException ex) {
        }
    }

    /**
     * Save B is the row count, then each row's name in modified UTF-8 and its score, best first,
     * the order readSaveB reads back.
     */
    public final boolean writeSaveB(DataOutputStream out) {
        try {
            out.writeInt(this.tableCount);
            for (int i = 0; i < this.tableCount; i++) {
                out.writeUTF(new String(this.names[i]));
                out.writeInt(this.tableScores[i]);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * tableCount grows after each complete row, so a cut-off record keeps the rows read before the
     * break, and a negative count reads no rows.
     */
    public final void readSaveB(DataInputStream in) {
        try {
            int count = Math.min(in.readInt(), TABLE_SIZE);
            for (int i = 0; i < count; i++) {
                this.names[i] = in.readUTF().toCharArray();
                this.tableScores[i] = in.readInt();
                this.tableCount = i + 1;
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Wraps the text at spaces to the screen's width in the font; a newline starts a new line.
     * Lines that are given are taken as they are.
     */
    public final char[][] wrapText(char[] text, char[][] lines) {
        if (lines != null) {
            return lines;
        }
        Vector wrapped = new Vector();
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n' && this.font.charsWidth(text, start, end - start + 1) <= TEXT_WIDTH) {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A line cut by width breaks at its last space; one cut by a newline or the text's
            // end, or with no space past its first character, keeps all it took.
            if (end < text.length && text[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // At least one character is taken, so the loop always moves on, even when one
            // character is wider than the line.
            end = Math.max(end, start + 1);
            char[] line = new char[end - start];
            System.arraycopy(text, start, line, 0, line.length);
            wrapped.addElement(line);
            start = end;
            // One space or newline at the break is dropped so the next line does not start with
            // it.
            if (start < text.length && (text[start] == ' ' || text[start] == '\n')) {
                start++;
            }
        }
        char[][] result = new char[wrapped.size()][];
        wrapped.copyInto(result);
        return result;
    }

    // The help text, scrolled to the top scroll state's position, is drawn into the layer.
    public final void drawLayer(GameImage screen, int screenId) {
        if (screenId != HELP) {
            return;
        }
        GameImage g = this.layer.getGraphics();
        g.setColor(16173933);
        g.fillRect(0, 0, 240, HELP_HEIGHT);
        g.setColor(0x402000);
        char[][] lines = screen.getBodyText();
        int y = -this.getScrollDistance();
        for (int i = 0; i < lines.length; i++, y += this.lineHeight) {
            // Only lines that overlap the layer's 0 to HELP_HEIGHT band are drawn.
            if (y > -this.lineHeight && y < HELP_HEIGHT) {
                this.font.drawChars(g, lines[i], 0, lines[i].length, 8, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void drawScene(GameImage g) {
        if (this.currentScreen == GAME) {
            this.drawLevel(g);
        } else {
            this.paintScreen(g);
        }
    }

    public final void drawOverlay(GameImage g, GameImage screen) {
        int type = screen.getType();
        g.setColor(0x402000);
        // Type 128 is the help screen: its text comes from the layer, and each arrow box shows
        // only while the text can still scroll that way.
        if (type == 128) {
            g.drawImage(this.layer.image, 0, TEXT_TOP);
            if (!this.isAtTop()) {
                this.drawButtonBox(g, this.dpadLeftX, this.dpadUpY, this.zoneWidth, this.zoneHeight, TEXT_UP);
            }
            if (!this.isAtBottom()) {
                this.drawButtonBox(g, this.dpadLeftX, this.dpadDownY, this.zoneWidth, this.zoneHeight, TEXT_DOWN);
            }
        } else {
            this.drawLines(g, screen.getBodyText(), TEXT_TOP);
            char[][][] items = screen.getItemTexts();
            int y = this.listTop;
            for (int i = 0; i < items.length; i++) {
                // An item may have several lines, so its row is that many rowHeights tall, and the
                // highlight covers the whole row.
                int height = items[i].length * this.rowHeight;
                if (i == screen.getSelectedIndex()) {
                    g.setColor(0xc08030);
                    g.fillRect(0, y, 240, height);
                }
                g.setColor(0x402000);
                for (int j = 0; j < items[i].length; j++) {
                    this.drawCentred(g, items[i][j], y + j * this.rowHeight + 5);
                }
                y += height;
            }
        }
        // Type 4 is the name screen: the entered name is centred on x 120 with the cursor just
        // after it, shown while the blink phase is on.
        if (type == 4) {
            // The name, with a blinking cursor, and the letter buttons.
            char[] name = this.inputText;
            int width = this.font.charsWidth(name, 0, name.length);
            this.font.drawChars(g, name, 0, name.length, 120 - width / 2, 190, Graphics.TOP | Graphics.LEFT);
            if (this.blinkPhase) {
                g.fillRect(120 + width / 2 + 2, 190, 3, this.font.getFontHeight());
            }
            this.drawButtonBox(g, this.altLeftX, this.altUpY, this.zoneWidth, this.zoneHeight, TEXT_UP);
            this.drawButtonBox(g, this.altLeftX, this.altDownY, this.zoneWidth, this.zoneHeight, TEXT_DOWN);
            this.drawButtonBox(g, this.softLeftX, this.softY, this.zoneHeight, this.zoneWidth, TEXT_DELETE);
            this.drawButtonBox(g, this.softRightX, this.softY, this.zoneHeight, this.zoneWidth, TEXT_ADD);
        }
        // The soft key bar is drawn last so nothing on the screen covers it.
        this.drawSoftKeys(g, screen);
    }

    private void drawLines(GameImage g, char[][] lines, int y) {
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                this.font.drawChars(g, lines[i], 0, lines[i].length, 8, y + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawCentred(GameImage g, char[] text, int y) {
        this.font.drawChars(g, text, 0, text.length, 120 - this.font.charsWidth(text, 0, text.length) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawButtonBox(GameImage g, int x, int y, int width, int height, char[] label) {
        g.drawRect(x, y, width, height);
        // The label is centred in the box both ways from the font's measures.
        this.font.drawChars(g, label, 0, label.length, x + (width - this.font.charsWidth(label, 0, label.length)) / 2,
                y + (height - this.font.getFontHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    // Soft key labels sit in the bottom bar, where isLeftSoftPressed and isRightSoftPressed look.
    private void drawSoftKeys(GameImage g, GameImage screen) {
        // The bar is bottomBarHeight tall at the bottom of the 430-pixel screen, from 400 to 430
        // with the 30 set in onInit; the right label is anchored at its right edge, 6 pixels from
        // the side.
        int top = 430 - GameEngine.bottomBarHeight;
        g.setColor(0x402000);
        g.fillRect(0, top, 240, GameEngine.bottomBarHeight);
        g.setColor(0xffffff);
        int y = top + (GameEngine.bottomBarHeight - this.font.getFontHeight()) / 2;
        char[] left = screen.getLeftSoftKey();
        if (left != null) {
            this.font.drawChars(g, left, 0, left.length, 6, y, Graphics.TOP | Graphics.LEFT);
        }
        char[] right = screen.getRightSoftKey();
        if (right != null) {
            this.font.drawChars(g, right, 0, right.length, 234, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * One row per line, such as "1. Player  350"; an empty table shows its own text instead.
     */
    private char[] tableText() {
        if (this.tableCount == 0) {
            return TEXT_NO_SCORES;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < this.tableCount; i++) {
            text.append(i + 1).append(". ").append(this.names[i]).append("  ").append(this.tableScores[i]).append('\n');
        }
        return text.toString().toCharArray();
    }

    private char[] resultText() {
        // A win reads like "Level 2 won!" and a loss "Game over.", each followed by a new line
        // with the score.
        return ((this.levelWon ? "Level " + this.level + " won!" : "Game over.") + "\nScore: " + this.score).toCharArray();
    }

    private boolean isHighScore() {
        // A zero score never qualifies, and in a full table the score must beat the fifth row
        // outright, so a tie with it is not enough.
        return this.score > 0 && (this.tableCount < TABLE_SIZE || this.score > this.tableScores[TABLE_SIZE - 1]);
    }

    // The entered name and the game's score go into the table at their rank, and it is saved.
    private void enterName() {
        // An empty name is entered as "Player".
        char[] name = this.inputText.length == 0 ? "Player".toCharArray() : this.inputText;
        int rank = this.tableCount;
        // The rank moves up past every row with a lower score, so a tie is placed below the older
        // entry: with 500, 300, 200 and a score of 300, the rank stops at 2.
        while (rank > 0 && this.tableScores[rank - 1] < this.score) {
            rank--;
        }
        // Rows from the rank down move one place; in a full table the loop starts at the last row,
        // so the fifth row is overwritten and drops off.
        for (int i = Math.min(this.tableCount, TABLE_SIZE - 1); i > rank; i--) {
            this.names[i] = this.names[i - 1];
            this.tableScores[i] = this.tableScores[i - 1];
        }
        // A rank of TABLE_SIZE means a full table with every row at or above the score, and then
        // nothing is placed.
        if (rank < TABLE_SIZE) {
            this.names[rank] = name;
            this.tableScores[rank] = this.score;
            this.tableCount = Math.min(this.tableCount + 1, TABLE_SIZE);
        }
        // The score is cleared once filed, so it cannot be entered a second time.
        this.score = 0;
        this.saveStateB(0);
        this.switchScreen(SCORES);
    }

    public final void showMessage(int power) {
        // The message stays on the board for 1.5 seconds of wall-clock time.
        this.message = POWER_NAMES[power];
        this.messageUntil = System.currentTimeMillis() + 1500L;
    }

    /**
     * Adds points times multiplier to the score. A floating one shows at x, y (16.16) and moves
     * by stepX, stepY each frame for a second, in the colour of that gem depth.
     */
    public final void addScore(int points, int multiplier, int stepX, int stepY, int x, int y, boolean floating, int colour) {
        // The floating entry lives 20 frames, and the controller's update puts the new score into
        // the HUD text.
        this.score += points * multiplier;
        if (floating) {
            this.floats.addElement(new int[] {x, y, stepX, stepY, points * multiplier, colour, 20});
        }
        this.controller.update();
    }

    /**
     * Level 1 gives a base speed of 0xc000, three quarters of a unit in 16.16, four colours and 25
     * gems; level 3 gives 0xe000, six colours and 35 gems; from level 3 on the colours stay at
     * six.
     */
    private void startLevel(int number) {
        if (number == 1) {
            this.score = 0;
        }
        this.level = number;
        this.board = new MathUtil();
        this.board.baseSpeed = 0xb000 + number * 0x1000;
        this.effects = new HudItem(this, 0, false);
        this.powerUps = new HudItem(this, 0, false);
        this.hud = new HudItem(this, 0, false);
        this.bonusSlots = new HudItem[] {new HudItem(this, 0, false), new HudItem(this, 0, false), new HudItem(this, 0, false)};
        this.timer = new HudItem(this, 90, true);
        this.scores = new HudItem(this, 100 * number, true);
        // The lists of the last level are emptied so no old bonus, shot or floating score carries
        // into this one.
        this.controller.bonuses.removeAllElements();
        this.shots.removeAllElements();
        this.floats.removeAllElements();
        this.messageUntil = 0L;
        this.shooterX = 120;
        int colours = Math.min(3 + number, 6);
        // One gem's size in 16.16, taken from the palette's table; the chain is spaced by it.
        int size = Palette.baseTable[1] << 16;
        Gem previous = null;
        // The chain waits on the boundary cell, before the screen, one gem size apart.
        for (int i = 0; i < 20 + 5 * number; i++) {
            Gem gem = new Gem(this.board);
            gem.reset(-(i + 1) * size, this.board.baseSpeed, -size, 0, 0, this.random.nextInt(colours));
            gem.pivotX = gem.originX;
            gem.pivotY = gem.originY;
            gem.direction = 1;
            // The first gem, the head, is its own right neighbour and occupies column 0; each
            // later gem attaches to the one before it with instant set during the relinking.
            if (previous == null) {
                gem.right = gem;
                this.board.columns[0].occupant = gem;
            } else {
                this.board.instant = true;
                gem.attach(previous);
            }
            this.board.gems.addElement(gem);
            previous = gem;
        }
        this.board.instant = false;
        this.board.refresh();
        // The shooter's colours are picked only once the chain is built and refreshed, from the
        // colours the board reports.
        this.currentGem = this.pickColour();
        this.nextGem = this.pickColour();
        this.controller.update();
    }

    // A colour that the board still has, so every shot can match.
    private int pickColour() {
        // With the board's colour bits 0, 1 and 3 set, the count is 3; a pick of 1 skips colour 0
        // and returns colour 1. With no bits set the result is 0.
        int count = 0;
        for (int c = 0; c < 6; c++) {
            if ((this.board.colours & 1 << c) != 0) {
                count++;
            }
        }
        int pick = count == 0 ? 0 : this.random.nextInt(count);
        for (int c = 0; c < 6; c++) {
            if ((this.board.colours & 1 << c) != 0 && pick-- == 0) {
                return c;
            }
        }
        return 0;
    }

    private void readLevelInput() {
        // Pausing returns at once, so the shooter does not move or fire in the frame that pauses.
        if (this.isKeyPressed(22) || this.isRightSoftPressed()) {
            this.switchScreen(PAUSE);
            return;
        }
        if (this.isKeyGroupActive(GameEngine.prevKeys)) {
            // The shooter moves 5 pixels a frame while a key is held, within 12 to 228.
            this.shooterX = Math.max(this.shooterX - 5, 12);
        }
        if (this.isKeyGroupActive(GameEngine.nextKeys)) {
            this.shooterX = Math.min(this.shooterX + 5, 228);
        }
        if (this.isKeyGroupHeld(GameEngine.actionKeys) && this.shots.size() == 0) {
            Tweener shot = new Tweener();
            int half = Palette.baseTable[1] << 15;
            // The shot starts centred on the shooter's x, half a gem size to each side, at the
            // shooter's row.
            shot.reset((this.shooterX << 16) - half, SHOOTER_Y << 16, half, half, 0, -10 << 16);
            shot.depth = this.currentGem;
            // A lit power-up makes this shot a wild gem.
            if (this.powerUps.on) {
                shot.depth = 6;
                this.powerUps.on = false;
            }
            this.shots.addElement(shot);
            // The queued colour moves up and a new one is picked for the queue.
            this.currentGem = this.nextGem;
            this.nextGem = this.pickColour();
            this.playSound(SOUND_SHOT, 1);
        }
    }

    /**
     * The distance along the path is the lengths of every cell before the gem's own plus its
     * position in that cell.
     */
    private int pathDistance(Gem gem) {
        int distance = gem.position;
        for (int i = 0; i < gem.cell; i++) {
            distance += this.board.cellLength(i);
        }
        return distance;
    }

    private void updateLevel() {
        MathUtil board = this.board;
        Vector gems = board.gems;
        // Backwards, since a gem that leaves at the floor takes itself out of the list.
        for (int i = gems.size() - 1; i >= 0; i--) {
            ((Gem) gems.elementAt(i)).step(65536);
        }
        // Only the head of each part of the chain, a gem with nothing below it, updates the links
        // of its part.
        for (int i = 0; i < gems.size(); i++) {
            Gem gem = (Gem) gems.elementAt(i);
            if (gem.below == null) {
                gem.updateLinks();
            }
        }
        // A part of the chain that reaches the stopped part ahead of it joins it.
        for (int i = 0; i < gems.size(); i++) {
            Gem gem = (Gem) gems.elementAt(i);
            // A part's head joins the part ahead when the path gap to its tail is no more than
            // their two originX values together; the join then scores any match it makes at double
            // points.
            if (gem.below == null && gem.tail != null
                    && this.pathDistance(gem.tail) - this.pathDistance(gem) <= gem.originX + gem.tail.originX) {
                board.instant = false;
                gem.attach(gem.tail);
                this.removeMatch(gem, 2);
            }
        }
        // A change of speed waiting on the board unlocks every gem once and is then cleared.
        if (board.pendingSpeed != 0) {
            for (int i = 0; i < gems.size(); i++) {
                ((Gem) gems.elementAt(i)).locked = false;
            }
            board.pendingSpeed = 0;
        }
        // The chain knocks together whenever its speeds change.
        if (board.columns[0].rolled > 0) {
            this.playSound(SOUND_ROLL, 0);
            board.columns[0].stop();
        }
        this.updateShots();
        this.updateBonuses();
        for (int i = this.floats.size() - 1; i >= 0; i--) {
            int[] f = (int[]) this.floats.elementAt(i);
            f[0] += f[2];
            f[1] += f[3];
            if (--f[6] <= 0) {
                this.floats.removeElementAt(i);
            }
        }
        // A loss is checked first, so a level where a gem reached the floor is lost even if no
        // gems remain.
        if (board.scrollCount > 0) {
            this.endLevel(false);
        } else if (gems.size() == 0) {
            this.endLevel(true);
        }
    }

    private void updateShots() {
        // A hit needs centres closer than one gem size on both axes, a square two gem sizes across
        // around each gem.
        int size = Palette.baseTable[1] << 16;
        for (int i = this.shots.size() - 1; i >= 0; i--) {
            Tweener shot = (Tweener) this.shots.elementAt(i);
            shot.step(65536);
            int x = shot.x + shot.originX;
            int y = shot.y + shot.originY;
            // A shot that passes above the HUD bar is removed without hitting anything.
            boolean done = y < HUD_HEIGHT << 16;
            for (int j = 0; j < this.board.gems.size() && !done; j++) {
                Gem gem = (Gem) this.board.gems.elementAt(j);
                if (Math.abs(gem.x + gem.pivotX - x) < size && Math.abs(gem.y + gem.pivotY - y) < size) {
                    this.insertShot(shot, gem);
                    done = true;
                }
            }
            // The bonuses are tested only when no gem was hit, so a gem in the way takes the shot;
            // a bonus that is hit gets listener code 8.
            for (int j = this.controller.bonuses.size() - 1; j >= 0 && !done; j--) {
                Bonus bonus = (Bonus) this.controller.bonuses.elementAt(j);
                if (Math.abs(bonus.pivotX - x) < size && Math.abs(bonus.pivotY - y) < size) {
                    bonus.setListener(new Listener(bonus, 8));
                    done = true;
                }
            }
            if (done) {
                this.shots.removeElementAt(i);
            }
        }
    }

    /**
     * The shot joins the chain behind the gem it hit, rolling at its speed, and the gems behind
     * make room.
     */
    private void insertShot(Tweener shot, Gem hit) {
        // The new gem takes the hit gem's place on the path and its speed, starts at the shot's
        // position, and carries the shot's colour.
        Gem gem = new Gem(this.board);
        gem.reset(hit.position, hit.speed, shot.x, shot.y, hit.cell, shot.depth);
        gem.pivotX = gem.originX;
        gem.pivotY = gem.originY;
        Gem behind = hit.above;
        Gem following = hit.next;
        this.board.instant = true;
        gem.attach(hit);
        // The gem behind the hit one is attached to the new gem; with none behind but a separate
        // part following, the new gem is linked to that part's head as next and tail.
        if (behind != null) {
            behind.attach(gem);
        } else if (following != null) {
            gem.next = following;
            following.tail = gem;
        }
        this.board.instant = false;
        this.board.gems.addElement(gem);
        // The part's head rebuilds its links before the match test, which walks them.
        this.board.headOf(hit).updateLinks();
        this.removeMatch(gem, 1);
    }

    /**
     * Removes the run of three or more matching touching gems around this one, if there is one,
     * and scores it. The part ahead stops until the part behind reaches it.
     */
    private void removeMatch(Gem gem, int multiplier) {
        Gem front = gem;
        Gem back = gem;
        int count = 1;
        // Each step needs the next gem to match both the gem that was placed and its own
        // neighbour, so a run can only grow through gems that match both.
        while (front.below != null && front.below.matches(gem) && front.below.matches(front)) {
            front = front.below;
            count++;
        }
        while (back.above != null && back.above.matches(gem) && back.above.matches(back)) {
            back = back.above;
            count++;
        }
        if (count < 3) {
            return;
        }
        Gem ahead = front.below;
        Gem behind = back.above;
        // Removal walks from the front gem back to the first gem past the run, unlinking and
        // removing each one.
        for (Gem g = front; g != behind; ) {
            Gem next = g.above;
            this.board.remove(g);
            g.clearLinks();
            this.board.removeSprite(g);
            g = next;
        }
        // A run scores ten per gem times the multiplier: three gems hit by a shot score 30, the
        // same three closed by the chain joining score 60. The floating score rises one pixel a
        // frame.
        this.addScore(10 * count, multiplier, 0, -1 << 16, gem.x + gem.pivotX, gem.y, true, gem.depth);
        // One match in three drops a bonus of kind 1 or 2 where the gem was, with a number from 0
        // to 9.
        if (this.random.nextInt(3) == 0) {
            Bonus bonus = new Bonus(this.controller);
            int half = Palette.baseTable[1] << 15;
            int kind = this.random.nextInt(2) + 1;
            bonus.init(gem.x, gem.y, half, half, 0, 0, 0, 3 << 16, kind, this.random.nextInt(10));
            bonus.pivotX = gem.x + half;
            bonus.pivotY = gem.y + half;
            this.controller.bonuses.addElement(bonus);
            this.playSound(SOUND_BONUS, 1);
        }
        // The part ahead stops and locks only when gems remain on both sides of the gap;
        // updateLevel joins it again once the part behind reaches it.
        if (ahead != null && behind != null) {
            for (Gem g = ahead; g != null; g = g.below) {
                g.setSpeed(0);
                g.locked = true;
            }
        }
        this.board.refresh();
        this.playSound(SOUND_MATCH, 1);
    }

    private void updateBonuses() {
        for (int i = this.controller.bonuses.size() - 1; i >= 0; i--) {
            Bonus bonus = (Bonus) this.controller.bonuses.elementAt(i);
            bonus.move();
            bonus.pivotX = bonus.x + bonus.originX;
            bonus.pivotY = bonus.y + bonus.originY;
            int top = bonus.y >> 16;
            // A bonus is caught when its top is within 18 pixels of the shooter's row and its
            // centre within 21 pixels of the shooter's x, giving listener code 2; one that falls
            // below the button row gets code 1.
            if (top + 18 >= SHOOTER_Y && top <= SHOOTER_Y + 18 && Math.abs((bonus.pivotX >> 16) - this.shooterX) < 21) {
                bonus.setListener(new Listener(bonus, 2));
            } else if (top > BUTTON_Y) {
                bonus.setListener(new Listener(bonus, 1));
            }
        }
    }

    private void endLevel(boolean won) {
        if (won) {
            // The time left on the clock scores ten points a second.
            this.score += this.timer.current() * 10;
        }
        this.levelWon = won;
        // The bonus sound stops before the result sound plays.
        this.stopSound(SOUND_BONUS);
        this.playSound(won ? SOUND_WON : SOUND_LOST, 3);
        this.switchScreen(RESULT);
    }

    private void drawLevel(GameImage g) {
        g.setColor(0x101830);
        g.fillRect(0, 0, 240, 430);
        // The path, with the hole where a gem leaves it.
        g.setColor(0x806040);
        // Each segment from the second path point on is drawn three times, offset diagonally by
        // one pixel, to make the path thicker.
        for (int i = 1; i < MathUtil.PATH_X.length - 1; i++) {
            for (int d = -1; d <= 1; d++) {
                g.drawLine(MathUtil.PATH_X[i] + d, MathUtil.PATH_Y[i] + d, MathUtil.PATH_X[i + 1] + d, MathUtil.PATH_Y[i + 1] + d);
            }
        }
        int last = MathUtil.PATH_X.length - 1;
        int half = Palette.baseTable[1] >> 1;
        g.setColor(0);
        // The hole is a black square one gem size across near the path's last point.
        g.fillRect(MathUtil.PATH_X[last] - 4 * half - half, MathUtil.PATH_Y[last] - half, 2 * half, 2 * half);
        for (int i = 0; i < this.board.gems.size(); i++) {
            Gem gem = (Gem) this.board.gems.elementAt(i);
            g.drawImage(this.gemArt[gem.depth].image, gem.x >> 16, gem.y >> 16);
        }
        for (int i = 0; i < this.shots.size(); i++) {
            Tweener shot = (Tweener) this.shots.elementAt(i);
            g.drawImage(this.gemArt[shot.depth].image, shot.x >> 16, shot.y >> 16);
        }
        for (int i = 0; i < this.controller.bonuses.size(); i++) {
            Bonus bonus = (Bonus) this.controller.bonuses.elementAt(i);
            g.drawImage(this.bonusArt.image, bonus.x >> 16, bonus.y >> 16);
        }
        // The shooter shows the gem it fires next, and the one after beside it.
        g.drawImage(this.shooterArt.image, this.shooterX - 12, SHOOTER_Y);
        // While a power-up is lit the shooter shows the wild gem, since that is what the next shot
        // fires.
        g.drawImage(this.gemArt[this.powerUps.on ? 6 : this.currentGem].image, this.shooterX - half, SHOOTER_Y - half);
        g.setColor(GEM_COLOURS[this.nextGem]);
        g.fillRect(this.shooterX - 3, SHOOTER_Y + 11, 6, 6);
        for (int i = 0; i < this.floats.size(); i++) {
            int[] f = (int[]) this.floats.elementAt(i);
            char[] text = Integer.toString(f[4]).toCharArray();
            g.setColor(GEM_COLOURS[f[5]]);
            this.font.drawChars(g, text, 0, text.length, f[0] >> 16, f[1] >> 16, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The HUD: score and clock, the power-up holder and the three bonus holders.
        g.setColor(this.hud.isShowing() && this.frame % 4 < 2 ? 0xe0e000 : 0x303860);
        g.fillRect(0, 0, 240, HUD_HEIGHT);
        g.setColor(this.timer.on ? 0xffffff : 0x80c0ff);
        this.font.drawChars(g, this.hudText, 0, this.hudText.length, 4, 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(this.powerUps.on ? 0xffffff : 0x505880);
        g.fillRect(168, 6, 12, 12);
        for (int i = 0; i < this.bonusSlots.length; i++) {
            g.setColor(this.bonusSlots[i].on ? 0xffc000 : 0x505880);
            g.fillRect(188 + 16 * i, 6, 12, 12);
        }
        if (this.effects.isShowing()) {
            g.setColor(this.effects.value == 6 ? 0xffffff : 0x8080ff);
            // The two frames run from just under the HUD bar to just above the buttons.
            g.drawRect(1, HUD_HEIGHT + 1, 237, BUTTON_Y - HUD_HEIGHT - 3);
            g.drawRect(3, HUD_HEIGHT + 3, 233, BUTTON_Y - HUD_HEIGHT - 7);
        }
        if (this.message != null && System.currentTimeMillis() < this.messageUntil) {
            g.setColor(0xffffff);
            this.drawCentred(g, this.message, 200);
        }
        g.setColor(0x8090c0);
        // The buttons are drawn over the zones setZones gave the game screen, so what is drawn is
        // what is hit.
        this.drawButtonBox(g, 0, BUTTON_Y, this.backWidth, 2 * this.backHalfHeight, TEXT_LEFT);
        this.drawButtonBox(g, this.fireX, BUTTON_Y, this.fireWidth, 2 * this.fireHalfHeight, TEXT_RIGHT);
        this.drawSoftKeys(g, this.screen);
    }
}
