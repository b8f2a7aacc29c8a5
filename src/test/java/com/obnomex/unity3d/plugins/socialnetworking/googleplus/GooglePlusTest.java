/*
 * Robolectric tests for GooglePlusClient covering login, consent and resolution through
 * LoginActivity, token refresh, friend loading, sharing and logout, each checked through the
 * GooglePlusEventManager messages it sends to Unity. Before each test the client singleton and
 * LoginActivity's static INSTANCE and hasResult fields go through Statics, People's circles are
 * emptied and AsyncTask work is made to run inline. Play services and a Google account, with a
 * birthday and a token stored under SCOPE, are added only by the tests that need them; without
 * them the client takes its failure, resolution or consent paths.
 */
package com.obnomex.unity3d.plugins.socialnetworking.googleplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;
import com.obnomex.commons.Device;
import com.obnomex.commons.ObnomexPlayerProxyActivity;
import com.obnomex.commons.Statics;
import com.obnomex.commons.UnityMessages;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {
    /**
     * Token type used by addAccount; it must equal the scope the client requests, and the consent
     * test checks that the consent intent carries exactly this string.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login "
            + "https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email";

    private final GooglePlusClient plus = GooglePlusClient.getInstance();
    private Activity game;
    private AccountManager accounts;

    @Before
    public void launch() {
        // Static fields outlive a single test instance, so the singleton and LoginActivity's
        // statics are handled here before anything runs.
        Statics.renew(plus);
        Statics.clear(LoginActivity.class, "INSTANCE", "hasResult");
        People.setCircles(Collections.<Person>emptyList());
        // Running AsyncTask work on the calling thread makes token and friend lookups finish
        // inside the call, so their messages are logged when the test reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        game = Robolectric.buildActivity(ObnomexPlayerProxyActivity.class).setup().get();
        accounts = AccountManager.get(game);
    }

    private void installPlayServices() {
        Device.install("com.google.android.gms");
    }

    /**
     * Passing null stores no usable token, which sends login down the consent path.
     */
    private void addAccount(String token) {
        Account farmer = Device.addGoogleAccount("farmer@example.com", "1234", "Farmer");
        accounts.setUserData(farmer, "birthday", "2000-01-01");
        accounts.setAuthToken(farmer, SCOPE, token);
    }

    /**
     * Idles the looper, asserts that the game's next started activity is LoginActivity, and builds
     * it with setup; the controller is returned so a test can pause and stop it.
     */
    private ActivityController<LoginActivity> openedLogin() {
        UnityMessages.sent();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup();
    }

    private static String last(String method) {
        return UnityMessages.last("GooglePlusEventManager " + method);
    }

    @Test
    public void loginSendsAccountTokenAndPerson() throws Exception {
        installPlayServices();
        addAccount("token-1");
        // With Play services, an account and a token present, login succeeds without opening
        // LoginActivity.
        plus.login(false);
        JSONObject login = new JSONObject(last("loginSuccess"));
        assertEquals("farmer@example.com", login.getString("accountName"));
        assertEquals("token-1", login.getString("accessToken"));
        assertEquals("1234", login.getString("id"));
        assertEquals("Farmer", login.getString("displayName"));
        assertEquals("2000-01-01", login.getString("birthday"));
        assertTrue(plus.isLoggedIn());
    }

    @Test
    public void loginWithoutPlayServicesFails() {
        plus.login(false);
        assertEquals("Google Play Services Missing", last("loginFailed"));
        // After the failed login, asking to install Play services shows a dialog; compare the last
        // test, where none appears once they are installed.
        plus.installGooglePlayServices();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resolutionRunsInLoginActivity() throws Exception {
        installPlayServices();
        // Play services but no account: login opens LoginActivity, which starts a resolution for
        // result with REQUEST_CODE_SIGN_IN.
        plus.login(false);
        LoginActivity login = openedLogin().get();
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.REQUEST_CODE_SIGN_IN, chooser.requestCode);

        // The account appears only after the resolution started, so the RESULT_OK retry finds it
        // and reports token-1.
        addAccount("token-1");
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals("token-1", new JSONObject(last("loginSuccess")).optString("accessToken"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void cancelledResolutionFailsTemporarily() {
        installPlayServices();
        plus.login(false);
        LoginActivity login = openedLogin().get();
        // A cancelled resolution is reported as a temporary failure, never as loginSuccess.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("User interaction for login failed. User cancelled.", last("loginFailedTemporarily"));
        assertNull(last("loginSuccess"));
    }

    @Test
    public void stoppedLoginActivityIsRetriedOnce() {
        installPlayServices();
        plus.login(false);
        // Stopping LoginActivity before it gets a result reports a temporary failure with this
        // text.
        openedLogin().pause().stop();
        assertEquals("The login Activity was Stopped before that return a result", last("loginFailedTemporarily"));

        // The first check after the stop opens LoginActivity again, which openedLogin asserts.
        plus.checkPendingLogin();
        openedLogin();
        shadowOf(game).getNextStartedActivity();
        // A second check must not open LoginActivity again, so a stopped login is retried only
        // once.
        plus.checkPendingLogin();
        UnityMessages.sent();
        assertFalse(LoginActivity.class.getName().equals(shadowOf(game).getNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void missingTokenAsksConsentThenFailsTemporarily() {
        installPlayServices();
        addAccount(null);
        plus.login(false);
        // A missing token first reports a temporary failure asking for consent and opens
        // LoginActivity.
        assertEquals("Access token retrival needs the user's consent", last("loginFailedTemporarily"));
        LoginActivity login = openedLogin().get();

        // Logging in again while that LoginActivity exists makes it start the consent intent, with
        // SCOPE as its scope extra.
        plus.login(false);
        Intent consent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(GoogleAuthUtil.ACTION_CONSENT, consent.getAction());
        assertEquals(SCOPE, consent.getStringExtra("scope"));
        // Both attempts count as temporary failures, and loginFailed is never sent.
        assertEquals(2, UnityMessages.sent().stream().filter(m -> m.contains("loginFailedTemporarily")).count());
        assertNull(last("loginFailed"));
    }

    @Test
    public void forcedLoginClearsTheAccountAndAsksAgain() throws Exception {
        installPlayServices();
        addAccount("token-1");
        // A forced login takes two resolution rounds: after the first RESULT_OK no loginSuccess is
        // sent yet, and only the second round reports the account.
        plus.login(true);
        for (int round = 0; round < 2; round++) {
            LoginActivity login = openedLogin().get();
            shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
            UnityMessages.sent();
            if (round == 0) {
                assertNull(last("loginSuccess"));
            }
        }
        assertEquals("farmer@example.com", new JSONObject(last("loginSuccess")).getString("accountName"));
        assertNull(last("loginFailed"));
    }

    @Test
    public void refreshToken() throws Exception {
        installPlayServices();
        addAccount("token-2");
        plus.refreshToken("farmer@example.com");
        assertEquals("token-2", new JSONObject(last("refreshSuccess")).getString("accessToken"));
        // An account missing from the device makes the refresh fail with BadUsername in the
        // message.
        plus.refreshToken("stranger@example.com");
        assertEquals("Access token retrival failed: BadUsername", last("refreshFailed"));
    }

    @Test
    public void friendsAreLoadedPageByPage() throws Exception {
        installPlayServices();
        addAccount("token-1");
        // Only Ann has an image; the others carry null, which the JSON turns into an empty string
        // as asserted below.
        People.setCircles(Arrays.asList(new Person("1", "Ann", 1, null, "http://img/1"),
                new Person("2", "Bob", 0, null, null), new Person("3", "Cid", 0, null, null)));
        plus.getFriends();
        JSONArray friends = new JSONArray(last("friendsLoaded"));
        assertEquals(3, friends.length());
        assertEquals("http://img/1", friends.getJSONObject(0).getString("image"));
        assertEquals("", friends.getJSONObject(1).getString("image"));
        assertEquals("Cid", friends.getJSONObject(2).getString("displayName"));

        // Invitable friends are read from the same circles, so the count is the same three.
        plus.getInvitableFriends();
        assertEquals(3, new JSONArray(last("invitableFriendsLoaded")).length());

        // Null circles make both loads fail with the same status text.
        People.setCircles(null);
        plus.getFriends();
        plus.getInvitableFriends();
        assertEquals("Failed to load friends: Status{statusCode=7}", last("friendsFailed"));
        assertEquals("Failed to load friends: Status{statusCode=7}", last("invitableFriendsFailed"));
    }

    @Test
    public void shareStartsThePlusShareIntent() {
        installPlayServices();
        addAccount("token-1");
        People.setCircles(Arrays.asList(new Person("1", "Ann", 1, null, null), new Person("2", "Bob", 0, null, null)));
        plus.share("Visit my farm", "http://farm.example", new String[] {"2"});
        UnityMessages.sent();
        // Sharing starts an activity for result from the game itself with REQUEST_SHARE, carrying
        // the text, the url parsed to a Uri, and the recipient ids as a list.
        ShadowActivity.IntentForResult shared = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GooglePlusClient.REQUEST_SHARE, shared.requestCode);
        assertEquals("Visit my farm", shared.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("http://farm.example"), shared.intent.getParcelableExtra("contentUrl"));
        assertEquals(Arrays.asList("2"), shared.intent.getStringArrayListExtra("recipientIds"));
    }

    @Test
    public void loginAfterLogoutUsesTheDefaultAccountUntilItIsCleared() throws Exception {
        installPlayServices();
        addAccount("token-1");
        plus.login(false);
        UnityMessages.sent();
        // logout(false) ends the session but keeps the default account, so the next login succeeds
        // without LoginActivity.
        plus.logout(false);
        assertFalse(plus.isLoggedIn());

        // Clearing the log leaves only the second login's messages for last() to read.
        ShadowLog.clear();
        plus.login(false);
        assertEquals("farmer@example.com", new JSONObject(last("loginSuccess")).getString("accountName"));
        assertTrue(plus.isLoggedIn());
        // logout(true) also clears the default account, so the following login must open
        // LoginActivity, which openedLogin asserts.
        plus.logout(true);
        assertFalse(plus.isLoggedIn());

        plus.login(false);
        openedLogin();
    }

    @Test
    public void installDialogOnlyWhenPlayServicesAreMissing() {
        installPlayServices();
        plus.installGooglePlayServices();
        // With Play services installed no install dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
