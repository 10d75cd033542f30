import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12's exit, in a class of its own that runs after all others, since it ends the MIDlet. */
public class zhongkuiExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Game.mainMenu();
		Game.press(-1);
		Game.awaitFrameEnd();
		Game.call("keyPressed", -6);
		assertNotEquals(zhongkui.instance, MIDletBridge.getCurrentMIDlet());
	}
}
