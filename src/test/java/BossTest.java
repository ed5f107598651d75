/*
 * fight boots the game, loads a level and runs its frames itself, steering the ship under the
 * lowest hittable sprite until the map state 6 appears or 6000 frames pass. Each frame it checks
 * that the boss body lost health only while its count of live turrets was 0, and that destroying
 * it added at least the given score. At the end the level must be over without an error and the
 * level number one higher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Each boss comes from its level's event and is shot down by the player, turrets first.
public class BossTest {

    static Sprite fight(int level, int kind, int value) throws Exception {
        Game.boot();
        Game.load(level);
        GameCanvas.weaponLevel = 2;
        GameCanvas.autoFireActive = true;
        Sprite boss = null;
        int health = 0;
        boolean scored = false;
        for (int frame = 0; frame < 6000 && GameCanvas.gameState != 6; frame++) {
            // the ship stays unhurt and flies under the lowest target it can hit
            GameCanvas.respawnTimer = 60;
            Sprite target = null;
            for (Sprite sprite : GameCanvas.registry[0]) {
                // The first sprite of the boss's kind is taken as the boss, and its health then is
                // the baseline for detecting hits.
                if (!sprite.free && sprite.kind == kind && boss == null) {
                    boss = sprite;
                    health = sprite.health;
                }
                if (!sprite.free && sprite.hittable && sprite.y > 0 && sprite.y < 140 && (target == null || sprite.y > target.y)) {
                    target = sprite;
                }
            }
            if (target != null && GameCanvas.player.state == 1) {
                GameCanvas.player.x = (short) GameCanvas.clamp(target.x, 12, 148);
            }
            int score = GameCanvas.score;
            // Read before the frame, so a destruction in this frame can be told from an earlier
            // one.
            boolean alive = boss != null && boss.health > 0;
            Game.frame();
            if (boss != null && boss.health < health) {
                assertEquals("turrets left when the body was hit", 0, boss.timer);
            }
            if (alive && boss.health <= 0) {
                assertTrue(GameCanvas.score - score >= value);
                scored = true;
            }
        }
        assertNotNull(boss);
        assertTrue(scored);
        assertEquals("", GameCanvas.errorMessage);
        assertEquals(6, GameCanvas.gameState);
        assertEquals(level + 1, GameCanvas.levelNumber);
        return boss;
    }

    @Test
    public void bossOfLevelFourIsDestroyed() throws Exception {
        BossTest.fight(4, 30200, 2000);
    }

    @Test
    public void largeBossOfLevelEightIsDestroyed() throws Exception {
        BossTest.fight(8, 40200, 2500);
    }

    @Test
    public void finalBossOfLevelTenIsDestroyedAndRemovesItself() throws Exception {
        assertTrue(BossTest.fight(10, 50200, 3000).free);
    }
}
