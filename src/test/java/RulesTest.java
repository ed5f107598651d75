/*
 * Drives the game's shared static state straight from JUnit tests, one update step at a time. Each
 * test starts from level 0 as set up by the @Before method, changes a few fields of GameCanvas,
 * calls single steps such as updateGame, updatePlayer, updateTargets or updateItems, and then
 * checks the fields those steps leave behind. Helpers build sprite data records, write rows of the
 * event table, press and release keys through the midlet's canvas and latch them, and pick out the
 * newest live sprite in a pool by its serial. All tests share GameCanvas's statics, so the setup
 * resets the fields play reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

// The rules that play rests on, run frame by frame on a loaded level.
public class RulesTest {

    /**
     * Runs before each test and reloads level 0, then resets the fields the tests read, so one
     * test's changes don't reach the next. respawnTimer is zeroed after the first updatePlayer
     * call, so whatever that call leaves in it is cleared. A nonzero value makes bullets skip the
     * ship (see shipBreaksPastItsHitLimitUnlessBlinking).
     */
    @Before
    public void level() throws Exception {
        Game.boot();
        Game.load(0);
        GameCanvas.controlScheme = 1;
        GameCanvas.shipType = 0;
        GameCanvas.weaponLevel = 0;
        GameCanvas.lives = 2;
        GameCanvas.bombs = 1;
        GameCanvas.scrollDelta = 0;
        GameCanvas.frameMillis = 0;
        GameCanvas.updatePlayer();
        GameCanvas.respawnTimer = 0;
    }

    /**
     * Builds a 16-slot sprite record with health at slot 5, x at 6, y at 7 and interval at 10, and
     * zero everywhere else. A caller that needs another slot, such as the picture at slot 4, sets
     * it on the returned array.
     */
    static short[] data(int health, int x, int y, int interval) {
        short[] data = new short[16];
        data[5] = (short) health;
        data[6] = (short) x;
        data[7] = (short) y;
        data[10] = (short) interval;
        return data;
    }

    /**
     * Returns the live (non-free) sprite with the largest serial in the pool, or null when every
     * slot is free. Tests call it right after a spawn to get that sprite.
     */
    static Sprite spawned(int pool) {
        Sprite last = null;
        for (Sprite sprite : GameCanvas.registry[pool]) {
            if (!sprite.free && (last == null || sprite.serial > last.serial)) {
                last = sprite;
            }
        }
        return last;
    }

    /**
     * Scans pool 0 in array order and returns the first live sprite of the kind, so with two alive
     * the lower slot wins. Returns null when there is none.
     */
    static Sprite find(int kind) {
        for (Sprite sprite : GameCanvas.registry[0]) {
            if (!sprite.free && sprite.kind == kind) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Zeroes the row first so fields left from the loaded level can't leak in. It then writes
     * segment, y and type into slots 0 to 2, and one more field. A field index of 0 to 2
     * overwrites that header slot instead.
     */
    static void event(int index, int segment, int y, int type, int field, int value) {
        short[] event = GameCanvas.eventTable[index];
        Arrays.fill(event, (short) 0);
        event[0] = (short) segment;
        event[1] = (short) y;
        event[2] = (short) type;
        event[field] = (short) value;
    }

    // one event at the start of the level, run by one frame of updateGame
    static void run(int type, int field, int value) {
        RulesTest.event(0, 0, 0, type, field, value);
        // Count 1 and index 0 make this row the next and only event. Segment, position and speed
        // at zero hold the scroll at the event's segment 0 and y 0 for this frame.
        GameCanvas.eventCount = 1;
        GameCanvas.eventIndex = 0;
        GameCanvas.segment = 0;
        GameCanvas.scrollPos = 0;
        GameCanvas.scrollSpeed = 0;
        GameCanvas.updateGame();
    }

    /**
     * keyPressed records the key and updateKeys latches it, so keysPressed and keysHeld show it as
     * soon as this returns.
     */
    static void hold(int key) {
        GameMidlet.canvas.keyPressed(key);
        GameCanvas.updateKeys();
    }

    static void release(int key) {
        GameMidlet.canvas.keyReleased(key);
        GameCanvas.updateKeys();
    }

    // what one press does in a control scheme
    static String effect(int scheme, int key) {
        // Resets everything a press could change, so the result shows only this key's effect: vy
        // 0, one bomb and no bomb timer, not paused, and shot cooldown 0.
        GameCanvas.controlScheme = scheme;
        GameCanvas.player.vy = 0;
        GameCanvas.bombs = 1;
        GameCanvas.bombTimer = 0;
        GameCanvas.pauseState = 0;
        GameCanvas.shotCooldown = 0;
        RulesTest.hold(key);
        GameCanvas.updatePlayer();
        RulesTest.release(key);
        // Each effect is read from state left by updatePlayer: an upward speed, the one bomb
        // spent, a nonzero pause state, or shotCooldown at exactly 7. The names are joined with
        // spaces and trimmed, so no effect gives "".
        String effect = "";
        if (GameCanvas.player.vy < 0) {
            effect += "up ";
        }
        if (GameCanvas.bombs == 0) {
            effect += "bomb ";
        }
        if (GameCanvas.pauseState != 0) {
            effect += "pause ";
        }
        if (GameCanvas.shotCooldown == 7) {
            effect += "fire ";
        }
        return effect.trim();
    }

    /**
     * A press lasts one latch. After it, both pressed and held show bit 1 for key -1. A second
     * updateKeys with no new event clears pressed but keeps held. The release then sets released
     * and clears held.
     */
    @Test
    public void keyLatchHasPressedAndReleasedEdges() {
        RulesTest.hold(-1);
        assertEquals(1L, GameCanvas.keysPressed);
        assertEquals(1L, GameCanvas.keysHeld);
        GameCanvas.updateKeys();
        assertEquals(0L, GameCanvas.keysPressed);
        assertEquals(1L, GameCanvas.keysHeld);
        RulesTest.release(-1);
        assertEquals(1L, GameCanvas.keysReleased);
        assertEquals(0L, GameCanvas.keysHeld);
    }

    /**
     * One key can mean different things in different schemes. Key 50 fires in scheme 0 but moves
     * up in scheme 1. Key 48 bombs in scheme 1 but does nothing in scheme 2.
     */
    @Test
    public void eachControlSchemeHasItsMasks() {
        assertEquals("fire", RulesTest.effect(0, 50));
        assertEquals("bomb", RulesTest.effect(0, 42));
        assertEquals("pause", RulesTest.effect(0, -6));
        assertEquals("up", RulesTest.effect(1, 50));
        assertEquals("bomb", RulesTest.effect(1, 48));
        assertEquals("pause", RulesTest.effect(1, -7));
        assertEquals("fire", RulesTest.effect(1, 53));
        assertEquals("bomb", RulesTest.effect(2, 55));
        assertEquals("", RulesTest.effect(2, 48));
        assertEquals("fire", RulesTest.effect(2, -5));
    }

    @Test
    public void scrollWrapsSegmentsAndEventsFireInOrderOneAFrame() {
        // Type 100 sets the scroll speed from field 9, giving 16. Type 101 then adds its field 9,
        // and 16 + (-8) = 8. The third event sits on segment 1, so it waits for the wrap.
        RulesTest.event(0, 0, 0, 100, 9, 16);
        RulesTest.event(1, 0, 0, 101, 9, -8);
        RulesTest.event(2, 1, 0, 201, 9, 0);
        GameCanvas.eventCount = 3;
        GameCanvas.eventIndex = 0;
        GameCanvas.segment = 0;
        GameCanvas.scrollPos = 0;
        GameCanvas.scrollSpeed = 0;
        GameCanvas.warningZone = false;
        GameCanvas.updateGame();
        // Each frame consumes one event only, even though all three rows share segment 0 and y 0
        // except the last.
        assertEquals(1, GameCanvas.eventIndex);
        assertEquals(16, GameCanvas.scrollSpeed);
        GameCanvas.updateGame();
        assertEquals(2, GameCanvas.eventIndex);
        assertEquals(8, GameCanvas.scrollSpeed);
        assertEquals(16, GameCanvas.scrollPos);
        // Position 160 * 8 with speed 8: one more frame leaves segment 1, position 8 and
        // scrollDelta 1, so the position wrapped there. In the same frame the segment-1 event
        // fires (index 3) and sets warningZone, which was cleared above.
        GameCanvas.scrollPos = 160 * 8;
        GameCanvas.updateGame();
        assertEquals(1, GameCanvas.segment);
        assertEquals(8, GameCanvas.scrollPos);
        assertEquals(1, GameCanvas.scrollDelta);
        assertTrue(GameCanvas.warningZone);
        assertEquals(3, GameCanvas.eventIndex);
    }

    @Test
    public void levelStateEventsSetShadowsLimitsDropsZonesAndTheEnd() {
        // Each run replaces event 0 and fires it in one frame. Type 104 uses field 10 as a mode: 0
        // turns shadows off, 1 turns them on with offsets from fields 8 and 9, and 2 gives an x
        // offset of 20.
        RulesTest.run(104, 10, 0);
        assertFalse(GameCanvas.shadowsEnabled);
        // Built by hand instead of through run, because fields 8 and 9 must be written after the
        // row is cleared and before the frame runs. The scroll is still at 0 with speed 0 from the
        // last run, so only eventIndex needs resetting.
        RulesTest.event(0, 0, 0, 104, 10, 1);
        GameCanvas.eventTable[0][8] = 5;
        GameCanvas.eventTable[0][9] = 6;
        GameCanvas.eventIndex = 0;
        GameCanvas.updateGame();
        assertTrue(GameCanvas.shadowsEnabled);
        assertEquals(5, GameCanvas.shadowOffsetX);
        assertEquals(6, GameCanvas.shadowOffsetY);
        RulesTest.run(104, 10, 2);
        assertEquals(20, GameCanvas.shadowOffsetX);
        // Type 110 writes hitLimits[2] from field 12, type 120 writes dropThresholds[4] from field
        // 14, and type 200 flips bossZone whatever its value was.
        RulesTest.run(110, 12, 9);
        assertEquals(9, GameCanvas.hitLimits[2]);
        RulesTest.run(120, 14, 99);
        assertEquals(99, GameCanvas.dropThresholds[4]);
        boolean zone = GameCanvas.bossZone;
        RulesTest.run(200, 9, 0);
        assertEquals(!zone, GameCanvas.bossZone);
        // the end waits while the ship is not flying
        GameCanvas.player.state = 3;
        RulesTest.run(999, 9, 0);
        // Index stays 0, so event 999 is held back rather than consumed.
        assertEquals(0, GameCanvas.eventIndex);
        GameCanvas.player.state = 1;
        // With state 1 the same pending event fires on this frame and sets state 2, the fly-out
        // that flyOutEndsTheLevelAndBanksItsMedals follows.
        GameCanvas.updateGame();
        assertEquals(2, GameCanvas.player.state);
    }

    @Test
    public void shotsHitAndAKillScoresOnce() {
        // The marker has 2 health, and two shots are fired from its own position. Each shot hits
        // and is freed in its own frame, so pool 5's cursor is back at 0 after every round.
        GameCanvas.spawnMarker(RulesTest.data(2, 80, 60, 500));
        Sprite marker = RulesTest.spawned(0);
        int score = GameCanvas.score;
        for (int shot = 0; shot < 2; shot++) {
            GameCanvas.spawnShot(marker, 0, 10, 0, 0);
            GameCanvas.updateShots();
            GameCanvas.updateTargets();
            assertEquals(0, GameCanvas.poolCursor[5]);
        }
        assertEquals(0, marker.health);
        // Health is already 0 here. Two more target updates finish the kill, and the score rises
        // by 20 just once.
        GameCanvas.updateTargets();
        GameCanvas.updateTargets();
        assertEquals(score + 20, GameCanvas.score);
    }

    @Test
    public void beamChargesReleasesAndHitsWithinItsWidthAboveTheShip() {
        // Holding key -5 for 40 frames builds chargeFrames past 19, yet on release chargeLevel is
        // 19. Shots made on release are removed, so only the beam can hurt the targets below.
        RulesTest.hold(-5);
        for (int frame = 0; frame < 40; frame++) {
            GameCanvas.updatePlayer();
            GameCanvas.updateKeys();
        }
        assertTrue(GameCanvas.chargeFrames > 19);
        RulesTest.release(-5);
        GameCanvas.updatePlayer();
        assertEquals(19, GameCanvas.chargeLevel);
        for (Sprite shot : GameCanvas.registry[5]) {
            GameCanvas.removeSprite(shot);
        }
        int x = GameCanvas.player.x;
        // a half-width of 19 / 4 = 4 reaches a 17-pixel target whose centre is 21 away
        GameCanvas.spawnFromData(10100, RulesTest.data(10, x + 21, 60, 0));
        Sprite inside = RulesTest.spawned(0);
        // The same target one pixel further out, 22 from the ship, is missed.
        GameCanvas.spawnFromData(10100, RulesTest.data(10, x + 22, 60, 0));
        Sprite outside = RulesTest.spawned(0);
        // Centred on the ship's x but 8 below its y: the beam reaches only above the ship.
        GameCanvas.spawnFromData(10100, RulesTest.data(10, x, GameCanvas.player.y + 8, 0));
        Sprite below = RulesTest.spawned(0);
        GameCanvas.updateTargets();
        // The beam hit takes 2 of the 10 health.
        assertEquals(8, inside.health);
        assertEquals(10, outside.health);
        assertEquals(10, below.health);
    }

    @Test
    public void bombClearsBulletsAndHurtsOnlyVisibleHittableEnemies() {
        // One enemy bullet in pool 4 and one player shot in pool 5 are spawned before the bomb, to
        // show both pools are emptied.
        GameCanvas.spawnBullet(80, 40, 0, 0, 0);
        GameCanvas.spawnShot(GameCanvas.player, 0, -13, 0, 0);
        GameCanvas.spawnMarker(RulesTest.data(10, 80, 60, 500));
        Sprite visible = RulesTest.spawned(0);
        GameCanvas.spawnMarker(RulesTest.data(10, 80, 200, 500));
        Sprite away = RulesTest.spawned(0);
        GameCanvas.spawnMarker(RulesTest.data(10, 40, 60, 500));
        Sprite shielded = RulesTest.spawned(0);
        shielded.hittable = false;
        // Key 48 bombs in scheme 1. It spends the one bomb and takes 3 health from the marker at y
        // 60. The marker at y 200 and the one with hittable false keep all 10.
        RulesTest.hold(48);
        GameCanvas.updatePlayer();
        assertEquals(0, GameCanvas.bombs);
        assertEquals(0, GameCanvas.poolCursor[4]);
        assertEquals(0, GameCanvas.poolCursor[5]);
        assertEquals(7, visible.health);
        assertEquals(10, away.health);
        assertEquals(10, shielded.health);
    }

    @Test
    public void enemyBulletsAimAtTheShipAtTheLevelsSpeed() {
        GameCanvas.levelNumber = 3;
        // The bullet starts 30 right of and 40 above the ship, so it aims back along (-30, 40), a
        // 3-4-5 triangle. dvx : dvy = -75 : 101, close to -3 : 4, with a length near 126 at level
        // 3.
        GameCanvas.spawnBullet(GameCanvas.player.x + 30, GameCanvas.player.y - 40, 0, 0, 0);
        Sprite bullet = RulesTest.spawned(4);
        assertEquals(101, bullet.dvy);
        assertEquals(-75, bullet.dvx);
        GameCanvas.levelNumber = 0;
    }

    @Test
    public void aimDirectionCoversEachQuadrant() {
        // Eight directions clockwise from up, 0 for up through 7 for up-left, with y growing
        // downward. At (10, -100), x is small beside y, so it stays in sector 0.
        assertEquals(0, GameCanvas.aimDirection(0, -5));
        assertEquals(1, GameCanvas.aimDirection(10, -10));
        assertEquals(2, GameCanvas.aimDirection(10, 0));
        assertEquals(3, GameCanvas.aimDirection(10, 10));
        assertEquals(4, GameCanvas.aimDirection(0, 5));
        assertEquals(5, GameCanvas.aimDirection(-10, 10));
        assertEquals(6, GameCanvas.aimDirection(-10, 0));
        assertEquals(7, GameCanvas.aimDirection(-10, -10));
        assertEquals(0, GameCanvas.aimDirection(10, -100));
    }

    @Test
    public void trailTurretSweepWrapsAfterItsLastArcStep() {
        // Kind 40200 builds children, and child 10 is a kind 50300 gunner. With aux at 31, one
        // gunner update wraps the sweep back to 0.
        GameCanvas.spawnFromData(40200, RulesTest.data(40, 80, 60, 0));
        Sprite trail = RulesTest.find(40200).children[10];
        assertEquals(50300, trail.kind);
        trail.aux = 31;
        trail.cooldown = 5;
        trail.timer = -1;
        GameCanvas.updateGunner(trail);
        assertEquals(0, trail.aux);
    }

    @Test
    public void groundVehiclesRideTheScrollAndObjectsShowTheirPicture() {
        // Kind 400 moves down by scrollDelta on each target update: 60 + 2 = 62.
        GameCanvas.spawnFromData(400, RulesTest.data(10, 80, 60, 0));
        GameCanvas.scrollDelta = 2;
        GameCanvas.updateTargets();
        assertEquals(62, RulesTest.find(400).y);
        // Kind 700 takes its image from slot 4 of the data (21), and its width is then 32.
        short[] data = RulesTest.data(10, 40, 60, 0);
        data[4] = 21;
        GameCanvas.spawnFromData(700, data);
        assertEquals(21, RulesTest.find(700).image);
        assertEquals(32, RulesTest.find(700).width);
    }

    @Test
    public void shipBreaksPastItsHitLimitUnlessBlinking() {
        // With hitLimits[0] at 2 and timer at 2, the ship is not past its limit and stays in state
        // 1.
        GameCanvas.hitLimits[0] = 2;
        GameCanvas.player.timer = 2;
        GameCanvas.updatePlayer();
        assertEquals(1, GameCanvas.player.state);
        // a blinking ship takes no bullet hits
        GameCanvas.respawnTimer = 10;
        // The bullet stays alive through the blinking update, so the second updateBullets hits
        // with that same bullet. timer becomes 3, past the limit of 2, and updatePlayer breaks the
        // ship into state 4.
        GameCanvas.spawnBullet(GameCanvas.player.x, GameCanvas.player.y, 0, 1, 0);
        GameCanvas.updateBullets();
        assertEquals(2, GameCanvas.player.timer);
        GameCanvas.respawnTimer = 0;
        GameCanvas.updateBullets();
        assertEquals(3, GameCanvas.player.timer);
        GameCanvas.updatePlayer();
        assertEquals(4, GameCanvas.player.state);
    }

    @Test
    public void lostShipsRespawnUntilTheGameIsOver() {
        // With one life, state 4 takes a life, leaving 0, and moves to state 5. Within 20 frames
        // the ship is back in state 1 with respawnTimer at 63.
        GameCanvas.lives = 1;
        GameCanvas.player.state = 4;
        GameCanvas.updatePlayer();
        assertEquals(0, GameCanvas.lives);
        assertEquals(5, GameCanvas.player.state);
        for (int frame = 0; frame < 20 && GameCanvas.player.state != 1; frame++) {
            GameCanvas.updatePlayer();
        }
        assertEquals(1, GameCanvas.player.state);
        assertEquals(63, GameCanvas.respawnTimer);
        // Reset by hand to force a second loss at once. With no lives left, lives drops to -1 and
        // gameState becomes 7.
        GameCanvas.respawnTimer = 0;
        GameCanvas.player.state = 4;
        GameCanvas.updatePlayer();
        assertEquals(-1, GameCanvas.lives);
        assertEquals(7, GameCanvas.gameState);
    }

    @Test
    public void flyOutEndsTheLevelAndBanksItsMedals() {
        // State 2 flies the ship out, and the loop runs until gameState leaves 1. levelNumber
        // moves from 0 to 1, gameState becomes 5 with nextState 6, and the level's 2 medals are
        // added to the total: 3 + 2 = 5.
        GameCanvas.medalTotal = 3;
        GameCanvas.medals = 2;
        GameCanvas.player.state = 2;
        for (int frame = 0; frame < 100 && GameCanvas.gameState == 1; frame++) {
            GameCanvas.updatePlayer();
        }
        assertEquals(1, GameCanvas.levelNumber);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(6, GameCanvas.nextState);
        assertEquals(5, GameCanvas.medalTotal);
        GameCanvas.levelNumber = 0;
    }

    @Test
    public void dropsFollowTheThresholdsAndTheShipsNeeds() {
        // Slot 0 at 0 lets a drop through as kind 401. Once slot 0 is 101 too, no drop spawns and
        // pool 1's cursor stays at 1.
        byte[] thresholds = {0, 101, 101, 101, 101};
        GameCanvas.dropThresholds = thresholds;
        GameCanvas.dropPickup(80, 80);
        assertEquals(401, RulesTest.spawned(1).kind);
        thresholds[0] = 101;
        GameCanvas.dropPickup(80, 80);
        assertEquals(1, GameCanvas.poolCursor[1]);
        // short of lives, weapons and bombs the roll never falls under 40
        thresholds[0] = 40;
        GameCanvas.lives = 0;
        GameCanvas.bombs = 0;
        // Each of the 20 drops spawns an item: 1 + 20 = 21.
        for (int i = 0; i < 20; i++) {
            GameCanvas.dropPickup(80, 80);
        }
        assertEquals(21, GameCanvas.poolCursor[1]);
    }

    @Test
    public void uselessItemsBecomeMedals() {
        // An item the ship can't use spawns as a medal, kind 501. That holds for a weapon at level
        // 2, a life at 4 lives, a bomb at 4 bombs, and wingmen while they are active. A bomb at 3
        // bombs stays kind 201.
        GameCanvas.weaponLevel = 2;
        GameCanvas.spawnPickup(401, 80, 80, 0);
        assertEquals(501, RulesTest.spawned(1).kind);
        GameCanvas.lives = 4;
        GameCanvas.spawnPickup(101, 80, 80, 0);
        assertEquals(501, RulesTest.spawned(1).kind);
        GameCanvas.bombs = 4;
        GameCanvas.spawnPickup(201, 80, 80, 0);
        assertEquals(501, RulesTest.spawned(1).kind);
        GameCanvas.wingmenActive = true;
        GameCanvas.spawnPickup(301, 80, 80, 0);
        assertEquals(501, RulesTest.spawned(1).kind);
        GameCanvas.bombs = 3;
        GameCanvas.spawnPickup(201, 80, 80, 0);
        assertEquals(201, RulesTest.spawned(1).kind);
    }

    // picks up an item at the ship and follows it off the screen
    static void collect(int kind) {
        GameCanvas.spawnPickup(kind, GameCanvas.player.x, GameCanvas.player.y, 0);
        Sprite item = RulesTest.spawned(1);
        // The first update reaches the item at the ship and marks it taken with timer 1. The loop
        // then runs until it has left and been freed, within 60 frames.
        GameCanvas.updateItems();
        assertEquals(1, item.timer);
        for (int frame = 0; frame < 60 && !item.free; frame++) {
            GameCanvas.updateItems();
        }
        assertTrue(item.free);
    }

    @Test
    public void livesAndBombsAreGrantedAsTheyLeaveCappedAtFour() {
        // Lives go from 3 to 4 and bombs from 2 to 3, only once each item has left.
        GameCanvas.lives = 3;
        GameCanvas.bombs = 2;
        RulesTest.collect(101);
        RulesTest.collect(201);
        assertEquals(4, GameCanvas.lives);
        assertEquals(3, GameCanvas.bombs);
        GameCanvas.spawnPickup(101, GameCanvas.player.x, GameCanvas.player.y, 0);
        Sprite item = RulesTest.spawned(1);
        assertEquals(501, item.kind);
        // A life spawned at 3 lives is taken at once, and lives then reach 4 before it leaves. The
        // grant still leaves lives at 4, so the cap is applied when the grant lands.
        GameCanvas.lives = 3;
        GameCanvas.spawnPickup(101, GameCanvas.player.x, GameCanvas.player.y, 0);
        GameCanvas.updateItems();
        GameCanvas.lives = 4;
        for (int frame = 0; frame < 60; frame++) {
            GameCanvas.updateItems();
        }
        assertEquals(4, GameCanvas.lives);
    }

    @Test
    public void weaponItemsRaiseTheWeaponLevel() {
        RulesTest.collect(401);
        assertEquals(1, GameCanvas.weaponLevel);
    }

    @Test
    public void wingmenArriveFireAndLeave() {
        // Collecting wingmen fills 2 slots of pool 2. Both reach state 1 within 300 frames.
        RulesTest.collect(301);
        assertEquals(2, GameCanvas.poolCursor[2]);
        assertTrue(GameCanvas.wingmenActive);
        for (int frame = 0; frame < 300 && RulesTest.spawned(2).state == 0; frame++) {
            GameCanvas.updateWingmen();
        }
        assertEquals(1, GameCanvas.registry[2][0].state);
        assertEquals(1, GameCanvas.registry[2][1].state);
        int shots = GameCanvas.poolCursor[5];
        // With shooting on and fireCooldown at -1, one update adds 4 shots to pool 5.
        GameCanvas.shooting = true;
        GameCanvas.fireCooldown = -1;
        GameCanvas.updateWingmen();
        assertEquals(shots + 4, GameCanvas.poolCursor[5]);
        GameCanvas.shooting = false;
        // With shooting off the wingmen leave and free their slots. The count returns to 0 and
        // wingmenActive clears.
        for (int frame = 0; frame < 300 && GameCanvas.poolCursor[2] > 0; frame++) {
            GameCanvas.updateWingmen();
        }
        assertEquals(0, GameCanvas.wingmenCount);
        assertFalse(GameCanvas.wingmenActive);
    }

    @Test
    public void fullPoolsStopTheGameExceptForExplosions() {
        // gameState is reset after each successful acquire, so after the loop it shows only what
        // the failing call did. Filling kind 106's pool leaves play running, while filling pool 4
        // sets state 3 with the message "proc 4".
        while (GameCanvas.acquireSprite(106) != null) {
            GameCanvas.gameState = 1;
        }
        assertEquals(1, GameCanvas.gameState);
        while (GameCanvas.acquireSprite(4) != null) {
            GameCanvas.gameState = 1;
        }
        assertEquals(3, GameCanvas.gameState);
        assertEquals("proc 4", GameCanvas.errorMessage);
    }

    @Test
    public void childOfALiveParentStaysAndDepthSlotsRunOut() {
        GameCanvas.spawnFromData(30200, RulesTest.data(40, 80, 60, 0));
        Sprite turret = RulesTest.find(30200).children[0];
        // Child 0 of a live kind 30200 stays in use after removeSprite.
        GameCanvas.removeSprite(turret);
        assertFalse(turret.free);
        GameCanvas.gameState = 1;
        // Sparks at depth 9 run out of depth slots within 81 tries, setting state 3 and the
        // message.
        for (int i = 0; i <= 80 && GameCanvas.gameState == 1; i++) {
            Sprite spark = new Sprite();
            spark.depth = 9;
            GameCanvas.registerDepth(spark);
        }
        assertEquals(3, GameCanvas.gameState);
        assertEquals("no more depth proc for 9", GameCanvas.errorMessage);
    }

    static boolean holds(int type) {
        // True when any loaded event has this type in slot 2.
        for (int i = 0; i < GameCanvas.eventCount; i++) {
            if (GameCanvas.eventTable[i][2] == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelRecordsAreFoundPastTheSkippedOnes() throws Exception {
        // Level 0 holds no type 53 and level 4 does. Level 8 holds 54 but no 53. Level 10 holds
        // 55, and after loading it levelMaps[4] is null.
        assertFalse(RulesTest.holds(53));
        Game.load(4);
        assertTrue(RulesTest.holds(53));
        Game.load(8);
        assertTrue(RulesTest.holds(54));
        assertFalse(RulesTest.holds(53));
        Game.load(10);
        assertTrue(RulesTest.holds(55));
        assertNull(GameCanvas.levelMaps[4]);
    }

    @Test
    public void firstSegmentTypePicksTheMapAndItsRows() throws Exception {
        // Level 6's first segment type is 10, which gives status "56", levelMaps[2] and 70 rows.
        // Level 7 uses levelMaps[3] with 30 rows.
        Game.load(6);
        assertEquals(10, GameCanvas.segmentTypes[0]);
        assertEquals("56", GameCanvas.status);
        assertSame(GameCanvas.levelMaps[2], GameCanvas.currentMap);
        assertEquals(70, GameCanvas.rows);
        Game.load(7);
        assertEquals("58", GameCanvas.status);
        assertNotNull(GameCanvas.levelMaps[3]);
        assertSame(GameCanvas.levelMaps[3], GameCanvas.currentMap);
        assertEquals(30, GameCanvas.rows);
    }
}
