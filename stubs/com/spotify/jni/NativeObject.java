// Stand-in for JniHelpers' NativeObject (not served): a Java object owning a native peer whose
// pointer native code keeps in nPtr; the subclass frees that peer in destroy().
package com.spotify.jni;

public abstract class NativeObject {
    protected long nPtr;

    public abstract void destroy();
}
