/*
 * Checks the trial counter across restarts of bore. Each start lowers the stored count, and once
 * none is left a NoticeScreen replaces the canvas and only a paid purchase hands play back.
 * storedUses() reads the count from a new TrialConfig, so it sees the stored value and not the
 * running MIDlet's state. Billing's private paid flag is set by reflection and cleared again right
 * after use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

// bore's trial check, with the record stores kept between starts as the phone keeps them.
public class TrialTest {
    private static int storedUses() {
        return new TrialConfig().remainingUses;
    }

    @Test
    public void eachStartSpendsOneUseAndPlaysFreely() {
        Phone.boot();
        // Boot leaves 2, and the two restarts spend one each to reach 0. With 0 left after that
        // start, the canvas still shows, reaches screen 3, and no notice is made.
        assertEquals(2, storedUses());
        Phone.restart();
        Phone.restart();
        assertEquals(0, storedUses());
        assertSame(Phone.canvas, Phone.current());
        assertTrue(Phone.waitScreen(3, 5000));
        assertNull(Phone.midlet().notice);
    }

    @Test
    public void withNoUseLeftTheNoticeStopsPlayAfterAMinuteUntilBought() throws Exception {
        Phone.boot();
        Phone.restart();
        Phone.restart();
        // The clock is read before the third restart, so the 55 s and 62 s marks bracket the
        // moment the notice must take over.
        long start = System.currentTimeMillis();
        Phone.restart();
        // A start with no use left keeps the count at 0 instead of taking it lower.
        assertEquals(0, storedUses());
        Phone.toTitle();
        Phone.sleep(start + 55000 - System.currentTimeMillis());
        assertSame(Phone.canvas, Phone.current());
        Phone.sleep(start + 62000 - System.currentTimeMillis());
        NoticeScreen notice = (NoticeScreen) Phone.current();
        assertEquals(15, Phone.canvas.screen);

        // RIGHT_SOFT while unpaid must leave the notice up and the canvas on screen 15.
        notice.keyPressed(Phone.RIGHT_SOFT);
        assertSame(notice, Phone.current());
        assertEquals(15, Phone.canvas.screen);

        Field paid = Billing.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        notice.keyPressed(Phone.RIGHT_SOFT);
        // paid is reset at once so that later purchases answer unpaid again. After the paid press,
        // the canvas returns on screen 1 and the stored count drops to -1.
        paid.setBoolean(null, false);
        Phone.sleep(300);
        assertSame(Phone.canvas, Phone.current());
        assertEquals(1, Phone.canvas.screen);
        assertEquals(-1, storedUses());
    }

    @Test
    public void aDamagedTrialRecordAsksForACheckAtStart() throws Exception {
        Phone.boot();
        RecordStore rs = RecordStore.openRecordStore("trial", false);
        // Overwrites the first trial record with a single byte, so the next start reads a damaged
        // record.
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), new byte[] {1}, 0, 1);
        rs.closeRecordStore();
        bore first = Phone.midlet();

        Phone.restart();
        NoticeScreen notice = (NoticeScreen) Phone.current();
        notice.keyPressed(Phone.RIGHT_SOFT);
        assertSame(notice, Phone.current());
        // Pausing and starting again must keep the notice up. LEFT_SOFT then puts it in state 2,
        // and the running MIDlet is no longer any bore.
        MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet()).startApp();
        assertSame(notice, Phone.current());
        notice.keyPressed(Phone.LEFT_SOFT);
        assertEquals(2, notice.state);
        assertTrue(MIDletBridge.getCurrentMIDlet() != first && !(MIDletBridge.getCurrentMIDlet() instanceof bore));
    }
}
