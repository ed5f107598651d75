/*
 * Drives every frame of the game from paint: it reads the latched keys, runs the rules of the
 * current screen in step, advances the slide of state 5 and draws the screen that gameState or the
 * slide's target names. The screens pass control through shared GameCanvas fields: gameState picks
 * the screen, previousState is where Back returns, nextState is where a slide ends, and menuCursor
 * or optionIndex hold the cursor. During play stepPlay calls GameCanvas.updateGame once and then
 * moves the frame counter, distance and beam. The two later bosses share bossInPlace for arrival,
 * sway and sinking, and restartTurret to wake their turrets.
 */
import javax.microedition.lcdui.Graphics;

// the screens, the per-frame driver and the two later bosses
class Renderer {

    static boolean initialized = false;
    /**
     * The title screen draws its menu only while this is 1.
     */
    static int menuPage;
    /**
     * Counted by stepPlay; it hides the level title after 40 frames, times the WARNING blink and
     * indexes the bosses' sway table.
     */
    static int frameCounter;
    /**
     * Frames elapsed in the current slide; paint sets it back to 0 when the slide ends.
     */
    static int transitionFrame;
    static int rivalShip;
    // advance of each font 1 glyph, from space to '~'
    static final byte[] fontWidths = {4, 3, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 3, 7, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 3,
            7, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 3,
            6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 3, 7, 7};
    // menu labels, indexed by the state an entry opens
    private static final String[] labels = {"", "CONTINUE", "EXIT", "MESSAGE", "HIGH SCORES", "", "", "", "", "", "OPTIONS",
            "NEW GAME"};
    // the 160x160 playfield sits below the 24-pixel HUD
    private static final int fieldX = 8;
    private static final int fieldY = 24;
    /**
     * The three letters of the name being entered; state 7 resets them to AAA before opening name
     * entry.
     */
    private static final char[] nameLetters = {'A', 'A', 'A'};
    /**
     * Frames the map has been shown; it times the automatic start of the next level and the blink
     * of the next level's number.
     */
    private static int mapTimer;

    /**
     * Copies the eight default rows into the high-score table, so any scores entered earlier are
     * replaced.
     */
    public static final void init() {
        for (int i = 0; i < 8; i++) {
            GameCanvas.highScores[i] = GameCanvas.defaultScores[i];
            GameCanvas.highLevels[i] = GameCanvas.defaultLevels[i];
            GameCanvas.highShips[i] = GameCanvas.defaultShips[i];
            GameCanvas.highNames[i] = GameCanvas.defaultNames[i];
        }
        // bestScore follows row 0, the top of the table, just as stepNameEntry keeps it.
        GameCanvas.bestScore = GameCanvas.highScores[0];
        // the * codes of updateGame work only in a debug build
        GameCanvas.cheatsEnabled = GameCanvas.debugFlag;
        GameCanvas.skipLevelEnabled = GameCanvas.debugFlag;
    }

