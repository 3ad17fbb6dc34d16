/*
 * Each test starts a level and either launches one of side 0's specials (38 recon, 39 fighter, 40
 * bomber) or lets the computer side launch one on its turn. It then waits for the plane to reach
 * its target and checks fog, tiles, hp and each side's specialType, specialStage and
 * specialCooldown. waitOverTarget only polls and drives nothing, so it has to come after a launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The specials: launched from the action menu's Air entry and a target picked on the minimap.
public class AirTest {
    private static GameCanvas c() {
        return Phone.canvas;
    }

    // Air -> the special -> the target tile on screen 32 -> right soft key.
    private static void launch(int textId, int x, int y) {
        Phone.cursorTo(x, y);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 18);
        Phone.choose(c().targetMenu, textId);
        assertEquals(32, c().screen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, c().screen);
    }

    private static void waitOverTarget(Army side) {
        // Polls for at most 100 x 50 ms = 5 s and stops as soon as the plane is gone (specialType
        // below 0) or has moved past stage 0.
        for (int i = 0; i < 100 && side.specialType >= 0 && side.specialStage == 0; i++) {
            Phone.sleep(50);
        }
    }

    @Test
    public void reconRevealsTheAreaAroundItsTarget() {
        Phone.startLevel(1);
        assertTrue(c().sides[0].fog[9][1]);
        launch(38, 9, 1);
        waitOverTarget(c().sides[0]);
        assertEquals(1, c().sides[0].specialStage);
        // The fog lifts at the target tile and also two columns away, at (11,1).
        assertFalse(c().sides[0].fog[9][1]);
        assertFalse(c().sides[0].fog[11][1]);
    }

    @Test
    public void bomberHurtsTheUnitsThereAndBreaksTheBridgeUnderATank() {
        Phone.startLevel(3);
        Phone.put(11, 7, 5);
        Phone.put(12, 8, 5);
        launch(40, 7, 5);
        waitOverTarget(c().sides[0]);
        assertEquals(9, c().tiles[6][5]);
        assertEquals(9, c().tiles[7][5]);
        assertTrue(Phone.unit(11).dead);
        assertEquals(6, Phone.unit(12).hp);
    }

    @Test
    public void anAaGunShootsTheEnemyBomberDown() {
        Phone.startLevel(5);
        Phone.endTurn();
        // The enemy's special is gone and its cooldown is set to 3, as in the fighter test.
        assertEquals(-1, c().sides[1].specialType);
        assertEquals(3, c().sides[1].specialCooldown);
    }

    @Test
    public void fighterDownsTheEnemyPlaneNearItsTarget() {
        Phone.startLevel(4);
        Phone.endTurn();
        Army enemy = c().sides[1];
        assertEquals(2, enemy.specialType);
        assertEquals(1, enemy.specialStage);
        Phone.toMap();
        launch(39, 8, 6);
        waitOverTarget(c().sides[0]);
        assertEquals(-1, enemy.specialType);
        assertEquals(3, enemy.specialCooldown);
    }

    @Test
    public void theTargetMenuListsOwnedPlanesOnlyWhileNoneIsFlyingOrCooling() {
        Phone.startLevel(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 18);
        // On level 3 the target menu offers the third special, the bomber of launch(40, ...), and
        // hides the first two; two left soft presses close both menus.
        assertTrue(c().targetMenu.hidden[0]);
        assertTrue(c().targetMenu.hidden[1]);
        assertFalse(c().targetMenu.hidden[2]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);

        launch(40, 12, 10);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(c().actionMenu.hidden[3]);
        Phone.press(Phone.LEFT_SOFT);
        waitOverTarget(c().sides[0]);
        // While the bomber cools down, the action menu's fourth entry stays hidden after turns 1
        // to 3 and shows again after the fourth end turn.
        for (int turn = 1; turn <= 4; turn++) {
            Phone.endTurn();
            Phone.toMap();
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(turn < 4, c().actionMenu.hidden[3]);
            Phone.press(Phone.LEFT_SOFT);
        }
    }
}
