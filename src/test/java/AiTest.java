/*
 * Each test loads a campaign level, sets units down with Phone.put and ends side 0's turn so the
 * computer side plays. Phone.endTurn returns once currentSide is 0 again, so the checks see the
 * state after the whole enemy turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The computer's turn on the campaign levels, one behaviour of the level files at a time.
public class AiTest {
    private static GameCanvas c() {
        return Phone.canvas;
    }

    /**
     * Squared tile distance; the tests only compare it, so no root is needed, and at most 2 means
     * one step away, diagonals included (1 + 1 = 2).
     */
    private static int distance2(Unit a, int x, int y) {
        return (a.tileX - x) * (a.tileX - x) + (a.tileY - y) * (a.tileY - y);
    }

    @Test
    public void holdFiresWithoutMoving() {
        Phone.startLevel(1);
        // Unit 3 is set down at (8,2), straight below the guard's tile (8,1), so the guard can
        // fire without taking a step.
        Phone.put(3, 8, 2);
        Phone.endTurn();
        Unit guard = Phone.unit(10);
        assertEquals(8, guard.tileX);
        assertEquals(1, guard.tileY);
        assertTrue(guard.hasActed);
        assertTrue(Phone.unit(3).hp < 10);
    }

    @Test
    public void defendWaitsWhileHuntChasesThenTheTurnEndsOnTheScript() {
        Phone.startLevel(1);
        int before = distance2(Phone.unit(12), 3, 7);
        Phone.endTurn();
        assertEquals(10, Phone.unit(11).tileX);
        assertEquals(2, Phone.unit(11).tileY);
        assertTrue(distance2(Phone.unit(12), 3, 7) < before);
        // The computer's turn ends in the level's script for round 2: a dialogue on screen 29
        // showing text 196.
        assertEquals(2, c().turnCount);
        assertEquals(29, c().screen);
        assertEquals(GameStrings.texts[196], Phone.join(c().textRenderer.lines));
    }

    @Test
    public void defendAttacksWhatComesNear() {
        Phone.startLevel(1);
        Phone.put(3, 10, 5);
        Phone.endTurn();
        assertTrue(Phone.unit(11).tileY > 2);
        assertTrue(Phone.unit(3).hp < 10);
    }

    @Test
    public void advanceHeadsForItsWaypoint() {
        Phone.startLevel(2);
        Unit panzer = Phone.unit(10);
        int before = distance2(panzer, 5, 3);
        Phone.endTurn();
        assertTrue(distance2(panzer, 5, 3) < before);
    }

    @Test
    public void rushRunsPastEnemiesWithoutFiring() {
        Phone.startLevel(2);
        // An enemy is set down at (12,1); the runner must still close on (2,6), keep hasActed
        // false and leave unit 5 at 10 hp.
        Phone.put(5, 12, 1);
        Unit runner = Phone.unit(11);
        int before = distance2(runner, 2, 6);
        Phone.endTurn();
        assertTrue(distance2(runner, 2, 6) < before);
        assertFalse(runner.hasActed);
        assertEquals(10, Phone.unit(5).hp);
    }

    @Test
    public void followSetsOffAfterItsUnitOnceAnEnemyIsNear() {
        Phone.startLevel(3);
        Phone.put(11, 12, 10);
        Phone.put(2, 12, 1);
        Phone.endTurn();
        assertTrue(Phone.unit(10).tileY > 4);
    }

    @Test
    public void guardGoesForWhatThreatensItsCharge() {
        Phone.startLevel(7);
        Unit tiger = Phone.unit(13);
        Phone.endTurn();
        assertFalse(tiger.hasActed);
        assertTrue(distance2(tiger, 12, 1) <= 2);

        // toMap closes any dialogue the first turn left open, so the next put and end turn happen
        // on the map.
        Phone.toMap();
        Phone.put(1, 10, 2);
        Phone.endTurn();
        assertTrue(tiger.hasActed);
        assertTrue(Phone.unit(1).hp < 6);
    }

    @Test
    public void aFollowerWhoseUnitIsGoneHunts() {
        Phone.startLevel(3);
        Phone.unit(11).dead = true;
        Phone.endTurn();
        assertEquals(2, c().aiArmy.behaviour[0]);
    }
}
