/*
 * Builds sign-in parameters carrying only the profile flag.
 */
package com.huawei.hms.support.account.request;

/** Stand-in for Huawei's builder of {@link AccountAuthParams}. */
public class AccountAuthParamsHelper {
    private boolean profile;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        profile = params.hasProfile();
    }

    public AccountAuthParamsHelper setProfile() {
        profile = true;
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(profile);
    }
}
