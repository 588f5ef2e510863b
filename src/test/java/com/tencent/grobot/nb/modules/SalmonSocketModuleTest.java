/*
 * Runs one SalmonSocketModule connection through creation, connect, send, server traffic and
 * close, in a single test. Native callbacks are imitated by reading the module's Connection and
 * its native pointer through reflection and calling Connection's static dispatch methods with
 * them, with ConnectionTest.ShadowConnection standing in for the native side. Each Answer collects
 * the module's resolves and rejects, and its toString joins them with semicolons. Events pushed to
 * the page are read from the hippy() log. setUp resets GRobotTestSupport before taking the module,
 * so no connection from an earlier test is still registered.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.hippy;
import static com.tencent.grobot.GRobotTestSupport.module;
import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import com.tencent.grobot.GRobotTestSupport;
import com.tencent.grobot.GRobotTestSupport.Answer;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.salmon.pingpong.ConnInfo;
import com.tencent.salmon.pingpong.ConnRequest;
import com.tencent.salmon.pingpong.ConnResponse;
import com.tencent.salmon.pingpong.Connection;
import com.tencent.salmon.pingpong.ConnectionTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectionTest.ShadowConnection.class)
public class SalmonSocketModuleTest {
    private SalmonSocketModule socket;

    @Before
    public void setUp() throws Exception {
        GRobotTestSupport.reset();
        socket = module(SalmonSocketModule.class);
    }

    /**
     * Keys sit at even positions and must be Strings. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException when it reads the value for the last key.
     */
    private static HippyMap map(Object... pairs) {
        HippyMap map = new HippyMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.pushObject((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Calls Connection's upcall as salmon's native side does, on the module's connection. */
    private void upcall(String name, Object arg, Class<?> argType) {
        // The private fields "conn" and "nPtr" are read by name, so renaming either one breaks
        // this helper only when the test runs. The middle int argument of the dispatch call is
        // always 0 here.
        Connection conn = ReflectionHelpers.getField(socket, "conn");
        long ptr = ReflectionHelpers.getField(conn, "nPtr");
        ReflectionHelpers.callStaticMethod(Connection.class, name, from(long.class, ptr), from(int.class, 0),
                from(argType, arg));
    }

    @Test
    public void socketTalksThroughSalmonAndServerTrafficReachesThePage() {
        Answer created = new Answer();
        // Both calls use the same bizName. The first resolves with an empty body and the second is
        // rejected with code "2001", "connection existed".
        socket.createConnection(map("bizName", "chat", "wssUrl", "wss://svc.alpha.example/ws"), created);
        socket.createConnection(map("bizName", "chat", "wssUrl", "wss://svc.alpha.example/ws"), created);
        assertEquals("resolve ;reject {\"code\":\"2001\",\"msg\":\"connection existed\"}", created.toString());

        Answer connected = new Answer();
        // connect does not settle yet. The Answer stays empty until dispatchOnConnect arrives
        // below.
        socket.connect(map("token", "t"), connected);
        ConnInfo info = ReflectionHelpers.callConstructor(ConnInfo.class);
        // The info bytes come back to the page parsed as a JSON object under info.data, not as a
        // string.
        info.data = "{\"room\":1}".getBytes();
        upcall("dispatchOnConnect", info, ConnInfo.class);
        assertEquals("resolve {\"status\":0,\"info\":{\"data\":{\"room\":1}}}", connected.toString());

        Answer sent = new Answer();
        socket.send(map("requestID", "r1", "cmdID", "say", "qos", 1, "data", map("text", "hi")), sent);
        assertEquals("resolve ", sent.toString());
        ConnResponse reply = new ConnResponse.Builder().seq(7).data("{\"ok\":true}".getBytes()).build();
        // seqStr and timeoutStr are set by reflection so the reply carries the values the event
        // reports, seq 7 and timeOut 30.
        ReflectionHelpers.setField(reply, "seqStr", "7");
        ReflectionHelpers.setField(reply, "timeoutStr", "30");
        upcall("dispatchOnReply", reply, ConnResponse.class);
        // The request is built without a seq or timeout, and the event reports seq 0 and timeOut
        // 3000 for it.
        upcall("dispatchOnRequest", new ConnRequest.Builder().cmd("push").qos(1).data("{\"n\":2}".getBytes()).build(),
                ConnRequest.class);
        // The reply event and then the request event are expected as the last two page events, in
        // that order.
        List<String> events = hippy();
        assertEquals("receiveNativeEvent[SMWSConnectDidReply, {\"requestID\":\"r1\",\"data\":{\"ok\":true},"
                + "\"errorCode\":0,\"info\":{\"seq\":7,\"timeOut\":30}}]", events.get(events.size() - 2));
        assertEquals("receiveNativeEvent[SMWSConnectDidRequest, {\"data\":{\"n\":2},\"info\":{\"seq\":0,\"qos\":1,"
                + "\"timeOut\":3000,\"cmdID\":\"push\"},\"errorCode\":0}]", events.get(events.size() - 1));

        Answer closed = new Answer();
        socket.closeConnect(map("reason", "bye", "errorCode", 1000), closed);
        // Once closeConnect has resolved, a send on the same module is rejected with "2003",
        // "connection not existed".
        socket.send(map("requestID", "r2", "cmdID", "say", "qos", 1), closed);
        assertEquals("resolve ;reject {\"code\":\"2003\",\"msg\":\"connection not existed\"}", closed.toString());
    }
}
