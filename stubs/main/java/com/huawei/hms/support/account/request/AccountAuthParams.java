package com.huawei.hms.support.account.request;

/** Stand-in for Huawei account sign-in parameters: which scopes a sign-in asks for. */
public class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(false);

    private final boolean profile;

    AccountAuthParams(boolean profile) {
        this.profile = profile;
    }

    public boolean hasProfile() {
        return profile;
    }
}
