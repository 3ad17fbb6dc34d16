/*
 * Wraps the game's MIDlet lifecycle with a use counter kept in TrialConfig and a one-minute timer.
 * The constructor either decrements and saves the counter or, when it has reached 0, sets
 * runWorker. The first startApp then either shows the NoticeScreen at once, when the config asks
 * for a check, or starts the app and, if runWorker is set, the timer thread. Both paths drop
 * config. finishNotice acts on the notice's state: it restores previousScreen and restarts the
 * app, or exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class bore
extends AppHost implements Runnable {
    public boolean  runWorker = false;
    public NoticeScreen notice;
    public Thread workerThread;
    public TrialConfig config;
    public Displayable previousScreen;

    public static void logException(Exception ex) {
        ex.toString();
    }

    // Trial timer: after one minute of play the app pauses and shows the notice screen.
    public void run() {
        long localStart = 0L;
        long elapsed;
        Thread thread = Thread.currentThread();
        localStart = System.currentTimeMillis();
        // Runs only while this thread is still the registered workerThread, checking the time
        // every 100 ms.
        while (thread == this.workerThread) {
            elapsed = System.currentTimeMillis();
            // 60000 ms is one minute, counted from when the thread began running.
            if (elapsed - localStart >= 60000L) {
                this.pauseApp();
                this.notice = new NoticeScreen(this, 1, "10002", "13", "1030", true);
                this.notice.code = "13";
                this.notice.setMode((byte)6);
                this.showNotice();
                break;
            }
            try {
                Thread.sleep(100L);
            }
            catch (Exception error) {
                bore.logException(error);
            }
        }
    }

    public bore() {
        this.workerThread = new Thread(this);
        this.workerThread.setPriority(1);
        this.config = new TrialConfig();
        // -1 means no counting and no timer. 0 turns the timer on without saving. Any other value
        // is decremented and saved, so 3 is stored as 2.
        if (this.config.remainingUses == -1) {
            return;
        }
        if (this.config.remainingUses == 0) {
            this.runWorker = true;
            return;
        }
        --this.config.remainingUses;
        this.config.save();
    }

    public final void showNotice() {
        if (this.notice != null) {
            // Records the screen being replaced so that finishNotice can put it back.
            this.previousScreen = Display.getDisplay(this).getCurrent();
            Display.getDisplay(this).setCurrent(this.notice);
            this.notice.show();
        }
    }

    public final void finishNotice() {
        // States 1 and 3 are handled the same way, and any state other than 1, 2 or 3 does
        // nothing; notice must be non-null here.
        if (this.notice.state == 3) {
            try {
                this.notice.finish();
                Display.getDisplay(this).setCurrent(this.previousScreen);
                super.startApp();
                this.notice = null;
                System.gc();
            } catch (Exception error) {
                error.printStackTrace();
                bore.logException(error);
            }
            return;
        }
        if (this.notice.state == 1) {
            try {
                this.notice.finish();
                Display.getDisplay(this).setCurrent(this.previousScreen);
                super.startApp();
                this.notice = null;
                System.gc();
            } catch (Exception error) {
                error.printStackTrace();
                bore.logException(error);
            }
            return;
        }
        if (this.notice.state == 2) {
            this.notice.finish();
            this.exitApp();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        try {
            super.pauseApp();
        } catch (Exception error) {
            bore.logException(error);
        }
    }

    public void startApp() {
        try {
            // A later start, after a pause, resumes the game unless the notice is up.
            if (this.config == null) {
                if (this.notice == null) {
                    super.startApp();
                }
                return;
            }
            // config is set to null on both paths, so every later call goes through the first
            // branch instead.
            if (this.config.checkRequired) {
                this.config = null;
                this.notice = new NoticeScreen(this, 1, "10002", "13", "1030", true);
                this.notice.code = "13";
                this.notice.setMode((byte)13);
                this.showNotice();
                System.out.println("needCHeckUseTimes = true");
                return;
            }
            this.config = null;
            super.startApp();
            System.out.println("super.startApp()");
            // The thread starts only from this first-start path, which runs once, so start is
            // never called twice.
            if (this.runWorker) {
                this.workerThread.start();
                System.out.println("midThread.start()");
            }
            this.notice = null;
        } catch (Exception error) {
            bore.logException(error);
        }
    }

    public final void exitApp() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }
}
