/*
 * Checks FoxSprite's rules by calling it directly on one canvas shared by the whole class, without
 * pressing keys. Before each test the fox sits at (50, 60), scrolling is off and every board is
 * reset to type 1 at a height starting at 500 and 20 lower per board, so only boards a test moves
 * close to the fox matter. hit() sets the board index and calls onHit as a collision would, and
 * updateAndDraw and drawBoards paint into an offscreen image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of play: what each board type does to the fox, the spikes, falling out, and the floor count. */
public class FoxSpriteTest
{

    /**
     * Launched once for the class; the static boards, scrolling flag and counter it uses are reset
     * per test instead.
     */
    static FoxCanvas canvas;

    FoxSprite fox;

    /**
     * An offscreen 128 by 128 image gives updateAndDraw and drawBoards something to paint on
     * without the display.
     */
    Graphics g = Image.createImage(128, 128).getGraphics();

    @BeforeClass
    public static void startPhone()
    {
        canvas = Phone.atMainMenu();
    }

    @Before
    public void newFox()
    {
        fox = new FoxSprite(canvas);
        fox.x = 50;
        fox.y = 60;
        FoxCanvas.scrolling = false;
        for (int i = 0; i < FoxCanvas.boards.length; i++)
        {
            // For example, board 3 becomes {0, 560, 1, 0, 0}.
            FoxCanvas.boards[i] = new int[] { 0, 500 + 20 * i, 1, 0, 0 };
        }
    }

    void hit(int board, int type)
    {
        fox.hitIndex = board;
        fox.onHit(type);
    }

    @Test
    public void eachBoardTypeActsOnceOnEnergyAndMovesTheFox()
    {
        fox.energy = 5;
        hit(0, 1);
        hit(0, 1);
        assertEquals("coins count once", 6, fox.energy);
        hit(1, 2);
        // The trampoline lifts the fox from 60 to 47, 13 pixels.
        assertEquals("trampoline throws the fox up", 47, fox.y);
        assertEquals(7, fox.energy);
        hit(2, 3);
        assertTrue(FoxCanvas.scrolling);
        assertEquals(8, fox.energy);
        // Setting element 3 of board 2 to 3 makes the next grass hit the collapse case asserted
        // below.
        FoxCanvas.boards[2][3] = 3;
        hit(2, 3);
        assertFalse("collapsed grass stops scrolling", FoxCanvas.scrolling);
        assertEquals(51, fox.y);
        hit(3, 4);
        hit(3, 4);
        // From 8, the nails take energy down to 5, and a second hit on the same board costs
        // nothing.
        assertEquals("nails cost once", 5, fox.energy);
        hit(4, 5);
        assertEquals(49, fox.x);
        hit(5, 6);
        hit(5, 6);
        // Board type 5 moves the fox left from 50 to 49, and each hit of type 6 moves it right, to
        // 50 and then 51.
        assertEquals("arrows push on every hit", 51, fox.x);
        assertEquals(7, fox.energy);
        fox.energy = 12;
        hit(6, 1);
        assertEquals("energy stays at most 12", 12, fox.energy);
        fox.y = 30;
        hit(7, 2);
        assertEquals("a trampoline near the top throws onto the spikes", 16, fox.y);
        assertEquals(8, fox.energy);
    }

    @Test
    public void foxFallsLandsAndRidesABoardAndTheSpikesCostEnergy()
    {
        fox.energy = 6;
        fox.updateAndDraw(g, FoxCanvas.boards);
        // With every board far below, one update drops the fox 3, from 60 to 63.
        assertEquals("falls with nothing below", 63, fox.y);
        FoxCanvas.boards[0] = new int[] { 50, 82, 1, 0, 0 };
        fox.updateAndDraw(g, FoxCanvas.boards);
        // A coin board at (50, 82) catches the fox, which stays at 63 and gains one energy, 6 to
        // 7.
        assertEquals("lands on the coin board and rides it up", 63, fox.y);
        assertEquals(7, fox.energy);
        fox.y = 14;
        FoxCanvas.boards[0][1] = 30;
        fox.updateAndDraw(g, FoxCanvas.boards);
        // With the fox at 14 and its board at 30, one update takes energy from 7 to 3 and moves
        // the fox down to 22.
        assertEquals(3, fox.energy);
        assertEquals("the spikes drop the fox off the board", 22, fox.y);
    }

    @Test
    public void foxIsAliveWithEnergyAndAboveTheBottom()
    {
        fox.energy = 1;
        fox.y = 108;
        // Both limits hold: y 108 is alive and 109 is not, and 0 energy is not alive at any
        // height.
        assertTrue(fox.isAlive());
        fox.y = 109;
        assertFalse(fox.isAlive());
        fox.y = 60;
        fox.energy = 0;
        assertFalse(fox.isAlive());
    }

    @Test
    public void boardLeavingTheTopReturnsBelowAndEveryFifthCountsAFloor()
    {
        FoxSprite.counter = 0;
        FoxCanvas.boards[1][1] = 0;
        int lowest = FoxCanvas.boards[2][1];
        // Board 1 at height 0 has left the top; it comes back 20 below board 2's height without
        // counting a floor, while board 5 leaving does count one.
        canvas.drawBoards(g);
        assertEquals(0, FoxSprite.counter);
        assertEquals(lowest + 20, FoxCanvas.boards[1][1]);
        FoxCanvas.boards[5][1] = 0;
        canvas.drawBoards(g);
        assertEquals(1, FoxSprite.counter);
    }

}
