/*
 * Tests HTTP's get, post and put and the routing of their responses, with the natives shadowed.
 * Each request is recorded and gets the next id from a counter starting at 1, and the Java method
 * returns that id. Responses are injected by reflection into the private static callback with an
 * id, a code, headers, a body, an origin IP and a network time. Only a request that registered a
 * callback hears its response, and only the first response for that id.
 */
package com.tencent.salmon.http;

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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HTTPTest.ShadowHTTP.class)
public class HTTPTest {

    /** Records what reaches the HTTP natives; requests get ids 1, 2, 3... */
    @Implements(HTTP.class)
    public static class ShadowHTTP {
        static final List<String> calls = new ArrayList<>();
        /**
         * Reset to 0 in setUp, so the first request of each test gets id 1.
         */
        static long lastRequest;

        @Implementation
        protected long nativeGet(String url, HashMap<String, String> headers) {
            return request("GET " + url + " " + headers);
        }

        @Implementation
        protected long nativePost(String url, HashMap<String, String> headers, byte[] body) {
            // The record shows how nulls reach the native side: a null body arrives as an empty
            // array and null headers as an empty map.
            return request("POST " + url + " " + headers + " " + new String(body));
        }

        @Implementation
        protected long nativePut(String url, HashMap<String, String> headers, byte[] body) {
            return request("PUT " + url + " " + headers + " " + new String(body));
        }

        private static long request(String call) {
            calls.add(call);
            return ++lastRequest;
        }
    }

    @Before
    public void setUp() {
        ShadowHTTP.calls.clear();
        ShadowHTTP.lastRequest = 0;
    }

    private static void nativeResponse(long request, int code, String body) {
        try {
            Method m = HTTP.class.getDeclaredMethod("onNativeHttpCallback",
                    long.class, int.class, HashMap.class, byte[].class, String.class, long.class);
            m.setAccessible(true);
            m.invoke(null, request, code, new HashMap<>(Collections.singletonMap("Server", "s")), body.getBytes(), "10.0.0.1", 12L);
        } catch (ReflectiveOperationException e) {
            // Turns a reflection failure into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachResponseReachesItsCallbackOnce() {
        List<String> got = new ArrayList<>();
        HttpCallback callback = (request, code, res) -> got.add(request + " " + code + " " + new String(res.data)
                + " " + res.headers + " " + res.originIP + " " + res.networkTime);
        HashMap<String, String> headers = new HashMap<>(Collections.singletonMap("A", "1"));

        assertEquals(1, HTTP.get("https://svc.alpha.example/g", headers, callback));
        assertEquals(2, HTTP.post("https://svc.alpha.example/p", null, null, callback));
        // No callback is given for the put, so the response for id 3 reaches no one.
        assertEquals(3, HTTP.put("https://svc.alpha.example/u", headers, "up".getBytes(), null));
        // An empty URL throws before the native call, so no id is used and only three calls are
        // recorded.
        assertThrows(IllegalArgumentException.class, () -> HTTP.get("", headers, callback));
        nativeResponse(2, 200, "posted");
        // The second response for id 2 is dropped: the callback is gone after its first answer.
        nativeResponse(2, 200, "again");
        nativeResponse(3, 200, "put");
        // CODE_TIME_OUT arrives as 408 with an empty body.
        nativeResponse(1, HTTP.CODE_TIME_OUT, "");

        assertEquals(asList("GET https://svc.alpha.example/g {A=1}", "POST https://svc.alpha.example/p {} ",
                "PUT https://svc.alpha.example/u {A=1} up"), ShadowHTTP.calls);
        // The callbacks run in delivery order, 2 before 1, not in request order.
        assertEquals(asList("2 200 posted {Server=s} 10.0.0.1 12", "1 408  {Server=s} 10.0.0.1 12"), got);
    }
}
