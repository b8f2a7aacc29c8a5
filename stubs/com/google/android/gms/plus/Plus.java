/*
 * Stand-in for Google+ in Play services (Google+ is not served; see GoogleApiClient for where its
 * answers come from). Its API needs a signed-in account. Revoking access only disconnects here,
 * as there is no server to tell.
 */
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api<Void> API = new Api<Void>(true);
    public static final Accounts AccountApi = new Accounts();
    public static final People PeopleApi = new People();

    public static final class Accounts {
        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.setDefaultAccount(client.getContext(), null);
        }

        /**
         * Returns nothing here; Play services returns a PendingResult with the revoke's Status.
         */
        public void revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
        }

        public String getAccountName(GoogleApiClient client) {
            Account account = client.getAccount();
            return account != null ? account.name : null;
        }
    }
}
