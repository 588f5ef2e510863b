/*
 * Holds the login identity and token for one account as plain mutable fields. An instance is
 * filled field by field or in one step through createAccount, and a static slot holds one shared
 * instance.
 */
package com.tencent.grobot.gcloud.account;

/**
 * MSDK返回的openid,token等关键信息
 */
public class MSDKAccount {
    public String openID = "";//游戏openID

    public String token = ""; // 登录Token

    public String userName = "";

    public String channel = ""; // 渠道标记

    public int channelID = -1; // 渠道id号

    /**
     * Stored exactly as given; nothing here reads a unit from it or checks it against the clock.
     */
    public long tokenExpire = 0;

    /**
     * Copies each argument into a new instance without checks, so a null argument replaces that
     * field's empty-string default with null.
     */
    public static MSDKAccount createAccount(
            String openID,
            String token,
            String userName,
            String channel,
            int channelID,
            long tokenExpire) {
        MSDKAccount account = new MSDKAccount();
        account.openID = openID;
        account.token = token;
        account.userName = userName;
        account.channel = channel;
        account.channelID = channelID;
        account.tokenExpire = tokenExpire;
        return account;

    }
    /**
     * Shared slot for one account; nothing in this class sets or reads it.
     */
    public static MSDKAccount sAccount = null;

    /**
     * Prints the token in full along with the other fields.
     */
    @Override
    public String toString() {
        return "MSDKAccount{" +
                "openID='" + openID + '\'' +
                ", token='" + token + '\'' +
                ", userName='" + userName + '\'' +
                ", channel='" + channel + '\'' +
                ", channelID=" + channelID +
                ", tokenExpire=" + tokenExpire +
                '}';
    }
}
