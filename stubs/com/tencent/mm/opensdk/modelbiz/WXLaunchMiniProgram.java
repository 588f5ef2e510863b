// Stand-in for the WeChat open SDK's mini-program launch request.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {
    public static class Req extends BaseReq {
        public String userName;
        public String path;
        public int miniprogramType;

        @Override
        public String toString() {
            return "launchMiniProgram " + userName + " " + path + " type " + miniprogramType;
        }
    }
}
