/*
 * Stand-in for Google Play services' API client (Play services are not served as the code uses
 * them; Google sign-in is not rebuilt here). It answers from the device: Play services are there
 * when the package com.google.android.gms is installed, and the Google accounts are the device's
 * AccountManager accounts of type com.google. The app's default account is the one last chosen,
 * else the device's first Google account, until it is cleared. connect() answers later, on the
 * main looper: a client whose APIs need an account connects with the default account when it asked
 * for it, or with the one picked in the account chooser after a failure whose resolution opened
 * it; otherwise it fails with that resolution.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String PREFERENCES = "com.google.android.gms.accounts";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final boolean useDefaultAccount;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private Account account;
    private boolean chooserOpened;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        useDefaultAccount = builder.useDefaultAccount;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public Object getApiOptions(Api<?> api) {
        return apis.get(api);
    }

    public Account getAccount() {
        return connected ? account : null;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (connecting) {
                    finishConnecting();
                }
            }
        });
    }

    private void finishConnecting() {
        connecting = false;
        ConnectionResult failure = null;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null, "Google Play services are missing");
        } else if (needsAccount() && account == null) {
            if (chooserOpened) {
                Account[] accounts = googleAccounts(context);
                account = accounts.length > 0 ? accounts[0] : null;
                setDefaultAccount(context, account);
            } else if (useDefaultAccount) {
                account = defaultAccount(context);
            }
            if (account == null) {
                chooserOpened = true;
                failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooseAccountIntent(), "Sign in required");
            }
        }
        if (failure != null) {
            for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                listener.onConnectionFailed(failure);
            }
            return;
        }
        chooserOpened = false;
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
            callback.onConnected(null);
        }
    }

    private boolean needsAccount() {
        for (Api<?> api : apis.keySet()) {
            if (api.needsAccount) {
                return true;
            }
        }
        return false;
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void clearDefaultAccountAndReconnect() {
        setDefaultAccount(context, null);
        account = null;
        disconnect();
        connect();
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        return callbacks.contains(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public static Account[] googleAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    }

    public static Account findAccount(Context context, String name) {
        for (Account account : googleAccounts(context)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    public static Intent chooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {GOOGLE_ACCOUNT_TYPE},
                null, null, null, null);
    }

    /** The last chosen account, else the device's first Google account, unless cleared. */
    public static Account defaultAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.contains("default")) {
            return findAccount(context, preferences.getString("default", ""));
        }
        Account[] accounts = googleAccounts(context);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Chooses the default account; null clears it. */
    public static void setDefaultAccount(Context context, Account account) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("default", account != null ? account.name : "").commit();
    }

    public static class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new HashMap<Api<?>, Object>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private boolean useDefaultAccount;
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this(context);
            addConnectionCallbacks(callbacks);
            this.failedListeners.add(failedListener);
        }

        /** The client connects as soon as it is built, on behalf of the activity. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener failedListener) {
            // The client only connects once, at build; in Play services it also disconnects when
            // the activity stops, reconnects when it starts, and starts failures' resolutions
            // itself.
            autoManage = true;
            failedListeners.add(failedListener);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public Builder addScope(Scope scope) {
            // Ignored here; in Play services the user is asked to grant each added scope when the
            // client signs in.
            return this;
        }

        public Builder useDefaultAccount() {
            useDefaultAccount = true;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(this);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }
}
