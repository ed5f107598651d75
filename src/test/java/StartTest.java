/*
 * Boots the game and checks startup through the running canvas. After boot it checks the loaded
 * images and the best score, then lets a slide between screens finish on the canvas thread. It
 * also loads every level from 0 to 10 and checks its events, plus its map through level 8, then
 * plays 100 frames with no error message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void bootsToTheTitleWithItsImagesAndPaintsFrames() throws Exception {
        Game.boot();
        assertNotNull(GameMidlet.instance);
        // Images 0 and 65 are loaded while slot 7 stays empty, and bestScore starts at 4500.
        assertNotNull(GameCanvas.images[0]);
        assertNotNull(GameCanvas.images[65]);
        assertNull(GameCanvas.images[7]);
        assertEquals(4500, GameCanvas.bestScore);
        // the canvas thread keeps painting: a slide to the options screen runs to its end
        GameCanvas.nextState = 10;
        GameCanvas.gameState = 5;
        // Waits up to 5000 ms on the painting thread instead of stepping frames. When the slide
        // has ended, scrollOffset is back at 0.
        Game.waitFor("the slide", () -> GameCanvas.gameState == 10, 5000);
        assertEquals(0, GameCanvas.scrollOffset);
    }

    @Test
    public void everyLevelLoadsItsEventsAndMap() throws Exception {
        Game.boot();
        for (int level = 0; level <= 10; level++) {
            Game.load(level);
            assertEquals("", GameCanvas.errorMessage);
            assertEquals(level, GameCanvas.loadedLevel);
            assertTrue(GameCanvas.eventCount > 3);
            // Every level's events open with type 100, which sets the scroll speed, and close with
            // 999, the end of the level.
            assertEquals(100, GameCanvas.eventTable[0][2]);
            assertEquals(999, GameCanvas.eventTable[GameCanvas.eventCount - 1][2]);
            if (level <= 8) {
                int group = GameCanvas.levelEventGroup[GameCanvas.segmentTypes[0]];
                assertEquals(GameCanvas.mapLookup[level], group);
                assertNotNull(GameCanvas.currentMap);
                assertEquals(10, GameCanvas.cols);
            }
            // a few frames of play run without an error state
            Game.frames(100);
            assertEquals("", GameCanvas.errorMessage);
        }
    }
}
