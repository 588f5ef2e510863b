// Stand-in for the danmaku library (DanmakuFlameMaster) the SDK moved into its own package; it is
// not served. The bilibili loader reads the whole stream as UTF-8 text for the parser.
package com.tencent.slugsdk.danmaku.danmaku.loader.android;

import com.tencent.slugsdk.danmaku.danmaku.loader.ILoader;
import com.tencent.slugsdk.danmaku.danmaku.loader.IllegalDataException;
import com.tencent.slugsdk.danmaku.danmaku.parser.IDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DanmakuLoaderFactory {
    public static final String TAG_BILI = "bili";

    /**
     * Only the bili tag gives a loader, and a new one on each call; DanmakuFlameMaster also has an
     * acfun loader and hands out shared singleton loaders.
     */
    public static ILoader create(String tag) {
        if (!TAG_BILI.equalsIgnoreCase(tag)) {
            return null;
        }
        return new ILoader() {
            private String text;

            @Override
            public void load(InputStream stream) throws IllegalDataException {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalDataException(e);
                }
            }

            @Override
            public IDataSource<String> getDataSource() {
                return new IDataSource<String>() {
                    @Override
                    public String data() {
                        return text;
                    }
                };
            }
        };
    }
}
