/*
 * Hosts the cocos2d-x game in an Android activity and connects it to a banner ad, Google Play
 * Games and Facebook sharing. onCreate builds a hidden AdView, a process-wide GameHelper and a
 * Facebook UiLifecycleHelper, and the lifecycle overrides pass their events on to those helpers.
 * The public static methods reach all of this through static fields, with mInstance pointing at
 * the activity created most recently. Any view or dialog work they do is posted through handler.
 */
package com.tallanor.m.spittercell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SpitterCell extends Cocos2dxActivity{

    private static final String LEAD_TOP_PERFORMANCE = "YOUR_LEADERBOARD_ID";

    private static final String PREF_KEY_BOOL_SIGNED_IN = "isSignedIn";
    private static final boolean PREF_KEY_BOOL_SIGNED_IN_DEFAULT = false;
    private static final int REQUEST_LEADERBOARD = 300;
    /**
     * Kept static so the static showAd and hideAd can reach the banner without an activity
     * reference.
     */
    private static AdView adView;

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static Handler handler;
    private static GameHelper mHelper = null;
    private static SharedPreferences pref;
    private static UiLifecycleHelper facebookUiHelper;
    /**
     * Set by showLeaderboard when a sign-in is needed first, and consumed by onSignInSucceeded,
     * which opens the leaderboard and clears it.
     */
    private static boolean shouldShowLeaderboardAfterSignIn = false;

    static {
        // Loads the native game library when the class is loaded, before any instance exists, so
        // that native methods such as nativeExitGame can bind.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * Overwritten by each onCreate, so the static helpers always act on the newest activity.
     */
    static SpitterCell mInstance;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInstance = this;

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The banner is full width and 100 pixels tall, since FrameLayout sizes are in pixels,
            // and is anchored right at the top edge.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100 );

            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.topMargin=0;

            adView = new AdView( this );
            adView.setAdUnitId(AD_UNIT_ID);
            adView.setAdSize(AdSize.BANNER);

            AdRequest adRequest = new AdRequest.Builder().setGender(AdRequest.GENDER_MALE).build();
            addContentView( adView, layoutParams );
            adView.loadAd( adRequest );
            // The ad is requested at once but stays GONE until showAd, so that showing it later
            // needs no new load.
            adView.setVisibility( View.GONE );
            // Built on the thread running onCreate, the UI thread, so runnables posted to it may
            // touch views.
            handler = new Handler();
        } catch( Exception e ) {
            Log.d("AdMob", "ADMOB ERROR: "+e );
        }

        try {
            // mHelper is static, so it survives new activity instances, and the connect-on-start
            // choice is made only when it is first built.
            if ( mHelper == null ) {
                // Create the Google Api Client with access to the Games
                mHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
                mHelper.enableDebugLog(BuildConfig.DEBUG);

                // The flag is true once any sign-in has succeeded, so on later launches the helper
                // connects on start without the user asking.
                if (pref.getBoolean(PREF_KEY_BOOL_SIGNED_IN, PREF_KEY_BOOL_SIGNED_IN_DEFAULT)) {
                    mHelper.setConnectOnStart(true);
                } else {
                    mHelper.setConnectOnStart(false);
                }
            }

            GameHelper.GameHelperListener gameHelperListener = new GameHelper.GameHelperListener() {
                @Override
                public void onSignInFailed() {
                    Log.d("GPG", "Sign In Failed");
                }

                @Override
                public void onSignInSucceeded() {
                    Log.d("GPG", "Signed In .. OK");
                    // commit writes the flag synchronously, so the next launch sees it even if the
                    // process ends soon after.
                    pref.edit().putBoolean(PREF_KEY_BOOL_SIGNED_IN, true).commit();

                    if (shouldShowLeaderboardAfterSignIn) {
                        showLeaderboard();
                        shouldShowLeaderboardAfterSignIn = false;
                    }
                }
            };
            mHelper.setup(gameHelperListener);
        }
        catch (Exception e) {
            Log.e("GPG", "GPG Init error: " + e);
        }

        // The Facebook helper is static; onDestroy clears it, so each activity instance builds
        // its own.
        if (facebookUiHelper == null) {
            Session.StatusCallback facebookUiStatusCallback = new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    Log.d("Facebook", "Status Callback called ... ");
                }
            };
            facebookUiHelper = new UiLifecycleHelper(this, facebookUiStatusCallback);
            facebookUiHelper.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // GameHelper must see onStart to connect. If it is already signed in, the sign-in flow is
        // started again.
        mHelper.onStart(this);

        if (mHelper.isSignedIn()) {
            Log.d("GPG", "Already signed in..");
            mHelper.beginUserInitiatedSignIn();
        } else {
            Log.d("GPG", "Signed In = false..");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHelper.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both helpers receive every result. Each acts only on the requests it started, such as
        // sign-in resolutions or pending Facebook dialogs.
        mHelper.onActivityResult(requestCode, resultCode, data);

        facebookUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception e, Bundle data) {
                Log.e("Activity", String.format("Error: %s", e.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        facebookUiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        facebookUiHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        facebookUiHelper.onDestroy();
        // Clearing the static helper lets the next onCreate build one bound to the new activity.
        facebookUiHelper = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookUiHelper.onSaveInstanceState(outState);
    }

    public static void showAd() {
        // Posting moves the visibility change onto the UI thread. The log below runs at once,
        // before the change is applied.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility( View.VISIBLE );
            }
        });
        Log.d("JNI", "Showing Ad!!!");
    }

    public static void hideAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility( View.GONE );
            }
        });
        Log.d("JNI", "Hiding Ad!!!");
    }

    public static void signIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    public static void submitScore(int score) {
        // Scores are dropped without retry when the player is not signed in.
        if (mHelper.isSignedIn()) {
            Games.Leaderboards.submitScore(mHelper.getApiClient(), LEAD_TOP_PERFORMANCE, score);
        }
    }

    public static void showLeaderboard() {
        if (mHelper.isSignedIn()) {
            // The request code REQUEST_LEADERBOARD comes back to onActivityResult, where only
            // mHelper and the Facebook helper see it.
            mInstance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), LEAD_TOP_PERFORMANCE), REQUEST_LEADERBOARD);
        } else {
            // Example: when the player is signed out, the flag is set and sign-in starts. On
            // success the listener calls back here, the signed-in branch opens the leaderboard,
            // and the flag is reset.
            shouldShowLeaderboardAfterSignIn = true;
            signIn();
        }
    }

    public static void unlockAchievement(String achievementId) {
        Log.d("GPG", "Achievement unlocked " + achievementId);

        // When signed out the unlock is only logged and is not queued for later.
        if ( mHelper.isSignedIn() ) {
            Log.d("GPG", "(SignedIn) Achievement unlocked " + achievementId);
            Games.Achievements.unlock( mHelper.getApiClient(), achievementId );
        } else {
            Log.d("GPG", "(No Login) Achievement unlocked " + achievementId);
        }
    }

    public static void shareAchievement(String achImageFile, String title, String description) {
        Log.d("Facebook", "Sharing: " + achImageFile + ", title=" + title + ", desc=" + description);
        // The image property is a base URL with achImageFile appended, so callers pass a file
        // name, not a full address.
        OpenGraphObject ach = OpenGraphObject.Factory.createForPost("spittercell:achievement");
        ach.setProperty("title", title);
        ach.setProperty("image", "http://www.game-studio.example/spittercell/" + achImageFile);
        ach.setProperty("description", description);

        // create an action
        OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
        action.setType("spittercell:gain");
        // Links the achievement object to the gain action. The dialog builder below names the same
        // "achievement" property as the one to preview.
        action.setProperty("achievement", ach);

        FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(mInstance, action, "achievement").build();
        // Tracking the pending call lets facebookUiHelper match the dialog's result in
        // onActivityResult and report it to the callback there.
        facebookUiHelper.trackPendingDialogCall(shareDialog.present());
    }

    public static void endGame() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shown on the UI thread. "Yep" calls into the native code to exit, and "Nah" has
                // no listener, so it only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder( mInstance );
                builder.setMessage("Quit Eh?")
                        .setPositiveButton("Yep", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mInstance.nativeExitGame();
                            }
                        })
                        .setNegativeButton("Nah", null).create().show();
            }
        });
    }


    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // SpitterCell should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * Implemented in the cocos2dcpp library loaded in the static block, and called only from the
     * quit dialog's positive button.
     */
    public native void nativeExitGame();


}
