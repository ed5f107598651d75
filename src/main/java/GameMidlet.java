import javax.microedition.midlet.MIDlet;

// the start: the MIDlet the phone runtime creates
public class GameMidlet extends MIDlet {

    /**
     * Set once by startApp; a second startApp finds canvas set and skips the set-up below.
     */
    static GameMidlet instance;
    static GameCanvas canvas;

    protected final void startApp() {
        // A restart after pauseApp only brings back the canvas already made, so loading and
        // platform detection run once.
        if (GameMidlet.canvas != null) {
            GameMidlet.canvas.restoreDisplay();
            return;
        }
        GameMidlet.instance = this;
        GameCanvas.detectPlatform();
        // picture 0 is the loading screen's; loading it also creates GameCanvas.images
        GameCanvas.loadImage(0, 0);
        GameMidlet.canvas = new GameCanvas();
    }

    protected final void pauseApp() {
        GameMidlet.canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
