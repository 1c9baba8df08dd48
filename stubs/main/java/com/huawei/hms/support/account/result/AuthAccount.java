/*
 * Holds four account strings as given; the getters return them unchanged.
 */
package com.huawei.hms.support.account.result;

/** Stand-in for a signed-in Huawei account: the fields the app reads. */
public class AuthAccount {
    private final String openId;
    private final String unionId;
    private final String displayName;
    private final String avatarUri;

    public AuthAccount(String openId, String unionId, String displayName, String avatarUri) {
        this.openId = openId;
        this.unionId = unionId;
        this.displayName = displayName;
        this.avatarUri = avatarUri;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUriString() {
        return avatarUri;
    }
}
