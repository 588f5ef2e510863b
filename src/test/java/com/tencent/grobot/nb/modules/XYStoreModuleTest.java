/*
 * Saves chat messages into XYStoreModule under the default group and "g2", then pages them back by
 * timestamp in both directions. It also deletes older messages and checks that the store follows
 * the session's openId. setUp sets a session config before taking the module. The load helper cuts
 * each returned message down to its timestamp so the assertions read as number lists.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.GRobotTestSupport.Answer;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XYStoreModuleTest {
    private XYStoreModule store;

    @Before
    public void setUp() throws Exception {
        GRobotTestSupport.host(Activity.class);
        GRobot.setConfigStr("{\"gameId\":\"g1\",\"openId\":\"o1\",\"roleId\":\"r1\"}");
        store = module(XYStoreModule.class);
    }

    /**
     * Every message gets the same timestamp and values "m0" onward. The loads below show 25
     * messages saved at 1000 coming back as 1000 to 1024, one apart.
     */
    private static HippyArray messages(int count, long timestamp) {
        HippyArray messages = new HippyArray();
        for (int i = 0; i < count; i++) {
            HippyMap m = new HippyMap();
            m.pushLong("timestamp", timestamp);
            m.pushString("value", "m" + i);
            messages.pushMap(m);
        }
        return messages;
    }

    /** The timestamps a load resolves, or its rejection. */
    private String load(String group, long timestamp) {
        return load(0, group, timestamp);
    }

    private String load(int direction, String group, long timestamp) {
        Answer answer = new Answer();
        store.loadMsgWithGroup(direction, group, timestamp, answer);
        // For example, {"timestamp":1005,"value":"m5"} becomes 1005, so a page reads as
        // [1005,1006,...].
        return answer.toString().replaceAll("\\{\"timestamp\":(\\d+),\"value\":\"[^\"]*\"}", "$1");
    }

    @Test
    public void chatHistoryPagesFromTheLatestAndDeletesOlderMessages() {
        Answer saved = new Answer();
        store.save(messages(25, 1000), saved);
        store.saveWithGroup(messages(1, 5000), "g2", saved);
        assertEquals("resolve null;resolve null", saved.toString());

        // Timestamp -1 with direction 0 returns the latest 20 in ascending order, which is 1005 to
        // 1024 out of 1000 to 1024.
        assertEquals("resolve [1005,1006,1007,1008,1009,1010,1011,1012,1013,1014,1015,1016,1017,1018,1019,1020,"
                + "1021,1022,1023,1024]", load("default", -1));
        // Going back from 1005 returns what is left below it, 1000 to 1004, and never 1005 itself.
        assertEquals("resolve [1000,1001,1002,1003,1004]", load("default", 1005));
        // Direction 1 from 1000 returns the next 20 after it, 1001 to 1020.
        assertEquals("resolve [1001,1002,1003,1004,1005,1006,1007,1008,1009,1010,1011,1012,1013,1014,1015,1016,"
                + "1017,1018,1019,1020]", load(1, "default", 1000));
        assertEquals("resolve [5000]", load("g2", -1));

        Answer deleted = new Answer();
        // After delete(1023), only 1023 and 1024 remain in the default group, and g2 still has its
        // message at 5000.
        store.delete(1023, deleted);
        assertEquals("resolve null", deleted.toString());
        assertEquals("resolve [1023,1024]", load("default", -1));
        assertEquals("resolve [5000]", load("g2", -1));

        // Once openId changes, a load is rejected with code "1".
        GRobot.setConfigStr("{\"gameId\":\"g1\",\"openId\":\"o2\",\"roleId\":\"r1\"}");
        assertEquals("reject {\"code\":\"1\"}", load("default", -1));
    }
}
