package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The AnalyticsQueue is responsible for accepting actions, batching them together
 * into batches, and then organizing the storage of the related batch files and
 * summaries. It can drop oldest summaries when total available storage to the
 * queue has been exceeded. It does not interact directly with the data sender, it
 * only returns a list of BatchSummaries that can be used to read and send the
 * data.
 * <p/>
 * This object, and all the BatchSummary objects owned by it must all be synchronized
 * under the AnalyticsQueue lock to prevent concurrent access problems. Private
 * methods should be called in a synchronized fashion.
 */

public class AnalyticsQueue {

    /*
     * There is one thread for maintaining the queue that runs in the
     * background from start() to stop(). It calls the flushQueuedActions method
     * every 2 seconds, which swaps the outgoing action lists and adds the actions
     * to the BatchSummaries.
     * Other threads log actions to the outgoing list (which is separate from the
     * list being processed by the queue thread.)
     *
     * When it is time to send analytics to the server, getAndProcessBatchesForSending()
     * returns the list of summaries to send. That list must be returned to the queue by
     * calling batchesSentSuccessfully() or errorWhileSending().
     */

    public static final String ANALYTICS_QUEUE_BATCH_ID = "AnalyticsQueueBatchID";
    public static final String ANALYTICS_QUEUE_ACTION_ADDED_NOTIFICATION = "AnalyticsQueueActionAddedNotification";

    private static final String ANALYTICS_QUEUE_FILE = "analyticsQueue.gz";

    private static final String[] OBSOLETE_FILES = { "concreteAnalytics.gz", "concreteAnalyticsQueue.gz"};
    private static final String[] OBSOLETE_PREFERENCE_KEYS = { "ConcreteAnalyticsCurrentBatchID",
            "ConcreteAnalyticsCurrentRetries" };

    private static int MAX_TOTAL_ACTIONS = 5000;
    private static int MAX_ACTIVE_BATCHES = 100;

    private static final long SLEEP_TIME = 2000;

    private BatchSummary currentSummary;

    private Object maintenanceLock = new Object();
    private QueueThread maintenanceThread;

    private List<BatchSummary> batchSummaries = new ArrayList<BatchSummary>();
    private long nextBatchID = 1;
    private boolean running;
    private int sendIndex = -1;             // If sending, we can't add new actions to a batch
                                            // before the sendIndex
    private int threadsSwappingLists;
    private boolean dirty = false;

    private List<AnalyticsAction> queuedActions = new ArrayList<AnalyticsAction>();
    private List<AnalyticsAction> notificationActions = new ArrayList<AnalyticsAction>();
    private List<String> queuedErrors = new ArrayList<String>();

    private List<AnalyticsAction> nextActions = new ArrayList<AnalyticsAction>();
    private List<AnalyticsAction> nextNotificationActions = new ArrayList<AnalyticsAction>();
    private List<String> nextErrors = new ArrayList<String>();

    public AnalyticsQueue() {
        NotificationCenter.getDefaultCenter().addObserver(this, "serverResponse",
                "ConcreteAnalytics_SessionControlResponse", null);
    }

