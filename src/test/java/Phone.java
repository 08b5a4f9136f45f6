/*
 * Launches FoxMIDlet in MicroEmulator's Headless runner and then drives it only through the
 * emulated device: button presses go into the device's input method, and the current screen is
 * read from the MIDlet's Display. start, atMainMenu and playing build on one another, each leaving
 * the game one step further on. Every step that waits on the game's own thread uses waitFor, which
 * polls every 20 ms for up to 15 s and fails the test on timeout. Private fields of the canvas and
 * the sprite are read by reflection.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/** Starts FoxMIDlet the way the emulator does, in MicroEmulator's Headless runner, and presses its keys. */
class Phone
{

    static FoxCanvas start()
    {
        // Remembering the old instance keeps waitFor from accepting the previous test's MIDlet.
        FoxMIDlet previous = FoxMIDlet.instance;
        Headless.main(new String[] { "--usesystemclassloader", "FoxMIDlet" });
        // Waits for both a new instance and its canvas on screen.
        waitFor(() -> FoxMIDlet.instance != previous && current() instanceof FoxCanvas);
        return (FoxCanvas) current();
    }

    static FoxCanvas atMainMenu()
    {
        FoxCanvas canvas = start();
        waitFor(() -> current() == canvas.mainMenu);
        return canvas;
    }

    static FoxCanvas playing()
    {
        FoxCanvas canvas = atMainMenu();
        choose(canvas.mainMenu, 0);
        waitFor(() -> state(canvas) == FoxCanvas.STATE_PLAY);
        return canvas;
    }

    /** Pauses, takes the fox's energy with the floor count set, and resumes: the game ends. */
    static void endGame(FoxCanvas canvas, int floors)
    {
        press("POUND");
        waitFor(() -> state(canvas) == FoxCanvas.STATE_PAUSE);
        // Changed while paused, so the game only sees the floor count and the empty energy once
        // play resumes.
        FoxSprite.counter = floors;
        canvas.sprite.energy = 0;
        press("POUND");
        waitFor(() -> current() == canvas.resultForm);
    }

    /** Ends a game above the fifth score, presses Save, types the name and presses Ok. */
    static void saveHighScore(FoxCanvas canvas, int floors, String name)
    {
        endGame(canvas, floors);
        // For a score that makes the five, the right soft key on the result form opens the name
        // box.
        press("SOFT2");
        waitFor(() -> current() == canvas.nameBox);
        canvas.nameBox.setString(name);
        press("SOFT2");
    }

    static Displayable current()
    {
        return Display.getDisplay(FoxMIDlet.instance).getCurrent();
    }

    static void choose(List list, int index)
    {
        waitFor(() -> current() == list);
        // The index is selected first; SELECT then acts on that element.
        list.setSelectedIndex(index, true);
        press("SELECT");
    }

    static void press(String buttonName)
    {
        down(buttonName);
        up(buttonName);
    }

    static void down(String buttonName)
    {
        // The button alone names the key, so no character is sent with it.
        inputMethod().buttonPressed(button(buttonName), '\0');
    }

    static void up(String buttonName)
    {
        inputMethod().buttonReleased(button(buttonName), '\0');
    }

    private static J2SEInputMethod inputMethod()
    {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name)
    {
        // Linear search of the device's buttons by name; an unknown name fails the test with an
        // AssertionError.
        for (Object button : DeviceFactory.getDevice().getButtons())
        {
            if (((J2SEButton) button).getName().equals(name))
            {
                return (J2SEButton) button;
            }
        }
        throw new AssertionError("no button " + name);
    }

    static int state(FoxCanvas canvas)
    {
        // Reads the canvas's private int state field, unboxed from Integer.
        return (Integer) field(canvas, "state");
    }

    static Object field(Object owner, String name)
    {
        try
        {
            // getDeclaredField finds only fields declared on the object's own runtime class, not
            // inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 15000;
        // Stops as soon as the condition holds or 15 s have passed.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition that becomes true right at the deadline
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

}
