import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts bore in the emulator, as the phone does, and presses keys on what it shows.
public final class Phone {
    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;

    public static GameCanvas canvas;
    // The emulator keeps record stores in files under this home, as on a phone.
    private static File stores;

    // A phone whose record stores are empty, as on the first run.
    public static void boot() {
        if (stores == null) {
            File home = new File(System.getProperty("java.io.tmpdir"), "phone" + System.nanoTime());
            System.setProperty("user.home", home.getPath());
            stores = new File(home, ".microemulator");
        }
        wipe(stores);
        restart();
    }

    private static void wipe(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            wipe(files[i]);
            files[i].delete();
        }
    }

    // Starts bore again; the record stores stay as the last run left them.
    public static void restart() {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "bore"});
        canvas = null;
        for (int i = 0; i < 100 && !(current() instanceof GameCanvas) && !(current() instanceof NoticeScreen); i++) {
            sleep(50);
        }
        if (current() instanceof GameCanvas) {
            canvas = (GameCanvas) current();
        }
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public static bore midlet() {
        return (bore) MIDletBridge.getCurrentMIDlet();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Held for the one frame that takes the press in, then released alike.
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        awaitFrame();
        canvas.keyReleased(keyCode);
        awaitFrame();
        sleep(70);
    }

    private static void awaitFrame() {
        for (int i = 0; i < 100 && canvas.prevKeysDown != canvas.keysDown; i++) {
            sleep(5);
        }
    }

    public static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    public static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    public static void fire() {
        press(key(Canvas.FIRE));
    }

    // Moves along a menu to the entry showing text id, then fires.
    public static void choose(Menu menu, int id) {
        for (int i = 0; i < menu.count && menu.firstId + menu.selected != id; i++) {
            press(key(menu.firstId + menu.selected < id ? Canvas.DOWN : Canvas.UP));
        }
        fire();
    }

    public static boolean waitScreen(int screen, long ms) {
        for (long t = 0; t < ms && canvas.screen != screen; t += 20) {
            sleep(20);
        }
        return canvas.screen == screen;
    }

    // From the splash to the title menu.
    public static void toTitle() {
        waitScreen(3, 10000);
        fire();
        waitScreen(1, 2000);
    }

    // Title -> New game -> campaign -> easy -> briefing -> wait -> the opening dialogue.
    public static void newCampaign() {
        toTitle();
        fire();
        fire();
        fire();
        waitScreen(33, 10000);
        fire();
        waitScreen(29, 5000);
    }

    /**
     * Starts campaign level n through the title's Load, as a saved campaign at level n does, and
     * skips its opening dialogue.
     */
    public static void startLevel(int n) {
        boot();
        toTitle();
        canvas.savedLevel = n;
        choose(canvas.titleMenu, 30);
        choose(canvas.optionsMenu, 52);
        choose(canvas.titleMenu, 28);
        choose(canvas.modeMenu, 42);
        waitScreen(33, 10000);
        fire();
        waitScreen(29, 5000);
        press(LEFT_SOFT);
        waitScreen(5, 2000);
    }

    // The key sequence GameCanvas offers on a unit's stats screen wins the level.
    public static void winLevel() {
        press('0');
        press(key(Canvas.UP), key(Canvas.RIGHT), '3', '9', key(Canvas.DOWN));
    }

    public static Unit unit(int id) {
        return canvas.units[canvas.unitIndexById(id)];
    }

    // Sets a unit down on a tile, as if it had walked there.
    public static void put(int id, int x, int y) {
        Unit u = unit(id);
        u.tileX = x;
        u.tileY = y;
        u.pixelX = x * 16;
        u.pixelY = y * 16;
        canvas.sides[u.side].reveal(x, y, u.sightRange);
    }

    // Ends the player's turn from the action menu and waits until the computer has played.
    public static void endTurn() {
        press(RIGHT_SOFT);
        choose(canvas.actionMenu, 16);
        for (int i = 0; i < 300 && canvas.currentSide != 0; i++) {
            sleep(100);
        }
    }

    // The colour the canvas paints at a point of its 128x118 area.
    public static int pixel(int x, int y) {
        Image image = Image.createImage(128, 118);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // The wrapped lines of a text, joined again.
    public static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    // Skips a scripted dialogue, if one is showing, back to the map.
    public static void toMap() {
        if (canvas.screen == 29) {
            press(LEFT_SOFT);
        }
    }

    // Puts the cursor on a tile straight away, as a finished glide leaves it.
    public static void cursorTo(int x, int y) {
        canvas.centerCamera(x * 16, y * 16);
        canvas.updateCursorInfo();
    }

    public static boolean waitIdle(Army side, long ms) {
        for (long t = 0; t < ms && side.state != 10; t += 20) {
            sleep(20);
        }
        return side.state == 10;
    }
}