    public static final void paint(Graphics g) {
        // Keys are latched before step runs, so the rules of this frame see this frame's presses.
        // Nothing steps while gameState is 5, so the game stands still while a screen slides in.
        GameCanvas.updateKeys();
        if (GameCanvas.imagesLoaded && !GameCanvas.loading && GameCanvas.gameState != 5) {
            Renderer.step();
        }
        // At start-up the images are in, so the first screen may slide in.
        if (GameCanvas.gameState == 5 && GameCanvas.loading && !GameCanvas.needsReload && GameCanvas.nextState != 5) {
            GameCanvas.loading = false;
        }
        // the phone window may be taller than the 208 rows the game draws
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        // The loading screen shows picture 0 and a bar whose filled width is loadProgress pixels,
        // starting at x 39 inside a 101-pixel frame.
        if (GameCanvas.loading || !GameCanvas.imagesLoaded || GameCanvas.gameState == 5 && GameCanvas.needsReload) {
            GameCanvas.drawTile(g, 0, 0, 0, 0, 0, 176, 208);
            g.setClip(0, 0, 176, 208);
            g.setColor(0xffffff);
            g.drawRect(37, 190, 101, 7);
            g.fillRect(39, 192, GameCanvas.loadProgress, 4);
            return;
        }
        int screen = GameCanvas.gameState;
        if (screen == 5) {
            // the target screen slides up from below; nextState 5 is the level
            screen = GameCanvas.nextState == 5 ? 1 : GameCanvas.nextState;
            Renderer.transitionFrame++;
            // The offset falls in even steps from near 208 to 0. For example with menuFrame 8,
            // frame 1 gives 7 * 208 / 8 = 182, frame 4 gives 104 and frame 8 gives 0, when the
            // target becomes the state.
            GameCanvas.scrollOffset = (GameCanvas.menuFrame - Renderer.transitionFrame) * 208 / GameCanvas.menuFrame;
            if (Renderer.transitionFrame >= GameCanvas.menuFrame) {
                Renderer.transitionFrame = 0;
                GameCanvas.scrollOffset = 0;
                // A slide whose nextState is 5 ends in play, state 1, because screen was mapped to
                // 1 above.
                GameCanvas.gameState = screen;
            }
        }
        Renderer.draw(g, screen);
    }

    private static boolean pressed(int mask) {
        // True when any bit of mask is set in keysPressed as updateKeys left it for this frame.
        return (GameCanvas.keysPressed & mask) != 0;
    }

    private static boolean paused() {
        // While in play a pending pause or a pending resume after hiding stops the game, and the
        // menu takes the keys.
        return GameCanvas.gameState == 1 && (GameCanvas.pauseState != 0 || GameCanvas.resumeState != 0);
    }

    // the entry on a menu row; Continue is listed only while paused
    private static int menuEntry(int row) {
        // Walks menuItems up to its -1 end marker and counts down row over the entries that are
        // shown, so on the title, where Continue is skipped, row 0 is the first entry after it;
        // past the last row the result is -1.
        for (int i = 0; GameCanvas.menuItems[i] != -1; i++) {
            if (GameCanvas.menuItems[i] != 1 || Renderer.paused()) {
                if (row == 0) {
                    return GameCanvas.menuItems[i];
                }
                row--;
            }
        }
        return -1;
    }

    private static int menuLength() {
        // Counts rows through menuEntry, so the length follows the same Continue rule; for example
        // the title lists five rows.
        int rows = 0;
        while (Renderer.menuEntry(rows) != -1) {
            rows++;
        }
        return rows;
    }

