/*
 * Runs a falling-fox game on a fixed 128 by 128 canvas as a state machine held in state. paint
 * either draws the current state or hands the display to a List, Form or TextBox, while keyPressed
 * and commandAction move state between menus, play, pause, results and upload. A new game shuffles
 * and places nine boards. Each played frame then scrolls sky, boards and walls upward, recycles
 * boards that reach the top, and lets FoxSprite act on the shared boards array. When the sprite
 * dies the stored top-five table is loaded and the result is shown; a score that beats fifth place
 * can be saved to the record store "FOX" and sent over HTTP by a background thread. Several
 * drawing methods advance their own counters, so each paint call is one animation frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Also its own CommandListener, so commands from the canvas and from every menu, form and text box
 * it creates return to commandAction, which tells them apart by the Displayable that sent them.
 */
public class FoxCanvas extends Canvas implements CommandListener
{

    protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * State codes stored in state; paint and keyPressed switch on them, so each must stay
     * distinct, and their numeric values carry no further meaning.
     */
    public static final int  STATE_SAVE_NAME = 115;

    public static final int  STATE_FADE_OUT  = 116;

    public static final int  STATE_GAME_OVER = 112;

    public static final int  STATE_RESULT    = 114;

    public static final int  STATE_PAUSE     = 117;

    public static final int  STATE_PLAY      = 111;

    public static final int  STATE_TOP5     = 120;

    public static final int  STATE_UPLOAD    = 118;

    public static final int  STATE_RESERVED_119   = 119;

    public static final int  STATE_UPLOAD_RESULT   = 113;

    /**
     * Built in loadImages as a 5 by 128 strip tiled from frameImage and scrolled by drawWalls
     * along the left edge; rightWallImage is drawn the same way at x 123.
     */
    public Image leftWallImage;

    public Image rightWallImage;

    public Image spareImage;

    /**
     * Raw key codes compared in keyPressed; commandAction also feeds in KEY_LEFT_SOFT and
     * KEY_RIGHT_SOFT when the blank soft-key commands fire, so both input paths reach the same
     * handling.
     */
    static final int         KEY_DOWN        = -2;

    static final int         KEY_UP          = -1;

    static final int         KEY_LEFT_ARROW  = -3;

    static final int         KEY_LEFT_SOFT   = -6;

    static final int         KEY_FIRE        = -5;

    /**
     * 35 is the character code of '#', which pauses and resumes exactly like the right soft key.
     */
    static final int         KEY_POUND       = 35;

    static final int         KEY_RIGHT_ARROW = -4;

    static final int         KEY_RIGHT_SOFT  = -7;

    protected static final Font smallFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final int  STATE_RESERVED_109   = 109;

    public static final int  STATE_GAME_MENU = 104;

    public static final int  STATE_ABOUT     = 107;

    public static final int  STATE_HELP      = 105;

    public static final int  STATE_INTRO_LOGO  = 100;

    public static final int  STATE_MAIN_MENU = 102;

    public static final int  STATE_RESERVED_110   = 110;

    public static final int  STATE_NEW_GAME  = 103;

    public static final int  STATE_SETTINGS  = 106;

    public static final int  STATE_SPLASH    = 101;

    /**
     * Set false on the first painted logo frame, which is when the two-second logo timer starts;
     * firstSplashFrame does the same for the splash.
     */
    boolean                  firstIntroFrame          = true;

    /**
     * Cleared by showTop5 and set again at the end of every paint call that does not return early.
     */
    boolean                  paintEnabled             = true;

    /**
     * Chosen in the settings list (index 0 on, 1 off) and read by paint to preselect the matching
     * entry when the list is shown again.
     */
    boolean                  soundOn                  = true;

    boolean                  firstSplashFrame         = true;

    /**
     * Nine starting x positions; shuffleBoardXs permutes them in place before each game, so
     * initBoards lays the boards out in a new order but always from the same set of values.
     */
    int[]                    boardXs                  = { 45, 20, 69, 15, 45, 20, 54, 44, 5 };

    int[][]                  skyColors                = { 
                                                              { 153, 204, 255 },
            { 148, 184, 250 },
            { 141, 157, 243 },
            { 134, 127, 236 },
            { 125, 89, 226 },
            { 115, 51, 217 },
            { 106, 14, 208 },
            { 102, 0, 204 } };

    public Image boardImage           = null;

    /**
     * Pixels per frame that both boards and walls move up, so the walls scroll in step with the
     * boards.
     */
    static int           scrollSpeed              = 3;

    /**
     * One row per board: x, y, type, animation frame, and a column 4 flag that drawBoards reads to
     * start the spring and grass animations. Types 1 to 6 select the plain, spring, grass, nail,
     * scroll and mirrored scroll images. The array is static and is also passed to the sprite each
     * frame, so initBoards must refill it before every game.
     */
    public static int             boards[][] = {
                { 45, 256, 1, 0, 0 },
                { 20, 236, 2, 0, 0 },
                { 69, 216, 3, 0, 0 },
                { 15, 196, 1, 0, 0 },
                { 45, 176, 5, 0, 0 },
                { 20, 156, 6, 0, 0 },
                { 54, 136, 1, 0, 0 },
                { 44, 116, 2, 0, 0 },
                { 5, 96, 4, 0, 0 },

        };

    int spareCount;

    int spareIndex;

    /**
     * Current x of the three cloud layers, kept between -50 and 130 by drawSky.
     */
    int[] cloudOffsets             = { 130, 130, 130 };

    public Image bigCloudsImage        = null;

    int spareValue;

    public Image smallCloudsImage      = null;

    int spareOffset;

    Command                  aboutBackCommand;

    Command                  extraCommand =    null;

    Command                  spareCommand =     null;

    Command                  gameMenuOkCommand;

    Command                  helpBackCommand;

    Command                  leftSoftCommand;

    Command                  top5BackCommand;

    Command                  mainMenuSelectCommand;

    Command                  auxCommand  =     null;

    Command  idleCommand    =     null;

    Command                  resultCancelCommand;

    Command                  rightSoftCommand;

    Command                  nameCancelCommand;

    Command                  nameOkCommand;

    Command                  settingsBackCommand;

    Command                  settingsSelectCommand;

    Command resultSaveCommand;

    /**
     * Open only between openRecordStore and closeRecordStore, and null after a successful close,
     * so closeRecordStore can be called again without effect.
     */
    RecordStore              recordStore;

    /**
     * Frames spent in STATE_UPLOAD; the result screen is not shown until more than 50 have passed,
     * even if the reply arrives sooner.
     */
    public int               uploadFrames;

    private Display          display;

    Form                     aboutForm;

    Form helpForm;

    Form top5Form;

    Form resultForm;

    /**
     * Tile copied down the left wall strip in loadImages; rightFrameImage fills the right strip.
     */
    public Image frameImage       = null;

    /**
     * Vertical offset of the wall strips, kept in 1..128 by drawWalls.
     */
    int                      wallScrollY              = 128;

