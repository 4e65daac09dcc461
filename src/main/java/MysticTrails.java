import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MysticTrails extends MIDlet implements Runnable {

    GameCanvas canvas;
    volatile Thread gameThread = new Thread(this);

    public MysticTrails() {
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.setApp(this);

    }

    protected void destroyApp(boolean param) throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        // A running game (state 3) is parked in state 20, so startApp can tell a paused game apart
        // from other screens.
        if (canvas.screenState == GameCanvas.STATE_PLAY) {
            canvas.screenState = GameCanvas.STATE_PAUSE;
        }

        notifyPaused();
        gameThread = null;
    }

    public void run() {
        try {
            do {
                // Repaints at most every 200 ms and only when the canvas asks for one; the loop
                // ends when the canvas requests quit. A thread that pauseApp let go of, or that
                // startApp replaced, leaves without ending the MIDlet.
                if (gameThread != Thread.currentThread()) {
                    return;
                }
                if (canvas.repaintPending) {
                    Thread.sleep(200);
                    canvas.repaint();
                }
            } while (!canvas.quitRequested);

            destroyApp(false);
            notifyDestroyed();
        } catch (Exception error) {
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        if (canvas.screenState == GameCanvas.STATE_PAUSE) {
            canvas.screenState = GameCanvas.STATE_PLAY;
        }
        gameThread = new Thread(this);
        gameThread.start();
    }
}