    // keys and rules of the current screen
    private static void step() {
        int scheme = GameCanvas.controlScheme;
        // Select is taken from the scheme's fire mask or the extra 1048576 bit, so either key
        // confirms.
        boolean select = Renderer.pressed(GameCanvas.fireMask[scheme] | 1048576);
        boolean back = Renderer.pressed(GameCanvas.pauseMask[scheme]);
        boolean up = Renderer.pressed(GameCanvas.upMask[scheme]);
        boolean down = Renderer.pressed(GameCanvas.downMask[scheme]);
        boolean left = Renderer.pressed(GameCanvas.leftMask[scheme]);
        boolean right = Renderer.pressed(GameCanvas.rightMask[scheme]);
        switch (GameCanvas.gameState) {
            case 0:
                Renderer.stepMenu(select, up, down);
                break;
            case 1:
                if (Renderer.paused()) {
                    Renderer.stepMenu(select, up, down);
                } else {
                    Renderer.stepPlay();
                }
                break;
            case 3:
            case 4:
                // The message and high-score screens go back to the screen that opened them on
                // either select or back.
                if (select || back) {
                    GameCanvas.gameState = GameCanvas.previousState;
                }
                break;
            case 6:
                // the stage of the level just cleared is done when the next level lies in another
                int cleared = GameCanvas.levelNumber - 1;
                // Levels past 10 always close their stage; mapLookup[levelNumber] is read only
                // when levelNumber is 10 or less. For example, if levels 3 and 4 had different
                // mapLookup values, reaching levelNumber 4 would flag the stage of level 3.
                if (cleared >= 0 && (GameCanvas.levelNumber > 10 || GameCanvas.mapLookup[GameCanvas.levelNumber] != GameCanvas.mapLookup[cleared])) {
                    GameCanvas.stageFlags[GameCanvas.mapLookup[cleared]] = true;
                }
                // Clearing the last level ends the game; state 7 then shows COMPLETE instead of
                // GAME OVER.
                if (GameCanvas.levelNumber > 10) {
                    GameCanvas.gameState = 7;
                    GameCanvas.gameOverTimer = 0;
                    break;
                }
                Renderer.mapTimer++;
                // The map starts the next level on select or after 101 frames, through a slide
                // that paint covers with the loading screen while needsReload stays set.
                if (select || Renderer.mapTimer > 100) {
                    Renderer.mapTimer = 0;
                    GameCanvas.needsReload = true;
                    GameCanvas.nextState = 5;
                    GameCanvas.gameState = 5;
                }
                break;
            case 7:
                GameCanvas.gameOverTimer++;
                // The result shows for 61 frames. Only a score above row 7, the lowest in the
                // table, opens name entry; a tie with it goes straight to the table, which Back
                // leaves to the title.
                if (GameCanvas.gameOverTimer > 60) {
                    if (GameCanvas.score > GameCanvas.highScores[7]) {
                        GameCanvas.optionIndex = 0;
                        Renderer.nameLetters[0] = 'A';
                        Renderer.nameLetters[1] = 'A';
                        Renderer.nameLetters[2] = 'A';
                        GameCanvas.gameState = 8;
                    } else {
                        GameCanvas.previousState = 0;
                        GameCanvas.gameState = 4;
                    }
                }
                break;
            case 8:
                Renderer.stepNameEntry(select, up, down, left, right);
                break;
            case 10:
                if (up) {
                    // Adding 2 modulo 3 moves the cursor one row up: from 0 it wraps to 2.
                    GameCanvas.optionIndex = (GameCanvas.optionIndex + 2) % 3;
                }
                if (down) {
                    GameCanvas.optionIndex = (GameCanvas.optionIndex + 1) % 3;
                }
                if (left || right || select) {
                    if (GameCanvas.optionIndex == 0) {
                        // Left adds 2, which modulo 3 is one scheme back, and right or select add
                        // 1; for example scheme 1 goes to 2 on right and back to 1 on left.
                        GameCanvas.controlScheme = (GameCanvas.controlScheme + (left ? 2 : 1)) % 3;
                    } else if (GameCanvas.optionIndex == 1) {
                        GameCanvas.muted = !GameCanvas.muted;
                    } else {
                        GameCanvas.autoFire = !GameCanvas.autoFire;
                    }
                } else if (back) {
                    GameCanvas.gameState = GameCanvas.previousState;
                }
                break;
            case 11:
                if (left) {
                    // The choice wraps over three ships both ways, the same way the options cursor
                    // does.
                    GameCanvas.shipType = (byte) ((GameCanvas.shipType + 2) % 3);
                }
                if (right) {
                    GameCanvas.shipType = (byte) ((GameCanvas.shipType + 1) % 3);
                }
                if (select) {
                    Renderer.newGame();
                } else if (back) {
                    GameCanvas.gameState = GameCanvas.previousState;
                }
                break;
            default:
                break;
        }
    }

