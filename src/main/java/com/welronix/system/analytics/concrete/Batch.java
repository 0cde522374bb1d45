/*
 * Collects analytics actions into one numbered batch and saves or restores them as a single file
 * whose name comes from the batch ID. writeToFile emits each action followed by its check value
 * and then a zero byte, under data version 1. loadFromFile reads actions back until readAction
 * returns null, and rejects the file on an unknown action, a read error, a check mismatch or
 * another data version. deleteFileIfExists works from the ID alone, without a Batch instance.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.analytics.concrete.action.UnknownAction;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.util.ArrayList;
import java.util.List;

public class Batch {
    /**
     * Cap on the actions held in one batch; addAction and loadFromFile both stop at this count.
     */
    public static int MAX_ACTIONS_PER_BATCH = 500;

    private long batchID;
    private List<AnalyticsAction> actions;

    private static final String FILENAME_FORMAT = "analyticsBatch%d.gz";

    public Batch(long batchID) {
        actions = new ArrayList<AnalyticsAction>();
        this.batchID = batchID;
    }

    public List<AnalyticsAction> getActions() {
        return actions;
    }

    /**
     * When the batch is full, the action is dropped and only a warning is logged.
     */
    public void addAction(AnalyticsAction action) {
        if (actions.size() < MAX_ACTIONS_PER_BATCH) {
            actions.add(action);
        } else {
            AnalyticsLog.w("Batch already had too many actions, this shouldn't have been the open batch.");
        }
    }

    /**
     * Returns true when the file is missing, holds no data, or reads cleanly. Actions are appended
     * to any already in the list, and those read before a failure stay there.
     */
    public boolean loadFromFile() {
        boolean retVal = false;

        String fileName = String.format(FILENAME_FORMAT, batchID);
        try {
            if (Store.dataExists(fileName, Store.StoreLocationType.APPLICATION)) {
                byte[] data = Store.readData(fileName, Store.StoreLocationType.APPLICATION);
                // A stored file with null contents counts as an empty batch that loaded fine.
                if (data == null) {
                    retVal = true;
                } else {
                    OrderedStateLoader loader = new OrderedStateLoader(data);
                    ExtendedDataInputStream inStream = loader.getStream();

                    if (loader.getDataVersion() == 1) {
                        for (int i = 0; i < MAX_ACTIONS_PER_BATCH; ++i) {
                            AnalyticsAction action = AnalyticsAction.readAction(inStream);
                            if (action == null) {
                                break;
                            } else if (action instanceof UnknownAction) {
                                AnalyticsLog.e("Tried to load analytics action, but read an unknown action %s",
                                        new Exception("Tried to load analytics action, but read an unknown action"), action.toString());
                                return false;
                            }
                            if (action.getReadError() != null) {
                                AnalyticsLog.e("Initialization error wile loading analytics action %s", action.getReadError(), action.getReadError());
                                return false;
                            }
                            // Each action is followed by the long writeToFile stored after it,
                            // which must equal the check recomputed from the values just read.
                            if (action.check(action.getReadCheckInfo()) != inStream.readLong()) {
                                AnalyticsLog.e("Action checksum wasn't correct %s", new Exception("Action checksum wasn't correct"), action.toString());
                                return false;
                            }
                            actions.add(action);
                        }
                        retVal = true;
                    } else {
                        AnalyticsLog.e("Invalid Batch data version: %d for file %s", new Exception("Invalid Batch data version"), loader.getDataVersion(), fileName);
                    }
                }
            } else {
                // data doesn't exist so it was okay
                retVal = true;
            }
        } catch (Exception e) {
            AnalyticsLog.e("Unable to read Batch from file %s %s", e, fileName, e.toString());
        }
        return retVal;
    }

    public void writeToFile() {
        String fileName = String.format(FILENAME_FORMAT, batchID);
        try {
            // Data version 1 here is the only version loadFromFile accepts.
            OrderedStateSaver saver = new OrderedStateSaver(1, 32);
            ExtendedDataOutputStream outStream = new ExtendedDataOutputStream(saver.getStream());

            // One elapsed-realtime reading is shared by every action in this write.
            Long writeTimestamp = SystemClock.elapsedRealtime();
            for (AnalyticsAction action : actions) {
                Object writeInfo = action.write(outStream, writeTimestamp);
                outStream.writeLong(action.check(writeInfo));
            }
            outStream.writeByte(0); // end marker for the action list
            Store.writeData(saver.getData(), fileName, Store.StoreLocationType.APPLICATION, true);
        } catch (Exception e) {
            AnalyticsLog.e("Unable to write data for batch file %s %s", e, fileName, e.toString());
        }
    }

    /**
     * Returns false when no file exists for the ID; otherwise it hands null data to
     * Store.writeData for that name and returns true.
     */
    public static boolean deleteFileIfExists(long batchID) {
        boolean retVal = true;
        String fileName = String.format(FILENAME_FORMAT, batchID);
        if (Store.dataExists(fileName, Store.StoreLocationType.APPLICATION)) {
            Store.writeData(null, fileName, Store.StoreLocationType.APPLICATION, true);
        } else {
            retVal = false;
        }
        return retVal;
    }

    public long unitTestGetBatchID() {
        return batchID;
    }
}
