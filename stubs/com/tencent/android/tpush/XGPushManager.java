// Stand-in for the XG/TPNS push service, which can't be had: registration, tags and the bound
// account are kept on this device.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {
    public static final Set<String> tags = new LinkedHashSet<>();
    public static String token;
    public static String account;

    /**
     * Here the token is a random UUID kept while the process lives, and onSuccess runs at once
     * rather than after a server reply.
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        callback.onSuccess(token, 0);
    }

    public static void setTag(Context context, String tag) {
        tags.add(tag);
    }

    public static void setTags(Context context, String operateName, Set<String> tagSet) {
        tags.addAll(tagSet);
    }

    public static void deleteTag(Context context, String tag) {
        tags.remove(tag);
    }

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        XGPushManager.account = account;
        callback.onSuccess(account, 0);
    }

    public static void delAccount(Context context, String account) {
        if (account != null && account.equals(XGPushManager.account)) {
            XGPushManager.account = null;
        }
    }
}
