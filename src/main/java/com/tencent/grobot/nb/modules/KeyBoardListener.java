/*
 * Callback for keyboard show/hide events, with the type given as TYPE_NORMAL or TYPE_FLOAT.
 */
package com.tencent.grobot.nb.modules;

public interface KeyBoardListener
{
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_FLOAT = 1;

    public void onKeyBoardEvent(boolean isShow, int type, int shift);
}
