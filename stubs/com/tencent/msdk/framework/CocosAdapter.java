// Stand-in for MSDK's Cocos adapter; this game runs on Unity, so it is never made.
package com.tencent.msdk.framework;

public class CocosAdapter {
}
