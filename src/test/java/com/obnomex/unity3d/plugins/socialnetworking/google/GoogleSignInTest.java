/*
 * Robolectric tests for the Google sign-in flow: GoogleClient.login starts LoginActivity with the
 * server client id, and LoginActivity either reads the device account silently or opens the
 * account chooser, reporting the outcome to Unity as GoogleEventManager messages. Helpers install
 * Play services and a Google account on the device, follow the intents the activities start, and
 * read results back through UnityMessages. GoogleClient is initialised with the same server id
 * before every test, and each check relies on that id.
 */
package com.obnomex.unity3d.plugins.socialnetworking.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.obnomex.commons.AndroidAccess;
import com.obnomex.commons.Device;
import com.obnomex.commons.ObnomexPlayerProxyActivity;
import com.obnomex.commons.UnityMessages;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private ObnomexPlayerProxyActivity game;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(ObnomexPlayerProxyActivity.class).setup().get();
        // The id must match both the intent extra asserted in login and the token type registered
        // in installPlayServicesAndAccount.
        GoogleClient.getInstance().init("server-id");
    }

    private static void installPlayServicesAndAccount() {
        Device.install("com.google.android.gms");
        Account farmer = Device.addGoogleAccount("farmer@example.com", "1234", "Farmer");
        // The token type is audience:server:client_id: plus the server id given to init, so the
        // silent login finds id-token for this account.
        AccountManager.get(RuntimeEnvironment.getApplication())
                .setAuthToken(farmer, "audience:server:client_id:server-id", "id-token");
    }

    private LoginActivity login(boolean forceDialog) {
        GoogleClient.getInstance().login(forceDialog);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("server-id", started.getStringExtra(LoginActivity.PARAM_SERVER_CLIENT_ID));
        // Building LoginActivity from the started intent runs its lifecycle with the real extras,
        // which is where the sign-in work happens.
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    private static ShadowActivity.IntentForResult chooser(Activity login) {
        // Called only to idle the main looper, so anything LoginActivity posted has run before its
        // started activity is read.
        UnityMessages.sent();
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.RC_SIGN_IN, chooser.requestCode);
        return chooser;
    }

    @Test
    public void silentLoginSendsTheDeviceAccount() throws Exception {
        installPlayServicesAndAccount();
        LoginActivity login = login(false);
        JSONObject account = new JSONObject(UnityMessages.last("GoogleEventManager loginSuccess"));
        assertEquals("farmer@example.com", account.getString("accountName"));
        assertEquals("id-token", account.getString("accessToken"));
        assertEquals("1234", account.getString("id"));
        assertEquals("Farmer", account.getString("displayName"));
        // The silent path finishes LoginActivity on its own once the result is sent.
        assertEquals(true, login.isFinishing());
    }

    @Test
    public void forcedLoginUsesTheChosenAccount() throws Exception {
        installPlayServicesAndAccount();
        LoginActivity login = login(true);
        ShadowActivity.IntentForResult chooser = chooser(login);
        // The chooser's result names the account through KEY_ACCOUNT_NAME, and that account is the
        // one reported.
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "farmer@example.com"));
        assertEquals("farmer@example.com",
                new JSONObject(UnityMessages.last("GoogleEventManager loginSuccess")).getString("accountName"));
    }

    @Test
    public void cancelledOrFailedChooser() {
        installPlayServicesAndAccount();
        LoginActivity login = login(true);
        shadowOf(login).receiveResult(chooser(login).intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser sends loginCancelled whose argument reads as the text null.
        assertEquals("null", UnityMessages.last("GoogleEventManager loginCancelled"));

        // A second LoginActivity in the same test; last() returns the newest message, so the
        // earlier cancel does not interfere.
        login = login(true);
        shadowOf(login).receiveResult(chooser(login).intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ERROR_CODE, 12500));
        assertEquals("onActivityResult failed with statusCode=12500", UnityMessages.last("GoogleEventManager loginFailed"));
        assertNull(UnityMessages.last("GoogleEventManager loginSuccess"));
    }

    @Test
    public void silentLoginWithoutAccountOpensTheChooser() {
        installPlayServicesAndAccount();
        // With no account on the device the silent path cannot complete and falls back to the
        // system account chooser for type com.google, compared by component.
        shadowOf(AccountManager.get(game)).removeAllAccounts();
        LoginActivity login = login(false);
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null)
                .getComponent(), chooser(login).intent.getComponent());
    }

    @Test
    public void connectionFailureSendsItsMessage() {
        // Play services are not installed here, so login fails with this text before any chooser
        // opens.
        login(false);
        assertEquals("Google Play services are missing", UnityMessages.last("GoogleEventManager loginFailed"));
    }

    @Test
    public void reconnectRequiredLogsOut() {
        // Result code 10001 makes the game send systemLogOut with the text
        // GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED.
        game.onActivityResult(5, 10001, null);
        assertEquals("GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED",
                UnityMessages.last("GoogleEventManager systemLogOut"));
        AndroidAccess.onActivityResult(5, Activity.RESULT_OK, null);
        // A later RESULT_OK through AndroidAccess must not log out again, so exactly one
        // systemLogOut is expected.
        assertEquals(1, UnityMessages.sent().stream().filter(m -> m.contains("systemLogOut")).count());
    }
}
