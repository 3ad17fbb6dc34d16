/*
 * Each test starts a level, sets units down with Phone.put, puts the cursor on a tile and presses
 * keys, then reads the game state back. The usual pattern is two fires: the first selects the unit
 * under the cursor, and the second, on another tile, moves, attacks or carries out a command
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The player's side on campaign level 1 (and 2 for enemy mines), driven by keys on the map.
public class BattleTest {
    private static GameCanvas c() {
        return Phone.canvas;
    }

    @Test
    public void cursorMovesWithArrowsAndDiagonals() {
        Phone.startLevel(1);
        Phone.cursorTo(5, 5);
        Phone.press(Phone.key(Canvas.UP));
        // The cursor glides, so the test sleeps 300 ms before reading the tile; '3' then steps up
        // and right, from (5,4) to (6,3).
        Phone.sleep(300);
        assertEquals(4, c().cursorTileY());
        Phone.press('3');
        Phone.sleep(300);
        assertEquals(6, c().cursorTileX());
        assertEquals(3, c().cursorTileY());
    }

    @Test
    public void selectingAUnitFloodsItsRangeAndFireMovesIt() {
        Phone.startLevel(1);
        Phone.cursorTo(2, 8);
        Phone.fire();
        assertEquals(0, c().sides[0].selected);
        // A T34 pays 15 a plain and 25 in the forest at (2,6): green while 20 are left, red below.
        assertEquals(45, c().getDistanceAt(2, 7));
        assertEquals(20, c().getDistanceAt(2, 6));
        assertEquals(5, c().getDistanceAt(2, 5));
        assertEquals(-1, c().getDistanceAt(2, 4));

        Phone.cursorTo(2, 6);
        Phone.fire();
        assertTrue(Phone.waitIdle(c().sides[0], 3000));
        Unit tank = Phone.unit(1);
        // From row 8 to row 6 the tank moved up, so facing is 0, pixelY is 6 * 16 = 96, and 60 -
        // 15 - 25 = 20 moves are left.
        assertEquals(6, tank.tileY);
        assertEquals(96, tank.pixelY);
        assertEquals(20, tank.movesLeft);
        assertEquals(0, tank.facing);
    }

    @Test
    public void leftSoftKeyCyclesTargetsAndFireAttacksUntilOneDies() {
        Phone.startLevel(1);
        Phone.put(1, 8, 2);
        Phone.put(2, 9, 1);
        Phone.cursorTo(8, 2);
        Phone.fire();
        // With two enemies in range, the first fire opens target choice (subState 3), and the left
        // soft key steps to the other target and moves the cursor onto it.
        assertEquals(3, c().subState);
        assertEquals(2, c().targetCount);
        int first = c().targetIdx;
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(800);
        assertTrue(c().targetIdx != first);
        assertEquals(c().units[c().targetIdx].tileX, c().cursorTileX());

        Unit enemy = Phone.unit(10);
        Phone.cursorTo(8, 1);
        Phone.fire();
        assertEquals(4, enemy.hp);
        assertTrue(Phone.unit(1).hasActed);
        // Unit 1 has acted, so unit 2 at (9,1) is selected for the second shot, which takes the
        // last 4 hp; hp ends at 0.
        Phone.cursorTo(9, 1);
        Phone.fire();
        Phone.cursorTo(8, 1);
        Phone.fire();
        assertTrue(enemy.dead);
        assertEquals(0, enemy.hp);
    }

    @Test
    public void hashShowsTheRangeAndZeroTheStats() {
        Phone.startLevel(1);
        Phone.cursorTo(3, 7);
        // The infantry's range circle, one tile round its tile, is drawn red only while '#' is held.
        int x = 3 * 16 + 8 + 16 - c().scrollX;
        int y = 7 * 16 + 8 - c().scrollY;
        assertTrue(Phone.pixel(x, y) != 0xFF0000);
        c().keyPressed('#');
        Phone.sleep(200);
        assertEquals(0xFF0000, Phone.pixel(x, y));
        c().keyReleased('#');
        Phone.press('0');
        assertEquals(34, c().screen);
        assertEquals(30, c().unitStats[0]);
        assertEquals(80, c().unitStats[7]);
        Phone.press('0');
        assertEquals(5, c().screen);
    }

    @Test
    public void theTruckHealsRepairsLaysAndSweeps() {
        Phone.startLevel(2);
        Phone.put(4, 6, 8);
        Phone.put(5, 6, 9);
        Phone.put(1, 5, 8);
        Phone.unit(5).hp = 3;
        Phone.unit(1).hp = 2;
        command(6, 8, 34, 6, 9);
        assertEquals(10, Phone.unit(5).hp);

        command(6, 8, 35, 5, 8);
        assertEquals(10, Phone.unit(1).hp);

        command(6, 8, 36, 7, 8);
        assertEquals(7, c().sides[0].markerPos[0][0]);
        assertFalse(c().sides[0].markerRemoved[0]);

        Phone.put(4, 10, 6);
        command(10, 6, 37, 9, 6);
        assertTrue(c().sides[1].markerRemoved[1]);
    }

    // Fires on the truck, picks the command, then fires on the outlined tile; the truck starts fresh.
    private static void command(int x, int y, int id, int tx, int ty) {
        // canAct needs hasActed false and at least actionCost moves, so the truck is reset before
        // each command.
        Phone.unit(4).hasActed = false;
        Phone.unit(4).movesLeft = 60;
        Phone.cursorTo(x, y);
        Phone.fire();
        assertEquals(20, c().screen);
        Phone.choose(c().commandMenu, id);
        assertEquals(Phone.unit(4).actionCost, c().getDistanceAt(tx, ty));
        Phone.cursorTo(tx, ty);
        Phone.fire();
        assertTrue(Phone.unit(4).hasActed);
    }

    @Test
    public void anUnseenMineOnThePathGoesOff() {
        Phone.startLevel(2);
        Phone.put(1, 11, 4);
        assertFalse(c().sides[1].markerSeen[2]);
        Phone.cursorTo(11, 4);
        Phone.fire();
        Phone.cursorTo(11, 8);
        Phone.fire();
        assertTrue(Phone.waitIdle(c().sides[0], 3000));
        Unit tank = Phone.unit(1);
        // The tank still ends at (11,8), but the blast takes 5 of its 10 hp and all its moves, and
        // the mine counts as both removed and seen.
        assertEquals(8, tank.tileY);
        assertEquals(5, tank.hp);
        assertEquals(0, tank.movesLeft);
        assertTrue(c().sides[1].markerRemoved[2]);
        assertTrue(c().sides[1].markerSeen[2]);
    }

    @Test
    public void anArmLevelsUpAtItsCost() {
        Phone.startLevel(1);
        // Ten points in arm 1 are enough for one level: the first attack spends them all and
        // raises upgradeLevels[1] to 1.
        c().sides[0].upgradePoints[1] = 10;
        Phone.put(1, 8, 2);
        Phone.cursorTo(8, 2);
        Phone.fire();
        Phone.cursorTo(8, 1);
        Phone.fire();
        assertEquals(1, c().sides[0].upgradeLevels[1]);
        assertEquals(0, c().sides[0].upgradePoints[1]);
        Phone.put(2, 10, 3);
        Phone.cursorTo(10, 3);
        Phone.fire();
        Phone.cursorTo(10, 2);
        Phone.fire();
        assertEquals(3, Phone.unit(11).hp);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 21);
        assertEquals(37, c().screen);
    }

    @Test
    public void leftSoftKeyEndsTheTurnWhenNoUnitCanAct() {
        Phone.startLevel(1);
        for (int i = 0; i < 4; i++) {
            c().units[i].hasActed = true;
        }
        Phone.cursorTo(5, 5);
        // With units 0 to 3 all done, the map is in subState 4, where the left soft key ends the
        // turn instead of cycling targets.
        assertEquals(4, c().subState);
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 100 && c().turnCount < 2; i++) {
            Phone.sleep(100);
        }
        assertEquals(2, c().turnCount);
        assertFalse(Phone.unit(1).hasActed);
    }

    @Test
    public void armourDependsOnTheSideHit() {
        Phone.startLevel(1);
        Unit panzer = Phone.unit(12);
        Phone.put(1, 9, 2);
        Phone.put(2, 8, 0);
        Phone.cursorTo(9, 2);
        Phone.fire();
        Phone.cursorTo(9, 0);
        Phone.fire();
        // It faces down: the shot from below meets the front armour 2, from the left the side 1.
        assertEquals(6, panzer.hp);
        Phone.cursorTo(8, 0);
        Phone.fire();
        Phone.cursorTo(9, 0);
        Phone.fire();
        // The front shot took 4 and the side shot takes 5, one more, since the side armour is one
        // less: 10 - 4 - 5 = 1.
        assertEquals(1, panzer.hp);
    }

    @Test
    public void infantryInWaterTakeHalf() {
        Phone.startLevel(1);
        Phone.put(10, 6, 4);
        Phone.put(1, 5, 4);
        Phone.cursorTo(5, 4);
        Phone.fire();
        Phone.cursorTo(6, 4);
        Phone.fire();
        // Unit 1's shot took 6 from unit 10 on land in the targeting test; in water it takes 3,
        // half of that.
        assertEquals(7, Phone.unit(10).hp);
    }

    @Test
    public void seenAndOwnMinesBlockTheFlood() {
        Phone.startLevel(2);
        Phone.put(1, 9, 3);
        // Putting unit 1 at (9,3) reveals side 1's mine 0, so the flood stops short of (9,5) while
        // (8,5) beside it is reached.
        assertTrue(c().sides[1].markerSeen[0]);
        Phone.cursorTo(9, 3);
        Phone.fire();
        assertEquals(-1, c().getDistanceAt(9, 5));
        assertTrue(c().getDistanceAt(8, 5) >= 0);

        c().sides[0].markerPos[0][0] = 8;
        c().sides[0].markerPos[0][1] = 3;
        c().sides[0].markerRemoved[0] = false;
        Phone.cursorTo(9, 3);
        Phone.fire();
        assertEquals(-1, c().getDistanceAt(8, 3));
    }

    @Test
    public void moveBonusLetsInfantryWadeWhereTanksCannot() {
        Phone.startLevel(1);
        Phone.put(3, 5, 5);
        Phone.put(1, 5, 4);
        Phone.cursorTo(5, 5);
        Phone.fire();
        // Thanks to its moveBonus the infantry reaches the water at (6,5) with 0 left, while the
        // tank gets -1 for the water at (6,4).
        assertEquals(0, c().getDistanceAt(6, 5));
        assertEquals(10, c().getDistanceAt(5, 7));
        Phone.cursorTo(5, 4);
        Phone.fire();
        assertEquals(-1, c().getDistanceAt(6, 4));
    }
}
