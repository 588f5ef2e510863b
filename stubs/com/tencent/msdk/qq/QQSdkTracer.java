// Stand-in for MSDK's logger handed to the QQ SDK.
package com.tencent.msdk.qq;

public class QQSdkTracer {
}
