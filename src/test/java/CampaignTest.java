/*
 * The tests drive the whole game by keys, choosing menu entries by text id and waiting on screen
 * numbers: 33 the briefing, 29 a scripted dialogue, 5 the map, 40 a won level and 41 a lost one.
 * Phone.boot empties the record stores but Phone.restart keeps them, which the save test relies
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The campaign's levels, their rules and scripts, saving and loading, and the two-player battle.
public class CampaignTest {
    private static GameCanvas c() {
        return Phone.canvas;
    }

    private static String shown() {
        return Phone.join(c().textRenderer.lines);
    }

    /**
     * Entry 16 of the action menu ends the turn; unlike Phone.endTurn, this does not wait for the
     * computer side to play.
     */
    private static void endTurnFromMenu() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 16);
    }

    @Test
    public void newGameRunsFromTheBriefingToTheMapAndAsksBeforeDroppingARecord() {
        Phone.boot();
        Phone.toTitle();
        Phone.choose(c().titleMenu, 27);
        Phone.choose(c().modeMenu, 42);
        assertEquals(36, c().screen);
        // Choosing the mode does not load the level's images yet; after entry 46 of the help menu,
        // screen 33 comes with the last image loaded.
        assertEquals(null, c().images[GameCanvas.tileImageBase]);
        Phone.choose(c().helpMenu, 46);
        assertTrue(Phone.waitScreen(33, 10000));
        assertTrue(c().images[c().resourceCount - 1] != null);
        assertEquals(GameStrings.texts[100], shown());
        Phone.fire();
        assertTrue(Phone.waitScreen(29, 5000));
        // Level 1's map is 12 tiles wide, and its opening dialogue shows text 192, then 193,
        // before the left soft key skips to the map.
        assertEquals(12, c().mapWidth);
        assertEquals(GameStrings.texts[192], shown());
        Phone.fire();
        assertEquals(GameStrings.texts[193], shown());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, c().screen);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 19);
        assertEquals(29, c().screen);
        assertEquals(GameStrings.texts[192], shown());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, c().screen);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 23);
        Phone.choose(c().titleMenu, 27);
        Phone.choose(c().modeMenu, 42);
        // Starting a new game again now first asks on screen 25; the right soft key goes on to the
        // help menu, screen 36.
        assertEquals(25, c().screen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(36, c().screen);
    }

    @Test
    public void winningEveryLevelEndsOnTheClosingTextOfTheDifficulty() {
        Phone.boot();
        Phone.toTitle();
        Phone.choose(c().titleMenu, 27);
        Phone.choose(c().modeMenu, 42);
        Phone.choose(c().helpMenu, 47);
        for (int level = 1; level <= 10; level++) {
            assertTrue(Phone.waitScreen(33, 10000));
            // Level n has levelId 99 + n, so the loop covers ids 100 to 109, and each won level
            // waits on screen 40 for the right soft key.
            assertEquals(99 + level, c().levelId);
            Phone.fire();
            assertTrue(Phone.waitScreen(29, 5000));
            Phone.press(Phone.LEFT_SOFT);
            Phone.winLevel();
            assertEquals(40, c().screen);
            Phone.press(Phone.RIGHT_SOFT);
        }
        // After the tenth level, screen 44 holds the closing text with campaignChoice 2, and fire
        // returns to the title with its first entry hidden.
        assertEquals(44, c().screen);
        assertEquals(2, c().campaignChoice);
        Phone.fire();
        assertEquals(1, c().screen);
        assertTrue(c().titleMenu.hidden[0]);
    }

    @Test
    public void theVictoryDialogueFollowsTheScriptThenTheNextBriefing() {
        Phone.startLevel(1);
        Phone.winLevel();
        assertEquals(GameStrings.texts[198], shown());
        Phone.fire();
        assertEquals(GameStrings.texts[199], shown());
        Phone.fire();
        assertEquals(33, c().screen);
        assertEquals(101, c().levelId);
        assertEquals(2, c().savedLevel);
    }

    @Test
    public void losingEveryUnitFailsThenRetryOrTitle() {
        Phone.startLevel(1);
        for (int i = 0; i < 4; i++) {
            c().units[i].dead = true;
        }
        endTurnFromMenu();
        assertEquals(41, c().screen);
        assertEquals(GameStrings.texts[110], shown());
        // The left soft key leads from screen 41 to 39, whose right soft key restarts the level
        // from its briefing with the dead units back.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(39, c().screen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(33, c().screen);
        Phone.fire();
        assertTrue(Phone.waitScreen(29, 5000));
        assertTrue(!c().units[0].dead);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        // Entry 24 asks on screen 42; confirming leads to the same failure screen 41, and two left
        // soft presses reach the title.
        Phone.choose(c().actionMenu, 24);
        assertEquals(42, c().screen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(41, c().screen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, c().screen);
        assertTrue(c().titleMenu.hidden[0]);
    }

    @Test
    public void saveThenExitAndLoadContinuesAtTheSavedLevel() throws Exception {
        Phone.startLevel(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 22);
        // Entry 22 saves to the record store CompanyLevel; the test opens it without creating it
        // and reads the first int.
        RecordStore rs = RecordStore.openRecordStore("CompanyLevel", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
        assertEquals(0, record.readInt());
        rs.closeRecordStore();

        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 23);
        assertEquals(1, c().screen);
        Phone.choose(c().titleMenu, 26);
        assertEquals(5, c().screen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(c().actionMenu, 25);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.sleep(300);

        // restart keeps the record stores, so Load (28) on the fresh run finds levelNo 4 and
        // briefing id 103 = 99 + 4.
        Phone.restart();
        Phone.toTitle();
        Phone.choose(c().titleMenu, 28);
        Phone.choose(c().modeMenu, 42);
        assertEquals(4, c().levelNo);
        assertTrue(Phone.waitScreen(33, 10000));
        assertEquals(103, c().levelId);
    }

    @Test
    public void eachWinRule() {
        Phone.startLevel(1);
        for (int i = 4; i < 7; i++) {
            c().units[i].dead = true;
        }
        endTurnFromMenu();
        assertEquals(40, c().screen);

        Phone.startLevel(6);
        // On level 6, unit 10 dying alone is not enough; unit 12 must fall too.
        Phone.unit(10).dead = true;
        Phone.endTurn();
        assertTrue(c().screen != 40);
        Phone.unit(12).dead = true;
        Phone.toMap();
        endTurnFromMenu();
        assertEquals(40, c().screen);

        Phone.startLevel(2);
        // Level 2 is won by bringing units 1 and 3 to (11,10) and (12,9).
        Phone.put(1, 11, 10);
        Phone.put(3, 12, 9);
        endTurnFromMenu();
        assertEquals(40, c().screen);

        Phone.startLevel(3);
        // On level 3, unit 3 lays a mine at (4,5) with command 36, and that wins the level.
        Phone.put(3, 3, 5);
        Phone.cursorTo(3, 5);
        Phone.fire();
        Phone.choose(c().commandMenu, 36);
        Phone.cursorTo(4, 5);
        Phone.fire();
        endTurnFromMenu();
        assertEquals(40, c().screen);
    }

    @Test
    public void eachLoseRule() {
        // Level 2 is lost once units 1 and 3 are dead, and level 9 once units 10 and 13 stand at
        // (2,2) and (6,6).
        Phone.startLevel(2);
        Phone.unit(1).dead = true;
        Phone.unit(3).dead = true;
        endTurnFromMenu();
        assertEquals(41, c().screen);

        Phone.startLevel(9);
        Phone.put(10, 2, 2);
        Phone.put(13, 6, 6);
        endTurnFromMenu();
        assertEquals(41, c().screen);
    }

    @Test
    public void scriptedRoundsComeAtTheirRound() {
        // After the first computer turn, level 5's script shows texts 139 and 152, and after the
        // next end turn text 112.
        Phone.startLevel(5);
        Phone.endTurn();
        assertEquals(29, c().screen);
        assertEquals(GameStrings.texts[139], shown());
        Phone.fire();
        assertEquals(GameStrings.texts[152], shown());
        Phone.fire();
        assertEquals(5, c().screen);
        Phone.endTurn();
        assertEquals(GameStrings.texts[112], shown());
    }

    @Test
    public void twoPlayersTakeTurnsWithTheirOwnFogAndTheWinnerIsNamed() throws Exception {
        Phone.boot();
        Phone.toTitle();
        Phone.choose(c().titleMenu, 27);
        Phone.choose(c().modeMenu, 43);
        assertTrue(Phone.waitScreen(33, 10000));
        assertEquals(GameStrings.texts[99], shown());
        Phone.fire();
        assertTrue(Phone.waitScreen(35, 5000));
        assertEquals(GameStrings.texts[65], shown());
        Phone.fire();
        // Each side keeps its own fog: (12,6) is hidden from side 0 but seen by side 1, which in
        // turn has (1,6) hidden.
        assertTrue(c().sides[0].fog[12][6]);
        endTurnFromMenu();
        assertEquals(35, c().screen);
        assertEquals(GameStrings.texts[66], shown());
        Phone.fire();
        assertEquals(1, c().activeSide);
        assertTrue(!c().sides[1].fog[12][6] && c().sides[1].fog[1][6]);

        for (int i = 5; i < 10; i++) {
            c().units[i].dead = true;
        }
        Phone.cursorTo(5, 5);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(43, c().screen);
        assertEquals(GameStrings.texts[67], shown());

        // A two-player level whose side 1 carries the computer's orders (5, 6, 3) loads to its end.
        Method load = GameCanvas.class.getDeclaredMethod("loadLevelData", String.class);
        load.setAccessible(true);
        load.invoke(c(), "/levelm-orders");
        assertTrue(!c().sides[1].markerRemoved[0]);
    }

    @Test
    public void aSurrenderInTheTwoPlayerBattleNamesTheOtherPlayer() {
        Phone.boot();
        Phone.toTitle();
        Phone.choose(c().titleMenu, 27);
        Phone.choose(c().modeMenu, 43);
        Phone.waitScreen(33, 10000);
        Phone.fire();
        Phone.waitScreen(35, 5000);
        Phone.fire();
        Phone.press(Phone.RIGHT_SOFT);
        // Entry 24 and the right soft key surrender; screen 43 then shows text 68 rather than 67,
        // and the left soft key returns to the title.
        Phone.choose(c().actionMenu, 24);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(43, c().screen);
        assertEquals(GameStrings.texts[68], shown());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, c().screen);
    }
}
