// Stand-in for the GCloud voice engine (a native voice service): init succeeds and may be called
// more than once.
package com.gcloudsdk.gcloud.voice;

import android.app.Activity;
import android.content.Context;

public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public int init(Context context, Activity activity) {
        return 0;
    }
}
