import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The trial notice. Mode 6: the trial time is over; mode 13: the use count must be checked. The
 * left soft key (-21) exits (state 2); the right one (-22) asks the billing service to buy, and
 * only a paid answer sets state 1 (mode 6) or 3 (mode 13). Either key then hands on to
 * bore.finishNotice().
 */
public final class NoticeScreen
   extends Canvas {

    public String code;
    public int state;
    private MIDlet midlet;
    private String product;
    private String price;
    private byte mode;

    public NoticeScreen(MIDlet midlet, int count, String product, String code, String price, boolean ask) {
        this.midlet = midlet;
        this.product = product;
        this.code = code;
        this.price = price;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void show() {
        repaint();
    }

    // A bought game is saved as the count -1, which bore leaves alone from then on.
    public final void finish() {
        if (this.state == 1 || this.state == 3) {
            TrialConfig config = new TrialConfig();
            config.remainingUses = -1;
            config.save();
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        if (this.mode == 6) {
            g.drawString("试用时间已到", getWidth() / 2, 30, 17);
        } else {
            g.drawString("请检查试用次数", getWidth() / 2, 30, 17);
        }
        g.drawString("退出", 2, getHeight() - 2, 36);
        g.drawString("购买", getWidth() - 2, getHeight() - 2, 40);
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -21) {
            this.state = 2;
        } else if (keyCode != -22) {
            return;
        } else if (Billing.purchase(this.product, this.price)) {
            this.state = this.mode == 6 ? 1 : 3;
        }
        ((bore) this.midlet).finishNotice();
    }
}
