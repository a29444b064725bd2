/*
 * A single shared controller drives a MIDP canvas. attach shows the canvas and starts one thread
 * in run, which paces the game at 40 ms per tick, advances the current stage, replays at most one
 * key from the previous frame per tick, then asks for a repaint and waits until paint clears
 * repainting. paint moves the frame's keys into keysPrevious, builds the stage from the scene when
 * none exists and draws it. Key codes map to seven action slots, 0 to 3 for directions, 4 and 5
 * for two actions and 6 for none, held in static pressed and held flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class CanvasController implements CommandListener, Runnable {

  // Set while text is being read; paint() does nothing meanwhile:

  public static boolean loading;

  // Cleared once a paint has finished:

  public static boolean repainting;

  // Instance of the singleton:

  public static final CanvasController INSTANCE = new CanvasController();

  // Internal state of things:

  public Canvas     canvas;
  public MIDlet     midlet;
  public Thread       thread;
  public RenderBox       stage;
  public       Rule pendingScene;
  public       Rule scene;
  public       int          screenWidth  = -1;
  public       int          screenHeight = -1;

  /**
   * Key codes pressed since the last paint; keys beyond 16 in one frame are dropped.
   */
  public final int[] keysPressed  = new int[16];
  /**
   * Filled by paint from keysPressed; run replays entries from replayIndex up to prevKeyCount.
   */
  public final int[] keysPrevious = new int[16];

  public       int          keyCount  = 0;
  public   int          prevKeyCount = 0;
  public   int          replayIndex  = 0;

  public static final ObjectList stringPool = new ObjectList(0);

  public static final ObjectList tokenCache = new ObjectList(0);

  public static final ObjectList imageCache = new ObjectList(0);

  public final static boolean[] actionPressed = new boolean[7];
  public final static boolean[] actionHeld    = new boolean[7];

  private CanvasController() {
  }

  public static final CanvasController getInstance() {

    return INSTANCE;

  }

  /**
   * The thread starts only on the first call, so a later attach just swaps the canvas and MIDlet
   * in use. An IllegalStateException from setting the listener is ignored.
   */
  public final void attach(final MIDlet midlet, final Canvas canvas) {

    this.canvas =
    canvas;
    this.midlet =
    midlet;

    Display.getDisplay(midlet).setCurrent(canvas);

    try {

      canvas.setCommandListener(this);

    }
    catch(final IllegalStateException ise) {
    }

    if(thread == null) {

      thread =
      new Thread(this);
      thread.start();

    }

  }

  // Run the collector up to four times, while it keeps freeing memory:

  public final void collectGarbage() {

    final Runtime r;
          long    free;

    r    = Runtime.getRuntime();
    free = 0L;

    // The condition reads free memory before each collection and stops once it no longer grows.
    // The first check compares against 0, so the first collection runs whenever any memory is
    // free.
    for(byte p = 4; p-- > 0 && free < (free = r.freeMemory());)
      System.gc();

  }

  /**
   * Always resets the key replay and the action flags. For a different scene, the old stage is
   * unfocused when its style value 131075 is nonzero, then dropped so the next paint rebuilds it.
   * Before the first paint has read the screen size, the scene waits in pendingScene.
   */
  public final void setScene(final Rule s) {

    prevKeyCount =
    replayIndex  = 0;

    clearFlags();

    if(s != scene) {

      if(stage != null)
        if(stage.style.get(131075) != 0)
          stage.unfocus();

      if(screenWidth == -1)
        pendingScene = s;
      else
        scene        = s;

      stage        = null;

      collectGarbage();

    }

  }

  /**
   * Pads the cache with nulls up to index p; with size 0 and p 2, three nulls are added and slot 2
   * then gets the image.
   */
  public final void cacheImage(final Image i, final int p) {

    if(p >= imageCache.size)
      for(int j = p - imageCache.size + 1; j-- > 0;)
        imageCache.add(null);

    imageCache.set(p, i);

  }

  /**
   * Indices past the end give null instead of throwing.
   */
  public final Image cachedImage(final int p) {

    if(p >= imageCache.size)
      return null;

    return (Image)imageCache.get(p);

  }

  public final void paint(final Graphics g) {

    try {

      // Copy and clear input information:

      System.arraycopy(keysPressed, 0, keysPrevious, 0, keysPressed.length);

      prevKeyCount =
      keyCount;
      keyCount     =
      0;

      if(loading)
        return;

      // On the first paint read the screen size and install any pending
      // scene:

      if(screenWidth == -1) {

        // Only the first paint reads the size; screenWidth stays -1 until then, which is what
        // routes setScene to pendingScene.
        screenWidth  = canvas.getWidth();
        screenHeight = canvas.getHeight();

        g.setColor(0xFFD0D0FF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if(pendingScene != null) {

          scene        = pendingScene;
          pendingScene = null;

        }

      }

      if(stage == null)
        if(scene == null) {

          g.setColor(0xFFD0D0FF);
          g.fillRect(0, 0, screenWidth, screenHeight);

          return;

        }
        else {

          // The root sprite is set to cover the whole screen before the children are laid out.
          stage =
          RenderBox.createRender(scene, null);
          stage.refreshTree();

          final Sprite d;

          (d = stage.saveState()).x = 0;
          d.y = 0;
          d.width             = screenWidth;
          d.height            = screenHeight;

          d.update();

          stage.layoutChildren();

          if(stage.style.get(131075) != 0)
            stage.focus();

        }

      // The stage is drawn only while its style value 131074 is nonzero.
      if(stage.style.get(131074) != 0)
        RenderBox.paintNode(g, stage, 0, 0);

      return;

    }
    catch(final Exception e) {
      // A failure to paint is reported, as RenderBox.paintContent reports one inside the tree.
      System.err.println("paint failure: " + e);
    }
    finally {

      // Cleared on every exit, including the early returns and failures, because run waits for
      // this before its next cycle.
      repainting = false;

    }

  }

  public final void keyPressed(final int key) {

    if(keyCount < keysPressed.length)
      keysPressed[keyCount++] = key;

    pressAction(toGameAction(key));

  }

  public final void keyReleased(final int key) {

    releaseAction(toGameAction(key));

  }

  public void run() {

    try {

      int    ctc = 0, tdelta;
      int    ticks, fps;
      int    p;
      long   ct;
      long   t;
      int    c;

      final int[] tc;

      tc =
      new int[0x80];

      // Every slot starts at 100 ms, so the frame rate begins at 128000 / 12800 = 10 and moves
      // toward the measured rate over 128 frames.
      for(int j = 0; j < tc.length; j++)
        tc[j] = 100;

      p     =
      0;

      t = System.currentTimeMillis();

      if(canvas != null) {

        canvas.repaint();
        canvas.serviceRepaints();

      }

      while(true) {

        // Wait as required and/or update everything:

        ticks = 1;
        t     = (ct = t);
        t     = System.currentTimeMillis();
        // The last cycle's time includes its sleep, which is added back, so that only the time
        // spent working counts against the 40 ms.
        ctc   = 40 - (int)(t - ct) + Math.max(ctc, 0);

        if(!canvas.isShown()) {

          try {

            while(!canvas.isShown())
              Thread.currentThread().sleep(250);

          }
          catch(final InterruptedException ie) {
          }

          // The time spent waiting while hidden is added to ct, so it does not count as frame
          // time.
          ct -= t;
          t   = System.currentTimeMillis();
          ct += t;

        }

        // Ring buffer of the last 128 frame times; the mask wraps p from 127 back to 0.
        tc[p] =
        (int)(t - ct);
        p     =
        0x7F & (p + 1);

        tdelta = 0;

        for(int j = 0; j < tc.length; j++)
          tdelta += tc[j];

        // fps is 1000 divided by the average frame time, and c is its hundredths. A total of 5120
        // ms, or 40 ms a frame, gives fps 25 and c 2500 - 2500 = 0.
        fps  = 128000
             / tdelta;
        c    = 12800000
             / tdelta
             - 100 * fps;

        (new StringBuffer("00")).append(Integer.toString(c));

        // Ahead of schedule, the thread sleeps the rest of the 40 ms. Behind it, one tick runs per
        // full 40 ms elapsed plus one, so 95 ms gives 3 ticks.
        if(ctc > 0)
          Thread.currentThread().sleep(ctc);
        else
          ticks =
          1 + (int)(t - ct)
            / 40;

        // Each tick advances the stage while style value 131073 is nonzero and, while 131072 is
        // nonzero, hands it at most one recorded key. The second null check covers stage having
        // been cleared by setScene during tick.
        while(ticks-- > 0)
          if(stage != null) {

            if(stage.style.get(131073) != 0)
              stage.tick();

            if(stage != null)
              if(stage.style.get(131072) != 0)
                if(replayIndex < prevKeyCount) {

                  stage.handleKey(keysPrevious[replayIndex]);

                  replayIndex++;

                }

          }

        // Keys not replayed by the end of the ticks are dropped.
        prevKeyCount =
        (replayIndex = 0);

        if(canvas != null) {

          repainting =
          true;

          canvas.repaint();
          canvas.serviceRepaints();

          // Polls every 10 ms until paint's finally block clears repainting; no notify call ends
          // the wait.
          synchronized(this) {

            while(repainting)
              this.wait(10);

          }

        }

      }

    }
    catch(final Exception re) {

      re.printStackTrace();

      return;

    }

  }

  public final boolean matchesKey(final int key, final int code) {

    return matchesKeyCode(key, code);

  }

  /**
   * The high bits of code choose the test. 0x03xx matches any positive key. 0x00xx matches a
   * direction: low byte 0 for any direction, or 1 to 4 as counted below. 0x01xx matches action 4
   * or 5: low byte 0 for either, 1 for 4, 2 for 5. Other codes never match. For example, KEY_NUM4
   * against 0x0003 gives local 3 and matches.
   */
  public final static boolean matchesKeyCode(final int key, final int code) {

    int local;

    if((code & ~0xFF) == 0x0300) {

      return key > 0;

    }
    else
      if((code & ~0xFF) == 0x0000) {

        local = 0;

        switch(key) {
        case -62: local = 4;
                  break;
        case -61: local = 3;
                  break;
        case -60: local = 2;
                  break;
        case -59: local = 1;
                  break;
        // Fall-through counts upward: 6 gives 4, 4 gives 3, 8 gives 2 and 2 gives 1.
        case Canvas.KEY_NUM6: local++;
        case Canvas.KEY_NUM4: local++;
        case Canvas.KEY_NUM8: local++;
        case Canvas.KEY_NUM2: local++;
                  break;
        }

        if((code & 0x00FF) == 0)
          return local != 0;

        if(local == (code & 0x00FF))
          return true;

        return false;

      }
      else
        if((code & ~0xFF) == 0x0100) {

          local = keyToAction(key);

          if(local == 4 && ((code & 0x00FF) == 0 || (code & 0x00FF) == 1)
             || local == 5 && ((code & 0x00FF) == 0 || (code & 0x00FF) == 2))
            return true;

          return false;

        }

    return false;

  }

  public final boolean[] heldFlags() {

    return actionHeld;

  }

  public final boolean[] pressedFlags() {

    return actionPressed;

  }

  public final void clearFlags() {

    for(int i = 0; i < actionHeld.length; i++)
      actionHeld[i]    =
      actionPressed[i] = false;

  }

  // CommandListener method:

  public final void commandAction(final Command cmd, final Displayable         d) {

    System.out.println("commandAction");

    System.out.println("Pri = " + cmd.getPriority() + " -> " + (cmd.getPriority() == 1 ? -6 : -7));

    // Priority 1 maps to the code that keyToAction turns into action 5; any other priority maps to
    // the one for action 4.
    keyPressed(cmd.getPriority() == 1 ? -268435455 : -268435456);

  }

  /**
   * Negative slots are ignored; slot 6, no action, still clears the direction holds.
   */
  private static void pressAction(int k) {

    if(k < 0)
      return;

    // Only one of the four direction actions stays held. actionPressed stays set until clearFlags.
    for(int i = 0; i < 4; i++)
      actionHeld[i] = false;

    actionPressed[k] =
    actionHeld[k] = true;

  }

  private static void releaseAction(final int k) {

    if(k < 0)
      return;

    // Releasing a key clears only the held flag.
    actionHeld[k] = false;

  }

  private final int toGameAction(final int key) {

    int rv;

    if((rv = keyToAction(key)) != 6) // otherwise fall back to the canvas' game actions
      return rv;

    switch(canvas.getGameAction(key)) {
    case Canvas.UP:     return 0;
    case Canvas.LEFT:   return 2;
    case Canvas.RIGHT:  return 3;
    case Canvas.DOWN:   return 1;
    case Canvas.FIRE:
    case Canvas.GAME_A: return 4;
    case Canvas.GAME_B:
    case Canvas.GAME_C: return 5;
    default:            return 6;
    }

  }

  /**
   * Checks the two command codes first, then the pairs in LookupTables.keyActions from the last
   * pair backward, so a later pair wins for a repeated key. Last comes the key's absolute value:
   * -61, if not listed there, becomes 61 and action 2.
   */
  private static int keyToAction(final int key) {

    if(key == -268435456)
      return 4;

    if(key == -268435455)
      return 5;

    for(int i = LookupTables.keyActions.length - 2; i >= 0; i -= 2)
      if(key == LookupTables.keyActions[i])
        return LookupTables.keyActions[i + 1];

    int rv;

    rv = key;

    if(rv < 0) {

      rv = -rv;

    }

    System.out.println("SI " + rv);

    switch(rv) {
    case 1:            return 4;
    case 4:            return 5;
    case 0x1A:         return 4;
    case 59:           return 0;
    case 60:           return 1;
    case 61:           return 2;
    case 62:           return 3;
    }

    return 6;

  }

}
