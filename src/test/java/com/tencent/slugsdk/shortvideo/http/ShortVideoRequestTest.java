/*
 * Calls the ShortVideoRequest API against a local Backend and checks two things for each call: the
 * exact request line it sends and the value that reaches its callback. setUp fixes the static
 * login string, test flag, open id and ShortVideoConfig state before each test. Each test starts
 * its own backend routes. answer turns the asynchronous callback into a value with a future, and
 * last returns the most recent logged request.
 */
package com.tencent.slugsdk.shortvideo.http;

import static org.junit.Assert.assertEquals;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.danmu.bean.ChatMsg;
import com.tencent.slugsdk.minprogram.MinProgramConfig;
import com.tencent.slugsdk.shortvideo.ShortVideoConfig;
import com.tencent.slugsdk.shortvideo.bean.VideoInfo;
import com.tencent.slugsdk.shortvideo.http.bean.DanmaQueryResponseBean;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The short-video and danmaku API against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShortVideoRequestTest {
    /**
     * Appended after '?' in GET URLs whenever msdkLoginInfo is set.
     */
    private static final String LOGIN = "openid=O1&access_token=T1";
    private Backend backend;

    @Before
    public void setUp() {
        MinProgramConfig.msdkLoginInfo = LOGIN;
        SlugConfig.isTest = false;
        SlugConfig.getInstance().setOpenId("O1");
        // state and firstEntry live in a shared singleton and feed the recommend-list query, so
        // they are reset here to keep one test's updates out of the next.
        ShortVideoConfig.getInstance().state = 0;
        ShortVideoConfig.getInstance().firstEntry = 0;
    }

    @After
    public void tearDown() {
        // isTest is static and testModeUsesTestHostWithSandbox turns it on, so it is switched off
        // again after every test.
        SlugConfig.isTest = false;
        backend.stop();
    }

    /** What the callback got: the data object on success, the message on failure. */
    private static Object answer(Consumer<ShortVideoRequest.RequestCallback> call) throws Exception {
        // The future completes with whichever callback fires first, a JSONObject on success or a
        // String on failure; get throws TimeoutException if neither fires within 10 seconds.
        CompletableFuture<Object> answer = new CompletableFuture<>();
        call.accept(new ShortVideoRequest.RequestCallback() {
            @Override
            public void successCallback(JSONObject data) {
                answer.complete(data);
            }

            @Override
            public void failedCallback(String msg) {
                answer.complete(msg);
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    private String last() {
        List<String> requests = backend.requests();
        // Returns the newest logged request line; it throws if nothing has been requested yet.
        return requests.get(requests.size() - 1);
    }

    @Test
    public void getCallsCarryLoginAndTheirValues() throws Exception {
        backend = Backend.start()
                .route("/ingamego/svideo/", e -> Backend.json(e, "{\"code\":0,\"data\":{\"ok\":1}}"))
                .route("/gingame/content/", e -> Backend.json(e, "{\"code\":0,\"state\":4,\"data\":{\"ok\":2}}"));
        String api = "GET app.videohub.example";

        // The first call sends state=0&first_entry=0 and stores the answer's state 4; the second
        // then sends state=4&first_entry=1, so firstEntry becomes 1 after one call.
        assertEquals("{\"ok\":2}", answer(ShortVideoRequest::videoRecommendGet).toString());
        assertEquals(api + "/gingame/content/recommend_vedio_list?" + LOGIN + "&state=0&first_entry=0", last());
        assertEquals(4, ShortVideoConfig.getInstance().state);
        answer(ShortVideoRequest::videoRecommendGet);
        assertEquals(api + "/gingame/content/recommend_vedio_list?" + LOGIN + "&state=4&first_entry=1", last());

        // true selects the like path and false the unlike path; both, and share, append
        // game=codm&bid=ingame&id=<id> after the login string.
        assertEquals("{\"ok\":1}", answer(cb -> ShortVideoRequest.videoVoteGet("v1", true, cb)).toString());
        assertEquals(api + "/ingamego/svideo/like?" + LOGIN + "&game=codm&bid=ingame&id=v1", last());
        answer(cb -> ShortVideoRequest.videoVoteGet("v1", false, cb));
        assertEquals(api + "/ingamego/svideo/unlike?" + LOGIN + "&game=codm&bid=ingame&id=v1", last());
        answer(cb -> ShortVideoRequest.shareSTAGGet("v1", cb));
        assertEquals(api + "/ingamego/svideo/share?" + LOGIN + "&game=codm&bid=ingame&id=v1", last());
        answer(cb -> ShortVideoRequest.videoReportGet("v1", cb));
        assertEquals(api + "/gingame/content/report_content?" + LOGIN
                + "&config_id=codm_bili_video&game=codm&bid=ingame&openid=O1&content=v1", last());
        // The empty second argument and null fifth argument add nothing to the query; only action,
        // id and duration appear.
        answer(cb -> ShortVideoRequest.userReportGet("play_fail", "", "v1", "12", null, cb));
        assertEquals(api + "/ingamego/svideo/report_user_action?" + LOGIN
                + "&game=codm&bid=ingame&action=play_fail&id=v1&duration=12", last());
    }

    @Test
    public void testModeUsesTestHostWithSandbox() throws Exception {
        // With isTest on and no login string, the call goes to the appt host and sends sandbox=1
        // and the open id from SlugConfig in place of the login string.
        backend = Backend.start().route("/ingamego/trpc/", e -> Backend.json(e, "{\"code\":0,\"data\":{\"certified\":1}}"));
        SlugConfig.isTest = true;
        MinProgramConfig.msdkLoginInfo = null;
        assertEquals("{\"certified\":1}", answer(ShortVideoRequest::requestQueryCertification).toString());
        assertEquals("GET appt.videohub.example/ingamego/trpc/hope/query_certification?sandbox=1&openid=O1", last());
    }

    @Test
    public void danmakuIsPostedToTheApiHostAndParsed() throws Exception {
        String comments = "{\"count\":2,\"comments\":[{\"content\":\"late\",\"play_time\":1500,\"isself\":1},"
                + "{\"content\":\"early\",\"play_time\":500,\"isself\":0}]}";
        backend = Backend.start()
                .route("/ingamego/barrage/post_barrage", e -> Backend.json(e, "{\"code\":0,\"data\":" + Backend.body(e) + "}"))
                .route("/ingamego/barrage/query_barrage", e -> Backend.json(e, "{\"code\":0,\"data\":" + comments + "}"));
        VideoInfo info = new VideoInfo();
        info.videoId = "id7";
        info.userName = "Ann";

        JSONObject sent = (JSONObject) answer(cb -> ShortVideoRequest.danmaSubmitPost(info, "hello", cb));
        assertEquals("POST app.videohub.example/ingamego/barrage/post_barrage", last());
        assertEquals("hello", sent.getString("content"));
        assertEquals("id7", sent.getString("content_id"));
        assertEquals("O1", sent.getString("openid"));

        JSONObject found = (JSONObject) answer(cb -> ShortVideoRequest.danmaQueryPost(info, cb));
        // Parsing keeps the server's order, "late" before "early"; isself 1 maps to HOST_TYPE, 0
        // to GUEST_TYPE, and play_time becomes time.
        List<ChatMsg> msgs = new DanmaQueryResponseBean(found).chatMsgs;
        assertEquals("late", msgs.get(0).message);
        assertEquals(ChatMsg.HOST_TYPE, msgs.get(0).type);
        assertEquals(500, msgs.get(1).time);
        assertEquals(ChatMsg.GUEST_TYPE, msgs.get(1).type);
    }

    @Test
    public void failuresReachTheFailedCallback() throws Exception {
        backend = Backend.start()
                .route("/ingamego/svideo/like", e -> Backend.json(e, "{\"code\":3,\"msg\":\"not logged in\"}"))
                .route("/ingamego/svideo/share", e -> Backend.json(e, "{\"code\":0}"))
                .route("/gingame/", e -> Backend.reply(e, 500, "text/plain", "down"))
                .route("/ingamego/barrage/", e -> Backend.reply(e, 502, "text/plain", "down"));

        // Each cause gives its own message. A nonzero code gives "response code is N", and code 0
        // without data gives the JSON library's missing-key text. A 500 on a GET gives the
        // connection failure text, and a 502 on a POST gives a text that includes the status.
        assertEquals("response code is 3", answer(cb -> ShortVideoRequest.videoVoteGet("v1", true, cb)));
        assertEquals("No value for data", answer(cb -> ShortVideoRequest.shareSTAGGet("v1", cb)));
        assertEquals("HttpURLConnection failed", answer(ShortVideoRequest::videoRecommendGet));
        assertEquals("requestPost falied code:502", answer(cb -> ShortVideoRequest.danmaQueryPost(new VideoInfo(), cb)));
    }
}
