/*
 * Models the player fox, which falls onto boards, walks sideways, draws itself and gains or loses
 * energy. Each updateAndDraw call tests the fox against rows of hitPoints (board x, board y, hit
 * type). If there is no contact, the fox drops 3 pixels and is tested again. checkCollision stores
 * hitIndex and hitType as side effects, and onHit then reads them. onHit sets
 * FoxCanvas.boards[hitIndex][4] to 1, so each board's bonus or cost counts only once. Sounds come
 * from five MIDI players that are loaded once in the constructor.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//Description of hitType values:
//1. -1 - no hit
//2. 1  - coins (+1 energy)
//3. 2  - trampoline (be up, +1 energy)
//4. 3  - slippery ground (be scrolled faster)
//5. 4  - harmful ground (costs energy)
//6. 5  - hint arrow left (+1 energy  x--)
//7. 6  - hint arrow right (+1 energy  x++)


public class FoxSprite {
  public FoxSprite(FoxCanvas canvas) {
    foxImage = FoxCanvas.loadImage("/images/fox.png");
    sweatImage = FoxCanvas.loadImage("/images/sweat.png");
    this.canvas = canvas;

    // Loads /sound/0.mid through /sound/4.mid. A load that fails leaves its slot null, and
    // playSound skips null slots.
    for (int i = 0; i <= 4; i++) {
      try {
        InputStream is = getClass().getResourceAsStream("/sound/" + i + ".mid");
        players[i] = Manager.createPlayer(is, "audio/midi");
      } catch (IOException ioe) {
      } catch (MediaException me) {
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

    Image foxImage;
    Image sweatImage;
    int frame = 9;
  int direction;
    int sweatFrame = 0;
    int x = 0;
    int y = 0;
    FoxCanvas canvas;
    public boolean moving = false;
  /**
   * Maps a frame index to a column of the fox image. Columns are 18 px wide, so frame 9 selects
   * column 9, at source x 162.
   */
  int[] frameTable = {
    4, 5, 0, 1, 5, 3, 6, 8, 7, 9}; // sprite frame for each animation step
  int animIndex;
  /**
   * The two-step animation played after a trampoline hit, which sets animating in checkCollision.
   */
  int[] animFrames = {7, 7};
    boolean animating = false;
  /**
   * Increases in onHit stop at 12. isAlive fails once this drops to zero or below.
   */
  int energy = 12;

  public static final int DIRECTION_RIGHT = 1;
  public static final int DIRECTION_LEFT = 0;

    boolean visible = true;

  /**
   * FoxMIDlet reads this to shorten its repaint delay once it reaches 50.
   */
  static int counter = 0;
    static int penalty = 4;

  int hitType;
  int hitIndex;
  private Player[] players = new Player[5];


  /**
   * Copies the wide×high cell at (left, top) of img to (leftX, topY) through a clip rectangle. It
   * then resets the clip to the saved width and height at origin 0,0.
   */
  void drawClipped(Graphics gc, int leftX, int topY, Image img, int left,
                   int top, int wide, int high, int mirror) {
    int clipWidth = gc.getClipWidth();
    int clipHeight = gc.getClipHeight();

    if (mirror == 0) { // paint non-mirrored

      gc.setClip(leftX, topY, wide, high);
      gc.drawImage(img, leftX - left, topY - top, 0);
    }
    else if (mirror == 8192) { // paint mirrored horizontally, one column at a time

      // Destination column k shows source column left+wide-1-k. For example, with wide 18 and left
      // 0, column 0 shows source column 17.
      for (int k = 0; k < wide; k++) {
        gc.setClip(leftX + k, topY, 1, high);
        gc.drawImage(img, leftX + k - left - wide + k + 1, topY - top,
                     0);
      }
    }
    else if (mirror == 16384){

      // Destination row k shows source row top+high-1-k, which flips the cell vertically.
      for (int k = 0; k < high; k++) {
        gc.setClip(leftX, topY + k, wide, 1);
        gc.drawImage(img, leftX - left, topY + k * 2 - top - high + 1,
                     0);
      }
    }
    gc.setClip(0, 0, clipWidth, clipHeight);
  }

  public void updateAndDraw(Graphics gc, int[][] hitPoints) {

    // Contact at y above 16 runs onHit and lifts the fox by scrollSpeed to follow the scrolling
    // boards. Contact at y 16 or less costs penalty, blinks the fox and pushes it down 8.
    if (!checkCollision(hitPoints)) {
      visible = true;
      // Resetting hitType first means a second miss leaves it at -1.
      hitType  = -1;
      y += 3;
      if (checkCollision(hitPoints)) {
        if (y > 16) {
          onHit(hitType);
          y -= FoxCanvas.scrollSpeed;
        }
        else {
          playSound(1);
          visible = !visible;
          energy -= penalty; 
          y += 8;
        }
      }
    }
    else {
      if (y > 16) {
        onHit(hitType);
        y -= FoxCanvas.scrollSpeed;
      }
      else {
        playSound(1);
        visible = !visible;
        energy -= penalty;
        y += 8;
      }
    }


    if (moving) {
      // Horizontal step size
      int STEP_X = 4;
      if (direction == FoxSprite.DIRECTION_LEFT) {
        // Keeps x within 2 to 105. For example, x=4 moving left becomes 2.
        x = x - STEP_X > 2 ? x - STEP_X : 2;
      }
      else {
        x = x + STEP_X < 105 ? x + STEP_X : 105;
      }
    }
    else {
      frame = 9; // standing foxman
    }

      if (visible) {
        if (direction == FoxSprite.DIRECTION_RIGHT) {
          // An active animation overrides the walk frame when choosing the source column.
          FoxCanvas.drawImageClipped(gc, foxImage, x, y + 2, 18 * (animating? animFrames[animIndex] : frameTable[frame]), 0, 18, 18);
          // Sweat is drawn only while walking on a type 5 arrow when facing right, or on a type 6
          // arrow when facing left.
          if (frame != 9 && hitType == 5) { // draw sweat
            FoxCanvas.drawImageClipped(gc, sweatImage, x, y, 12 * sweatFrame, 0, 12, 9);
          }
        }
        else {
            drawClipped(gc, x, y + 2, foxImage, 18 * (animating? animFrames[animIndex] : frameTable[frame]), 0, 18, 18, 0x2000);
            if (frame != 9 && hitType == 6) { // draw mirrored sweat
               drawClipped(gc, x + 5, y, sweatImage, 12 * sweatFrame, 0, 12, 9, 0x2000);
            }
        }
      }
    if (moving) {
      // Both the pre-increment and the +1 apply. So 0 becomes 2, 2 becomes 4, 4 becomes 0, and the
      // standing value 9 also becomes 0. The walk cycle uses frameTable columns 4, 0 and 5.
      frame = ++frame >= 4 ? 0 : frame + 1; // frame increment at each update
    }

    // The same double increment makes sweatFrame alternate between 0 and 2, which gives source x 0
    // and 24.
    sweatFrame = ++sweatFrame == 3 ? 0 : sweatFrame + 1;

    if (animating) {
      animIndex++;
      if (animIndex == animFrames.length) {
        animIndex = 0;
        animating = false;
      }
    }
  }

  /**
   * Returns on the first matching row. The fox's feet at y+16 must lie in the band from board y +
   * minHeight to board y + maxHeight. For example, on Easy with a board at y 50, the feet must be
   * at 50 to 53, so y is 34 to 37. Type 4 boards always use the band 3 to 8.
   */
  boolean checkCollision(int[][] hitboxes) {
    int maxHeight = 0;
    int minHeight = 0;
    int foxWidth = 30;
    int hitBoxHeight = 16;

    // While moving, the fox overlaps when x+16 ≥ board x and x ≤ board x+31. While standing, it
    // overlaps when x+12 ≥ board x, with a left edge of x+6 facing right or x+4 facing left.
    int rightTestRightSide = moving ? x + foxWidth - 14 : x + foxWidth - 18;
    int leftTestRightSide = moving ? x + 0 : x + 6;

    int rightTestLeftSide = moving ? x + foxWidth - 14 : x + foxWidth - 18;
    int leftTestLeftSide = moving ? x + 0 : x + 4;

    for (int k = 0; k < hitboxes.length; k++) {

        if (hitboxes[k][2] == 4) { // type 4 uses its own hit box height
          maxHeight = 8;
          minHeight = 3;
        }
        else {
            switch (FoxCanvas.difficulty) {
              case 0: // if easy
                  maxHeight = 4; minHeight = 0; break;
              case 1: // if normal
                  maxHeight = 6; minHeight = 1; break;
              case 2: // if extreme
                  maxHeight = 7; minHeight = 2; break;
            }
        }

      if (direction == FoxSprite.DIRECTION_RIGHT) {
        if (
            rightTestRightSide >= hitboxes[k][0] &&
            leftTestRightSide <= hitboxes[k][0] + foxWidth + 1 &&
            y + hitBoxHeight >= hitboxes[k][1] + minHeight &&
            y + hitBoxHeight < hitboxes[k][1] + maxHeight
            ) {
          hitIndex = k;
          hitType = hitboxes[k][2];
          if (hitType == 2) {
            animating = true;
          }
          return true;
        }
      }
      else {
        if (
            rightTestLeftSide >= hitboxes[k][0] &&
            leftTestLeftSide <= hitboxes[k][0] + foxWidth + 1 &&
            y + hitBoxHeight >= hitboxes[k][1] + minHeight &&
            y + hitBoxHeight <= hitboxes[k][1] + maxHeight
            ) {
          hitIndex = k;
          hitType = hitboxes[k][2];
          if (hitType == 2) {
            animating = true;
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Uses hitIndex from the last successful checkCollision.
   */
  public void onHit(int hitType) {
    switch (hitType) {
      case 1: {  // coins on hit - if coin wasn't found before
       if (FoxCanvas.boards[hitIndex][4] == 0) {
           playSound(0);

           if (energy < 12)  { energy++; }

           FoxCanvas.boards[hitIndex][4] = 1; // coin has been found
        }
        break;
      }
      case 2: { // trampoline hit
          playSound(3);
          // The energy bonus applies only while the board's counted flag is still 0.
          if (energy < 12 && FoxCanvas.boards[hitIndex][4] == 0) { energy ++; }
          // When y is above 36 the fox jumps up 13. Otherwise it is pinned to y 16 and pays the
          // penalty; for example, y=30 becomes 16 and costs 4 energy.
          if (y - 20 > 16 ) {  y -= 13; }
          else { y -= y - 16; energy -= penalty; }  // Y-jump size
          FoxCanvas.boards[hitIndex][4] = 1;  // processed collision for this particular cell
        break;
      }
      case 3: { // slippery
        FoxCanvas.scrolling = true;
          if ( FoxCanvas.boards[hitIndex][4] == 0 ) {
           playSound(2);
           if (energy < 12) { energy++; }
           FoxCanvas.boards[hitIndex][4] = 1;
        }
          // A board whose column 3 equals 3 stops the scrolling, resets frameCounter and nudges
          // the fox down 4.
          if ( FoxCanvas.boards[hitIndex][3] == 3 ) {
           FoxCanvas.scrolling = false;
              FoxCanvas.frameCounter = 0;
              y += 4;
          }
        break;
      }
      case 4: { // harmful ground
        // The fox blinks on every contact, but energy drops by penalty-1 (3 at the default
        // penalty) only once per board.
        visible = !visible;
          if (FoxCanvas.boards[hitIndex][4] == 0) { // not counted before
            playSound(1);
            if (energy > 0) energy -= penalty - 1;
            FoxCanvas.boards[hitIndex][4] = 1;
          }
        break;
      }
      case 5: {
          if (FoxCanvas.boards[hitIndex][4] == 0) { // not counted before
            playSound(4);
            if (energy < 12) { energy++; }
            FoxCanvas.boards[hitIndex][4] = 1;
          }
          // Arrows nudge the fox 1 px per update. The left arrow stops at x 4; the right arrow in
          // case 6 stops at x 123.
          x = x > 4 ? x - 1 : x;
        break;
      }
      case 6: {
          if (FoxCanvas.boards[hitIndex][4] == 0) {
            playSound(4); // arrow sound
          if (energy < 12) { energy++; }
          FoxCanvas.boards[hitIndex][4] = 1;
          }
          x = x < 123 ? x + 1 : x;
        break;
      }
    }
  }

  public boolean isAlive() {
      // The fox is alive while its energy is positive and it has not fallen below y 108.
      return energy > 0 && y <= 108;
  }

  public void playSound(int n) {
      if (canvas.soundOn) {
          // A sound that is still playing is not restarted, so overlapping requests for it are
          // dropped.
          if (players[n] != null &&
              players[n].getState() != Player.STARTED) {
              try {
                  players[n].setLoopCount(1);
                  players[n].start();
              } catch (MediaException me) {
              } catch (Exception e) {
              }

          }
      }
  }

}
