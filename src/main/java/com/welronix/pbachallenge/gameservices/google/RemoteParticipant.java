/*
 * Wraps a Play Games multiplayer participant, or a bare name and image URI, as the game's remote
 * participant, exposing display name, invite and automatch flags, IDs and an avatar image. The
 * avatar loads asynchronously: loadImage posts to the UI thread, and Google's ImageManager
 * delivers a Drawable to a cached listener, which turns a bitmap into a texture-backed Image and
 * posts RemoteParticipantImageChanged. Until then getImage returns null.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

public class RemoteParticipant extends com.welronix.pbachallenge.gameservices.RemoteParticipant
{
    private static final String TAG = "RemoteParticipant";
    
    private Participant participant;
    private Player player;
    private String displayName;
    private String participantID;
    private boolean invited, automatched;
    private Image playerImage;
    private ImageManager imageManager;
    private ImageManager.OnImageLoadedListener imageLoadListener;

    public RemoteParticipant(Participant p, boolean invited)
    {
        super();
        this.participant = p;

        // This cheat path hides identity: it sets a random "Player N" name with N drawn between
        // 100000 and 1000000, and player stays null, so the icon comes from the participant and
        // getPlayerID returns null.
        if(CheatCodes.treatInvitedPlayersAsAutomatched){
            displayName = "Player " + Random.sharedRandom.nextInt(100000, 1000000);
            this.invited = false;
            automatched = true;
        }
        else{
            player = p.getPlayer();
            displayName = player==null ? participant.getDisplayName() : player.getDisplayName();
            this.invited = invited;
            // A participant counts as automatched when it was not invited and has no Player
            // object.
            automatched = !invited && player==null;
        }

        loadImage(player==null ? participant.getIconImageUri() : player.getIconImageUri());

        // A random long is used when the participant has no ID, so getParticipantID never returns
        // null.
        participantID = p.getParticipantId();
        if (participantID == null)
            participantID = String.valueOf(Random.sharedRandom.nextLong());
    }

    /**
     * For participants known only by name and icon, invited and automatched keep their false
     * defaults and getPlayerID returns null.
     */
    public RemoteParticipant(String name, Uri imageUri) {
        displayName = name;
        loadImage(imageUri);
        participantID = String.valueOf(Random.sharedRandom.nextLong());
    }
    
    @Override
    public boolean getInvited()
    {
        return invited;
    }

    @Override
    public boolean getAutomatched() {
        return automatched;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    private void loadImage(final Uri iconUri) {
        if (iconUri == null) {
            Log.tagD(TAG, "No image URI specified for remote player %s", displayName);
            return;
        }

        Log.tagD(TAG, "Loading Image URI for player: %s", iconUri);

        Director.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener and the ImageManager are created once on the UI thread and reused
                // by later loadImage calls on this object.
                if (imageLoadListener == null) {
                    imageLoadListener = new ImageManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(Uri imageUri, Drawable drawable, boolean b) {
                            // If the drawable is not a BitmapDrawable, playerImage keeps its
                            // earlier value, so the change notification fires only when some image
                            // is already present.
                            if (drawable instanceof BitmapDrawable) {
                                playerImage = new Image(Texture2D.createThrowawayTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(((BitmapDrawable) drawable).getBitmap(), BitmapTextureDataProvider.Format.OPAQUE)));
                            }
                            if (playerImage != null) {
                                Log.tagD(TAG, "Remote player icon loaded. Size is %dx%d", playerImage.getWidth(), playerImage.getHeight());
                                NotificationCenter.getDefaultCenter().postNotificationOnMainThread("RemoteParticipantImageChanged", RemoteParticipant.this);
                            }
                            else {
                                Log.tagD(TAG, "Failed to load image for player from: %s", drawable);
                            }
                        }
                    };
                }

                if (imageManager == null) {
                    imageManager = ImageManager.create(ConcreteApplication.getConcreteApplication());
                }

                imageManager.loadImage(imageLoadListener, iconUri);
            }
        }, false);
    }

    @Override
    public Image getImage() {
        return playerImage;
    }

    @Override
    public String getPlayerID() {
        // Null when no Player is attached, which covers the cheat path and the name-and-URI
        // constructor.
        return player != null ? player.getPlayerId() : null;
    }

    @Override
    public String getParticipantID()
    {
        return participantID;
    }
}
