import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Boots the real MIDlet headless once per JVM and drives it.
class Game {

    interface Condition {
        boolean holds();
    }

    private static Graphics screen;

    static void boot() throws Exception {
        // The emulator starts once per JVM; later calls only reset frameRate.
        if (GameMidlet.canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            Game.waitFor("the title", () -> GameCanvas.imagesLoaded && !GameCanvas.loading && GameCanvas.gameState == 0, 30000);
        }
        GameCanvas.frameRate = 100;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ", "
                        + GameCanvas.errorMessage + ")");
            }
            Thread.sleep(5);
        }
    }

    // a press the canvas thread latches, then the release, latched after the press's frame
    static void press(int key) throws Exception {
        GameMidlet.canvas.keyPressed(key);
        // The release is sent only after the canvas thread has seen the press, or the key could be
        // missed.
        Game.waitFor("key " + key, () -> GameCanvas.keysHeld != 0, 5000);
        GameMidlet.canvas.keyReleased(key);
        Game.waitFor("key " + key + " up", () -> GameCanvas.keysHeld == 0, 5000);
    }

    // Loads a level through the canvas thread, then stops the thread's frames so that the test
    // runs them itself with frame().
    static void load(int level) throws Exception {
        GameCanvas.hidden = false;
        // State 3 keeps the canvas thread from playing while it loads.
        GameCanvas.gameState = 3;
        GameCanvas.levelNumber = (short) level;
        GameCanvas.needsReload = true;
        Game.waitFor("level " + level, () -> !GameCanvas.needsReload, 10000);
        // From here the canvas thread runs no frames. The sleep lets any frame already running
        // finish.
        GameCanvas.hidden = true;
        Thread.sleep(100);
        GameCanvas.gameState = 1;
        // A clean errorMessage lets tests check that the run raised none.
        GameCanvas.errorMessage = "";
    }

    // one frame of the game as the canvas thread runs it
    static void frame() {
        if (Game.screen == null) {
            // The size matches the 176x208 screen the game draws.
            Game.screen = Image.createImage(176, 208).getGraphics();
        }
        Renderer.paint(Game.screen);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Game.frame();
        }
    }
}
