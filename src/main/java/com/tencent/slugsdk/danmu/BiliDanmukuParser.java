/*
 * Turns the data source's text into a Danmakus list, building one right-to-left scrolling danmaku
 * for each d element the regex finds.
 */
package com.tencent.slugsdk.danmu;

import com.tencent.slugsdk.danmaku.danmaku.model.BaseDanmaku;
import com.tencent.slugsdk.danmaku.danmaku.model.android.Danmakus;
import com.tencent.slugsdk.danmaku.danmaku.parser.BaseDanmakuParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses bilibili-style danmaku XML text, items like &lt;d p="12.5,1,25,16777215,..."&gt;text&lt;/d&gt;
 * (start in seconds, type, text size, RGB colour), into scrolling danmaku.
 */
public class BiliDanmukuParser extends BaseDanmakuParser {
    private static final Pattern ITEM = Pattern.compile("<d p=\"([^\"]*)\">([^<]*)</d>");

    @Override
    protected Danmakus parse() {
        Danmakus danmakus = new Danmakus();
        // A missing source or missing data gives an empty list, not null.
        Object data = mDataSource == null ? null : mDataSource.data();
        if (data == null) {
            return danmakus;
        }
        Matcher m = ITEM.matcher(data.toString());
        while (m.find()) {
            String[] p = m.group(1).split(",");
            // The colour is field four, so an item with fewer fields, e.g. p="12.5,1,25", is
            // skipped.
            if (p.length < 4) {
                continue;
            }
            BaseDanmaku danmaku = new BaseDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
            // Seconds become whole milliseconds: 12.5 gives 12500. A non-numeric field throws
            // NumberFormatException out of parse.
            danmaku.time = (long) (Float.parseFloat(p[0]) * 1000);
            danmaku.textSize = Float.parseFloat(p[2]);
            // Setting the alpha byte makes the RGB value opaque: 16777215 becomes 0xFFFFFFFF,
            // white.
            danmaku.textColor = 0xFF000000 | Integer.parseInt(p[3]);
            danmaku.text = m.group(2);
            danmakus.add(danmaku);
        }
        return danmakus;
    }
}
