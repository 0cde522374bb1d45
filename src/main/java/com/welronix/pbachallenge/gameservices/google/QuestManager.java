/*
 * Connects the game's quest layer to Google Play Games quests and events. It returns the five
 * economy event IDs, increments events, loads quests to report tracked events, claims completed
 * milestones and awards their reward data to the current save. Results arrive on Play Games
 * callbacks and are passed on through NotificationCenter and a queue of on-screen toasts. The
 * toast queue, the isShowingToast flag and one reusable AnimationView are shared state:
 * showCustomToast enqueues, showNextNotification dequeues one toast at a time, and the view's
 * delegate calls it again when each animation sequence finishes. Most entry points do nothing
 * while the services interface reports not signed in.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.content.Intent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.ParseManager;
import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class QuestManager extends com.welronix.pbachallenge.gameservices.QuestManager implements QuestUpdateListener {
    private static final String TAG = "QuestManager";

    /**
     * Play Games event IDs returned by the matching getters below; callers pass them back into
     * submitEventI to increment them.
     */
    private static final String PINFALL = "CgkI3Ynrh8ETEAIQ4QE";

    private static final String PINSINK = "CgkI3Ynrh8ETEAIQtAM";

    private static final String PINSOURCE = "CgkI3Ynrh8ETEAIQswM";

    private static final String TICKETSINK = "CgkI3Ynrh8ETEAIQtgM";

    private static final String TICKETSOURCE = "CgkI3Ynrh8ETEAIQtQM";


    /**
     * Casts the shared instance held by the base class, so this throws ClassCastException unless a
     * Google QuestManager is the installed instance.
     */
    public static QuestManager getInstance(){
        return (QuestManager)instance;
    }

    /**
     * Single toast view reused for every queued message; it is created lazily on the main thread
     * in showNextNotification and detached from the overlay once the queue drains.
     */
    private AnimationView currentToast;
    /**
     * True from the moment a toast is dequeued until its animation sequence finishes; while it is
     * set, showNextNotification returns without dequeuing.
     */
    private boolean isShowingToast;
    private Animation toastAnimation;

    /**
     * The playerID that we showed quest progress for. This is so that we only do it on the first login after the
     * user signs in.
     */
    private String showedProgressForUser = "";
    /**
     * Pending toasts in arrival order; index 0 is shown next.
     */
    private ArrayList<QuestToastData> toastQueue = new ArrayList<>();
    /**
     * Registers for authentication changes so quest progress is rechecked after sign-in, and
     * listens for activity results so a quest accepted in the quests screen is reported.
     */
    public QuestManager(){
        NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
        final ConcreteApplication application = ConcreteApplication.getConcreteApplication();
        application.runOnActivityResult(new ActivityResultListener() {
            @Override
            public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
                QuestEntity q = null;
                // Every activity result is examined, not only request 9003; results without a
                // parcelable quest extra are ignored.
                if(data!= null && data.getExtras() != null){
                    q = (QuestEntity) data.getExtras().getParcelable("quest");
                }
                if(q != null && q.getState() == 3){//accepted
                    Analytics.logEvent("Google Quest Accepted", q.getName(), "questName");
                    // The keys name, milestone and event match those of the completion
                    // notification, so observers can handle both the same way.
                    Dictionary questInfo = new Dictionary();
                    questInfo.put("name", q.getName());
                    questInfo.put("milestone", q.getCurrentMilestone().getMilestoneId());
                    questInfo.put("event", q.getCurrentMilestone().getEventId());

                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread("QuestManagerQuestAccepted", QuestManager.this, questInfo);
                    showCustomToast("Quest Accepted", "you accepted the " + q.getName() + " quest");
                }
            }
        });
    }

    @Override
    protected void getIDsForTrackedEventsI(final Collection<String> ids, final QuestEventStatusCallback callback) {
        if(callback == null || ids == null || ids.isEmpty())//callback won't do anything, so don't call it.
            return;
        // When not signed in, nothing is loaded and the callback is never invoked, not even
        // finishedGettingQuestEvents.
        GoogleGameServicesInterface servicesInterface = (GoogleGameServicesInterface) GoogleGameServicesInterface.getInstance();
        if(!servicesInterface.getSignedIn())
            return;//dont try to get a list if we're not logged in.
        final int sortOrder = 1;
        int [] quests = {3, 4, 6};//this should cover our quests
        // The last argument false leaves forceReload off, unlike showQuestsInProgressI, which
        // passes true.
        PendingResult<Quests.LoadQuestsResult> results = Games.Quests.load(GoogleGameServicesInterface.getApiClient(), quests, sortOrder, false);
        results.setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {
            @Override
            public void onResult(Quests.LoadQuestsResult loadQuestsResult) {
                //check our quest set for events we're looking for
                if(loadQuestsResult != null){
                    QuestBuffer buffer = loadQuestsResult.getQuests();
                    // Only each quest's current milestone is compared. Example: ids holds PINFALL
                    // and a loaded quest's current milestone uses that event, so foundQuestEvent
                    // gets that event ID, the milestone ID and whether the quest state is 3.
                    for(int i = 0; i < buffer.getCount(); i++){
                        Quest q = buffer.get(i);
                        Milestone m = q.getCurrentMilestone();
                        String eventId = m.getEventId();
                        if(ids.contains(eventId))
                            callback.foundQuestEvent(eventId, m.getMilestoneId(), q.getState()==3);
                    }
                    // Called once after the whole buffer is scanned; the buffer is then closed to
                    // release its data.
                    callback.finishedGettingQuestEvents();
                    buffer.close();
                }
            }
        });
    }

    @Override
    protected String getPinfallEventIdI() {
        return PINFALL;
    }

    @Override
    protected String getPinSourceEventIdI() {
        return PINSOURCE;
    }

    @Override
    protected String getPinSinkEventIdI() {
        return PINSINK;
    }

    @Override
    protected String getTicketSourceEventIdI() {
        return TICKETSOURCE;
    }

    @Override
    protected String getTicketSinkEventIdI() {
        return TICKETSINK;
    }

    @Override
    protected void submitEventI(String eventId) {
        submitEvent(eventId, 1);
    }

    @Override
    protected void submitEventI(String eventId, int amount) {
        String myEventId = eventId;
        // The increment is sent without waiting for or checking any result.
        Games.Events.increment(GoogleGameServicesInterface.getApiClient(), myEventId, amount);
    }

    /**
     * Observer method named in the constructor's addObserver call; it defers the progress check to
     * a background thread instead of running it inside notification dispatch.
     */
    private void authenticationChanged(Notification note){
        Director.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                showQuestsInProgress();
            }
        }, 2);
    }

    @Override
    protected void showQuestsInProgressI() {
        if(!GoogleGameServicesInterface.getInstance().getSignedIn())
            return;//don't try if we're not signed in OR if we've already done progress for this current account.
        // Remembers the last player shown so progress toasts appear once per account; signing in
        // as a different player shows them again.
        final String playerID = Games.Players.getCurrentPlayerId(GoogleGameServicesInterface.getApiClient());
        if(showedProgressForUser.equals(playerID))
            return;

        showedProgressForUser = playerID;
        // A null player ID is stored as an empty string so the equals call above always has a
        // non-null receiver.
        if(showedProgressForUser == null)
            showedProgressForUser = "";
        //get our accepted quests and completed quests that haven't been claimed
        int [] states = new int[]{3, 101};
        // States 3 and 101 are requested with forceReload true so the list is fetched again and
        // not taken from a cached copy.
        PendingResult<Quests.LoadQuestsResult> results = Games.Quests.load(GoogleGameServicesInterface.getApiClient(), states, 1, true);
        results.setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {

            @Override
            public void onResult(Quests.LoadQuestsResult loadQuestsResult) {
                if(loadQuestsResult != null) {
                    QuestBuffer buffer = loadQuestsResult.getQuests();
                    for(int i = 0; i < buffer.getCount(); i++){
                        Quest q = buffer.get(i);
                        // Each quest in state 3 gets its own toast, and these queue one behind
                        // another instead of overlapping.
                        if(q.getState() == 3){
                            showCustomToast("Quest in Progress", q.getName());
                        }
                        else if(q.getState() == 4 && q.getCurrentMilestone().getState() == 3){
                            //we have completed it, but haven't claimed it yet
                            onQuestCompleted(q.freeze());//lets claim the reward.
                        }
                    }
                    buffer.close();
                }
            }
        });

    }

    /**
     * Also invoked by Play Games as the QuestUpdateListener callback. The work moves to the main
     * thread, and with no current save nothing is claimed, awarded or posted.
     */
    @Override
    public void onQuestCompleted(Quest quest) {
        //claim the quest's completion, retrieve the reward data, and award it
        Director.runOnMainThread(new Runnable(){
            @Override
            public void run() {
                SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
                try {
                    if (saveGame != null)
                    {
                        // The claim is sent before the reward is parsed and is not awaited, so a
                        // parse failure below still leaves the milestone claimed.
                        Games.Quests.claim(GoogleGameServicesInterface.getApiClient(), quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
                        String reward = null;
                        Analytics.logEvent("Google Quest Completed", quest.getName(), "questName");
                        try{
                            // Reward bytes are decoded as UTF-8 and handed to ParseManager, then
                            // parsed again here only for the optional title and description keys.
                            // Example: reward data {"title":"Strike!"} gives a toast titled
                            // Strike! with the default "You completed ..." message.
                            reward = new String(quest.getCurrentMilestone().getCompletionRewardData(), "UTF-8");
                            ParseManager.parseAndAwardString(saveGame, reward, false);//this is told to me in a JSON object
                            Object o = new JSONTokener(reward).nextValue();
                            String title = "Quest Completed";
                            String message = "You completed " + quest.getName() + ", here's your reward.";
                            if(o instanceof JSONObject){
                                JSONObject object = (JSONObject) o;
                                if(object.has("title"))
                                    title = object.optString("title", title);
                                if(object.has("description"))
                                    message = object.optString("description", message);
                            }
                            showCustomToast(title, message);

                        }catch(Exception e){
                            Log.tagD(TAG, "error parsing reward for quest: %s", quest.getName());
                            Log.tagD(TAG, "reward String: %s", reward);
                            e.printStackTrace();
                        }
                        Dictionary questInfo = new Dictionary();
                        questInfo.put("name", quest.getName());
                        questInfo.put("milestone", quest.getCurrentMilestone().getMilestoneId());
                        questInfo.put("event", quest.getCurrentMilestone().getEventId());

                        NotificationCenter.getDefaultCenter().postNotificationOnMainThread("QuestManagerQuestCompleted", this, questInfo);
                    }
                }catch(Exception e){
                    Log.e("Exception claiming quest reward. Likely due to being randomly logged out", e);
                }

            }
        });

    }

    @Override
    protected void showAvailableQuestsI() {
        // When signed out, a sign-in dialog is shown and is given showAvailableQuests to run as
        // its callback.
        if(!GoogleGameServicesInterface.getInstance().getSignedIn()){
            new GoogleSignInDialog().display(new Runnable() {
                @Override
                public void run() {
                    showAvailableQuests();
                }
            });
        }
        else {
            try{
                // Opens the Play Games quests screen for selectors 3, 2 and 1 with request code
                // 9003; the constructor's activity-result listener then picks up any quest
                // returned in the intent.
                Intent questsIntent = Games.Quests.getQuestsIntent(GoogleGameServicesInterface.getApiClient(), new int[]{
                        3, 2, 1});
                MainApplication.getMainApplication().startActivityForResult(questsIntent, 9003);
            }catch(RuntimeException e ){
                //this typically means that we were disconnected from the service.
                AnimationDialog.showDialog(null, "Error", "You have been disconnected.", "Try again later", "OK", null);
            }
        }
    }

    /**
     * Synchronized on this manager because toasts come from both Play Games callbacks and the main
     * thread. Only the enqueue that brings the size to 1 starts display. Example: two toasts
     * arrive together. The first makes the size 1 and is dequeued at once. The second makes the
     * size 1 again, but showNextNotification returns because isShowingToast is still true, and
     * that toast is shown when the delegate reports the first sequence finished.
     */
    private void showCustomToast(String title, String message){
        synchronized(this) {
            toastQueue.add(new QuestToastData(title, message));
            if (toastQueue.size() == 1)
                showNextNotification();
        }
    }


    /**
     * Advances only when isShowingToast is false. The item is removed on the caller's thread,
     * while all view work is posted to the main thread.
     */
    private void showNextNotification(){
        if(isShowingToast)
            return;//we're waiting for the current toast to finish.
        // Reached after the last toast finishes; the shared view is detached but kept, so the next
        // toast adds it back.
        if(toastQueue.size() < 1){
            //there are no more toasts. Remove the view if we have one
            Director.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Director.removeOverlayView(currentToast);
                }
            });

            return;//nothing more to do
        }
        isShowingToast = true;
        final QuestToastData data = toastQueue.get(0);
        toastQueue.remove(0);
        //set up our toast notification
        Director.runOnMainThread(new Runnable() {//if we don't do this on the main thread, it complains about directing animations off of the main thread.
            @Override
            public void run() {
                // toastAnimation serves as the first-run check, so the animation file, view,
                // delegate, "final" sequence and horizontal centring are set up only once.
                if(toastAnimation == null){
                    //this is the first time through.
                    toastAnimation = Animation.load("google_questnotification.animation");
                    currentToast = new AnimationView();
                    currentToast.setDelegate(new QuestNotificationDelegate());
                    currentToast.setSequence(toastAnimation.getSequence("final"));
                    currentToast.setX((int)((Director.screenSize.width-currentToast.getWidth())/2.0f));
                }
                // Text goes into the loaded Animation's "main" sequence instead of a new view, so
                // each toast reuses the same view.
                AnimationUtils.setProperty(toastAnimation, "main", "title", AnimationSequence.Property.TEXT, data.getTitle());
                AnimationUtils.setProperty(toastAnimation, "main", "description", AnimationSequence.Property.TEXT, data.getMessage());
                // Rewinding to 0 restarts the sequence, so its end triggers didFinishSequence
                // again for the next toast.
                currentToast.setCurrentTime(0);
                if(currentToast.getParentNode() == null)//if we don't have a parent, then we're not added
                    Director.addOverlayView(currentToast);

            }
        });

    }

    /**
     * Only didFinishSequence does work, advancing the toast queue; the load hooks return null and
     * the other hooks are empty.
     */
    class QuestNotificationDelegate implements AnimationView.Delegate{

        @Override
        public View willLoadView(AnimationView view, AnimatedViewInfo viewInfo) {
            return null;
        }

        @Override
        public View didLoadView(AnimationView view, View loadedView, AnimatedViewInfo viewInfo) {
            return null;
        }

        @Override
        public void applyStaticConfig(AnimationView view, AnimatedViewInfo viewInfo, View applyTo) {

        }

        @Override
        public void willLoopSequence(AnimationView view, AnimationSequence sequence) {

        }

        @Override
        public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
            synchronized(this) {
                // The flag must be cleared before calling showNextNotification, or it would return
                // early and the queue would stop.
                isShowingToast = false;
                showNextNotification();
            }
        }
    }

    /**
     * Title and message pair for one queued toast, fixed at construction.
     */
    class QuestToastData{
        private String title;
        private String message;
        public QuestToastData(String title, String message){
            this.title = title;
            this.message = message;
        }
        public String getTitle(){
            return title;
        }
        public String getMessage(){
            return message;
        }
    }
}
