import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// The game's MIDlet base. It owns the one GameCanvas; the phone starts a subclass of it.
public abstract class AppHost
   extends MIDlet {

    private static AppHost instance;
    private GameCanvas canvas;

    public AppHost() {
        instance = this;
    }

    public static AppHost getInstance() {
        return instance;
    }

    public static void show(Displayable d) {
        Display.getDisplay(instance).setCurrent(d);
    }

    // The first start builds the canvas and its thread; later starts resume a paused game.
    public void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            this.canvas.start();
        } else {
            this.canvas.resumeGame();
        }
    }

    public void pauseApp() {
        if (this.canvas != null) {
            this.canvas.pauseGame();
        }
    }

    public abstract void destroyApp(boolean unconditional);
}
