package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.Games;

/**
 * Stand-in for Google's GameHelper (BaseGameUtils, which no registry serves) and for the Play Games
 * sign-in that it drives: the sign-in screen is started for result, and its RESULT_OK connects.
 */
public class GameHelper {

    public static final int CLIENT_GAMES = 1;

    /** Request code under which the sign-in screen's result comes back. */
    private static final int RC_SIGN_IN = 9001;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private Activity mActivity;
    private GameHelperListener mListener;
    private boolean mDebugLog;
    private boolean mConnectOnStart;
    private Games.Client mClient;

    /**
     * clientsToUse is ignored here. The real GameHelper uses it to choose which APIs its client is
     * built with.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    /** A later listener replaces the earlier one. */
    public void setup(GameHelperListener listener) {
        // Setting a listener a second time is allowed here. The real GameHelper throws
        // IllegalStateException when setup() is called more than once.
        mListener = listener;
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        if (mConnectOnStart) {
            connect();
        }
    }

    public void onStop() {
        debugLog("Disconnecting");
        mClient = null;
    }

    public boolean isSignedIn() {
        return mClient != null;
    }

    public Games.Client getApiClient() {
        return mClient;
    }

    public void beginUserInitiatedSignIn() {
        if (isSignedIn()) {
            mListener.onSignInSucceeded();
        } else {
            debugLog("Starting the sign-in screen");
            mActivity.startActivityForResult(new Intent("com.google.android.gms.games.SIGN_IN"), RC_SIGN_IN);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            connect();
        } else {
            debugLog("Sign-in screen result " + resultCode);
            mListener.onSignInFailed();
        }
    }

    private void connect() {
        debugLog("Connected");
        mClient = new Games.Client();
        mListener.onSignInSucceeded();
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d("GameHelper", message);
        }
    }
}