    private static void stepMenu(boolean select, boolean up, boolean down) {
        int rows = Renderer.menuLength();
        if (up) {
            // Adding rows - 1 modulo rows moves one row up; with five rows, up from 0 gives (0 +
            // 4) % 5 = 4.
            GameCanvas.menuCursor = (GameCanvas.menuCursor + rows - 1) % rows;
        }
        if (down) {
            GameCanvas.menuCursor = (GameCanvas.menuCursor + 1) % rows;
        }
        if (!select) {
            return;
        }
        int entry = Renderer.menuEntry(GameCanvas.menuCursor);
        if (entry == 1) {
            GameCanvas.pauseState = 0;
            // after the screen was hidden the playfield slides back in
            if (GameCanvas.resumeState != 0) {
                GameCanvas.gameState = GameCanvas.resumeState;
                GameCanvas.resumeState = 0;
            }
            return;
        }
        // The message, high-score and options screens remember where Back returns and start with
        // their cursor at 0.
        if (entry == 3 || entry == 4 || entry == 10) {
            GameCanvas.previousState = GameCanvas.gameState;
            GameCanvas.optionIndex = 0;
        }
        // Every other entry, such as new game (11) or exit (2), is the next state itself.
        GameCanvas.gameState = entry;
    }

    private static void stepPlay() {
        GameCanvas.updateGame();
        Renderer.frameCounter++;
        // bossProgress grows only in the boss zone; drawPlay shows it as a bar measured against
        // checkpoint.
        GameCanvas.distance += GameCanvas.scrollDelta;
        if (GameCanvas.bossZone) {
            GameCanvas.bossProgress += GameCanvas.scrollDelta;
        }
        // the released beam lasts as many frames as it was charged
        if (GameCanvas.chargeLevel > 0) {
            GameCanvas.chargeLevel--;
        }
        // The level title disappears once more than 40 frames of play have been counted.
        if (Renderer.frameCounter > 40) {
            GameCanvas.showLevelTitle = false;
        }
    }

    private static void stepNameEntry(boolean select, boolean up, boolean down, boolean left, boolean right) {
        int cursor = GameCanvas.optionIndex;
        if (up) {
            // Letters wrap from Z to A; adding 25 modulo 26 steps one letter back, so A goes to Z.
            Renderer.nameLetters[cursor] = (char) ('A' + (Renderer.nameLetters[cursor] - 'A' + 1) % 26);
        }
        if (down) {
            Renderer.nameLetters[cursor] = (char) ('A' + (Renderer.nameLetters[cursor] - 'A' + 25) % 26);
        }
        // The cursor stays within the three letters, 0 to 2.
        if (left && cursor > 0) {
            GameCanvas.optionIndex--;
        }
        if (right && cursor < 2) {
            GameCanvas.optionIndex++;
        }
        if (!select) {
            return;
        }
        // the lower rows move down one place to make room for the new one
        int row = 7;
        // Starting from the last row, each row scoring below the new score moves down one place
        // and the old row 7 drops out. An equal score stops the walk, so a new entry goes below
        // older rows with the same score. For example, 5000 against a top row of 4500 moves all
        // rows and lands in row 0.
        while (row > 0 && GameCanvas.highScores[row - 1] < GameCanvas.score) {
            GameCanvas.highScores[row] = GameCanvas.highScores[row - 1];
            GameCanvas.highLevels[row] = GameCanvas.highLevels[row - 1];
            GameCanvas.highShips[row] = GameCanvas.highShips[row - 1];
            GameCanvas.highNames[row] = GameCanvas.highNames[row - 1];
            row--;
        }
        GameCanvas.highScores[row] = GameCanvas.score;
        GameCanvas.highLevels[row] = GameCanvas.levelNumber;
        GameCanvas.highShips[row] = GameCanvas.shipType;
        GameCanvas.highNames[row] = new String(Renderer.nameLetters);
        // bestScore follows the new top row, and the table then shows with Back returning to the
        // title.
        GameCanvas.bestScore = GameCanvas.highScores[0];
        GameCanvas.previousState = 0;
        GameCanvas.gameState = 4;
    }

