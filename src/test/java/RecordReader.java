/*
 * Opens the store without creating it, so reading before the first save throws; otherwise it
 * decodes record 1 field by field for the tests to compare.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/** Reads record 1 of the store "rec" in the layout of writeSettings and writeExtra. */
class RecordReader {
    boolean enabled, lights;
    int flags, volume;
    int[][] played = new int[10][3], won = new int[10][3];

    static RecordReader read() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rec", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        RecordReader r = new RecordReader();
        r.enabled = in.readBoolean();
        r.flags = in.readByte();
        r.volume = in.readByte();
        // One unread byte here, and one unread boolean after lights, keep the reads aligned with
        // the written layout.
        in.readByte();
        r.lights = in.readBoolean();
        in.readBoolean();
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 3; j++) {
                r.played[i][j] = in.readInt();
                r.won[i][j] = in.readInt();
            }
        return r;
    }
}
