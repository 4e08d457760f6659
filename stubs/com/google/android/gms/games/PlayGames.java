/*
 * Stand-in for Play Games Services, which no registry serves. A plain sign-in service: nobody is
 * signed in until signIn succeeds; signIn succeeds unless a test declines it; server-side access
 * gives a code for the server client id unless a test makes it fail. Only a test's own call changes
 * these.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayGames {
    public static boolean declineSignIn;
    public static boolean failServerSideAccess;
    private static boolean signedIn;

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (!PlayGamesSdk.initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        }
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> isAuthenticated() {
                return Tasks.forResult(new AuthenticationResult(signedIn));
            }

            @Override
            public Task<AuthenticationResult> signIn() {
                signedIn = !declineSignIn;
                return Tasks.forResult(new AuthenticationResult(signedIn));
            }

            @Override
            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                if (!signedIn || failServerSideAccess || serverClientId == null) {
                    return Tasks.forException(new IllegalStateException("no server-side access"));
                }
                return Tasks.forResult("code-for-" + serverClientId);
            }
        };
    }

    public static void reset() {
        declineSignIn = false;
        failServerSideAccess = false;
        signedIn = false;
    }
}
