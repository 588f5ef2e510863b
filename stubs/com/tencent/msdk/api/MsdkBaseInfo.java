// Stand-in for MSDK's game info: a negative version code or an empty version name means unset.
package com.tencent.msdk.api;

public class MsdkBaseInfo {
    public int appVersionCode = -1;
    public String appVersionName = "";
}
