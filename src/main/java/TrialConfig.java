import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The trial's use count, kept as one int in record store "trial". A first run finds the store
 * empty and starts with 3 uses; -1 means the game was bought. A record that is there but cannot be
 * read back sets checkRequired.
 */
public final class TrialConfig {
    public int remainingUses = 3;
    public boolean checkRequired;

    public TrialConfig() {
        try {
            RecordStore rs;
            RecordEnumeration re = (rs = RecordStore.openRecordStore("trial", true)).enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                try {
                    this.remainingUses = new DataInputStream(new ByteArrayInputStream(re.nextRecord())).readInt();
                } catch (Exception e) {
                    this.checkRequired = true;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            this.checkRequired = true;
        }
    }

    public final void save() {
        try {
            RecordStore rs;
            RecordEnumeration re = (rs = RecordStore.openRecordStore("trial", true)).enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new DataOutputStream(baos).writeInt(this.remainingUses);
            rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }
}
