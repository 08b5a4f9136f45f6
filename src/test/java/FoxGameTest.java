/*
 * Drives the whole game through the emulated phone, one player-facing feature per test, pressing
 * keys and choosing list items as a player would. Each test gets a newly launched MIDlet from
 * Phone, so no canvas carries over between tests. Every check that depends on the game's own
 * thread goes through Phone.waitFor, which polls until the canvas state or the current Displayable
 * matches. The canvas state is read by reflection, and some tests also write shared static data
 * such as FoxCanvas.boards and FoxSprite.counter directly.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** What a player does in the game, one test each, on a newly started game. */
public class FoxGameTest
{

    /**
     * Assigned at the start of each test from Phone.start, atMainMenu or playing; the lambdas
     * below read it through this field.
     */
    FoxCanvas canvas;

    @Test
    public void startShowsLogoThenSplashThenMainMenu() throws MIDletStateChangeException
    {
        // Taken before the launch, so startup time also counts toward the logo's time on screen.
        long start = System.currentTimeMillis();
        canvas = Phone.start();
        assertEquals(FoxCanvas.STATE_INTRO_LOGO, Phone.state(canvas));
        assertNotNull(canvas.logoImage);
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_SPLASH);
        long splash = System.currentTimeMillis();
        // The logo must last at least 2000 ms before the splash state appears.
        assertTrue(splash - start >= 2000);
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
        // Measured from when polling first saw the splash state, which can be up to one 20 ms poll
        // after it began.
        assertTrue(System.currentTimeMillis() - splash >= 1900);
        assertEquals("Main Menu", canvas.mainMenu.getTitle());
        String[] items = { "New Game", "Setting", "Help", "About", "Hi-Score", "Exit" };
        assertEquals(items.length, canvas.mainMenu.size());
        for (int i = 0; i < items.length; i++)
        {
            assertEquals(items[i], canvas.mainMenu.getString(i));
        }
        // Pausing and restarting through the emulator's MIDletAccess, the way the phone would,
        // must end with the main menu current again within the 15 s wait.
        MIDletAccess platform = MIDletBridge.getMIDletAccess(FoxMIDlet.instance);
        platform.pauseApp();
        platform.startApp();
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void newGameZoomsInThenFoxLandsMovesWithKeysUntilTheGameResult()
    {
        canvas = Phone.atMainMenu();
        Phone.choose(canvas.mainMenu, 0);
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_NEW_GAME);
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_PLAY);
        // A new game starts the fox with 12 energy and the static floor counter at 0.
        assertEquals(12, canvas.sprite.energy);
        assertEquals(0, FoxSprite.counter);
        // Hit type 1 is the coin board in FoxSpriteTest; waiting for it means the fox has landed
        // before the keys are tried.
        Phone.waitFor(() -> canvas.sprite.hitType == 1);
        // Copied into a local so the lambda can capture it.
        int x = canvas.sprite.x;
        Phone.down("LEFT");
        Phone.waitFor(() -> canvas.sprite.x < x);
        Phone.up("LEFT");
        // Waiting for moving to clear gives a settled start position for the rightward check.
        Phone.waitFor(() -> !canvas.sprite.moving);
        int left = canvas.sprite.x;
        // The number key 6 moves the fox right, as LEFT moved it left.
        Phone.down("6");
        Phone.waitFor(() -> canvas.sprite.x > left);
        Phone.up("6");
        // Ends the game with 3 floors; the result text must begin with that count.
        Phone.endGame(canvas, 3);
        assertEquals("Game Result", canvas.resultForm.getTitle());
        assertTrue(text(canvas.resultForm, 0).startsWith("You reached 3 floors\n"));
        // With 3 floors, below the lowest default score of 10, the right soft key goes back to the
        // main menu; in Phone.saveHighScore the same key opens the name box for a score of 35.
        Phone.press("SOFT2");
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void poundOrRightSoftKeyPausesAndResumes()
    {
        canvas = Phone.playing();
        // The pound key and the right soft key each toggle between play and pause.
        Phone.press("POUND");
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_PAUSE);
        Phone.press("POUND");
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_PLAY);
        Phone.press("SOFT2");
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_PAUSE);
        Phone.press("SOFT2");
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_PLAY);
    }

    @Test
    public void leftSoftKeyOpensTheGameMenuAndEachItemDoesItsJob()
    {
        canvas = Phone.playing();
        Phone.press("SOFT1");
        // Game menu item 0 resumes play; items 1 to 3 open settings, help and the main menu.
        Phone.choose(canvas.gameMenu, 0);
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_PLAY);
        Phone.press("SOFT1");
        Phone.choose(canvas.gameMenu, 1);
        Phone.waitFor(() -> Phone.current() == canvas.settingsList);
        // The right soft key leaves settings, and the next choose waits until the game menu is
        // current again.
        Phone.press("SOFT2");
        Phone.choose(canvas.gameMenu, 2);
        Phone.waitFor(() -> Phone.current() == canvas.helpForm);
        assertEquals(FoxCanvas.helpText, text(canvas.helpForm, 0));
        Phone.press("SOFT2");
        Phone.choose(canvas.gameMenu, 3);
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void soundSettingDecidesWhetherHitsStartThePlayers()
    {
        canvas = Phone.atMainMenu();
        // Settings item 1 turns sound off and item 0 turns it on; each choice returns to the main
        // menu.
        Phone.choose(canvas.mainMenu, 1);
        Phone.choose(canvas.settingsList, 1);
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
        assertFalse(coinStartsItsSound());
        Phone.choose(canvas.mainMenu, 1);
        Phone.choose(canvas.settingsList, 0);
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
        assertTrue(coinStartsItsSound());
    }

    /**
     * Builds a fresh sprite so it picks up the current sound setting, reads the first Player from
     * its private players array, and reports whether a coin hit changed that Player's state.
     */
    boolean coinStartsItsSound()
    {
        FoxSprite fox = new FoxSprite(canvas);
        Player coinSound = ((Player[]) Phone.field(fox, "players"))[0];
        int before = coinSound.getState();
        // Resets element 4 of board 0 to 0, the value FoxSpriteTest's fresh boards start with,
        // before the coin hit.
        FoxCanvas.boards[0][4] = 0;
        fox.hitIndex = 0;
        fox.onHit(1);
        // Any state change counts as started; with sound off the state must stay where it was.
        return coinSound.getState() != before;
    }

    @Test
    public void helpShowsTheHelpTextAndBackReturnsToTheMainMenu()
    {
        canvas = Phone.atMainMenu();
        Phone.choose(canvas.mainMenu, 2);
        Phone.waitFor(() -> Phone.current() == canvas.helpForm);
        assertEquals(FoxCanvas.helpText, text(canvas.helpForm, 0));
        Phone.press("SOFT2");
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void aboutShowsTheAboutTextAndBackReturns()
    {
        canvas = Phone.atMainMenu();
        Phone.choose(canvas.mainMenu, 3);
        Phone.waitFor(() -> Phone.current() == canvas.aboutForm);
        assertEquals(FoxCanvas.aboutText, text(canvas.aboutForm, 0));
        Phone.press("SOFT2");
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void hiScoreShowsTheFiveDefaultScoresBeforeAnythingIsSaved() throws RecordStoreException
    {
        canvas = Phone.atMainMenu();
        Phone.choose(canvas.mainMenu, 4);
        Phone.waitFor(() -> Phone.current() == canvas.top5Form);
        assertEquals("Top--5", canvas.top5Form.getTitle());
        for (int i = 0; i < 5; i++)
        {
            // Before anything is saved the five defaults are Acme with 50, 40, 30, 20 and 10; for
            // i = 2 the line is " 3 : Acme----30\n".
            assertEquals(" " + (i + 1) + " : Acme----" + (50 - 10 * i) + "\n", text(canvas.top5Form, i));
        }
        RecordStore.deleteRecordStore("FOX"); // fails while the empty store is left open
        Phone.press("SOFT2");
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
    }

    @Test
    public void highScoreIsSavedUnderAPaddedNameSortedIntoTheFiveAndStored()
    {
        canvas = Phone.playing();
        // 35 beats the fifth score of 10, so the result form offers Save; the empty name tests the
        // padding.
        Phone.saveHighScore(canvas, 35, "");
        Phone.waitFor(() -> Phone.state(canvas) == FoxCanvas.STATE_UPLOAD);
        assertEquals("Save", canvas.resultSaveCommand.getLabel());
        assertEquals("Cancel", canvas.resultCancelCommand.getLabel());
        // Player names are limited to 4 characters.
        assertEquals(4, canvas.nameBox.getMaxSize());
        // Blanking both arrays before loadScores makes the assertions read what was stored, not
        // what is still in memory.
        canvas.highScores = new int[5];
        canvas.highScoreNames = new String[5];
        canvas.loadScores();
        // 35 goes in between 40 and 30, and the old fifth score of 10 drops out.
        assertEquals("[50, 40, 35, 30, 20]", java.util.Arrays.toString(canvas.highScores));
        // The empty name is stored as four dashes.
        assertEquals("[Acme, Acme, ----, Acme, Acme]", java.util.Arrays.toString(canvas.highScoreNames));
    }

    @Test
    public void exitInTheMainMenuAndExitGameInTheGameMenuEndTheMidlet()
    {
        canvas = Phone.atMainMenu();
        // Main menu item 5 is Exit; the wait ends once the emulator's current MIDlet is no longer
        // this instance.
        Phone.choose(canvas.mainMenu, 5);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != FoxMIDlet.instance);
        // A fresh launch after the exit, to try Exit Game from the in-game menu too.
        canvas = Phone.playing();
        Phone.press("SOFT1");
        Phone.choose(canvas.gameMenu, 4);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != FoxMIDlet.instance);
        // After Exit Game the current MIDlet is not a FoxMIDlet at all.
        assertNotSame(FoxMIDlet.class, MIDletBridge.getCurrentMIDlet().getClass());
    }

    /**
     * Returns the text of one item of a form; the item must be a StringItem or the cast throws
     * ClassCastException.
     */
    static String text(Form form, int item)
    {
        return ((StringItem) form.get(item)).getText();
    }

}
