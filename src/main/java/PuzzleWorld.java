import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PuzzleWorld extends MIDlet {
    public Display display;
    private PuzzleCanvas canvas;
    private Thread loop;

    protected void startApp() {
        // startApp runs again after every pauseApp, so the display, the canvas and the game loop
        // are made only on the first call. A second loop would drive the same canvas twice.
        if (this.canvas == null) {
            this.display = Display.getDisplay(this);
            this.canvas = new PuzzleCanvas(this);
            this.display.setCurrent(this.canvas);
            this.loop = new Thread(this.canvas);
            this.loop.start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The game loop sees exitRequested, stops the music and calls notifyDestroyed. Called from
        // another thread (the phone's), this waits until the loop has done so, since the phone cleans
        // up the display and the players as soon as this returns. Before the canvas exists (an error
        // in its constructor) there is no loop to do that.
        if (this.canvas == null) {
            this.notifyDestroyed();
        } else {
            this.canvas.exitRequested = true;
            // When the loop itself calls destroyApp, joining its own thread would never return.
            if (Thread.currentThread() != this.loop) {
                try {
                    this.loop.join();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
