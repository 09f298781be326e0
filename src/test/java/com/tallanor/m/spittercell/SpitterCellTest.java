/*
 * Drives the SpitterCell activity under Robolectric through its static entry points and checks
 * what they leave behind: views in the content frame, activities started for result, log lines,
 * shared preferences and dialogs. Flows that wait on another screen (Play Games sign-in, the
 * Facebook share) are finished by handing a result back to the request the activity started,
 * through answer(). Because SpitterCell keeps its helpers in static fields, freshProcess() resets
 * them before every test. It is also called mid-test to act as a new process that still has the
 * same preferences.
 */
package com.tallanor.m.spittercell;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpitterCellTest {

    /**
     * Kept so the last test can drive pause, save, stop and destroy by hand after launch().
     */
    private ActivityController<SpitterCell> controller;
    /**
     * The instance built by the latest launch(). It changes when a test launches a second time.
     */
    private SpitterCell activity;

    /** SpitterCell's helpers are static: each test starts from the state a fresh process has. */
    @Before
    public void freshProcess() {
        // Nulling the helpers makes the next launch() build new ones, as a fresh process would,
        // instead of reusing ones bound to an earlier activity.
        for (String field : new String[] {"mHelper", "facebookUiHelper"}) {
            ReflectionHelpers.setStaticField(SpitterCell.class, field, null);
        }
        ReflectionHelpers.setStaticField(SpitterCell.class, "shouldShowLeaderboardAfterSignIn", false);
        // Without this, a session from an earlier test would make the assertNotNull on the active
        // session after launch prove nothing.
        Session.setActiveSession(null);
    }

    private void launch() {
        // setup() runs create, start, resume and visible, so the games helper's onStart, and any
        // connect-on-start, has already run when this returns.
        controller = Robolectric.buildActivity(SpitterCell.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        // Runs the runnables posted to the main looper. Ad visibility and the quit dialog only
        // change after this.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The content frame holds the engine view at index 0 and the banner at index 1.
     */
    private View content(int index) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
    }

    private IntentForResult nextStarted() {
        // Each call consumes one started activity and gives null when none is left, which is how
        // tests prove nothing was started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult request, int resultCode, Intent data) {
        // Robolectric pairs this intent with its pending request and calls onActivityResult with
        // that request code.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    private void signInOk() {
        SpitterCell.signIn();
        answer(nextStarted(), Activity.RESULT_OK, null);
    }

    private static boolean logged(String tag, String messageStart) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(messageStart));
    }

    @Test
    public void startShowsTheEngineViewAndAHiddenBanner() {
        launch();
        // GLSurfaceView keeps its chooser in a private field. A stencil size of 8 shows that
        // SpitterCell asked for a stencil buffer, which the stub view does not set.
        Object configChooser = ReflectionHelpers.getField(content(0), "mEGLConfigChooser");
        assertTrue(content(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals(8, (int) ReflectionHelpers.getField(configChooser, "mStencilSize"));
        AdView banner = (AdView) content(1);
        assertEquals(AdSize.BANNER, banner.getAdSize());
        assertEquals(ReflectionHelpers.getStaticField(SpitterCell.class, "AD_UNIT_ID"), banner.getAdUnitId());
        assertEquals(View.GONE, banner.getVisibility());
        assertNotNull(Session.getActiveSession());
    }

    @Test
    public void showAndHideAdOnTheMainThread() {
        launch();
        SpitterCell.showAd();
        idle();
        assertEquals(View.VISIBLE, content(1).getVisibility());
        SpitterCell.hideAd();
        idle();
        assertEquals(View.GONE, content(1).getVisibility());
    }

    @Test
    public void signInIsRememberedSoTheNextProcessConnectsOnStart() {
        launch();
        SpitterCell.signIn();
        // A cancelled sign-in screen must log the failure and must not write the isSignedIn
        // preference.
        answer(nextStarted(), Activity.RESULT_CANCELED, null);
        assertTrue(logged("GPG", "Sign In Failed"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("isSignedIn"));

        signInOk();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isSignedIn", false));

        // The statics are cleared but the preferences survive. The new launch therefore connects
        // on start from isSignedIn without starting the sign-in screen, as the null from
        // nextStarted() shows.
        freshProcess();
        ShadowLog.clear();
        launch();
        assertTrue(logged("GPG", "Signed In .. OK"));
        assertNull(nextStarted());
    }

    @Test
    public void scoresReachTheLeaderboardOnlyWhenSignedIn() {
        launch();
        // Sent while signed out, so it must be dropped. The stub keeps the larger score, so 900
        // would have beaten the later 40 had it been sent.
        SpitterCell.submitScore(900);
        signInOk();
        SpitterCell.submitScore(40);
        SpitterCell.showLeaderboard();
        assertEquals(40L, nextStarted().intent.getLongExtra("score", -1));
    }

    @Test
    public void leaderboardRequestedWhileSignedOutOpensOnceAfterSignIn() {
        launch();
        // Signed out, this starts the sign-in screen first. Answering it OK is what opens the
        // leaderboard, under request code 300.
        SpitterCell.showLeaderboard();
        answer(nextStarted(), Activity.RESULT_OK, null);
        IntentForResult leaderboard = nextStarted();
        assertEquals(300, leaderboard.requestCode);
        assertEquals(ReflectionHelpers.getStaticField(SpitterCell.class, "LEAD_TOP_PERFORMANCE"),
                leaderboard.intent.getStringExtra("leaderboardId"));
        // Already connected, so the stub reports success without a screen. A null here shows the
        // leaderboard request was cleared after its first use.
        SpitterCell.signIn();
        assertNull(nextStarted());
    }

    @Test
    public void achievementsUnlockOnlyWhenSignedIn() {
        launch();
        SpitterCell.unlockAchievement("signed_out");
        signInOk();
        SpitterCell.unlockAchievement("signed_in");
        assertFalse(Games.Achievements.unlocked.contains("signed_out"));
        assertTrue(Games.Achievements.unlocked.contains("signed_in"));
    }

    @Test
    public void shareGoesThroughTheFacebookAppAndItsResultReachesTheCallback() throws Exception {
        launch();
        // With no Facebook app installed, sharing throws instead of starting anything.
        assertThrows(FacebookException.class, () -> SpitterCell.shareAchievement("gold.png", "Gold", "Spat"));

        // A generic brand with a debuggable app lets the Facebook SDK accept an app whose
        // signature it cannot check. The component and filter below make an app answering the
        // platform action resolvable.
        ShadowBuild.setBrand("generic");
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ComponentName facebookApp = new ComponentName("com.facebook.katana", "com.facebook.katana.Platform");
        IntentFilter platform = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        platform.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(facebookApp);
        packageManager.addIntentFilterForActivity(facebookApp, platform);

        SpitterCell.shareAchievement("gold.png", "Gold", "Spat");
        IntentForResult share = nextStarted();
        // The open graph action travels as a JSON string extra, with the achievement object nested
        // inside it.
        JSONObject action = new JSONObject(share.intent.getStringExtra("com.facebook.platform.extra.ACTION"));
        JSONObject achievement = action.getJSONObject("achievement");
        assertEquals("spittercell:gain", action.getString("type"));
        assertEquals("spittercell:achievement", achievement.getString("type"));
        assertEquals("Gold", achievement.getString("title"));
        // The image is the file name appended to a fixed web address prefix.
        assertEquals("http://www.game-studio.example/spittercell/gold.png", achievement.getString("image"));
        assertEquals("Spat", achievement.getString("description"));
        // The request's extras are copied into the result so it carries the same call
        // identification that the Facebook helper waits for.
        answer(share, Activity.RESULT_OK, new Intent().putExtras(share.intent));
        assertTrue(logged("Activity", "Success!"));

        SpitterCell.shareAchievement("gold.png", "Gold", "Spat");
        share = nextStarted();
        // Adding the status error extras turns the same kind of result into the error callback.
        answer(share, Activity.RESULT_OK, new Intent().putExtras(share.intent)
                .putExtra("com.facebook.platform.status.ERROR_TYPE", "UnknownError")
                .putExtra("com.facebook.platform.status.ERROR_DESCRIPTION", "declined"));
        assertTrue(logged("Activity", "Error: "));
    }

    @Test
    public void quitDialogEndsTheGameOnlyOnYep() {
        launch();
        SpitterCell.endGame();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Quit Eh?", shadowOf(dialog).getMessage());
        // The negative button only closes the dialog. The activity stays open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        SpitterCell.endGame();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopDisconnectsGamesAndSavedStateKeepsTheFacebookSession() {
        launch();
        signInOk();
        Bundle saved = new Bundle();
        // Stopping disconnects the games helper. The leaderboard request that follows therefore
        // starts the sign-in screen instead of the leaderboard (request code 300).
        controller.pause().saveInstanceState(saved).stop();
        SpitterCell.showLeaderboard();
        assertNotEquals(300, nextStarted().requestCode);
        controller.destroy();
        // The bundle filled during save carries the Facebook session state, which can be restored
        // from it after destroy.
        assertNotNull(Session.restoreSession(activity, null, null, saved));
        launch();
        // The static Facebook helper left by the first launch now refers to the new activity, so
        // launching again rebinds it.
        assertSame(activity,
                ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SpitterCell.class, "facebookUiHelper"), "activity"));
    }
}