    public Image rightFrameImage =     null;

    public final static String[] difficultyNames = { "Easy", "Normal", "Hard" };

    int spareStep = 0;

    /**
     * Frame index of the closing animation in drawFadeOut; reset to 0 when it finishes.
     */
    int                      fadeStep;

    /**
     * Counts calls to drawGameOver during the current game-over display.
     */
    int                      gameOverFrames;

    /**
     * Growth steps of the opening rectangle in drawZoomIn; zoomStepX and zoomStepY always advance
     * and reset together.
     */
    int                      zoomStepX;

    int                      zoomStepY;

    /**
     * Current screen or phase; starts at the logo and is changed by paint, keyPressed,
     * commandAction and the drawing helpers.
     */
    private int              state                    = STATE_INTRO_LOGO;

    /**
     * 1 once a game has started zooming in, 0 in the menus and after a result; help and settings
     * read it to decide whether Back returns to the game menu or to the main menu.
     */
    private int              gameRunning              = 0;

    public static final String         aboutText                = "(C) Acme 2004\n\nSupport and Information\nwww.acme.example";

    public Image            grassBoardImage       =     null;

    public Image grassBoardSingleImage =     null;

    int                      spareLevel;

    /**
     * Generated 128 by 128 background, built once in loadImages and drawn first in each play
     * frame.
     */
    Image                    skyImage                 = null;

    public Image gameOverImage     = null;

    /**
     * Released after the logo and again after the zoom-in so the memory can be reclaimed.
     */
    Image                    logoImage;

    Image                    splashImage;

    /**
     * Name typed in nameBox, padded with dashes until its trimmed length reaches 4; it is stored
     * in the table and sent with the upload.
     */
    String                   playerName;

    /**
     * True while no upload thread has been started for the current visit to STATE_UPLOAD; cleared
     * when the thread starts and set again when the state ends.
     */
    public boolean           uploadPending            = true;

    /**
     * Set by showGameResult when the run beats the fifth stored score.
     */
    boolean                  newHighScore;

    boolean                  spareFlag;

    /**
     * Static switch read by drawBoards; while it is true, frameCounter advances once per drawn
     * frame, and that count gates the grass animation.
     */
    static boolean                  scrolling                = false;

    /**
     * Index into difficultyNames; showGameResult chooses its score slots from it, and the upload
     * sends it as a query field.
     */
    static int difficulty             = 0;

    static int spareStaticValue = 0;

    public Image lifeImage            = null;

    List                     gameMenu;

    /**
     * gameMenuIndex and mainMenuIndex remember the last chosen entry of each menu, so the menu
     * reopens with that entry selected.
     */
    private int              gameMenuIndex;

    List                     mainMenu;

    private int              mainMenuIndex;

    List                     settingsList;

    /**
     * Timestamps that keep the logo up for more than two seconds; splashNow and splashStartTime do
     * the same for the splash.
     */
    private long             introNow;

    private long             introStartTime;

    int                      spareCounter    =     0;

    public final static String[] gameMenuItems =
                                                 { "Resume Game", "Setting", "Help", "Main Menu", "Exit Game" };

    public final static String[] mainMenuItems =
                                                 { "New Game", "Setting", "Help", "About", "Hi-Score", "Exit" };

    public final static String[] settingsItems =
                                                 { "Sound On", "Sound Off" };

    private MIDlet           midlet;

    public Image nailBoardImage       =     null;

    /**
     * Top-five table in descending score order, with each name at the same index as its score;
     * loadImages seeds defaults and loadScores overwrites them from storage.
     */
    String[]                 highScoreNames           = new String[5];

    public Image numberImage          = null;

    int[]                    highScores               = new int[5];

    public Image extraImage      =     null;

    /**
     * Raw reply text written by the upload thread, or "ERROR!" when the request fails; null while
     * a request is running.
     */
    public String            uploadResponse;

    public long              spareTime;

    Random                   random = new Random();

    /**
     * Player sprite, created fresh for each new game in commandAction; its counter is the floor
     * score shown in the HUD, saved and uploaded.
     */
    FoxSprite sprite;

    public Image sawtoothImage     = null;

    /**
     * Four decimal digits of the score, refilled by drawHud on every frame.
     */
    int[] scoreDigits            = { 0, 0, 0, 0 };

    public Image scrollBoardImage   =     null;

    public Image rightScrollBoardImage  = null;

    public Image skyTileImage = null;

    int spareTimer;

    int spareDelay;

    private long splashNow;

    private long splashStartTime;

    public Image springBoardImage    =    null;

    public Image springBoardSingleImage  = null;

    public Image topBoardImage        = null;

    /**
     * Static count of frames drawn while scrolling is on; grass boards animate only once it
     * reaches 3.
     */
    static int frameCounter           = 0;

    TextBox                  nameBox;

    /**
     * Base request address; uploadScore appends the query string built in paint.
     */
    String  scoreUrl      =     "http://www.acme.example/gamescore/addscore.asp?";

    int spareTotal;

    public final static String helpText                = "Game Intro\n"
            + " Help Fred, the pesky little fox, jump from board to board.\n"
            + " Jump on normal boards and try to avoid boards with spikes,"
            + "collapsing grass boards and boards with conveyor belts.\n"
            + "Get Fred down smoothly.\n"
            + "Test your fingers and judgment and try to beat your high score.\n"
            + "\nGame Play\n"
            + "Control Fred to jump to levitating boards.\n"
            + "Spikes on boards will make him lose hit pts.\n"
            + "The game will be over if hit pts are 0 or if Fred "
            + "misses jumping to another board.\n"
            + "Hit pts can be recovered slowly as the game progresses.\n"
            + "\nKey Info\n"
            + "Direction Keys, Key 4 & 6: Control Fred to move left and right\n"
            + "Middle Key: Confirm\n"
            + "Left Soft Key:Menu\n"
            + "Right Soft Key: Pause/Back\n"
            + "\nSupport Info\n"
            + "\nACME\n"
            + "www.acme.example\n";

    /**
     * Builds the three menus and loads all images before any paint. It then installs two blank
     * soft-key commands that only forward to keyPressed, and caches the Display used for every
     * screen switch. An image that fails in loadImage leaves its field null; an exception thrown
     * from loadImages itself is printed, and the steps after it are skipped.
     */
    public FoxCanvas(FoxMIDlet midlet)
    {

        mainMenu = new List("Main Menu", List.IMPLICIT, mainMenuItems, null);

        gameMenu = new List("Game Menu", List.IMPLICIT, gameMenuItems, null);

        settingsList = new List("Setting", List.IMPLICIT, settingsItems, null);

        settingsBackCommand = new Command("Back", Command.SCREEN, 1);

        settingsList.addCommand(settingsBackCommand);

        try
        {

            loadImages();

        }
        catch (Exception x)
        {

            x.printStackTrace();

        }

        this.midlet = midlet;

        // The labels are blank so the soft keys show no text; commandAction turns these commands
        // into KEY_LEFT_SOFT and KEY_RIGHT_SOFT presses.
        leftSoftCommand = new Command("  ", Command.BACK, 0);

        rightSoftCommand = new Command("  ", Command.SCREEN, 1);

        addCommand(leftSoftCommand);

        addCommand(rightSoftCommand);

        setCommandListener(this);

        display = Display.getDisplay(midlet);

    }