    private static void newGame() {
        GameCanvas.score = 0;
        // A new game starts with two lives, one bomb and level 0, and clears every stage flag so
        // the map starts empty.
        GameCanvas.lives = 2;
        GameCanvas.bombs = 1;
        GameCanvas.weaponLevel = 0;
        GameCanvas.medalTotal = 0;
        GameCanvas.levelNumber = 0;
        GameCanvas.levelStarted = true;
        GameCanvas.previousState = 0;
        GameCanvas.pauseState = 0;
        GameCanvas.resumeState = 0;
        // hudDirty makes drawPlay redraw the lives and bombs on its next frame of play.
        GameCanvas.hudDirty = true;
        for (int i = 0; i < GameCanvas.stageFlags.length; i++) {
            GameCanvas.stageFlags[i] = false;
        }
        // The slide goes to the map first, and the map's own slide then loads level 0.
        GameCanvas.nextState = 6;
        GameCanvas.gameState = 5;
    }

    /* ---------- screens ---------- */

    private static void draw(Graphics g, int screen) {
        // screen can be a slide's target while gameState is still 5.
        switch (screen) {
            case 0:
                GameCanvas.drawTile(g, 0, 0, 0, 0, 0, 176, 208);
                GameCanvas.drawText(g, String.valueOf(GameCanvas.bestScore), 8, 4, 0);
                if (Renderer.menuPage == 1) {
                    Renderer.drawMenu(g);
                }
                break;
            case 1:
                Renderer.drawPlay(g);
                if (Renderer.paused()) {
                    Renderer.drawMenu(g);
                }
                break;
            case 3:
                GameCanvas.drawText(g, GameCanvas.errorMessage, 8, 60, 1);
                GameCanvas.drawText(g, GameCanvas.status, 8, 80, 1);
                break;
            case 4:
                for (int i = 0; i < 8; i++) {
                    int y = 24 + i * 20;
                    GameCanvas.drawText(g, GameCanvas.highNames[i], 8, y, 1);
                    GameCanvas.drawText(g, String.valueOf(GameCanvas.highScores[i]), 44, y, 0);
                    GameCanvas.drawText(g, String.valueOf(GameCanvas.highLevels[i]), 112, y, 0);
                    // Each row shows its ship as the 32-pixel picture in column 3 of image 6, on
                    // the row given by the ship type.
                    GameCanvas.drawTile(g, 6, 140, y - 10, 3 * 32, GameCanvas.highShips[i] * 32, 32, 32);
                }
                break;
            case 6:
                // Eleven level marks sit on a 24-pixel grid from tileCoords. Cleared levels show a
                // medal, later ones their number, and the next one shows its number only while
                // mapTimer / 4 is even, 4 frames on and 4 off; level % 10 makes level 10 show 0.
                for (int level = 0; level < 11; level++) {
                    int x = 8 + GameCanvas.tileCoords[level][0] * 24;
                    int y = 40 + GameCanvas.tileCoords[level][1] * 24;
                    // cleared levels show a medal, the next one blinks
                    if (level < GameCanvas.levelNumber) {
                        GameCanvas.drawTile(g, 17, x, y, 8 * 16, 0, 16, 16);
                    } else if (level > GameCanvas.levelNumber || Renderer.mapTimer / 4 % 2 == 0) {
                        GameCanvas.drawText(g, String.valueOf(level % 10), x + 4, y + 4, 0);
                    }
                }
                // Each closed stage gets a medal in a row at y 124, 20 pixels apart.
                for (int stage = 0; stage < 5; stage++) {
                    if (GameCanvas.stageFlags[stage]) {
                        GameCanvas.drawTile(g, 17, 8 + stage * 20, 124, 8 * 16, 0, 16, 16);
                    }
                }
                GameCanvas.drawText(g, String.valueOf(GameCanvas.medalTotal), 8, 150, 0);
                GameCanvas.drawText(g, String.valueOf(GameCanvas.kills), 8, 170, 0);
                GameCanvas.drawText(g, String.valueOf(GameCanvas.enemiesSpawned), 64, 170, 0);
                break;
            case 7:
                GameCanvas.drawText(g, GameCanvas.levelNumber > 10 ? "COMPLETE" : "GAME OVER", 52, 80, 1);
                GameCanvas.drawText(g, String.valueOf(GameCanvas.score), 56, 104, 0);
                break;
            case 8:
                GameCanvas.drawText(g, String.valueOf(GameCanvas.score), 56, 60, 0);
                for (int i = 0; i < 3; i++) {
                    GameCanvas.drawText(g, String.valueOf(Renderer.nameLetters[i]), 64 + i * 16, 90, 1);
                }
                // The caret sits under the letter the cursor is on, 16 pixels per letter like the
                // letters above.
                GameCanvas.drawText(g, "^", 64 + GameCanvas.optionIndex * 16, 104, 1);
                break;
            case 10:
                GameCanvas.drawText(g, "CONTROLS", 24, 40, 1);
                GameCanvas.drawText(g, String.valueOf(GameCanvas.controlScheme + 1), 128, 40, 0);
                GameCanvas.drawText(g, "SOUND", 24, 60, 1);
                GameCanvas.drawText(g, GameCanvas.muted ? "OFF" : "ON", 128, 60, 1);
                GameCanvas.drawText(g, "AUTO-FIRE", 24, 80, 1);
                GameCanvas.drawText(g, GameCanvas.autoFire ? "ON" : "OFF", 128, 80, 1);
                // The arrow moves 20 pixels per row to match the rows at y 40, 60 and 80.
                GameCanvas.drawText(g, ">", 12, 40 + GameCanvas.optionIndex * 20, 1);
                break;
            case 11:
                GameCanvas.drawText(g, "<", 40, 96, 1);
                GameCanvas.drawTile(g, 6, 72, 88, 3 * 32, GameCanvas.shipType * 32, 32, 32);
                GameCanvas.drawText(g, ">", 128, 96, 1);
                break;
            default:
                break;
        }
    }

