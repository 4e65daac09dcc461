import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Start, in a JVM of its own so the MIDlet is seen from its very start. */
public class StartTest extends GameDriver {

    @Test
    public void logosThenMainMenu() {
        // The host painted the first logo when it showed the canvas.
        assertEquals(GameCanvas.STATE_INTRO_1, GameCanvas.screenState);
        paint(3);
        assertEquals("a logo moves on after four paints", GameCanvas.STATE_INTRO_2, GameCanvas.screenState);
        paint(3);
        assertEquals(GameCanvas.STATE_INTRO_2, GameCanvas.screenState);
        assertTrue("the logo is drawn on white", drawn(0x3050C0, 0, 0, 176, 208));
        paint(1);
        assertEquals(GameCanvas.STATE_INTRO_3, GameCanvas.screenState);
        key(-6);
        assertEquals("a key skips a logo", GameCanvas.STATE_MAIN_MENU, GameCanvas.screenState);
        paint(1);
        List menu = canvas.mainMenuList;
        assertSame(menu, shown());
        assertEquals("Mystic Trails", menu.getTitle());
        assertEquals(5, menu.size());
        assertEquals("New Game", menu.getString(0));
    }
}