    /**
     * Does nothing when no store is open; if the close fails, the field keeps its reference.
     */
    private void closeRecordStore()
    {

        if (recordStore == null)

        {

            return;

        }

        try
        {

            recordStore.closeRecordStore();

            recordStore = null;

        }
        catch (Exception e)
        {

            e.printStackTrace();

        }

    }

    /**
     * Dispatches on the screen that sent the command. Each branch sets state, makes the canvas
     * current again and calls repaint, so the next paint performs the actual screen change. The
     * main-menu test is a separate if; the remaining screens form one else-if chain.
     */
    public void commandAction(Command c, Displayable d)
    {

        if (d == this)
        {

            if (c == leftSoftCommand)
            {

                keyPressed(KEY_LEFT_SOFT);

            }

            if (c == rightSoftCommand)
            {

                keyPressed(KEY_RIGHT_SOFT);

            }

        }

        if (d == mainMenu)

        {

            if (c == mainMenu.SELECT_COMMAND || c == mainMenuSelectCommand)

            {

                switch (mainMenu.getSelectedIndex())

                {

                // The sprite must exist before startGame writes to it, and initBoards must run
                // first because startGame reads the x of board 6. STATE_NEW_GAME then plays the
                // zoom-in before play begins.
                case 0: // new game

                    mainMenuIndex = 0;

                    sprite = new FoxSprite(this);

                    initBoards();

                    startGame();

                    state = STATE_NEW_GAME;

                    display.setCurrent(this);

                    repaint();

                    break;

                case 1: // settings

                    mainMenuIndex = 1;

                    state = STATE_SETTINGS;

                    display.setCurrent(this);

                    repaint();

                    break;

                case 2: // help

                    mainMenuIndex = 2;

                    state = STATE_HELP;

                    display.setCurrent(this);

                    repaint();

                    break;

                case 3: // about

                    mainMenuIndex = 3;

                    state = STATE_ABOUT;

                    display.setCurrent(this);

                    repaint();

                    break;

                case 4: //Tops

                    mainMenuIndex = 4;

                    state = STATE_TOP5;

                    display.setCurrent(this);

                    repaint();

                    break;

                // Exit ends the MIDlet at once, without saving anything.
                case 5: // exit

                    midlet.notifyDestroyed();

                    break;

                default:

                    // do nothing

                    break;

                }

            }

        }

        if (d == helpForm)

        {

            // Help can be opened from either menu, so gameRunning decides where Back returns.
            if (c == helpBackCommand)

            {

                if (gameRunning == 0)

                {

                    state = STATE_MAIN_MENU;

                }
                else

                {

                    state = STATE_GAME_MENU;

                }

                display.setCurrent(this);

                repaint();

            }

        }

        else if (d == settingsList)

        {

            // Index 0 turns sound on and index 1 turns it off; either way the list then returns to
            // whichever menu opened it.
            if (c == settingsList.SELECT_COMMAND || c == settingsSelectCommand)

            {

                if (settingsList.getSelectedIndex() == 0)

                {

                    soundOn = true;

                }

                if (settingsList.getSelectedIndex() == 1)

                {

                    soundOn = false;

                }

                if (gameRunning == 0)

                {

                    state = STATE_MAIN_MENU;

                }
                else

                {

                    state = STATE_GAME_MENU;

                }

                display.setCurrent(this);

                repaint();

            }

            if (c == settingsBackCommand)

            {

                if (gameRunning == 0)

                {

                    state = STATE_MAIN_MENU;

                }
                else

                {

                    state = STATE_GAME_MENU;

                }

                display.setCurrent(this);

                repaint();

            }

        }

        else if (d == aboutForm)

        {

            if (c == aboutBackCommand)

            {

                state = STATE_MAIN_MENU;

                display.setCurrent(this);

                repaint();

            }

        }

        else if (d == gameMenu)

        {

            if (c == gameMenu.SELECT_COMMAND || c == gameMenuOkCommand)

            {

                switch (gameMenu.getSelectedIndex())

                {

                case 0: // resume

                    gameMenuIndex = 0;

                    state = STATE_PLAY;

                    display.setCurrent(this);

                    repaint();

                    break;

                case 1: // settings

                    gameMenuIndex = 1;

                    state = STATE_SETTINGS;

                    display.setCurrent(this);

                    repaint();

                    break;

                case 2:

                    gameMenuIndex = 2;

                    state = STATE_HELP;

                    display.setCurrent(this);

                    repaint();

                    break;

                // Clearing gameRunning makes help and settings opened later return to the main
                // menu instead of this game menu.
                case 3: // main menu

                    gameMenuIndex = 3;

                    gameRunning = 0;

                    state = STATE_MAIN_MENU;

                    display.setCurrent(this);

                    repaint();

                    break;

                case 4: // exit

                    midlet.notifyDestroyed();

                    break;

                default:

                    // do nothing

                    break;

                }

            }

        }

        else if (d == top5Form)

        {

            if (c == top5BackCommand)

            {

                state = STATE_MAIN_MENU;

                display.setCurrent(this);

                repaint();

            }

        }

        else if (d == resultForm)

        {

            // Save goes to STATE_SAVE_NAME, whose paint builds the name box; Cancel or Back goes
            // to the main menu. Any other command just shows the canvas again in its current
            // state.
            if (c == resultSaveCommand)

            {

                state = STATE_SAVE_NAME;

            }

            else if (c == resultCancelCommand)

            {

                state = STATE_MAIN_MENU;

            }

            display.setCurrent(this);

            repaint();

        }

        else if (d == nameBox)

        {

            // Padding example: "ab" becomes "ab--". The test uses the trimmed length, so a name of
            // only spaces gains four dashes.
            if (c == nameOkCommand)

            {

                playerName = nameBox.getString();

                while (playerName.trim().length() < 4)

                {

                    playerName = playerName + "-";

                }

                // The new score overwrites the fifth entry, dropping it, and one pass from the
                // bottom moves it up past every lower score. Example: table 50, 40, 30, 20, 10
                // with a new 35 becomes 50, 40, 35, 30, 20. A tie stays below the existing entry
                // because the test is strictly greater.
                highScores[4] = sprite.counter;

                highScoreNames[4] = playerName;

                for (int i = 4; i >= 1; i--)

                {

                    if (i - 1 >= 0)

                    {

                        if (highScores[i] > highScores[i - 1])

                        {

                            int tempScore = highScores[i - 1];

                            String tempName = highScoreNames[i - 1];

                            highScores[i - 1] = highScores[i];

                            highScoreNames[i - 1] = highScoreNames[i];

                            highScores[i] = tempScore;

                            highScoreNames[i] = tempName;

                        }

                    }

                }

                // Scores are saved before the upload starts, so the table is kept even if the
                // upload fails.
                saveScores();

                state = STATE_UPLOAD;

                Display.getDisplay(FoxMIDlet.instance).setCurrent(this);

                repaint();

            }

            else if (c == nameCancelCommand)

            {

                // Cancel leaves the stored table untouched.
                playerName = "___";

                state = STATE_MAIN_MENU;

                Display.getDisplay(FoxMIDlet.instance).setCurrent(this);

                repaint();

            }

        }

    }