    private static void drawMenu(Graphics g) {
        // Each row's label is looked up by the state the entry opens, 16 pixels apart from
        // menuTop; the arrow uses the same spacing.
        for (int row = 0; Renderer.menuEntry(row) != -1; row++) {
            GameCanvas.drawText(g, Renderer.labels[Renderer.menuEntry(row)], 40, GameCanvas.menuTop + row * 16, 1);
        }
        GameCanvas.drawText(g, ">", 28, GameCanvas.menuTop + GameCanvas.menuCursor * 16, 1);
    }

    private static void drawPlay(Graphics g) {
        // The playfield moves with the slide only while gameState is 5.
        int shift = GameCanvas.gameState == 5 ? GameCanvas.scrollOffset : 0;
        // the background, twice for the wrap
        for (int i = 0; i < 2; i++) {
            // scrollPos counts eighths of a pixel. The second copy is drawn 160 rows above the
            // first, so the area the first copy has scrolled away from is still covered.
            int y = Renderer.fieldY + (GameCanvas.scrollPos >> 3) - i * 160;
            // On level 10 the background is two 80-pixel halves, waterTile on the left and
            // images[1] on the right.
            if (GameCanvas.loadedLevel == 10) {
                GameCanvas.drawImageAt(g, GameCanvas.waterTile, Renderer.fieldX, y, 0, 0, 80, 160);
                GameCanvas.drawImageAt(g, GameCanvas.images[1], Renderer.fieldX + 80, y, 0, 0, 80, 160);
            } else {
                GameCanvas.drawImageAt(g, GameCanvas.pictureBuffer, Renderer.fieldX, y, 0, 0, 160, 160);
            }
        }
        // Layers are drawn from 0 to 9, so higher layers cover lower ones. Within a layer the walk
        // skips empty slots and stops once activeCount sprites have been found, and each sprite is
        // centred on its x and y.
        for (int depth = 0; depth < 10; depth++) {
            int found = 0;
            for (int i = 0; i < GameCanvas.activeSprites[depth].length && found < GameCanvas.activeCount[depth]; i++) {
                Sprite sprite = GameCanvas.activeSprites[depth][i];
                if (sprite != null) {
                    found++;
                    if (sprite.image >= 0 && GameCanvas.images[sprite.image] != null) {
                        GameCanvas.drawTile(g, sprite.image, Renderer.fieldX + sprite.x - sprite.width / 2, Renderer.fieldY + sprite.y - sprite.height / 2,
                                sprite.srcX, sprite.srcY, sprite.width, sprite.height);
                    }
                }
            }
        }
        // Only the beam and the boss bar are clipped to the playfield; the sprites above were
        // drawn without this clip.
        g.setClip(Renderer.fieldX, Renderer.fieldY + shift, 160, 160);
        g.setColor(0xffffff);
        if (GameCanvas.chargeLevel > 0) {
            // The beam is twice chargeSaved / 4 plus one pixels wide and runs from the top of the
            // field down to the ship; for example chargeSaved 20 gives 5 * 2 + 1 = 11 pixels.
            int beamHalf = GameCanvas.chargeSaved / 2 / 2;
            g.fillRect(Renderer.fieldX + GameCanvas.player.x - beamHalf, Renderer.fieldY + shift, beamHalf * 2 + 1, GameCanvas.player.y);
        }
        if (GameCanvas.bossZone && GameCanvas.checkpoint > 0) {
            // The bar's width is bossProgress as a share of checkpoint, capped at 160; for example
            // 50 of 100 gives 80 pixels.
            g.fillRect(Renderer.fieldX, Renderer.fieldY + shift + 2, Math.min(160, GameCanvas.bossProgress * 160 / GameCanvas.checkpoint), 3);
        }
        // the HUD covers what the background and sprites drew outside the playfield, down to the bottom of the phone window
        int bottom = GameMidlet.canvas.getHeight();
        g.setClip(0, 0, 176, bottom);
        g.setColor(0);
        g.fillRect(0, shift, 176, Renderer.fieldY);
        g.fillRect(0, shift + Renderer.fieldY + 160, 176, bottom);
        g.fillRect(0, shift, Renderer.fieldX, 208);
        g.fillRect(Renderer.fieldX + 160, shift, 8, 208);
        // The lives and bombs picture is rebuilt only when marked dirty and only in play: lives
        // run from the left and bombs from x 142 leftwards, 18 pixels apart. The buffer is copied
        // every frame.
        if (GameCanvas.hudDirty && GameCanvas.gameState == 1) {
            Graphics hud = GameCanvas.hudBuffer.getGraphics();
            hud.setColor(0);
            hud.fillRect(0, 0, 160, 24);
            for (int i = 0; i < GameCanvas.lives; i++) {
                GameCanvas.drawTile(hud, 17, 2 + i * 18, 4, 0, 0, 16, 16);
            }
            for (int i = 0; i < GameCanvas.bombs; i++) {
                GameCanvas.drawTile(hud, 17, 142 - i * 18, 4, 2 * 16, 0, 16, 16);
            }
            GameCanvas.hudDirty = false;
        }
        GameCanvas.drawImageAt(g, GameCanvas.hudBuffer, Renderer.fieldX, 0, 0, 0, 160, 24);
        GameCanvas.drawText(g, String.valueOf(GameCanvas.score), Renderer.fieldX, 190, 0);
        GameCanvas.drawText(g, String.valueOf(GameCanvas.medals), 144, 190, 0);
        if (GameCanvas.showLevelTitle) {
            GameCanvas.drawText(g, "LEVEL", 60, 90, 1);
            GameCanvas.drawText(g, String.valueOf(GameCanvas.levelNumber + 1), 104, 90, 0);
        }
        // WARNING blinks 4 frames on and 4 off for as long as the warning zone lasts.
        if (GameCanvas.warningZone && Renderer.frameCounter / 4 % 2 == 0) {
            GameCanvas.drawText(g, "WARNING", 56, 70, 1);
        }
        if (GameCanvas.debugOverlay) {
            int sprites = 0;
            for (int depth = 0; depth < 10; depth++) {
                sprites += GameCanvas.activeCount[depth];
            }
            GameCanvas.drawText(g, String.valueOf(GameCanvas.frameMillis), Renderer.fieldX, Renderer.fieldY, 0);
            // The frame rate is 1000 divided by frameMillis, which is kept at least 1 so that a 0
            // never divides.
            GameCanvas.drawText(g, String.valueOf(1000 / Math.max(1, GameCanvas.frameMillis)), Renderer.fieldX + 40, Renderer.fieldY, 0);
            GameCanvas.drawText(g, String.valueOf(sprites), Renderer.fieldX + 80, Renderer.fieldY, 0);
            GameCanvas.drawText(g, String.valueOf(GameCanvas.poolCursor[0]), Renderer.fieldX + 120, Renderer.fieldY, 0);
        }
    }

