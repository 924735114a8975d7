// Stand-in for Google+ sign-in (a sign-in service that no registry serves any more): it names the
// API and scope a GoogleApiClient is built with, and no account is ever signed in to it.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Plus {
    public static final Api<?> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {
        public void clearDefaultAccount(GoogleApiClient client) {
        }

        /** Nothing is signed in, so there is nothing to revoke. */
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
            return new PendingResult<>(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
    }
}
