import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PuzzleWorld extends MIDlet {
    public Display display;
    private PuzzleCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.display = Display.getDisplay(this);
            this.canvas = new PuzzleCanvas(this);
            this.display.setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The game loop sees exitRequested, stops the music and calls notifyDestroyed. Before the
        // canvas exists (an error in its constructor) there is no loop to do that.
        if (this.canvas == null) {
            this.notifyDestroyed();
        } else {
            this.canvas.exitRequested = true;
        }
    }
}