    /* ---------- bosses ---------- */

    // kind 40200: the turrets are restarted one at a time round a ring
    public static final void updateLargeBoss(Sprite sh) {
        if (Renderer.bossInPlace(sh)) {
            // every ringSize frames the next turret of the ring, aux, fires again
            sh.ringCursor--;
            if (sh.ringCursor <= 0) {
                sh.ringCursor = sh.ringSize;
                Renderer.restartTurret(sh.children[sh.aux % sh.childCount]);
                sh.aux++;
            }
        }
    }

    // kind 50200: all live turrets are restarted in a wave
    public static final void updateFinalBoss(Sprite sh) {
        if (Renderer.bossInPlace(sh)) {
            // aux counts down the frames to the next wave
            sh.aux--;
            if (sh.aux <= 0) {
                sh.aux = sh.frames;
                for (int i = 0; i < sh.childCount; i++) {
                    Renderer.restartTurret(sh.children[i]);
                }
            }
            sh.frame = (short) ((sh.frame + 1) % sh.frames);
            sh.srcX = (short) (sh.frame * sh.width);
        }
        // removeOffscreen is false for this boss, so it leaves by itself once the fly-out begins
        if (sh.state == 10 && GameCanvas.player.state == 2) {
            GameCanvas.removeSprite(sh);
        }
    }

