/*
 * Drives the bore MIDlet through the Phone helper and checks the canvas's screen numbers, title
 * menu selection, help scrolling, stored settings, exit and pause. Each test begins with
 * Phone.boot(), and most reach the title through Phone.toTitle() before pressing keys. c() reads
 * Phone.canvas on each call rather than keeping a reference, so it also sees the canvas held after
 * Phone.restart().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The start, the title menu and what it opens, from bore as the phone starts it.
public class StartTest {
    private static GameCanvas c() {
        return Phone.canvas;
    }

    @Test
    public void loadingThenSplashThenTitleAfterTenSeconds() {
        Phone.boot();
        boolean loading = false;
        // Polls every 20 ms for up to 250 rounds (about 5 s) until screen 3 appears, noting on the
        // way whether screen 2 was ever seen.
        for (int i = 0; i < 250 && c().screen != 3; i++) {
            loading |= c().screen == 2;
            Phone.sleep(20);
        }
        assertTrue(loading);
        assertEquals(3, c().screen);
        // Screen 3 must still be showing 9 s later, and screen 1 must follow within 3 s more.
        Phone.sleep(9000);
        assertEquals(3, c().screen);
        assertTrue(Phone.waitScreen(1, 3000));
    }

    @Test
    public void titleMenuSkipsHiddenEntries() {
        Phone.boot();
        Phone.toTitle();
        assertEquals(1, c().screen);
        assertTrue(c().titleMenu.hidden[0]);
        assertTrue(c().titleMenu.hidden[2]);
        // The selected id is firstId plus the index. Entries 0 and 2 are hidden, so UP must leave
        // id 27 in place and DOWN must jump from 27 straight to 29.
        assertEquals(27, c().titleMenu.firstId + c().titleMenu.selected);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(27, c().titleMenu.firstId + c().titleMenu.selected);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(29, c().titleMenu.firstId + c().titleMenu.selected);
        Phone.fire();
        assertEquals(6, c().screen);
    }

    @Test
    public void helpScrollsAndGoesBackAboutShowsItsText() {
        Phone.boot();
        Phone.toTitle();
        Phone.choose(c().titleMenu, 29);
        assertEquals(6, c().screen);
        // Only the first four characters are compared, so the check holds however text 82 is split
        // into lines.
        assertEquals(GameStrings.texts[82].substring(0, 4), c().textRenderer.lines[0].substring(0, 4));
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(1, c().textRenderer.scrollOffset);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(0, c().textRenderer.scrollOffset);
        Phone.fire();
        assertEquals(1, c().screen);

        Phone.choose(c().titleMenu, 31);
        assertEquals(7, c().screen);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, c().screen);
    }

    @Test
    public void settingsAreKeptAfterExitAndARestart() {
        Phone.boot();
        Phone.toTitle();
        Phone.choose(c().titleMenu, 30);
        // Entries 48 and 50 must leave sound and vibrate off. The 300 ms sleep after exit 32 gives
        // the exit time to finish before the restart reads the settings back.
        Phone.choose(c().optionsMenu, 48);
        assertFalse(c().soundOn);
        Phone.choose(c().optionsMenu, 50);
        assertFalse(c().vibrateOn);
        Phone.choose(c().optionsMenu, 52);
        Phone.choose(c().titleMenu, 32);
        Phone.sleep(300);

        Phone.restart();
        Phone.toTitle();
        assertFalse(c().soundOn);
        assertFalse(c().vibrateOn);
        // After the restart, the options menu's hidden flags must match the kept settings: entries
        // 0 and 2 hidden, and entries 1 and 3 shown.
        assertTrue(c().optionsMenu.hidden[0]);
        assertFalse(c().optionsMenu.hidden[1]);
        assertTrue(c().optionsMenu.hidden[2]);
        assertFalse(c().optionsMenu.hidden[3]);
    }

    @Test
    public void exitFromTheTitleEndsTheMidlet() {
        Phone.boot();
        bore midlet = Phone.midlet();
        Phone.toTitle();
        Phone.choose(c().titleMenu, 32);
        Phone.sleep(300);
        assertTrue(c().quitFlag);
        // The emulator's current MIDlet must no longer be the instance that was booted.
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void pauseFreezesTheGameAndStartCarriesOn() throws Exception {
        Phone.boot();
        Phone.toTitle();
        // DOWN before pausing moves the selection to 29. The DOWN sent on screen 15 must not move
        // it, and after startApp the next DOWN reaches 30.
        Phone.press(Phone.key(Canvas.DOWN));
        MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
        assertEquals(15, c().screen);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(29, c().titleMenu.firstId + c().titleMenu.selected);
        MIDletBridge.getMIDletAccess(Phone.midlet()).startApp();
        assertEquals(1, c().screen);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(30, c().titleMenu.firstId + c().titleMenu.selected);
    }
}
