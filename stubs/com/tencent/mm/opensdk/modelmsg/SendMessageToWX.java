// Stand-in for the WeChat open SDK's share request: a message to a chat (scene 0) or to Moments
// (scene 1).
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public String toString() {
            return "share scene " + scene + " " + message.title + " " + message.description + " "
                    + ((WXWebpageObject) message.mediaObject).webpageUrl;
        }
    }
}
