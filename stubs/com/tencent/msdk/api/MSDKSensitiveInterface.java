// Stand-in for MSDK's observer of the sensitive-info switch.
package com.tencent.msdk.api;

public interface MSDKSensitiveInterface {
    void setCouldCollectSensitiveInfo(boolean couldCollectSensitiveInfo);

    void setSensitiveInfo(String sensitiveInfo);
}
