/*
 * Tests Connection's Java wrapper over a shadowed native side. Each new Connection gets its own
 * native pointer from the shadow's counter. The static dispatch methods use that pointer to find
 * the matching connection and call either its registered ServicesListener or the callback passed
 * to send. Outgoing calls are recorded in ShadowConnection.calls and incoming events in got, each
 * in order. After destroy, upcalls for that pointer reach no one, and further calls throw
 * IllegalStateException.
 */
package com.tencent.salmon.pingpong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectionTest.ShadowConnection.class)
public class ConnectionTest {

    /** Records what reaches the connection natives; each connection gets its own pointer. */
    @Implements(Connection.class)
    public static class ShadowConnection {
        static final List<String> calls = new ArrayList<>();
        /**
         * Starts at 100 and is not reset in setUp, so pointers keep growing across tests; a test
         * reads it right after a construction to learn that connection's pointer.
         */
        static long lastPtr = 100;

        @Implementation
        protected long createNativeConnection() {
            return ++lastPtr;
        }

        @Implementation
        protected void destroyNativeConnection() {
            calls.add("destroy");
        }

        @Implementation
        protected void nativeConnect(String uri, String alias, byte[] correction, HashMap<String, String> extraHeaders, long timeOut) {
            calls.add("connect " + uri + " " + alias + " " + new String(correction) + " " + extraHeaders + " " + timeOut);
        }

        @Implementation
        protected long nativeSend(ConnRequest req) {
            calls.add("send " + req.cmd());
            // An empty cmd gives SEQUENCE_INVALID; any other cmd gets the fixed sequence 7.
            return req.cmd().isEmpty() ? Connection.SEQUENCE_INVALID : 7;
        }

        @Implementation
        protected long nativeReply(ConnResponse res) {
            calls.add("reply " + res.seq());
            // A reply returns its own sequence, so reply(9) yields 9.
            return res.seq();
        }

        @Implementation
        protected void nativeDisconnect(int code, String msg) {
            calls.add("close " + code + " " + msg);
        }

        @Implementation
        protected void nativeWsPingInterval(int seconds) {
            calls.add("ping " + seconds);
        }

        @Implementation
        protected void nativeExtraHttpHeader(HashMap<String, String> headers) {
            calls.add("headers " + headers);
        }
    }

    private final List<String> got = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        ShadowConnection.calls.clear();
    }

    private ServicesListener listener(String name) {
        return new ServicesListener() {
            @Override
            public void onOpenConn(int code, ConnInfo info) {
                got.add(name + " open " + code + " " + info.uuid);
            }

            @Override
            public void onCloseConn(int side, int code, String msg) {
                got.add(name + " close " + side + " " + code + " " + msg);
            }

            @Override
            public void onReply(int code, ConnResponse res) {
                got.add(name + " reply " + code + " " + res.seq());
            }

            @Override
            public void onRequest(int code, ConnRequest req) {
                got.add(name + " request " + code + " " + req.cmd());
            }
        };
    }

    private static ConnResponse reply(long seq) {
        return new ConnResponse.Builder().seq(seq).build();
    }

    @Test
    public void callsReachNativeAndUpcallsReachThatConnectionsListeners() {
        Connection a = new Connection();
        // The shadow hands out the pointer during construction, so reading the counter now gives
        // a's pointer, here 101 on a fresh run.
        long ptrA = ShadowConnection.lastPtr;
        Connection b = new Connection();
        long ptrB = ShadowConnection.lastPtr;
        a.register(listener("a"));
        b.register(listener("b"));
        HashMap<String, String> headers = new HashMap<>(Collections.singletonMap("H", "v"));

        a.connect("wss://svc.alpha.example/ws", "alias", "c".getBytes(), headers, 5000);
        a.wsPingInterval(30);
        a.extraHttpHeader(headers);
        assertEquals(7, a.send(new ConnRequest.Builder().cmd("hello").build(), (code, res) -> got.add("req " + code + " " + res.seq())));
        // A send that gets SEQUENCE_INVALID never calls its callback, since "lost" does not appear
        // in got.
        assertEquals(Connection.SEQUENCE_INVALID, a.send(new ConnRequest.Builder().build(), (code, res) -> got.add("lost")));
        assertEquals(9, a.reply(reply(9)));
        a.close(1000, "bye");

        ConnInfo info = ReflectionHelpers.callConstructor(ConnInfo.class);
        info.uuid = "u1";
        Connection.dispatchOnConnect(ptrA, ServicesCode.OK, info);
        Connection.dispatchOnRequest(ptrB, ServicesCode.OK, new ConnRequest.Builder().cmd("push").build());
        // The first reply with seq 7 goes to the send's callback as "req 0 7" and uses it up.
        Connection.dispatchOnReply(ptrA, ServicesCode.OK, reply(7));
        // A second reply with seq 7, now timed out, finds no callback and goes to the listener's
        // onReply with code -408.
        Connection.dispatchOnReply(ptrA, ServicesCode.TIME_OUT, reply(7));
        // A reply with seq 0, which no send returned, also goes to the listener.
        Connection.dispatchOnReply(ptrA, ServicesCode.OK, reply(0));
        // The close event reaches b's listener with side 1 and code -400 for SERVER and FAILED.
        Connection.dispatchOnCloseCon(ptrB, SourcesSide.SERVER, ServicesCode.FAILED, "gone");
        a.destroy();
        // After destroy, a connect upcall for a's pointer adds nothing to got.
        Connection.dispatchOnConnect(ptrA, ServicesCode.OK, info);

        assertEquals(asList("connect wss://svc.alpha.example/ws alias c {H=v} 5000", "ping 30", "headers {H=v}",
                "send hello", "send ", "reply 9", "close 1000 bye", "destroy"), ShadowConnection.calls);
        assertEquals(asList("a open 0 u1", "b request 0 push", "req 0 7", "a reply 0 7", "a reply -408 7",
                "a reply 0 0", "b close 1 -400 gone"), got);
        // Closing a destroyed connection throws instead of reaching the native side.
        assertThrows(IllegalStateException.class, () -> a.close(1000, "again"));
    }
}
