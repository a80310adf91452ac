/*
 * Runs the MIDlet lifecycle: the first startApp creates the GameCanvas, later calls clear
 * GameCanvas.paused, set resumed and show the canvas again, and pauseApp sets paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {
    private Display display;
    private GameCanvas canvas = null;

    public void startApp() {
        if (this.display != null && this.canvas != null) {
            GameCanvas.paused = false;
            GameCanvas.resumed = true;
            Display.getDisplay(this).setCurrent(this.canvas);
            return;
        }
        this.display = Display.getDisplay(this);
        this.canvas = new GameCanvas(this, this.display);
    }

    public void pauseApp() {
        if (this.canvas != null) {
            GameCanvas.paused = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        // Waits one second before dropping references and telling the platform the MIDlet is
        // destroyed.
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        this.canvas = null;
        this.display = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
