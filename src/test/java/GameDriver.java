import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless host and drives its canvas the
 * way the host does: keys, soft commands and paints on an image's graphics. The tests paint every
 * frame themselves, so the MIDlet's repaint thread is stopped and the host paints the canvas only
 * when it shows it again.
 */
public abstract class GameDriver {

    static MysticTrails midlet;
    static GameCanvas canvas;
    static Image frame;
    static Graphics screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
        stopRepaints();
    }

    static void start() {
        Headless.main(new String[]{"--appclassloader", "system", "MysticTrails"});
        midlet = (MysticTrails) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        frame = Image.createImage(176, 208);
        screen = frame.getGraphics();
    }

    /** Ends the MIDlet's repaint thread: run() leaves its loop on the interrupt of its sleep. */
    static void stopRepaints() throws InterruptedException {
        canvas.repaintPending = true;
        midlet.gameThread.interrupt();
        midlet.gameThread.join(2000);
        shown();
    }

    /** What the host shows once it has handled every screen change and paint asked of it. */
    static Displayable shown() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch handled = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(handled::countDown);
            try {
                handled.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    static void paint(int frames) {
        for (int i = 0; i < frames; i++) {
            // Each paint starts from a clean origin and clip, as the host's does.
            screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
            screen.setClip(0, 0, frame.getWidth(), frame.getHeight());
            canvas.paint(screen);
        }
        shown();
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Holds a direction key down for one frame: the hero takes one step. */
    static void walk(int code) {
        canvas.keyPressed(code);
        paint(1);
        canvas.keyReleased(code);
    }

    static void command(Command command, Displayable displayable) {
        canvas.commandAction(command, displayable);
        shown();
    }

    static void choose(List list, int index) {
        list.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND, list);
    }

    /** From play: the sub menu, its Items tab, into the item list. */
    static void openItems() {
        key(-6);
        key(-2);
        key(-6);
    }

    /** Clears the record store "rpg" the game saves into. */
    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("rpg");
        } catch (Exception e) {
        }
    }

    static GameScreen hero() {
        return canvas.hero;
    }

    /** Whether the last frame has a pixel of the colour in the rectangle. */
    static boolean drawn(int rgb, int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        frame.getRGB(pixels, 0, width, x, y, width, height);
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** From the main menu, the way a player starts: New Game, fire, the story pages, the maze screen. */
    static void newGame() {
        GameCanvas.screenState = GameCanvas.STATE_MAIN_MENU;
        canvas.paused = false;
        paint(1);
        choose(canvas.mainMenuList, 0);
        key(-6);
        paint(1);
        while (GameCanvas.screenState == GameCanvas.STATE_STORY) {
            key(-1);
        }
        paint(16);
        key(-6);
        paint(1);
    }

    /** Places the hero on a tile of the active layer, facing the given way. */
    static void place(int column, int row, int facing) {
        hero().posX = column * 16 + 1;
        hero().posY = row * 16 + 1;
        hero().facing = (byte) facing;
    }
}
