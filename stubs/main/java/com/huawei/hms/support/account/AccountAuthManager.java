package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

/**
 * Stand-in for Huawei account sign-in, which no reachable registry serves and which is not rebuilt.
 * Silent sign-in fails until an account has come back from the sign-in screen in this process.
 * The screen's result intent carries the account as the extras "openId", "unionId",
 * "displayName" and "avatarUri", or a failure as a non-zero "statusCode".
 */
public final class AccountAuthManager {
    public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";
    /** HMS status code for a silent sign-in that needs the user: not signed in. */
    private static final int SIGN_IN_REQUIRED = 2001;

    private static volatile AuthAccount signedIn;

    private AccountAuthManager() {
    }

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService() {
            @Override
            public Task<AuthAccount> silentSignIn() {
                AuthAccount account = signedIn;
                return account != null
                    ? Task.forResult(account)
                    : Task.forException(new ApiException(SIGN_IN_REQUIRED, "sign in required"));
            }

            @Override
            public Intent getSignInIntent() {
                return new Intent(ACTION_SIGN_IN).putExtra("profile", params.hasProfile());
            }
        };
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        int statusCode = data.getIntExtra("statusCode", 0);
        if (statusCode != 0) {
            return Task.forException(new ApiException(statusCode, "sign in failed"));
        }
        AuthAccount account = new AuthAccount(
            data.getStringExtra("openId"),
            data.getStringExtra("unionId"),
            data.getStringExtra("displayName"),
            data.getStringExtra("avatarUri"));
        signedIn = account;
        return Task.forResult(account);
    }
}