    // Arrival, sway and sinking of both bosses; true while the boss fights in place.
    private static boolean bossInPlace(Sprite sh) {
        // A destroyed boss is handled only by updateBoss; false keeps the callers from waking
        // turrets.
        if (sh.health <= 0 || sh.state == 10) {
            // destroyed: it sinks away as updateBoss does it
            GameCanvas.updateBoss(sh);
            return false;
        }
        // The body is hittable once timer, its count of live turrets, is 0.
        sh.hittable = sh.timer == 0;
        // The boss descends until it reaches y 48.
        if (sh.y < 48) {
            // comes into view at an eighth of vy per frame
            sh.y += sh.vy / 8;
            return false;
        }
        // The body sways about x 80, the middle of the 160-pixel field, by the arc table, taking a
        // new entry every two frames and wrapping at the table's end.
        sh.x = (short) (80 + GameCanvas.arcTable[Renderer.frameCounter / 2 % GameCanvas.arcTable.length]);
        return true;
    }

    // A live turret whose cooldown has run out fires again and can be hit while the new one lasts.
    private static void restartTurret(Sprite turret) {
        // A dead turret is never woken, and one still cooling down keeps its cooldown.
        if (turret.health > 0 && turret.cooldown <= 0) {
            turret.cooldown = 60;
            turret.timer = -1;
        }
    }
}
