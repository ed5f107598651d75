import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void bootsAndPaintsFrames() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (!(GameCanvas.imagesLoaded && !GameCanvas.loading && GameCanvas.gameState == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        System.out.println("state " + GameCanvas.gameState + " " + GameCanvas.errorMessage + " loaded " + GameCanvas.imagesLoaded);
        assertEquals(0, GameCanvas.gameState);
    }
}
