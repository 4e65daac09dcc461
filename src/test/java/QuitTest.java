import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit, in a JVM of its own: after it the MIDlet is gone. */
public class QuitTest extends GameDriver {

    /** Shadows the driver's start: here the MIDlet's own thread keeps running. */
    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void quitFromMainMenuEndsTheMidlet() throws Exception {
        GameCanvas.screenState = GameCanvas.STATE_MAIN_MENU;
        paint(1);
        // A player reads the menu a while; the thread's loop waits on the canvas's flags meanwhile.
        Thread.sleep(2000);
        canvas.mainMenuList.setSelectedIndex(4, true);
        // Chosen on the host's event thread, as the host does: the MIDlet may be gone before it returns.
        Display.getDisplay(midlet).callSerially(() -> canvas.commandAction(List.SELECT_COMMAND, canvas.mainMenuList));
        midlet.gameThread.join(5000);
        assertFalse(midlet.gameThread.isAlive());
        assertNotSame("notifyDestroyed took the MIDlet off the host", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
