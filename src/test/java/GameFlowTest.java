/*
 * Plays the game through its keys on one booted game, with the tests run in name order and each
 * test going on from the state the one before left; for example play05 plays the level play04
 * started and play06 pauses it. Most key presses go through Game.press, which waits until the
 * canvas thread has latched the press and the release, so a check right after a press sees its
 * result. Game.load stops the thread's frames, so the tests after play08 set hidden back to false
 * or run frames themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game played through its keys, on one boot, in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {

    /**
     * Key codes handed to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int BACK = -7;

    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    /**
     * Puts the game on the title at once, without a slide, with the menu cursor on row 0 and no
     * pause or resume pending; clearing hidden lets the canvas thread run frames again.
     */
    static void toTitle() {
        GameCanvas.hidden = false;
        GameCanvas.pauseState = 0;
        GameCanvas.resumeState = 0;
        GameCanvas.menuCursor = 0;
        GameCanvas.gameState = 0;
    }

    // opens a row of the title menu: exit, new game, options, high scores, message
    static void open(int row) throws Exception {
        GameFlowTest.toTitle();
        for (int i = 0; i < row; i++) {
            Game.press(DOWN);
        }
        Game.press(SELECT);
    }

    /**
     * Starts a slide with a reload into the level and waits until play runs on that loaded level.
     */
    static void play(int level) throws Exception {
        GameCanvas.levelNumber = (short) level;
        GameCanvas.needsReload = true;
        GameCanvas.nextState = 5;
        GameCanvas.gameState = 5;
        Game.waitFor("level " + level, () -> GameCanvas.gameState == 1 && GameCanvas.loadedLevel == level, 10000);
    }

    @Test
    public void play01StartShowsTheTitle() {
        // After boot the title shows with no slide offset and its menu, and the best score is row
        // 0 of the default table.
        assertEquals(0, GameCanvas.gameState);
        assertEquals(0, GameCanvas.scrollOffset);
        assertEquals(1, Renderer.menuPage);
        assertEquals(4500, GameCanvas.bestScore);
    }

    @Test
    public void play02MenuCursorWrapsOverTheFiveTitleEntries() throws Exception {
        GameFlowTest.toTitle();
        // Up from row 0 wraps to row 4: the title has five rows because Continue is hidden outside
        // a pause.
        Game.press(UP);
        assertEquals(4, GameCanvas.menuCursor);
        Game.press(DOWN);
        assertEquals(0, GameCanvas.menuCursor);
    }

    @Test
    public void play03OptionsChangeAndGoBack() throws Exception {
        GameFlowTest.open(2);
        assertEquals(10, GameCanvas.gameState);
        // Right steps the scheme forward from 1 to 2 and left steps it back to 1.
        Game.press(RIGHT);
        assertEquals(2, GameCanvas.controlScheme);
        Game.press(LEFT);
        assertEquals(1, GameCanvas.controlScheme);
        // On the sound row each select flips muted, so two restore it.
        Game.press(DOWN);
        Game.press(SELECT);
        assertTrue(GameCanvas.muted);
        Game.press(SELECT);
        assertFalse(GameCanvas.muted);
        Game.press(DOWN);
        boolean autoFire = GameCanvas.autoFire;
        Game.press(RIGHT);
        assertEquals(!autoFire, GameCanvas.autoFire);
        // Back returns to previousState, which was the title when options opened.
        Game.press(BACK);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void play04NewGameGoesThroughTheMapIntoLevelZero() throws Exception {
        // A nonzero score shows that newGame resets it.
        GameCanvas.score = 300;
        GameFlowTest.open(1);
        assertEquals(11, GameCanvas.gameState);
        Game.press(RIGHT);
        assertEquals(1, GameCanvas.shipType);
        Game.press(SELECT);
        assertEquals(0, GameCanvas.score);
        assertEquals(2, GameCanvas.lives);
        assertEquals(1, GameCanvas.bombs);
        assertEquals(0, GameCanvas.levelNumber);
        // The new game slides to the map first; select there starts the reload into level 0 with
        // the chosen ship.
        Game.waitFor("the map", () -> GameCanvas.gameState == 6, 5000);
        Game.press(SELECT);
        Game.waitFor("level 0", () -> GameCanvas.gameState == 1 && GameCanvas.loadedLevel == 0, 10000);
        assertEquals(1, GameCanvas.player.shipType);
        // play08 clears invincible again before it tests dying.
        GameCanvas.invincible = true;
    }

    @Test
    public void play05PlayMovesFiresChargesAndBombs() throws Exception {
        Game.waitFor("the ship", () -> GameCanvas.player.state == 1, 5000);
        int x = GameCanvas.player.x;
        // The raw press stays held across frames until the release, unlike Game.press.
        GameMidlet.canvas.keyPressed(RIGHT);
        Game.waitFor("a move", () -> GameCanvas.player.x > x, 2000);
        GameMidlet.canvas.keyReleased(RIGHT);
        GameMidlet.canvas.keyPressed(SELECT);
        // Holding select both fires shots, seen as pool 5's cursor rising, and builds a charge;
        // letting go saves it as a beam whose chargeLevel stepPlay counts down to 0.
        Game.waitFor("shots", () -> GameCanvas.poolCursor[5] > 0, 2000);
        Game.waitFor("a charge", () -> GameCanvas.chargeFrames > 6, 2000);
        GameMidlet.canvas.keyReleased(SELECT);
        Game.waitFor("the beam", () -> GameCanvas.chargeSaved > 6, 2000);
        Game.waitFor("the beam's end", () -> GameCanvas.chargeLevel == 0, 2000);
        // This press uses the one bomb newGame gave.
        Game.press(48);
        assertEquals(0, GameCanvas.bombs);
        Game.waitFor("enemies", () -> GameCanvas.enemiesSpawned > 0, 10000);
        assertTrue(GameCanvas.distance > 0);
    }

    @Test
    public void play06PauseAndHideFreezeThePlayfield() throws Exception {
        // While paused stepPlay does not run, so frameCounter stays the same for 100 ms.
        Game.press(BACK);
        assertEquals(2, GameCanvas.pauseState);
        int frame = Renderer.frameCounter;
        Thread.sleep(100);
        assertEquals(frame, Renderer.frameCounter);
        Game.press(SELECT);
        assertEquals(0, GameCanvas.pauseState);
        Game.waitFor("play", () -> Renderer.frameCounter > frame, 2000);
        // Hiding and showing the screen leaves resumeState 5, and play stays frozen until Continue
        // takes the playfield through the slide back into play.
        GameMidlet.canvas.hideNotify();
        GameMidlet.canvas.showNotify();
        assertEquals(5, GameCanvas.resumeState);
        int hidden = Renderer.frameCounter;
        Thread.sleep(100);
        assertEquals(hidden, Renderer.frameCounter);
        Game.press(SELECT);
        Game.waitFor("the slide back", () -> GameCanvas.gameState == 1 && Renderer.frameCounter > hidden, 2000);
        assertEquals(0, GameCanvas.resumeState);
    }

    @Test
    public void play07LevelEndLeadsToTheNextLevelAndTheLastCompletesTheGame() throws Exception {
        // Setting the ship's state to 2 ends the level, and the map then shows levelNumber 1.
        GameCanvas.player.state = 2;
        Game.waitFor("the map", () -> GameCanvas.gameState == 6, 5000);
        assertEquals(1, GameCanvas.levelNumber);
        Game.press(SELECT);
        Game.waitFor("level 1", () -> GameCanvas.gameState == 1 && GameCanvas.loadedLevel == 1, 10000);
        // With levelNumber 10 the ended level leaves levelNumber above 10, so the map step goes to
        // the end state 7 and flags the stage of level 10, which this check expects to be stage 4.
        GameCanvas.levelNumber = 10;
        GameCanvas.player.state = 2;
        Game.waitFor("the end", () -> GameCanvas.gameState == 7, 5000);
        assertTrue(GameCanvas.stageFlags[4]);
    }

    @Test
    public void play08DeathRespawnGameOverAndNameEntry() throws Exception {
        // The test runs the frames of play itself, so that the canvas thread undoes none of what it sets.
        Game.load(0);
        GameCanvas.invincible = false;
        // With one life the first death leaves 0 lives and a flying ship; the second ends the game
        // in state 7.
        GameCanvas.lives = 1;
        GameCanvas.score = 5000;
        Game.frame();
        GameCanvas.respawnTimer = 0;
        GameCanvas.player.timer = 100;
        Game.frames(60);
        assertEquals(0, GameCanvas.lives);
        assertEquals(1, GameCanvas.player.state);
        GameCanvas.respawnTimer = 0;
        GameCanvas.player.timer = 100;
        Game.frames(30);
        assertEquals(7, GameCanvas.gameState);
        int score = GameCanvas.score;
        // On the 61st frame gameOverTimer passes 60, and 5000 is above row 7 of the table, so name
        // entry opens.
        Game.frames(61);
        assertEquals(8, GameCanvas.gameState);
        // the canvas thread takes the keys of the name entry
        GameCanvas.hidden = false;
        // Up on letter 0 gives B, then two ups on letter 1 give C, so select stores BCA in row 0
        // above the 4500 row.
        Game.press(UP);
        Game.press(RIGHT);
        Game.press(UP);
        Game.press(UP);
        Game.press(SELECT);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(score, GameCanvas.highScores[0]);
        assertEquals("BCA", GameCanvas.highNames[0]);
        assertEquals(4500, GameCanvas.highScores[1]);
        assertEquals(score, GameCanvas.bestScore);
    }

    @Test
    public void play09HighScoresShowTheTableAndGoBack() throws Exception {
        GameFlowTest.open(3);
        assertEquals(4, GameCanvas.gameState);
        for (int i = 1; i < 8; i++) {
            assertTrue(GameCanvas.highScores[i - 1] >= GameCanvas.highScores[i]);
        }
        assertEquals("UAA", GameCanvas.highNames[1]);
        Game.press(BACK);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void play10MessagesFromTheMenuAndAnErrorState() throws Exception {
        // Row 4 opens the message screen; select returns to the title. A child whose parent is the
        // player passed to removeSprite then puts the game into the message state with
        // free_process as the error.
        GameFlowTest.open(4);
        assertEquals(3, GameCanvas.gameState);
        Game.press(SELECT);
        assertEquals(0, GameCanvas.gameState);
        Sprite child = new Sprite();
        child.parent = GameCanvas.player;
        GameCanvas.removeSprite(child);
        assertEquals(3, GameCanvas.gameState);
        assertEquals("free_process", GameCanvas.errorMessage);
        Game.press(BACK);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void play11CheatsFollowTheDebugSwitch() throws Exception {
        // init copies debugFlag into both cheat switches, and it also resets the high-score table
        // to its defaults.
        GameCanvas.debugFlag = true;
        Renderer.init();
        assertTrue(GameCanvas.cheatsEnabled);
        assertTrue(GameCanvas.skipLevelEnabled);
        GameFlowTest.play(0);
        // The key pair 42, 51 jumps to level 4, and 42, 55 flips invincible.
        Game.press(42);
        Game.press(51);
        Game.waitFor("level 4", () -> GameCanvas.gameState == 1 && GameCanvas.loadedLevel == 4, 10000);
        boolean invincible = GameCanvas.invincible;
        Game.press(42);
        Game.press(55);
        assertNotEquals(invincible, GameCanvas.invincible);
    }

    @Test
    public void play12ExitEndsTheLoop() throws Exception {
        // Row 0 of the title is exit; selecting it sets state 2, and the test then waits until no
        // thread has GameCanvas.run on its stack, which shows the loop has returned.
        GameFlowTest.toTitle();
        GameMidlet.canvas.keyPressed(SELECT);
        Game.waitFor("the exit", () -> GameCanvas.gameState == 2, 5000);
        Game.waitFor("the loop's end", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement call : stack) {
                    if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        }, 5000);
    }
}
