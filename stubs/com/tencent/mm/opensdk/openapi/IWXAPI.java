// Stand-in for the WeChat open SDK's API type; WeChat isn't here and no call is made through it.
package com.tencent.mm.opensdk.openapi;

public interface IWXAPI {
}
