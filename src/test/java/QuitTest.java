import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 16, in a JVM of its own: after it the MIDlet is gone. */
public class QuitTest extends GameDriver {

    @Test
    public void quitFromMainMenuEndsTheMidlet() throws Exception {
        GameCanvas.screenState = GameCanvas.STATE_MAIN_MENU;
        paint(1);
        // The host hands the MIDlet a running thread again, as it does on every start.
        midlet.startApp();
        // A player reads the menu a while: the thread's loop has long been compiled by then.
        Thread.sleep(2000);
        choose(canvas.mainMenuList, 4);
        midlet.gameThread.join(5000);
        assertFalse(midlet.gameThread.isAlive());
        assertNotSame("notifyDestroyed took the MIDlet off the host", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
