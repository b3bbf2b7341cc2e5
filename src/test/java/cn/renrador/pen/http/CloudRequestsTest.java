package cn.renrador.pen.http;

import static org.junit.Assert.assertEquals;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CloudRequestsTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void shutDown() throws Exception {
        server.shutdown();
    }

    private static String hmac(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
    }

    private static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /** The form the server received. */
    private Map<String, String> received() throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String field : server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
        }
        return form;
    }

    /** A callback that completes the future with the response body. */
    private static Callback into(final CompletableFuture<String> answer) {
        return new Callback() {
            public void onFailure(Call call, java.io.IOException e) {
                answer.completeExceptionally(e);
            }

            public void onResponse(Call call, Response response) throws java.io.IOException {
                answer.complete(response.body().string());
            }
        };
    }

    private static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void doPostSycSendsFieldsAndSignedToken() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        String url = server.url("/notes/item_recog").toString();
        Response response = HttpHandler.doPostSyc(url, fields("note_key", "n1", "user_id", "u1"), "noteRecog", 12, "key");
        assertEquals("{\"code\":0}", response.body().string());

        Map<String, String> form = received();
        assertEquals("n1", form.get("note_key"));
        assertEquals("12", form.get("source"));
        String merge = "e=" + form.get("e") + "&note_key=n1&source=12&user_id=u1";
        assertEquals(hmac("POST&" + enc(url) + "&" + enc(merge), "key&"), form.get("token"));
    }

    @Test
    public void doPostHandsTheResponseToTheCallback() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"note_key\":\"n2\"}"));
        final CompletableFuture<String> answer = new CompletableFuture<>();
        HttpHandler.doPost(server.url("/original/create_note").toString(), fields("task", "t"), into(answer), "createNote", 12, "");
        assertEquals("{\"note_key\":\"n2\"}", answer.get(5, TimeUnit.SECONDS));
        assertEquals("t", received().get("task"));
    }

    @Test
    public void deviceRegistrationIsSignedOverItsFixedUrl() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"deviceName\":\"pen-1\"}"));
        final CompletableFuture<String> answer = new CompletableFuture<>();
        HttpService.doPost(server.url("/api/Aliiot/moPenCreateDeviceResponse").toString(), fields("deviceName", "pen-1"), into(answer));
        assertEquals("{\"deviceName\":\"pen-1\"}", answer.get(5, TimeUnit.SECONDS));
        Map<String, String> form = received();
        assertEquals("1", form.get("source"));
        String merge = "deviceName=pen-1&e=" + form.get("e") + "&source=1";
        assertEquals(hmac("POST&" + enc(HttpService.moPenCreateDeviceUrl) + "&" + enc(merge), "&"), form.get("token"));
    }

    @Test
    public void mergeSignsTheFieldsOfEachFuncType() throws Exception {
        Map<String, String> note = fields("device_type", "d", "direct", "1", "task", "t", "user_id", "u");
        assertEquals(enc("device_type=d&direct=1&e=99&source=12&task=t&user_id=u"), HttpHandler.getMerge(note, "99", "createNote", 12));
        note.put("trails", "[1]");
        assertEquals(enc("device_type=d&direct=1&e=99&source=12&task=t&trails=[1]&user_id=u"), HttpHandler.getMerge(note, "99", "createNote", 12));
        // a missing note_key is signed as "null"
        assertEquals(enc("device_type=d&e=99&note_key=null&source=12&trails=[1]&user_id=u"), HttpHandler.getMerge(note, "99", "appendNote", 12));
        assertEquals("", HttpHandler.getMerge(note, "99", "deleteNote", 12));
    }
}
