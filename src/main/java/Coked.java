/*
 * MIDlet entry point that loads the game. startApp creates the GameCanvas once, attaches the
 * shared controller and, until loading has finished, installs a splash scene built from Rules
 * around cached image 0. run performs the loading: save data, an off-screen buffer the size of the
 * screen, the packed images in /i and the text in /t, reporting progress on the canvas. It then
 * calls BubbleGame.initRuntime on every run. loadImages and patchImage decode images stored
 * without their PNG end chunk.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Coked extends MIDlet implements Runnable {

  public final static CanvasController controller;

  static {

    controller = CanvasController.getInstance();

  }

  public        static GameCanvas screen;
  public        static boolean    loaded;

  // Trailing PNG IEND chunk, appended to each packed image:

  private final static byte[]     pngEnd = { 0, 0, 0, 0, (byte)0x49, (byte)0x45, (byte)0x4E, (byte)0x44, (byte)0xAE, (byte)0x42, (byte)0x60, (byte)0x82 };

  static {

    screen = null;
    loaded = false;

  }

  public Coked() {

    super();

    BubbleGame.midlet = this;

  }

  // Implement the abstract base:

  public final void startApp() {

    // The canvas is created on the first start only and kept across pause and resume.
    if(screen == null) {

      BubbleGame.canvas =
      screen            =
      new GameCanvas();

    }

    controller.attach(this, screen);

    // The splash scene is built only until loading has finished; if /splash.png cannot be read,
    // the MIDlet ends itself.
    if(!loaded)
      try {

        final Image splash;
              Rule  l0, l1, l2, l3, l4;

        splash = Image.createImage("/splash.png");

        controller.cacheImage(splash, 0);

        l0 = Rule.withValue(0, null);
        l0.attributes.set(0, 1).set(1, 1);

        l1 = Rule.owned(screen);
        l1.attributes.set(0, 1).set(1, 1).set(262144, 5);

        l2 = Rule.group(new Rule[] { l0, l1 }, screen);
        l2.attributes.set(
                           2, 1).set(   3, 1).set(  0, 3)
                     .set(131075, 1).set(131073, 1);

        l3 = Rule.owned((Resource)null);
        l3.attributes.set(2, 3).set(3, 3).set(65536, -1);

        l4 = Rule.sequence(
                            new Rule[] { l2, l3 },
                            screen
                          );
        l4.attributes.set(131075, 1).set(131073, 1);

        // Set before the first paint, so this scene waits in the controller's pendingScene.
        controller.setScene(l4);

      }
      catch(final IOException ioe) {

        notifyDestroyed();

      }

  }

  public final void pauseApp() {
  }

  public final void destroyApp(final boolean unconditional)
  throws    MIDletStateChangeException {
  }

  /**
   * Loading runs only while loaded is false; initRuntime runs on every call.
   */
  public final void run() {

    if(!loaded) {

      screen.setProgress(4);

      BubbleGame.loadSave();

      screen.setProgress(10);

      screen.setProgress(20);

      BubbleGame.backgroundImage = Image.createImage(screen.getWidth(), screen.getHeight());

      BubbleGame.bufferGraphics = BubbleGame.backgroundImage.getGraphics();

      screen.setProgress(30);

      BubbleGame.sprites  = loadImages("/i", 30, 120);

      // loadImages returns an empty array, never null, when it could read no image.
      if(BubbleGame.sprites.length == 0)
        BubbleGame.sprites =
        new Image[0];
      else {

        // These fill-ins need at least 34 slots. Missing images 19 and 20 fall back to 18, and 23
        // and 24 fall back to 22. Slots 21 and 25 always copy 19 and 23, and slot 29 gets the
        // splash image. Slot 33 is copied from 32 before 32 is overwritten with 31, which keeps
        // the old 32.
        if(BubbleGame.sprites[19] == null)
          BubbleGame.sprites[19] =
          BubbleGame.sprites[18];

        if(BubbleGame.sprites[20] == null)
          BubbleGame.sprites[20] =
          BubbleGame.sprites[18];

          BubbleGame.sprites[21] =
          BubbleGame.sprites[19];

        if(BubbleGame.sprites[23] == null)
          BubbleGame.sprites[23] =
          BubbleGame.sprites[22];

        if(BubbleGame.sprites[24] == null)
          BubbleGame.sprites[24] =
          BubbleGame.sprites[22];

          BubbleGame.sprites[25] =
          BubbleGame.sprites[23];

          BubbleGame.sprites[29] = controller.cachedImage(0);

          BubbleGame.sprites[33] =
          BubbleGame.sprites[32];
          BubbleGame.sprites[32] =
          BubbleGame.sprites[31];

      }

      // Load the text resource:

      final InputStream text = this.getClass().getResourceAsStream("/t");

      try {

        // The result is not kept here; readAll itself stores the string table and token blocks in
        // the controller's pools.
        FormattedText.readAll(text);

      }
      catch(final IOException ioe) {

        ioe.printStackTrace();

        notifyDestroyed();

        return;

      }
      catch(final Exception e) {

        e.printStackTrace();

        notifyDestroyed();

        return;

      }
      finally {

        try {

          text.close();

        }
        catch(final Exception e) {
        }

      }

      // Reached only after images and text have loaded; a text failure ends the MIDlet with loaded
      // still false.
      loaded         =
      screen.pending = true;

      BubbleGame.collectGarbage();

    }

    BubbleGame.initRuntime();

  }

  // Append the PNG end chunk and decode:

  private final static Image patchImage(final byte[] bs, final int l) {

    try {

      // The caller's buffer has pngEnd.length spare bytes, so the trailer fits whenever the image
      // ends within the buffer size read from the header. Any failure yields null.
      System.arraycopy(pngEnd, 0, bs, l, pngEnd.length);

      return Image.createImage(bs, 0, l + pngEnd.length);

    }
    catch(final Exception e) {
    }

    return null;

  }

  // Load a packed images resource: a count byte, a buffer size, then for
  // each image its length, its start offset in the buffer and its bytes.
  // Progress is reported between start and max as images are read.

  public final static Image[] loadImages(final String resource, final int start, final int max) {

    final int             incr;
    final DataInputStream is;
    final byte[]          bs;
          Image[]         ims;

    incr    = max - start;
    is      = new DataInputStream(
                                   resource.getClass().getResourceAsStream(resource)
                                 );
    ims =
    null;

    try {

      ims = new Image[is.readByte()];
      // Buffer size from the header, plus room for the appended end chunk.
      bs  = new byte[is.readShort() + pngEnd.length];

      for(int i = 0, n = ims.length; i < n; i++) {

        final int    l;
        final int    p;

        l =
        is.readShort() & 0xFFFF;

        // A zero-length entry leaves its slot null and has no offset byte.
        if(l < 1) continue;

        // Each image is read at offset p, so the bytes before p keep what earlier images left
        // there and serve as a shared prefix.
        p = is.read();

        is.readFully(bs, p, l);

        ims[i] = patchImage(bs, l + p);

        // With start 30, max 120 and ten images, the fifth image reports 30 + 90 * 5 / 10 = 75.
        screen.setProgress(start + incr * (1 + i) / ims.length);

        Thread.yield();

      }

    }
    catch(final Exception ioe) {
    }
    finally {

      // ims is null only when the failure came before the array was made, and then an empty array
      // is returned. A later failure keeps the images decoded so far and leaves the rest null.
      if(ims == null)
        ims = new Image[0];

      try {

        is.close();

      }
      catch(final Exception ioe) {
      }

    }

    return ims;

  }

}
