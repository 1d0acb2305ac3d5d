/*
 * Keeps up to ten score entries in a record store on the device, highest first. addScore reads all
 * records into the scores vector and inserts the new entry in order. It then rewrites the store by
 * deleting and recreating it. open must be called before loadScores or addScore, since both use
 * the store it opens.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * This class implements access to the high score database.
 *
 */
public final class HighScoreStore {

    private RecordStore store = null;
    public String storeName = "bloxy_score_db";
    public Vector scores = new Vector(10);

    /**
     *
     * Opens the high score database(RMS).
     */
    public final void open() {
        try {

            store = RecordStore.openRecordStore(storeName, true);

        } catch (Exception e) {

            logError(e.toString());

        }
    }

    /**
     * Closes the high score database.
     */
    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            logError(e.toString());
        }
    }

    /**
     * Deletes the high score database.
     */
    private void deleteStore() {
        if (RecordStore.listRecordStores() != null) {
            try {

                RecordStore.deleteRecordStore(storeName);

            } catch (Exception e) {
                logError(e.toString());
            }
        }

    }

    /**
     * Adds a passed entry to the high score database
     * @param entry a score record whose text from index 4 on is the score
     */
    public final void addScore(String entry) {

        int i = 0;
        int currentScore = Integer.parseInt(entry.substring(4));
        String scoreString;
        int temp;
        boolean inserted = false;

        loadScores();


        for (Enumeration e = scores.elements(); e.hasMoreElements();) {
            scoreString = (String) e.nextElement();

            temp = Integer.parseInt(scoreString.substring(4));

            if (i < 10) {


                // Equal scores do not displace each other: with stored scores 500, 400 and 400, a
                // new 400 goes after both, at index 3.
                if (currentScore <= temp) {
                    i++;
                    continue;
                }

                scores.insertElementAt(entry, i);
                inserted = true;
                break;

            }

            // Reached only when ten higher or equal scores come first: the entry does not rank,
            // and the store is left as it was.
            return;

        }
        if (!inserted && i < 10) {

            scores.addElement(entry);

        }
        // Deleting and reopening gives a new store whose record IDs start again at 1, matching the
        // order in which loadScores reads them.
        close();
        deleteStore();
        open();


        int j = 0;
        for (Enumeration e = scores.elements(); e.hasMoreElements();) {
            // At most ten entries are written; any beyond the tenth are dropped.
            if (++j > 10) {
                return;
            }

            String s = (String) e.nextElement();
            byte[] b = s.getBytes();

            try {
                store.addRecord(b, 0, b.length);
            } catch (Exception ex) {
                logError(ex.toString());
            }
        }

    }

    public final void loadScores() {
        try {

            byte[] b = new byte[5];

            int numRecords = store.getNumRecords();

            for (int i = 1; i <= numRecords; i++) {
                // The read buffer starts at 5 bytes and only grows, so one buffer serves all
                // records.
                if (store.getRecordSize(i) > b.length) {
                    b = new byte[store.getRecordSize(i)];
                }

                int read = store.getRecord(i, b, 0);

                System.out.println("Record #" + i + ": " + new String(b, 0, read));
                // The string uses only the count getRecord returned, so leftover bytes from a
                // longer earlier record are not included.
                scores.addElement(new String(b, 0, read));


            }
        } catch (Exception e) {
            logError(e.toString());
        }
    }

    private static void logError(String s) {
        System.err.println("Msg: " + s);
    }
}
