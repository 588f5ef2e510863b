/*
 * Parses a JSON response into ChatMsg objects, reading each entry's content, play time and self
 * flag from the comments array. All parsing happens in the constructor. On a zero count, a missing
 * key or any parse error, it logs and keeps whatever messages were added so far, so chatMsgs is
 * never null.
 */
package com.tencent.slugsdk.shortvideo.http.bean;

import com.tencent.slugsdk.danmu.bean.ChatMsg;
import com.tencent.slugsdk.util.SlugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DanmaQueryResponseBean {
    public ArrayList<ChatMsg> chatMsgs;

    public DanmaQueryResponseBean(JSONObject JsonRoot) {
        // Created before the try so the list exists even when parsing stops early.
        chatMsgs = new ArrayList<>();

        try {
            // A count of 0 ends parsing with an empty list, and the comments array is never read.
            if (JsonRoot.getInt("count") == 0) {
                SlugLog.e("DanmaQueryResponseBean", "DanmaQueryResponseBean count is 0");
                return;
            }

            JSONArray dataItems = JsonRoot.getJSONArray("comments");
            if (dataItems == null) {
                SlugLog.e("DanmaQueryResponseBean", "comments is null");
                return;
            }

            int len = dataItems.length();

            for (int i = 0; i < len; ++i) {
                JSONObject commentsItem = dataItems.getJSONObject(i);
                if (commentsItem == null) {
                    SlugLog.e("DanmaQueryResponseBean", "commentsItem is null");
                    continue;
                }
                String content = commentsItem.getString("content");
                long play_time = commentsItem.getLong("play_time");
                ChatMsg chatMsg = new ChatMsg(content, play_time);
                // Any isself value other than 1, such as 0 or 3, is treated as another user's
                // message.
                int isSelfInt = commentsItem.getInt("isself");
                // 1: own message, 2: others' message
                chatMsg.type = isSelfInt == 1 ? 1 : 2;
                chatMsgs.add(chatMsg);
            }
        } catch (Exception e) {
            // A missing key or wrong type in one item aborts the whole loop, so all later items
            // are dropped too.
            SlugLog.e("DanmaQueryResponseBean", "exception is :" + e.getMessage());
        }
        SlugLog.i("VideoRequestBean", "responseCallback done,videoInfoList len " + chatMsgs.size());
    }
}
