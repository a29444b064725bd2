/*
 * Up wraps the main-menu highlight from Play to Exit; select is then held until another MIDlet is
 * current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: Exit ends the MIDlet. */
public class ExitTest {

  @Test
  public void exitEndsTheMidlet() throws Exception {

    Phone.start();

    Phone.press(Phone.UP);
    Phone.hold(Phone.SELECT, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

  }

}
