/*
 * Base for a multiplayer room that tracks a one-way lifecycle state, queues incoming messages
 * until a listener is set, and posts room notifications on the main thread. join moves the room
 * from NOT_JOINED to WAITING_TO_JOIN and asks the manager to join it. Subclasses call startJoin to
 * move to JOINING and run doJoin, and leave chooses its action by state. State only moves forward
 * in enum order, and each real change posts STATE_CHANGED_NOTIFICATION.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MultiplayerRoom {
    public static final String CONNECTED_NOTIFICATION = "PBARoomConnected";
    public static final String JOINED_NOTIFICATION = "PBARoomJoined";
    public static final String FAILED_TO_JOIN_NOTIFICATION = "PBARoomJoinFailed";
    public static final String LEFT_NOTIFICATION = "PBARoomLeft";
    public static final String FAILED_TO_CONNECT_NOTIFICATION = "PBARoomConnectFailed";
    public static final String PARTICIPANTS_CHANGED_NOTIFICATION = "PBARoomParticipantsChanged";
    public static final String PEER_DECLINED_NOTIFICATION = "PBARoomPeerDeclined";
    public static final String PEER_LEFT_NOTIFICATION = "PBARoomPeerLeft";
    public static final String STATE_CHANGED_NOTIFICATION = "PBARoomStateChanged";
    
    public static final String FAILURE_REASON_KEY = "reason";

    public interface MultiplayerRoomMessageListener {
        public void receiveMessage(byte[] message);
    }
    /**
     * Declaration order is the lifecycle order, and setRoomState compares ordinals, so reordering
     * these constants changes which transitions are allowed.
     */
    public enum State {
        NOT_JOINED,
        WAITING_TO_JOIN,
        JOINING,
        JOINED,
        CONNECTED,
        DISCONNECTED,
        LEAVING,
        LEFT
    }

    /**
     * Set by leave while the room is JOINING; nothing in this class reads it.
     */
    protected boolean leaveOnJoin;
    protected boolean createdLocally;
    protected List<String> invitedPlayerIDs;

    /**
     * Null while empty; created when the first message arrives without a listener.
     */
    private ArrayList<byte[]> queuedMessages;
    private MultiplayerRoomMessageListener listener;
    private MultiplayerRoom.State state = State.NOT_JOINED;

    public MultiplayerRoom.State getRoomState() {
        return state;
    }

    protected void setRoomState(MultiplayerRoom.State newState) {
        if (state != newState) {
            // A backward move is only logged; the state is kept and nothing is notified.
            if (state.ordinal() > newState.ordinal()) {
                Log.w("%s: Ignoring attempt to transition room backwards from %s to %s", this, state, newState);
                return;
            }
            state = newState;
            postNotificationOnMainThread(STATE_CHANGED_NOTIFICATION);
        }
    }
    public abstract int getConnectedPeerCount();
    public abstract RemoteParticipant getOpponent();
    
    public void join() {
        synchronized (this) {
            if (state != State.NOT_JOINED) {
                throw new IllegalStateException("join(): requires room state NOT_JOINED, but was " + state);
            }
            setRoomState(State.WAITING_TO_JOIN);
        }
        // Runs after the lock is released, so the manager call is made without holding this room's
        // monitor.
        MultiplayerManager.getMultiplayerManager().joinRoom(this);
    }

    public void leave() {
        synchronized (this) {
            if (state == State.NOT_JOINED || state == State.WAITING_TO_JOIN) {
                // Never started joining, so the room can be marked as left right away.
                setRoomState(MultiplayerRoom.State.LEFT);
            } else if (state == State.JOINING) {
                // Mid-join, the leave is only recorded, and the state stays JOINING.
                leaveOnJoin = true;
            } else if (state == State.JOINED || state == State.CONNECTED || state == State.DISCONNECTED || state == State.LEAVING) {
                // From JOINED, CONNECTED or DISCONNECTED, the state moves forward to LEAVING
                // before doLeave runs. A room that is already LEFT is not touched.
                setRoomState(State.LEAVING);
                doLeave();
            }
        }
    }

    protected abstract void doJoin();
    protected abstract void doLeave();
    
    public abstract void sendMessage(byte[] data, boolean reliable);
    
    protected void startJoin() {
        setRoomState(State.JOINING);
        // setRoomState refuses a backward move. So if the room has already passed JOINING, for
        // example LEAVING or LEFT after leave, this check fails and doJoin is skipped.
        if (getRoomState() != State.JOINING) {
            return;
        }
        doJoin();
    }
    
    protected void postNotificationOnMainThread(final String notificationName) {
        postNotificationOnMainThread(notificationName, null);
    }

    protected void postNotificationOnMainThread(final String notificationName, final Map<String, ?> userInfo) {
        // Posting is handed to the main thread with this room as the sender, whichever thread
        // changed the state.
        Director.runOnMainThread(new Runnable() {
            public void run() {
                Log.d("%s: Posting notification: %s", MultiplayerRoom.this, notificationName);
                NotificationCenter.getDefaultCenter().postNotification(notificationName, MultiplayerRoom.this, userInfo);
            }
        });
    }

    public List<String> getInvitedPlayers() {
        return invitedPlayerIDs;
    }

    public boolean createdLocally() {
        return createdLocally;
    }

    protected synchronized void receiveMessage(byte[] message) {
        // If we have a listener set, send the message to it.  Otherwise, queue the message for
        // when we have a listener.
        switch (getRoomState()) {
            case DISCONNECTED:
            case LEAVING:
            case LEFT:
                // Ignore.
                break;

            default:
                if (listener != null) {
                    listener.receiveMessage(message);
                } else {
                    if (queuedMessages == null) {
                        queuedMessages = new ArrayList<byte[]>();
                    }
                    queuedMessages.add(message);
                }
                break;
        }
    }

    public synchronized void setMessageListener(MultiplayerRoomMessageListener newListener) {
        listener = newListener;
        if (listener != null && queuedMessages != null) {
            // We have queued messages waiting to be sent.  Send them now.
            for (byte[] message : queuedMessages) {
                listener.receiveMessage(message);
            }
            queuedMessages = null;
        }
    }
}