    /**
     * Returns null instead of throwing when the resource is missing or unreadable; the error is
     * only printed, and the caller's field stays null.
     */
    public static Image loadImage(String path)
    {

        Image image = null;

        try
        {

            image = Image.createImage(path);

        }
        catch (Exception ex)
        {

            ex.printStackTrace();

        }

        return image;

    }

    /**
     * Removes the whole "FOX" store; when the store does not exist the exception is printed and
     * ignored, which lets saveScores call this unconditionally.
     */
    public void deleteSavedScores()
    {

        try
        {

            RecordStore.deleteRecordStore("FOX");

        }
        catch (RecordStoreException e)
        {

            e.printStackTrace();

        }

    }

    /**
     * Draws the prebuilt sky, then moves each cloud layer left by its index plus one, so layer 2
     * moves 3 pixels per frame and the layers drift at different speeds. A layer at or left of -48
     * jumps back to 130, beyond the right edge. Example: layer 0 starting at 130 reaches -48 after
     * 178 frames and is reset on the 179th. Offsets change before drawing, so each frame draws the
     * new positions.
     */
    public void drawSky(Graphics g)
    {

        g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < cloudOffsets.length; i++)

        {

            if (cloudOffsets[i] > -48)

            {

                cloudOffsets[i] -= (i + 1);

            }
            else

            {

                cloudOffsets[i] = 130;

            }

        }

        g.drawImage(smallCloudsImage, cloudOffsets[0], 50,
                Graphics.TOP | Graphics.LEFT);

        g.drawImage(bigCloudsImage, cloudOffsets[1], 30,
                Graphics.TOP | Graphics.LEFT);