    public void loadFromFile() {
        for (String oldFile : OBSOLETE_FILES) {
            // Writing null data to each old file name is how the older files are removed before
            // the current file is loaded.
            Store.writeData(null, oldFile, Store.StoreLocationType.APPLICATION);
        }

        if (Store.dataExists(ANALYTICS_QUEUE_FILE, Store.StoreLocationType.APPLICATION)) {
            loadQueueFromFile();
        }

        for (String oldPreferenceKey : OBSOLETE_PREFERENCE_KEYS) {
            Preferences.getSharedPreferences().remove(oldPreferenceKey);
        }
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            notifyAll();
            if (maintenanceThread == null) {
                maintenanceThread = new QueueThread();
                maintenanceThread.start();
            }
        }
    }

    public synchronized void stop() {
        running = false;
        notifyAll();
        // Loop waiting for the thread to stop

        for (int attempts = 0; attempts < 10; attempts++) {
            if (running || maintenanceThread == null) {
                setQueueDirty();
                flushQueuedActions();
                return;
            }

            try {
                wait(3000);
            } catch (Exception ex) {
                long currentBatchID = nextBatchID;
                if (currentSummary != null) {
                    currentBatchID = currentSummary.getStartBatchID();
                }
                logToSummary(String.format("Exception thrown while waiting in AnalyticsQueue.stop(). %s", ex.toString()), currentBatchID);
                Log.tagE("AnalyticsQueue", "Possibly unable to log to analytics! Exception thrown while waiting in AnalyticsQueue.stop(). %s", ex, ex.toString());
                flushQueuedActions();
            }
        }
        long currentBatchID = nextBatchID;
        if (currentSummary != null) {
            currentBatchID = currentSummary.getStartBatchID();
        }
        logToSummary("Max attempts reached in AnalyticsQueue.stop()", currentBatchID);
        Log.tagE("AnalyticsQueue", "Possibly unable to log to analytics! Max attempts reached in AnalyticsQueue.stop().", new Exception("Max attempts reached in AnalyticsQueue.stop()"));
        flushQueuedActions();
    }

    private void loadQueueFromFile() {
        byte[] data = Store.readData(ANALYTICS_QUEUE_FILE, Store.StoreLocationType.APPLICATION);

        try {
            if (data != null) {
                OrderedStateLoader loader = new OrderedStateLoader(data);
                ExtendedDataInputStream dataStream = loader.getStream();
                if (loader.getDataVersion() == 1) {
                    nextBatchID = dataStream.readUnsignedInt();
                    int actionCount = 0;

                    // This caps the number of segments read from a damaged file at ten times the
                    // batch limit. The loop normally ends at the 0 length marker written by
                    // saveQueueNow. Reaching the cap means no marker was seen.
                    int maxSummariesToLoad = MAX_ACTIVE_BATCHES * 10;
                    for (int i = 0; i < maxSummariesToLoad; i++) {
                        int length;
                        BatchSummary summary;
                        try {
                            length = dataStream.readInt();
                            // A length of 0 is the end marker. A negative length also ends
                            // loading.
                            if (length <= 0) {
                                return;
                            }
                            dataStream.beginSegment(length);

                            summary = BatchSummary.prepareToRead();
                            Object rawData = summary.read(dataStream);
                            long checkSum = dataStream.readLong();
                            dataStream.endSegment();
                            // A summary with a bad checksum is skipped. Its segment was already
                            // consumed through endSegment, so the next length can be read.
                            if (summary.check(rawData) != checkSum) {
                                AnalyticsLog.e("BatchSummary checksum failed: %s", new Exception("BatchSummary checksum failed"), summary);
                                continue;
                            }
                        } catch (Exception ex) {
                            AnalyticsLog.e("Error while loading BatchSummary in AnalyticsQueue", ex);

                                /*
                                 * A failure in the stream may be irrecoverable.
                                 */

                            if (ex instanceof IOException) {
                                throw ex;
                            }
                            continue;
                        }

                        if (summary.getBatchType() == BatchSummary.BatchType.NORMAL) {
                            // actionCount includes the summary being checked. Once the running
                            // total reaches MAX_TOTAL_ACTIONS, this and every later NORMAL summary
                            // are dropped rather than loaded.
                            actionCount += summary.getActionCount();

                            if (actionCount < MAX_TOTAL_ACTIONS) {
                                if (batchSummaries.size() >= MAX_ACTIVE_BATCHES) {
                                    if (!tryToCondenseSummaries()) {
                                        dropBatchSummary(summary);
                                        continue;
                                    }
                                }

                                batchSummaries.add(summary);
                                // The last NORMAL summary loaded becomes the current summary, so
                                // new actions continue in it.
                                currentSummary = summary;
                            } else {
                                dropBatchSummary(summary);
                            }
                        } else {
                            boolean addSummary = true;
                            if (batchSummaries.size() >= MAX_ACTIVE_BATCHES) {
                                addSummary = false;
                                if (tryToCondenseSummaries()) {
                                    addSummary = true;
                                }
                            }
                            if (addSummary) {
                                batchSummaries.add(summary);
                            } else {
                                AnalyticsLog.e("Unable to load summary because we have too many summaries", new Exception("Unable to load summary because we have too many summaries"));
                            }
                        }
                    }
                    AnalyticsLog.e("AnalyticsQueue is loading too many summaries, stopping now.", new Exception("AnalyticsQueue is loading too many summaries, stopping now."));
                } else {
                    AnalyticsLog.e("Invalid AnalyticsQueue data version: %d", new Exception("Invalid AnalyticsQueue data version"), loader.getDataVersion());
                }
            }
        } catch (Exception ex) {
            AnalyticsLog.e("Unable to read info from AnalyticsQueue file %s", ex, ex.toString());
        }
    }

    // notify synchronized on maintenanceLock to move the actions to be queued
    // do other work and once processing is completed save the queue file
    private void setQueueDirty() {
        // This is read and cleared under the queue lock in flushQueuedActions, which then saves
        // the file.
        dirty = true;
        synchronized (maintenanceLock) {
            // With no queue thread, no one else will process the queues, so the caller flushes and
            // saves inline.
            if (maintenanceThread == null) {
                flushQueuedActions();
            } else {
                maintenanceLock.notifyAll();
            }
        }
    }

    protected synchronized void saveQueueNow() {
        try {
            int version = 1;
            OrderedStateSaver saver = new OrderedStateSaver(version, 32);
            ExtendedDataOutputStream dataStream = new ExtendedDataOutputStream(saver.getStream());
            dataStream.writeUnsignedInt(nextBatchID);
            // One elapsedRealtime reading is passed to every summary written in this save.
            Long currentTime = SystemClock.elapsedRealtime();

            for (BatchSummary summary : batchSummaries) {
                // The summary and its checksum are written into a buffered segment first. Its
                // length is then written, followed by the segment. This gives the length-prefixed
                // form that loadQueueFromFile reads with readInt and beginSegment.
                dataStream.beginSegment();
                dataStream.writeLong(summary.check(summary.write(dataStream, currentTime, true)));
                dataStream.endSegment();
                dataStream.writeInt(dataStream.getSegmentLength());
                dataStream.writeSegment();
            }
            // Write a final value of 0 to show we are done writing
            dataStream.writeInt(0);

            // The queue file is written before the batch files it describes.
            Store.writeData(saver.getData(), ANALYTICS_QUEUE_FILE, Store.StoreLocationType.APPLICATION, true);
            for (BatchSummary summary : batchSummaries) {
                if (summary.getBatch() != null) {
                    summary.writeBatchToFileIfDirty();
                }
            }
        } catch (Exception ex) {
            AnalyticsLog.e("Unable to write info to AnalyticsQueue file %s", ex, ex.toString());
        }
    }


    void serverResponse(Notification notification) {
        // If the current app instance ID is different from the response
        // broadcast the difference and close the current batch
        synchronized (this) {
            if (notification.getUserInfo().get(
                    "AppInstanceID") != null) {
                // Only the current summary is checked. If it has no app instance ID yet, it takes
                // the server's ID. If it already has a different one, its batch is closed and
                // observers get the closed batch's start ID.
                if (currentSummary != null
                        && !currentSummary
                                .appInstanceIDIdentical((BigInteger) notification
                                        .getUserInfo()
                                        .get("AppInstanceID"))) {
                    if (currentSummary.getAppInstanceID() == null) {
                        currentSummary
                                .setAppInstanceID((BigInteger) notification
                                        .getUserInfo()
                                        .get("AppInstanceID"));
                    } else {
                        long batchID = currentSummary.getStartBatchID();
                        closeBatch(batchID, true);
                        NotificationCenter.getDefaultCenter().postNotification(
                                ANALYTICS_QUEUE_ACTION_ADDED_NOTIFICATION, this,
                                Collections
                                        .singletonMap(
                                                ANALYTICS_QUEUE_BATCH_ID,
                                                (Object) batchID));
                    }
                }
            }
        }
    }

    /**
     * Add an action to the queue, which will eventually get batched, prepared
     * for sending, and sent to Concrete Analytics servers.
     * 
     * @param action
     *            The action to be added to the queue.
     */

    public void add(AnalyticsAction action) {
        add(action, false);
    }

    /**
     * <p>
     * Add an action to the queue, which will eventually get batched, prepared
     * for sending, and sent to Concrete Analytics servers. If the action is
     * marked as a notification, a
     * {@link AnalyticsQueue#ANALYTICS_QUEUE_ACTION_ADDED_NOTIFICATION} will be
     * posted after processing. Be cautious for possible memory leaks: this
     * notification will contain a batch ID in the userInfo and a reference to
     * the action's queue in the notification object itself. ALWAYS be sure to
     * <code>removeObserver</code> if you
     * are using this method to guarantee receiving notification after a batch
     * has been processed and closed.
     * </p>
     * 
     * @param action
     *            The action to be added to the queue
     * @param notify
     *            Whether or not to hold a reference to the action in order to
     *            send a notification to observers.
     */
    public void add(AnalyticsAction action, boolean notify) {
        // Only maintenanceLock is held, so producers never wait on the queue lock while a send or
        // a save is going on.
        synchronized (maintenanceLock) {
            queuedActions.add(action);
            if (notify) {
                notificationActions.add(action);
            }
        }
    }

    private synchronized void add(List<AnalyticsAction> actions, List<AnalyticsAction> notifications) {
        for (AnalyticsAction action : actions) {
            if (currentSummary == null) {
                assignNewCurrentSummary();
            }
            // A batch is closed when it holds MAX_ACTIONS_PER_BATCH actions or when the app
            // instance values have changed since it started. Each batch then covers a single set
            // of app instance values. closeBatch makes a new current summary.
            if (currentSummary.getActionCount() >= Batch.MAX_ACTIONS_PER_BATCH
                    || !ObjectUtil.isEqual(currentSummary.getAppInstanceValues(), AppInstanceInfo.getCurrentAppInstanceInfo().getAppInstanceValues()))  {
                closeBatch(currentSummary.getStartBatchID(), true);
            }

            // Over the total limit, the oldest NORMAL summary with actions that is not being sent
            // and is not current is dropped. Only NORMAL summaries count toward the total. If none
            // can be dropped, this action is discarded.
            if (getTotalActions() >= MAX_TOTAL_ACTIONS) {
                BatchSummary findSummary = null;
                // findSummary is always null here because of the break, so the first match is
                // taken.
                for (int i = sendIndex + 1; i < batchSummaries.size(); i++) {
                    BatchSummary summary = batchSummaries.get(i);
                    if (summary.getBatchType() == BatchSummary.BatchType.NORMAL && findSummary == null
                            && summary != currentSummary && summary.getActionCount() > 0) {
                        findSummary = summary;
                        break;
                    }
                }
                if (findSummary != null) {
                    dropBatchSummary(findSummary);
                } else {
                    AnalyticsLog.e("Couldn't find a summary to drop when we went over the max total actions", new Exception("Couldn't find a summary to drop when we went over the max total actions"));
                    continue;
                }
            }

            // If the current summary refuses the action, it is dropped. Dropping it makes a new
            // current summary, and the action is tried once more there. If that also fails, the
            // action is lost.
            if (!currentSummary.addAction(action)) {
                dropBatchSummary(currentSummary);
                if (currentSummary == null) {
                    AnalyticsLog.e("Couldn't find a new current summary when the previous was dropped.", new Exception("Couldn't find a new current summary when the previous was dropped."));
                    continue;
                } else {
                    if (!currentSummary.addAction(action)) {
                        AnalyticsLog.e("Action couldn't be added to the new current summary after the last was dropped.", new Exception("Action couldn't be added to the new current summary after the last was dropped."));
                        continue;
                    }
                }
            }
            // The notification carries the start batch ID of the summary that took the action.
            // Observers can use it to match the later close notification.
            if (notifications.contains(action)) {
                NotificationCenter.getDefaultCenter().postNotification(
                        ANALYTICS_QUEUE_ACTION_ADDED_NOTIFICATION, this,
                        Collections.singletonMap(
                                ANALYTICS_QUEUE_BATCH_ID,
                                (Object) currentSummary.getStartBatchID()));
            }
        }
    }

    private void assignNewCurrentSummary() {
        // A leftover batch file under a new ID would otherwise be mixed into the new batch.
        if (Batch.deleteFileIfExists(nextBatchID)) {
            AnalyticsLog.e("A Batch file existed for a batch that we hadn't created a summary for yet %d", new Exception("A Batch file existed for a batch that we hadn't created a summary for yet"), nextBatchID);
        }
        // The previous current summary is passed to the new one.
        currentSummary = new BatchSummary(BatchSummary.BatchType.NORMAL, nextBatchID, currentSummary);
        nextBatchID++;

        // At the limit, the first choice is to merge adjacent DROPPED or ERROR summaries. Failing
        // that, unsent NORMAL summaries are dropped oldest first, each one trying a merge, until a
        // slot frees up. Dropping alone does not free a slot, because the dropped summary stays in
        // the list.
        if (batchSummaries.size() >= MAX_ACTIVE_BATCHES) {
            boolean addSummary = false;
            if (tryToCondenseSummaries()) {
                addSummary = true;
            }
            if (!addSummary) {
                // Drop normal summaries until the list can be condensed
                for (int i = sendIndex + 1; i < batchSummaries.size(); i++) {
                    BatchSummary summary = batchSummaries.get(i);
                    if (summary.getBatchType() == BatchSummary.BatchType.NORMAL && summary != currentSummary) {
                        dropBatchSummary(summary);
                        if (tryToCondenseSummaries()) {
                            addSummary = true;
                            break;
                        }
                    }
                }
                if (!addSummary) {
                    AnalyticsLog.e("Unable to condense summaries list to allow new currentSummary", new Exception("Unable to condense summaries list to allow new currentSummary"));
                    // In this case the new summary is current but is not in batchSummaries.
                    return;
                }
            }
        }
        batchSummaries.add(currentSummary);
    }

    private synchronized void closeBatch(long batchIDToClose, boolean didClose) {
        // The current summary is replaced whether or not didClose is set. A non-current summary
        // with a matching ID is closed only if it sits after sendIndex.
        if (currentSummary != null && currentSummary.getStartBatchID() == batchIDToClose) {
            if (didClose) {
                currentSummary.closeBatch(true);
            }
            // Now create a new currentSummary
            assignNewCurrentSummary();
        } else {
            for (int i = sendIndex + 1; i < batchSummaries.size(); i++) {
                BatchSummary summary = batchSummaries.get(i);
                if (summary.getStartBatchID() == batchIDToClose) {
                    summary.closeBatch(true);
                }
            }
        }
    }

    /**
     * <p>
     * Gets all the Batches currently in the queue from the start to the end of
     * the queue. Some of these BatchSummaries will be references to summaries
     * already known, and some of them will be new merged summaries if multiple
     * are being sent together. The returned list must be handed back with
     * {@link #batchesSentSuccessfully(List)} or
     * {@link #errorWhileSending(List, String, String)}.
     * </p>
     * <p>
     * <strong> Note!</strong> the BatchSummaries in the array returned by this
     * method are referenced in internal data structures. Their state affects how
     * the queue will handle errors.
     * </p>
     * 
     * @return  BatchSummaries that reference, possibly merged, batches that we
     * are going to send. They must be retained in this exact order and then
     * returned with the methods listed above.
     */
    public List<BatchSummary> getAndProcessBatchesForSending() {
        flushQueuedActions(); // swaps outgoing actions, catches up all
                              // BatchSummary before logging anything new

        List<BatchSummary> batches = new ArrayList<BatchSummary>();
        synchronized (this) {
            // sendIndex is the index of the last summary in batchSummaries that goes out as
            // itself; -1 means nothing is being sent. The loop below moves it forward once for
            // each summary sent unmerged. While it is 0 or more, code that adds actions or errors
            // leaves indexes up to sendIndex alone.
            sendIndex = -1;
            // Copy the batch summaries because we may remove items as we need to
            List<BatchSummary> currentSummaries = new ArrayList<BatchSummary>(batchSummaries);
            BatchSummary mergedSummary = null;
            BatchSummary firstSummary = null;

            // Summaries are taken one at a time until the first NORMAL summary whose batch loads.
            // ERROR and DROPPED summaries before it are sent as they are. Every summary after it
            // is folded into NOT_YET_SENT summaries that are built here and are not in
            // batchSummaries.
            for (BatchSummary currentSummary : currentSummaries) {
                if (firstSummary == null) {
                    batches.add(currentSummary);
                    sendIndex++;

                    if (currentSummary.getBatchType() == BatchSummary.BatchType.NORMAL) {
                        // A NORMAL summary whose batch cannot be loaded is dropped. firstSummary
                        // stays null, so the next summary is also sent on its own.
                        if (!currentSummary.loadBatchIfNeeded()) {
                            dropBatchSummary(currentSummary);
                            firstSummary = null;
                        } else {
                            firstSummary = currentSummary;
                        }
                    }

                    currentSummary.incrementSendAttempts();
                } else {
                    // A new merged summary starts whenever the next summary cannot merge with the
                    // open one. The order of the returned list therefore follows the order of
                    // batchSummaries.
                    if (mergedSummary == null
                            || currentSummary.canMergeWith(mergedSummary) == false) {
                        mergedSummary = new BatchSummary(
                                BatchSummary.BatchType.NOT_YET_SENT, currentSummary
                                        .getStartBatchID(), null);
                        batches.add(mergedSummary);
                        mergedSummary.setValuesToMergeWith(currentSummary);
                    }
                    mergedSummary.mergeIntoThis(currentSummary);
                }
            }
            // If the current summary went out in the send, a new current summary is made. This
            // keeps later actions out of the batch that is in flight. didClose is false, so the
            // sent summary itself is not closed here.
            if (currentSummary != null && currentSummary == firstSummary) {
                // The currentSummary is being sent, so close it
                closeBatch(currentSummary.getStartBatchID(), false);
            }

            setQueueDirty();
            return batches;
        }
    }

    /**
     * <p>
     * This should be called by the recipient after
     * {@link #getAndProcessBatchesForSending()} has been called and the
     * batches were sent successfully.
     * </p>
     * 
     * @param sentSummaries
     *            List of batch summaries returned from calling
     *            {@link #getAndProcessBatchesForSending()}.
     */
    public synchronized void batchesSentSuccessfully(List<BatchSummary> sentSummaries) {
        for (BatchSummary summary : sentSummaries) {
            // Only summaries that came from batchSummaries are removed. Merged NOT_YET_SENT
            // summaries were never in the list. Summaries folded into them are not removed here.
            if (summary.getBatchType() == BatchSummary.BatchType.NORMAL
                    || summary.getBatchType() == BatchSummary.BatchType.DROPPED
                    || summary.getBatchType() == BatchSummary.BatchType.ERROR) {
                batchSummaries.remove(summary);
                summary.closeBatch(false);
            }
        }
        sendIndex = -1;
        setQueueDirty();
    }

    /**
     * <p>
     * This should be called by the recipient after
     * {@link #getAndProcessBatchesForSending()} has been called and data sending
     * has terminated with error. If a similar error is already recorded in one
     * of the sent summaries, it is added there; otherwise the error is logged
     * to a new error summary.
     * </p>
     * 
     * @param errorLine
     *            A string describing the error.
     */
    public synchronized void errorWhileSending(List<BatchSummary> sentSummaries, 
            String errorLine, String similarError) {
        sendIndex = -1;
        boolean logActionFound = false;
        if (sentSummaries != null && sentSummaries.size() > 0) {
            for (BatchSummary summary : sentSummaries) {
                // A similar error is counted only on a sent summary whose start and end IDs are
                // both 0, meaning an ID 0 error summary. Otherwise the error line becomes a new ID
                // 0 error summary.
                if (summary.getStartBatchID() == summary.getEndBatchID() 
                        && summary.getStartBatchID() == 0 
                        && summary.hasSimilarError(similarError)) {
                    logActionFound = true;
                    summary.addSimilarError(similarError);
                }
            }
        }
        if (!logActionFound) {
            logToSummary(errorLine, 0);
        }
        setQueueDirty();
    }

    public void logToSummary(String errorLine) {
        // When the caller already holds the queue lock, the error is attached directly to the
        // current batch ID. Otherwise it is queued and attached on the next flush.
        if (Thread.holdsLock(this)) {
            long currentBatchID = nextBatchID;
            if (currentSummary != null) {
                currentBatchID = currentSummary.getStartBatchID();
            }

            logToSummary(errorLine, currentBatchID);
        } else {
            synchronized (maintenanceLock) {
                queuedErrors.add(errorLine);
            }

        }
    }

    private synchronized void logToSummary(List<String> errors) {
        for (String error : errors) {
            long currentBatchID = nextBatchID;
            if (currentSummary != null) {
                currentBatchID = currentSummary.getStartBatchID();
            }

            logToSummary(error, currentBatchID);
        }
    }

    private synchronized void logToSummary(String errorLine, long startBatchID) {
        BatchSummary summary = null;
        // LogActions should not be added to a currently being sent batch
        for (int i = batchSummaries.size() - 1; i > sendIndex; i--) {
            BatchSummary currentSummary = batchSummaries.get(i);
            // Errors with a batch id of 0 are never attached to one another
            if (currentSummary.getBatchType() == BatchSummary.BatchType.ERROR
                    && currentSummary.getStartBatchID() == startBatchID
                    && startBatchID != 0) {
                summary = currentSummary;
                break;
            }
        }
        if (summary == null) {
            summary = new BatchSummary(BatchSummary.BatchType.ERROR, startBatchID, null);
            boolean addSummary = true;
            if (batchSummaries.size() >= MAX_ACTIVE_BATCHES) {
                addSummary = false;
                if (tryToCondenseSummaries()) {
                    addSummary = true;
                }
            }
            // If the list is full and cannot be condensed, the summary is still created and logged
            // to but is not kept in the list, so the error is not saved or sent.
            if (addSummary) {
                // Errors with a batch id of 0 go right after the send index
                // so they get sent soon
                if (startBatchID == 0) {
                    if (sendIndex >= 0) {
                        AnalyticsLog.e("Send index was 0 or greater when trying to log a new error during sending.", new Exception("Send index was 0 or greater when trying to log a new error during sending."));
                    }
                    batchSummaries.add(sendIndex + 1, summary);
                } else {
                    batchSummaries.add(summary);
                }
            }
        }
        // summary is never null here.
        summary.addToLog(errorLine);
    }

    private synchronized void dropBatchSummary(BatchSummary summary) {
        // Close the batch, so if it was the current summary a new one is created
        closeBatch(summary.getStartBatchID(), true);

        // Let the summary clean itself up and mark itself dropped
        summary.dropBatch();
    }

    /**
     * This merges at most one adjacent pair of same-type DROPPED or ERROR summaries after
     * sendIndex, freeing exactly one slot. It returns false when no such pair exists. NORMAL
     * summaries are never merged here.
     */
    private boolean tryToCondenseSummaries() {
        for (int i = sendIndex + 1; i < batchSummaries.size() - 1; i++) {
            BatchSummary first = batchSummaries.get(i);
            BatchSummary second = batchSummaries.get(i + 1);

            if (first.getBatchType() == second.getBatchType() && 
                    (first.getBatchType() == BatchSummary.BatchType.DROPPED
                             || first.getBatchType() == BatchSummary.BatchType.ERROR)
                    && first.canMergeWith(second)) {
                first.mergeIntoThis(second);
                batchSummaries.remove(second);

                return true;
            }

        }
        return false;
    }

    private int getTotalActions() {
        int actionCount = 0;
        for (BatchSummary summary : batchSummaries) {
            if (summary.getBatchType() == BatchSummary.BatchType.NORMAL) {
                actionCount += summary.getActionCount();
            }
        }
        return actionCount;
    }

    // Takes the queue lock before its turn, as stop() and the callers of setQueueDirty() do, so that
    // the thread holding the turn never waits for the queue lock of a thread waiting for the turn.
    private synchronized void flushQueuedActions() {
        List<AnalyticsAction> actionsToAdd;
        List<AnalyticsAction> notifications;
        List<String> errors;

        synchronized (maintenanceLock) {
            // This counts threads inside the swap-and-process section. A waiting thread takes
            // itself out of the count while it waits, so the thread being processed can drop the
            // count to 0 and wake it.
            threadsSwappingLists++;
            // Wait for our turn to swap the lists
            while (threadsSwappingLists > 1) {
                threadsSwappingLists--;
                try {
                    maintenanceLock.wait(SLEEP_TIME);
                } catch (Exception ex) {
                    AnalyticsLog.w("Exception thrown while waiting in flushQueuedActions. %s", ex.toString());
                }
                threadsSwappingLists++;
            }
            // Double buffering: the filled lists go to this thread and the spare lists become the
            // live queues, emptied first. The handed-out lists are stored as the next spares. They
            // are cleared on the following swap, so they are only used until the end of this call.
            // threadsSwappingLists lets only one thread swap and process at a time.
            actionsToAdd = queuedActions;
            notifications = notificationActions;
            errors = queuedErrors;
            queuedActions = nextActions;
            notificationActions = nextNotificationActions;
            queuedErrors = nextErrors;
            queuedActions.clear();
            notificationActions.clear();
            queuedErrors.clear();
            nextActions = actionsToAdd;
            nextNotificationActions = notifications;
            nextErrors = errors;
        }

        // must be synchronized so that a summary is not being sent when we try new actions
        synchronized (this) {
            // Add the batches so that batchSummaries are correctly setup
            // including the currentSummary
            add(actionsToAdd, notifications);

            // Process errors queued by logToSummary from other threads
            logToSummary(errors);

            if (dirty) {
                dirty = false;
                saveQueueNow();
            }
        }
        // This releases the turn taken above and wakes any flusher that is waiting for it.
        synchronized (maintenanceLock) {
            threadsSwappingLists--;
            maintenanceLock.notifyAll();
        }

    }

    public boolean areBackgroundThreadsRunning() {
        return maintenanceThread != null;
    }

    private class QueueThread extends Thread {

        @Override
        public void run() {
            // loop until stop() is called and the queues are empty
            boolean keepLooping = true;
            // Each pass waits up to SLEEP_TIME, or less if woken. Once stopped it no longer waits.
            while (keepLooping) {
                try {
                    synchronized (maintenanceLock) {
                        if (running) {
                            try {
                                maintenanceLock.wait(SLEEP_TIME);
                            } catch (Exception ex) {
                                AnalyticsLog.w("Exception thrown while waiting in QueueThread. %s", ex.toString());
                            }
                        }
                        // If another thread is already flushing, this pass skips its own flush and
                        // goes back to waiting.
                        if (threadsSwappingLists > 0) {
                            continue;
                        }
                    }
                    flushQueuedActions();
                    synchronized (maintenanceLock) {
                        // The thread exits only after stop() and once the action and error queues
                        // are empty. Clearing maintenanceThread under maintenanceLock lets
                        // setQueueDirty and stop() see that no thread is left.
                        if (!running && queuedActions.size() == 0 && queuedErrors.size() == 0) {
                            keepLooping = false;
                            maintenanceThread = null;
                        }
                    }
                } catch (Exception ex) {
                    AnalyticsLog.e("Unexpected exception in QueueThread. %s", ex, ex.toString());
                }
            }

            // This wakes stop(), which waits on the queue object for the thread to finish.
            synchronized (AnalyticsQueue.this) {
                AnalyticsQueue.this.notifyAll();
            }
        }
    }

    /**
     * These limits are static, so changing them affects every queue. They are read at the time of
     * each check.
     */
    public static void setMaxTotalActions(int maxTotalActions) {
        MAX_TOTAL_ACTIONS = maxTotalActions;
    }

    public static void setMaxActiveBatches(int maxActiveBatches) {
        MAX_ACTIVE_BATCHES = maxActiveBatches;
    }

    public int getCurrentSummaryNumberOfActions() {
        return (currentSummary != null) ? currentSummary.getActionCount() : 0;
    }

    public boolean getDirty() {
        return dirty;
    }

    public void testingSetNextBatchID(long value) {
        nextBatchID = value;
    }

    public BatchSummary getCurrentSummary() {
        return currentSummary;
    }

    /**
     * Actions given here go straight into summaries under the queue lock, skipping the queued
     * lists. No notifications are posted for them.
     */
    public void add(List<AnalyticsAction> actions) {
        add(actions, new ArrayList<AnalyticsAction>());
    }

}