        g.drawImage(smallCloudsImage, cloudOffsets[2], 70,
                Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Draws each board by its type and advances its animation, then scrolls it up by scrollSpeed.
     * A board whose y has reached 0 or less is recycled instead. It gets a new random type and x,
     * and is placed 20 pixels below the current y of board i+1 (board 0 for board 8), the lowest
     * board at that moment because boards reach the top in order 8, 7, ..., 0.
     */
    public void drawBoards(Graphics g)

    {

        for (int i = 0; i < boards.length; i++)

        {

            switch (boards[i][2])

            {

            case 1:

                g.drawImage(boardImage, boards[i][0], boards[i][1],
                        Graphics.TOP | Graphics.LEFT);

                break;

            // Spring: a still image until column 4 is set, then three 29-pixel frames from the
            // strip, one per call; frame and flag then reset so the spring can fire again.
            case 2:

                if (boards[i][4] == 0)

                {

                    g.drawImage(springBoardSingleImage, boards[i][0],
                            boards[i][1], Graphics.TOP | Graphics.LEFT);

                }
                else

                {

                    drawImageClipped(g, springBoardImage, boards[i][0],
                            boards[i][1], 29 * boards[i][3], 0, 29, 8);

                    boards[i][3]++;

                    if (boards[i][3] == 3)

                    {

                        boards[i][3] = 0;

                        boards[i][4] = 0;

                    }

                }

                break;

            // Grass: frames 0, 1 and 2 show in turn, one per call, but only while column 4 is set
            // and frameCounter is at least 3. Once the frame reaches 3, the last cell (offset 60)
            // stays drawn.
            case 3:

                if (boards[i][3] == 3)

                {

                    drawImageClipped(g, grassBoardImage, boards[i][0],
                            boards[i][1], 30 * 2, 0, 30, 22);

                }
                else if (boards[i][4] != 0 && frameCounter >= 3)

                {

                    drawImageClipped(g, grassBoardImage, boards[i][0],
                            boards[i][1], 30 * boards[i][3], 0, 30, 22);

                    boards[i][3]++;

                }
                else

                {

                    g.drawImage(grassBoardSingleImage, boards[i][0],
                            boards[i][1], Graphics.TOP | Graphics.LEFT);

                }

                break;

            case 4:

                g.drawImage(nailBoardImage, boards[i][0], boards[i][1],
                        Graphics.TOP | Graphics.LEFT);

                break;

            // Scroll boards cycle through three 5-pixel-high rows of their strip on every call,
            // whether or not anything stands on them.
            case 5:

                drawImageClipped(g, scrollBoardImage, boards[i][0],
                        boards[i][1], 0, boards[i][3] * 5, 30, 5);

                boards[i][3] = boards[i][3] < 2 ? boards[i][3] + 1 : 0;

                break;

            case 6:

                drawImageClipped(g, rightScrollBoardImage, boards[i][0],
                        boards[i][1], 0, boards[i][3] * 5, 30, 5);

                boards[i][3] = boards[i][3] < 2 ? boards[i][3] + 1 : 0;

                break;

            default:

                break;

            }

            // Boards still below the top scroll up; a board at or above y 0 is recycled this frame
            // instead of moved.
            if (boards[i][1] > 0)

            {

                boards[i][1] -= scrollSpeed;

            }
            else

            {

                // The score rises only when board 0 or board 5 is recycled, because those are the
                // only indexes in 0..8 divisible by 5; a full cycle of nine recycles adds 2.
                sprite.counter = i % 5 == 0 ? sprite.counter + 1 : sprite.counter;

                // nextInt() % 50 lies in -49..49. The shift is kept only if the new x stays within
                // 5..85; otherwise x is unchanged. Example: x 80 with shift 10 would give 90, so x
                // stays 80.
                int shiftX = random.nextInt() % 50;

                // The absolute value of a remainder by 6 is 0..5, so the new type is 1..6 and any
                // board type, plain included, can appear.
                int type = Math.abs(random.nextInt() % 6) + 1;

                boards[i][0] = boards[i][0] + shiftX <= 85
                        && boards[i][0] + shiftX >= 5 ? boards[i][0] + shiftX
                        : boards[i][0];

                int nextIndex = i == 8 ? 0 : i + 1;

                boards[i][1] = boards[nextIndex][1] + 20;

                boards[i][2] = type;

                boards[i][3] = 0;

                boards[i][4] = 0;

            }

        }

        // frameCounter advances only while the static scrolling switch is on, so the grass
        // collapse waits for it.
        if (scrolling)

        {

            frameCounter++;

        }

    }

    /**
     * Fills the fixed 128 by 128 area rather than getWidth() by getHeight(), matching the 128 by
     * 128 clip used by the drawing helpers.
     */
    public void fillBackground(Graphics g, int c)

    {

        g.setColor(c);

        g.fillRect(0, 0, 128, 128);

    }

    /**
     * Draws one cell of a sprite sheet. The clip limits drawing to width by height at (x, y), and
     * shifting the sheet by the offsets puts sheet pixel (xOffset, yOffset) at (x, y). Example:
     * digit 3 from numberImage uses xOffset 21, so the sheet is drawn at x - 21. Afterwards the
     * clip is set to the whole 128 by 128 screen rather than restored to the caller's clip.
     */
    public static void drawImageClipped(Graphics g, Image loadedImage, int x,
            int y, int xOffset, int yOffset, int width, int height)

    {

        g.setClip(x, y, width, height);

        g.drawImage(loadedImage, x - xOffset, y - yOffset, g.TOP | g.LEFT);

        g.setClip(0, 0, 128, 128);

    }

    /**
     * Draws the string twice under different clips, so its top 8 rows get one color and the next 8
     * rows another, centered horizontally on xp. Glyph rows below those 16 are cut off, and the
     * clip ends as the full screen.
     */
    void drawHighlightText(Graphics g, String s, int xp, int yp)

    {

        g.setClip(0, yp, 128, 8);

        g.setColor(0xffb415);

        g.drawString(s, xp, yp, Graphics.TOP | Graphics.HCENTER);

        g.setClip(0, yp + 8, 128, 8);

        g.setColor(0xd98000);

        g.drawString(s, xp, yp, Graphics.TOP | Graphics.HCENTER);

        g.setClip(0, 0, 128, 128);

    }

    /**
     * Same two-band drawing as drawHighlightText, but with the caller's anchor instead of
     * top-centre.
     */
    void drawHighlightTextAligned(Graphics g, String s, int x, int y, int align)

    {

        g.setClip(0, y, 128, 8);

        g.setColor(0xffb415);

        g.drawString(s, x, y, align);

        g.setClip(0, y + 8, 128, 8);

        g.setColor(0xd98000);

        g.drawString(s, x, y, align);

        g.setClip(0, 0, 128, 128);

    }

    /**
     * Draws the sawtooth row, scrolls the wall strips up at the board speed, and finishes with the
     * top board image and the HUD. It must run after drawBoards so those stay on top of the
     * boards.
     */
    public void drawWalls(Graphics g)

    {

        // 25 tiles placed 5 pixels apart cover x 0 to 124.
        for (int i = 0; i < 25; i++)

        {

            g.drawImage(sawtoothImage, i * 5, 18, Graphics.TOP | Graphics.LEFT);

        }

        // Wrapping by 128 keeps wallScrollY in 1..128, and the second copy drawn one strip height
        // above fills the gap. Example: at 125 the copies sit at 125 and -3.
        wallScrollY -= scrollSpeed;

        wallScrollY = wallScrollY <= 0 ? wallScrollY + 128 : wallScrollY;

        g.drawImage(leftWallImage, 0, wallScrollY, Graphics.TOP | Graphics.LEFT);

        g.drawImage(leftWallImage, 0, wallScrollY - leftWallImage.getHeight(),
                Graphics.TOP | Graphics.LEFT);

        g.drawImage(rightWallImage, 123, wallScrollY, Graphics.TOP
                | Graphics.LEFT);

        g.drawImage(rightWallImage, 123, wallScrollY
                - leftWallImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        g.drawImage(topBoardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        drawHud(g);

    }

    /**
     * Builds a result form that compares the floor count in sprite.counter with two slots of
     * highScores chosen by difficulty: the best record and fifth place. For difficulty 0 those are
     * slots 0 and 4. With the default table, 12 floors prints the Top5 message and offers Save,
     * while 10 floors offers only Back. It also clears gameRunning, so menus opened later return
     * to the main menu.
     */
    public void showGameResult()

    {

        gameRunning = 0;

        spareFlag = false;

        newHighScore = false;

        int startIndex = 0;

        int endIndex = 0;

        resultForm = new Form("Game Result");

        switch (difficulty + 1)

        {

        case 1: // EASY

            startIndex = 0;

            endIndex = 4;

            break;

        case 2://NORMAL

            startIndex = 5;

            endIndex = 9;

            break;

        case 3: // HARD

            startIndex = 10;

            endIndex = 14;

            break;

        }

        int bestScore = highScores[startIndex];

        int top5Score = highScores[endIndex];

        resultForm.append("You reached " + sprite.counter + " floors\n"
                + "The record is" + bestScore + " floors\n");

        if (sprite.counter > bestScore)

        {

            resultForm.append("Congratulations!\n"
                    + "You broke the best record.\n");

        }
        else if (sprite.counter > top5Score)

        {

            resultForm.append("It is a little far away from the best record. \n"
                    + "Come on!\n" + "You came into Top5\n");

        }
        else

        {

            resultForm.append("It is a little far away from the best record. \n"
                    + "Come on!\n");

        }

        if (sprite.counter > top5Score)

        {

            newHighScore = true;

            resultSaveCommand = new Command("Save", Command.SCREEN, 1);

            resultCancelCommand = new Command("Cancel", Command.SCREEN, 1);

            resultForm.addCommand(resultSaveCommand);

            resultForm.addCommand(resultCancelCommand);

        }
        else

        {

            resultCancelCommand = new Command("Back", Command.SCREEN, 1);

            resultForm.addCommand(resultCancelCommand);

        }

        resultForm.setCommandListener(this);

        display.setCurrent(resultForm);

    }

    /**
     * Loads the game-over image on first use and shows it for 14 calls. On the 15th call it draws
     * nothing, resets the count and switches to STATE_RESULT, so the next paint shows the result
     * form.
     */
    public void drawGameOver(Graphics g)

    {

        if (gameOverImage == null)

        {

            gameOverImage = loadImage("/images/gameOver.png");

        }

        gameOverFrames++;

        if (gameOverFrames < 15)

        {

            g.drawImage(gameOverImage, 64, 64, Graphics.HCENTER
                    | Graphics.VCENTER);

        }
        else

        {

            gameOverFrames = 0;

            state = STATE_RESULT;

        }

    }

    /**
     * Splits sprite.counter into thousands, hundreds, tens and units by integer division: 1234
     * gives 1, 2, 3, 4 and 56 gives 0, 0, 5, 6. Each digit selects a 7-pixel cell of numberImage,
     * drawn at x 83, 90, 97 and 104. One life icon is drawn per energy point, 3 pixels apart from
     * x 25.
     */
    public void drawHud(Graphics g)

    {

        scoreDigits[0] = sprite.counter / 1000;

        scoreDigits[1] = sprite.counter / 100 - (sprite.counter / 1000) * 10;

        scoreDigits[2] = sprite.counter / 10 - (sprite.counter / 100) * 10;

        scoreDigits[3] = sprite.counter % 10;

        for (int i = 0; i < sprite.energy; i++)

        {

            g.drawImage(lifeImage, 25 + 3 * i, 5, Graphics.TOP | Graphics.LEFT);

        }

        for (int i = 0; i < scoreDigits.length; i++)

        {

            drawImageClipped(g, numberImage, 83 + 7 * i, 5,
                    7 * scoreDigits[i], 0, 7, 8);

        }

    }

    /**
     * Reloads the table from storage first, so the form shows the saved scores, or the built-in
     * defaults when nothing is stored. It lists ranks 1 to 5 and hands the display to the form.
     */
    public void showTop5()

    {

        loadScores();

        top5Form = new Form("Top--5");

        top5BackCommand = new Command("Back", Command.SCREEN, 1);

        for (int i = 1; i <= 5; i++)

        {

            top5Form.append(" " + i + " : " + highScoreNames[i - 1] + "----"
                    + highScores[i - 1] + "\n");

        }

        top5Form.addCommand(top5BackCommand);

        top5Form.setCommandListener(this);

        display.setCurrent(top5Form);

        paintEnabled = false;

    }

    /**
     * Each call widens the filled bars by one step. Steps 0 to 12 are drawn; at step 13, 5 *
     * fadeStep reaches 65, so the step resets and FoxMIDlet.exitApp ends the application.
     */
    public void drawFadeOut(Graphics g)

    {

        g.setColor(0x556174);

        if (5 * fadeStep < 64)

        {

            g.fillRect(0, 0, 5 * fadeStep, 128);

            g.fillRect(0, 0, 128, 6 * fadeStep);

            g.fillRect(64 - 5 * fadeStep, 0, 5 * fadeStep, 128);

            g.fillRect(0, 128 - 5 * fadeStep, 128, 5 * fadeStep);

        }
        else

        {

            fadeStep = 0;

            FoxMIDlet.exitApp();

        }

        fadeStep++;

    }

    /**
     * Grows a centered rectangle by 10 pixels per frame in both directions; step 5 gives a 50 by
     * 50 box at (39, 39). When the size would reach 130 (step 13), the logo is released, the steps
     * reset and play begins. gameRunning is set on every call so menus know a game is in progress.
     */
    public void drawZoomIn(Graphics g)

    {

        gameRunning = 1;

        g.setColor(0x556174);

        if (10 * zoomStepX < 128 && 10 * zoomStepY < 128)

        {

            g.fillRect(64 - 10 * (zoomStepX) / 2, 64 - 10 * (zoomStepY) / 2,
                    10 * (zoomStepX), 10 * (zoomStepY));

        }
        else

        {

            logoImage = null;

            System.gc();

            zoomStepX = 0;

            zoomStepY = 0;

            state = STATE_PLAY;

            return;

        }

        zoomStepX++;

        zoomStepY++;

    }

    /**
     * Draws values without replacement from a Vector copy, so the result is a random permutation
     * of the same nine values. The absolute remainder gives an index from 0 to size - 1, and
     * parseInt of toString turns the stored Integer back into an int.
     */
    public void shuffleBoardXs()

    {

        Vector remainingXs = new Vector();

        for (int i = 0; i < boardXs.length; i++)

        {

            remainingXs.addElement(new Integer(boardXs[i]));

        }

        int index = 0;

        for (int i = 0; i < boardXs.length; i++)

        {

            index = Math.abs(random.nextInt() % remainingXs.size());

            boardXs[i] = Integer.parseInt(remainingXs.elementAt(index)
                    .toString());

            remainingXs.removeElementAt(index);

        }

    }

    /**
     * Resets all nine boards to the plain type with cleared animation, stacked 20 pixels apart
     * from y 256 (board 0) up to y 96 (board 8). Board 6 is fixed at x 50, and startGame places
     * the sprite at that board's x.
     */
    public void initBoards()

    {

        shuffleBoardXs();

        for (int i = 0; i < boardXs.length; i++)
        {

            boards[i][0] = i != 6 ? boardXs[i] : 50;

            boards[i][1] = 256 - 20 * i;

            boards[i][2] = 1;

            boards[i][3] = 0;

            boards[i][4] = 0;

        }

    }

    /**
     * Requires initBoards first, since the start x is read from board 6, so the sprite always
     * starts at x 50, y 60. The score is reset to 0 and energy to 12, and drawHud draws one icon
     * per energy point.
     */
    public void startGame()

    {

        sprite.x = boards[boards.length - 3][0];

        sprite.y = 60;

        sprite.counter = 0;

        sprite.energy = 12;

    }

    /**
     * Seeds the default high-score table and loads every image resource through loadImage. It then
     * builds three images at runtime: the 128 by 128 sky, from one tile drawn at each x with a
     * random vertical jitter, and the two 5 by 128 wall strips, tiled from the frame images every
     * 11 pixels.
     */
    private void loadImages() throws Exception

    {

        for (int i = 0; i < highScoreNames.length; i++)

        {

            highScoreNames[i] = "Acme";

            // Defaults descend 50, 40, 30, 20, 10, which keeps the table in the order the
            // insertion pass in commandAction expects.
            highScores[i] = 10 * (5 - i);

        }

        logoImage = loadImage("/images/bbmf.png");

        splashImage = loadImage("/images/splash.png");

        skyTileImage = loadImage("/images/sky.png");

        topBoardImage = loadImage("/images/topBoard.png");

        bigCloudsImage = loadImage("/images/cloudsBig.png");

        smallCloudsImage = loadImage("/images/cloudsSmall.png");

        sawtoothImage = loadImage("/images/sawtooth.png");

        frameImage = loadImage("/images/frame.png");

        rightFrameImage = loadImage("/images/framef.png");

        lifeImage = loadImage("/images/life.png");

        numberImage = loadImage("/images/number.png");

        boardImage = loadImage("/images/boardSingle.png");

        grassBoardSingleImage = loadImage("/images/grassboardSingle.png");

        grassBoardImage = loadImage("/images/grassboard.png");

        nailBoardImage = loadImage("/images/nailboard.png");

        springBoardSingleImage = loadImage("/images/springboardsingle.png");

        springBoardImage = loadImage("/images/springboard.png");

        scrollBoardImage = loadImage("/images/scrollboard.png");

        rightScrollBoardImage = loadImage("/images/scrollboardf.png");

        skyImage = Image.createImage(128, 128);

        Graphics skyGraphics = skyImage.getGraphics();

        leftWallImage = Image.createImage(5, 128);

        Graphics leftWallGraphics = leftWallImage.getGraphics();

        rightWallImage = Image.createImage(5, 128);

        Graphics rightWallGraphics = rightWallImage.getGraphics();

        int[] skyOffsets = new int[128];

        for (int i = 0; i < skyOffsets.length; i++)

        {

            // nextInt() % 3 can be negative, so each sky column is shifted by -2 to 2 pixels.
            skyOffsets[i] = random.nextInt() % 3;

        }

        for (int i = 0; i < 128; i++)

        {

            skyGraphics.drawImage(skyTileImage, i + 1, 1 + skyOffsets[i],
                    Graphics.TOP | Graphics.LEFT);

        }

        for (int i = 0; i < 128; i++)

        {

            leftWallGraphics.drawImage(frameImage, 0, 11 * i, Graphics.TOP
                    | Graphics.LEFT);

            rightWallGraphics.drawImage(rightFrameImage, 0, 11 * i,
                    Graphics.TOP | Graphics.LEFT);

        }

    }

    /**
     * Only the play, pause and upload-result states react to keys. In play, the arrows or 4 and 6
     * start moving the sprite, the right soft key or # pauses, and the left soft key opens the
     * game menu. These only change fields, and the next paint applies them.
     */
    public void keyPressed(int keyCode)

    {

        switch (state)

        {

        case STATE_PLAY:

            switch (keyCode)

            {

            case KEY_LEFT_ARROW:

            case '4':

                sprite.moving = true;

                sprite.direction = FoxSprite.DIRECTION_LEFT;

                break;

            case KEY_RIGHT_ARROW:

            case '6':

                sprite.moving = true;

                sprite.direction = FoxSprite.DIRECTION_RIGHT;

                break;

            case KEY_RIGHT_SOFT:

            case KEY_POUND:

                state = STATE_PAUSE;

                break;

            case KEY_LEFT_SOFT:

                state = STATE_GAME_MENU;

                break;

            }

            break;

        case STATE_PAUSE:

            switch (keyCode)

            {

            case KEY_RIGHT_SOFT:

            case KEY_POUND:

                state = STATE_PLAY;

                break;

            default:

                break;

            }

            break;

        case STATE_UPLOAD_RESULT:

            switch (keyCode)

            {

            case KEY_LEFT_SOFT:

            case KEY_RIGHT_SOFT:

            case KEY_FIRE:

                state = STATE_MAIN_MENU;

                break;

            }

            break;

        }

    }

    /**
     * During play, releasing any key stops movement, whichever key was held.
     */
    public void keyReleased(int keyCode)

    {

        if (state == STATE_PLAY)

        {

            sprite.moving = false;

        }

    }

    /**
     * Opens the "FOX" store, creating it if needed; on failure the error is printed and the field
     * keeps its previous value.
     */
    private void openRecordStore()

    {

        try
        {

            recordStore = RecordStore.openRecordStore("FOX", true);

        }
        catch (RecordStoreException e)

        {

            e.printStackTrace();

        }

    }

    /**
     * Each call is one frame of the current state, drawn after clearing the canvas to white. The
     * menu, help, about, settings, result, name and top-five states hand the display to another
     * screen. The other states draw on the canvas and may change state for the next frame.
     */
    protected void paint(Graphics g)

    {

        g.setColor(0xffffff);

        g.fillRect(0, 0, getWidth(), getHeight());

        switch (state)

        {

        case STATE_INTRO_LOGO:

            g.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);

            // The first frame only records the start time and requests another paint. The logo
            // stays until more than 2000 ms have passed, then its image is dropped before the
            // splash.
            if (firstIntroFrame)

            {

                firstIntroFrame = false;

                introStartTime = System.currentTimeMillis();

                repaint();

            }

            introNow = System.currentTimeMillis();

            if (introNow - introStartTime > 2000)

            {

                state = STATE_SPLASH;

                logoImage = null;

                System.gc();

                repaint();

            }

            break;

        case STATE_SPLASH:

            g.drawImage(splashImage, 64, 64, Graphics.HCENTER
                    | Graphics.VCENTER);

            if (firstSplashFrame)

            {

                firstSplashFrame = false;

                splashStartTime = System.currentTimeMillis();

                repaint();

            }

            splashNow = System.currentTimeMillis();

            if (splashNow - splashStartTime > 2000)

            {

                // After the splash, gameRunning is cleared so help and settings return to the main
                // menu.
                gameRunning = 0;

                state = STATE_MAIN_MENU;

                splashImage = null;

                System.gc();

                repaint();

            }

            break;

        case STATE_MAIN_MENU:

            // Restores the remembered selection before showing the reused list again.
            mainMenu.setSelectedIndex(mainMenuIndex, true);

            mainMenu.setCommandListener(this);

            display.setCurrent(mainMenu);

            break;

        case STATE_NEW_GAME:

            fillBackground(g, 0xffffff);

            drawZoomIn(g);

            break;

        case STATE_GAME_MENU:

            gameMenu.setSelectedIndex(gameMenuIndex, true);

            gameMenu.setCommandListener(this);

            display.setCurrent(gameMenu);

            break;

        case STATE_HELP:

            // A new help form and Back command are built on each visit, so helpBackCommand always
            // matches the form now shown, which commandAction compares by identity.
            helpForm = new Form("Help");

            helpForm.append(helpText);

            helpBackCommand = new Command("Back", Command.SCREEN, 1);

            helpForm.addCommand(helpBackCommand);

            helpForm.setCommandListener(this);

            display.setCurrent(helpForm);

            break;

        case STATE_SETTINGS:

            if (soundOn)

            {

                settingsList.setSelectedIndex(0, true);

            }
            else

            {

                settingsList.setSelectedIndex(1, true);

            }

            settingsList.setCommandListener(this);

            display.setCurrent(settingsList);

            break;

        case STATE_ABOUT:

            aboutForm = new Form("About");

            aboutForm.append(aboutText);

            aboutBackCommand = new Command("Back", Command.SCREEN, 1);

            aboutForm.addCommand(aboutBackCommand);

            aboutForm.setCommandListener(this);

            display.setCurrent(aboutForm);

            break;

        // ---------- RUN GAME ----------

        case STATE_PLAY:

            // When the sprite dies the stored scores are loaded before the game-over frames, so
            // showGameResult compares against the saved records. The early return also skips the
            // paintEnabled assignment at the end.
            if (!sprite.isAlive())

            {

                state = STATE_GAME_OVER;

                loadScores();

                return;

            }
            else

            {

                // Order matters: sky, then boards, then walls and HUD, with the sprite drawn last
                // on top. Each call also advances its own animation, so one paint moves the game
                // by one frame.
                drawSky(g);

                drawBoards(g);

                drawWalls(g);

                sprite.updateAndDraw(g, boards);

            }

            break;

        case STATE_GAME_OVER:

            drawGameOver(g);

            break;

        case STATE_UPLOAD_RESULT:

            g.setColor(0xffffff);

            g.fillRect(0, 0, 128, 128);

            g.setColor(0x000000);

            // The reply counts as success only if it starts with "OK", so the "ERROR!" text set on
            // failure shows as a failed upload.
            if (uploadResponse.substring(0, 2).equals("OK"))

            {

                g.drawString("Upload Success", 64, 64, Graphics.TOP
                        | Graphics.HCENTER);

            }
            else

            {

                g.drawString("Upload Fail", 64, 64, Graphics.TOP
                        | Graphics.HCENTER);

            }

            break;

        case STATE_RESULT:

            showGameResult();

            break;

        case STATE_SAVE_NAME:

            // The box takes at most four characters, and the Ok handler pads short names to four,
            // matching the four chars per name that loadScores reads back.
            nameBox = new TextBox("Player Save", "", 4,
                    TextField.EMAILADDR);

            nameOkCommand = new Command("Ok", Command.SCREEN, 0);

            nameCancelCommand = new Command("Cancel", Command.SCREEN, 1);

            nameBox.addCommand(nameOkCommand);

            nameBox.addCommand(nameCancelCommand);

            nameBox.setCommandListener(this);

            display.setCurrent(nameBox);

            break;

        case STATE_FADE_OUT:

            fillBackground(g, 0xffffff);

            drawFadeOut(g);

            break;

        case STATE_PAUSE:

            drawHighlightText(g, "Pause", 64, 64);

            break;

        case STATE_UPLOAD:

            g.setColor(0xffffff);

            g.fillRect(0, 0, 128, 128);

            g.setColor(0x000000);

            g.drawString("Upload...", 64, 64, Graphics.TOP
                    | Graphics.HCENTER);

            // The request thread starts only once per visit to this state, because uploadPending
            // blocks a second start while frames keep repainting. The query carries the player
            // name, floor count, a fixed kind of 0 and the difficulty.
            if (uploadPending)

            {

                uploadResponse = null;

                new Thread()

                {

                    public void run()

                    {

                        uploadScore("GameName=foxGoDown&PlayerName=" + playerName
                                + "&Score=" + sprite.counter + "&Kind=" + 0 + "&Goup="
                                + difficulty);

                    }

                }.start();

                uploadPending = false;

            }

            // The state holds until more than 50 frames have passed and the thread has stored a
            // reply; then both flags are reset for the next upload.
            uploadFrames++;

            if (uploadFrames > 50 && uploadResponse != null)

            {

                uploadFrames = 0;

                uploadPending = true;

                state = STATE_UPLOAD_RESULT;

            }

            break;

        case STATE_TOP5:

            showTop5();

            break;

        }

        paintEnabled = true;

    }

    /**
     * Runs on the background thread started by paint. It appends the query to scoreUrl and reads
     * the whole reply byte by byte, using the reported length when the server gives one and
     * reading to end of stream otherwise. The text is stored in uploadResponse only at the end, so
     * paint sees null until then. Each byte becomes one char, with no charset decoding.
     */
    public void uploadScore(String request)

    {

        String url = scoreUrl + request;

        HttpConnection httpConnection = null;

        DataInputStream dataInputStream = null;

        StringBuffer b = new StringBuffer();

        try
        {

            httpConnection = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE);

            dataInputStream = httpConnection.openDataInputStream();

            int ch;

            long len = httpConnection.getLength();

            // With a known length, at most len bytes are read, and a stream that ends early just
            // stops adding characters.
            if (len != -1)

            {

                for (int i = 0; i < len; i++)

                {

                    if ((ch = dataInputStream.read()) != -1)

                    {

                        b.append((char) ch);

                    }

                }

            }
            else

            {

                while ((ch = dataInputStream.read()) != -1)

                {

                    b.append((char) ch);

                }

            }

            dataInputStream.close();

        }
        catch (Exception e)

        {

            // Any failure while connecting or reading replaces partial text with "ERROR!", which
            // paint reports as a failed upload.
            b = new StringBuffer("ERROR!");

        }
        finally

        {

            // Each close has its own try, so a failure closing the connection still lets the
            // stream be closed.
            try
            {

                if (httpConnection != null)

                {

                    httpConnection.close();

                }

            }
            catch (Exception e)

            {

            }

            try
            {

                if (dataInputStream != null)

                {

                    dataInputStream.close();

                }

            }
            catch (Exception e)

            {

                System.out.println(e.toString());

            }

        }

        uploadResponse = b.toString();

    }

    /**
     * Reads record 1 of the "FOX" store as five entries, each a 4-byte int score followed by four
     * 2-byte chars of name, 12 bytes per entry. If the record is missing, the exception is printed
     * and the current table is kept. If the data ends early, entries already read stay replaced
     * and the rest keep their old values.
     */
    public void loadScores()

    {

        openRecordStore();

        ByteArrayInputStream byteArrayInputStream = null;

        try
        {

            // Record ID 1 is the first record added to a new store, which is what saveScores
            // produces by deleting and recreating the store before adding its single record.
            byteArrayInputStream = new ByteArrayInputStream(recordStore
                    .getRecord(1));

        }
        catch (RecordStoreException e)

        {

            e.printStackTrace();

            closeRecordStore();

            return;

        }

        DataInputStream dataInputStream = new DataInputStream(
                byteArrayInputStream);

        char[] nameChars = new char[4];

        int i = 0;

        while (i < highScores.length)

        {

            try
            {

                highScores[i] = dataInputStream.readInt();

                nameChars[0] = dataInputStream.readChar();

                nameChars[1] = dataInputStream.readChar();

                nameChars[2] = dataInputStream.readChar();

                nameChars[3] = dataInputStream.readChar();

                highScoreNames[i] = String.valueOf(nameChars);

                i++;

            }
            catch (IOException e)

            {

                e.printStackTrace();

                closeRecordStore();

                return;

            }

        }

        closeRecordStore();

        try
        {

            dataInputStream.close();

            byteArrayInputStream.close();

        }
        catch (IOException e)

        {

            e.printStackTrace();

        }

    }

    /**
     * Rewrites the table as one record: it closes any open store, deletes it and opens a fresh
     * one, so the added record gets ID 1, which loadScores reads. Each entry is an int followed by
     * the name from writeChars at two bytes per char, so names must be exactly four characters for
     * loadScores to stay aligned. Returns false when a write, the add or a stream close fails, and
     * true after the store is closed.
     */
    public boolean saveScores()

    {

        closeRecordStore();

        deleteSavedScores();

        openRecordStore();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        DataOutputStream dataOutputStream = new DataOutputStream(
                byteArrayOutputStream);

        int i = 0;

        while (i < highScores.length)

        {

            try
            {

                dataOutputStream.writeInt(highScores[i]);

                dataOutputStream.writeChars(highScoreNames[i]);

                i++;

            }
            catch (IOException e)

            {

                e.printStackTrace();

                return false;

            }

        }

        byte[] data = byteArrayOutputStream.toByteArray();

        try
        {

            recordStore.addRecord(data, 0, data.length);

        }
        catch (RecordStoreException e)

        {

            e.printStackTrace();

            return false;

        }

        try
        {

            dataOutputStream.close();

            byteArrayOutputStream.close();

        }
        catch (IOException e)

        {

            e.printStackTrace();

            return false;

        }

        closeRecordStore();

        return true;

    }

}
