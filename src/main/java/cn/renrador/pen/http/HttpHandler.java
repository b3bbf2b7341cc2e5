/*
 * Sends form-encoded POST requests with OkHttp, either queued with a callback or run on the
 * calling thread, and signs each one. After the caller's fields it adds a seconds timestamp e, the
 * source id and a token. The token is an HMAC-SHA1 over POST, the encoded URL and a per-function
 * string that repeats chosen fields in a fixed key order, keyed with the secret plus '&'. The
 * caller's funcType must be one that getMerge knows, or the token covers no fields.
 */
package cn.renrador.pen.http;

import cn.renrador.pen.utils.MyLog;

import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHandler {

    /**
     * 异步
     */
    public static void doPost(String url, final Map<String, String> map, Callback callback, String funcType, int sourceid, String secretKey) {
        // A new client is built for every request, so no connection pool or settings are shared
        // between calls.
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        for (String str : map.keySet()) {
            builder.add(str, map.get(str));
        }
        // The same timestamp string goes into the e field and into the signed string, so both
        // carry one value even across a second boundary.
        String timeStamp = getTimestamp();
        builder.add("e", timeStamp);
        builder.add("source", String.valueOf(sourceid));
        builder.add("token", getToken(map, timeStamp, url, funcType, sourceid, secretKey));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * 同步
     */
    public static Response doPostSyc(String url, final Map<String, String> map, String funcType, int sourceid, String secretKey) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        for (String str : map.keySet()) {
            builder.add(str, map.get(str));
        }
        String timeStamp = getTimestamp();
        builder.add("e", timeStamp);
        builder.add("source", String.valueOf(sourceid));
        builder.add("token", getToken(map, timeStamp, url, funcType, sourceid, secretKey));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        Call call = client.newCall(request);
        // Stays null if execute throws, and null is then what the caller gets, so the response
        // must be checked before use.
        Response response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The signed text is POST&<encoded url>&merge; if URL encoding throws, an empty string is
     * signed instead, and if signing throws, the token is empty.
     */
    public static String getToken(Map<String, String> paras, String timeStamp, String urlStr, String funcType, int sourceid, String secretKey) {
        String merge = getMerge(paras, timeStamp, funcType, sourceid);
        MyLog.d("RequestBodyMyPro", "createNoteRequest.merge=" + merge);

        //签名密钥，后面加个符号&
        String sign_secret = secretKey + "&";
        //HTTP请求方法，拼接称为签名的原始字符串(待签名字符串)
        String sign_string;
        try {
            sign_string = "POST" + "&" + URLEncoder.encode(urlStr, "utf-8") + "&" + merge;// 注意要URLEncoder编码merge
        } catch (Exception e) {
            e.printStackTrace();
            sign_string = "";
        }
        String token = "";
        try {
            token = MacSignature.macUrlSignature(sign_string, sign_secret);// 拿签名密钥签名原始字符串，生成token签名
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    public static String getMerge(Map<String, String> paras, String timeStamp, String funcType, int sourceid) {
        String merge = "";
        try {
            // Keys are listed alphabetically, and trails is included only when the map has that
            // key; values are inserted raw, and a missing key becomes the text null.
            if ("createNote".equals(funcType)) {
                if (paras.containsKey("trails")) {
                    merge = "device_type=" + paras.get("device_type")
                            + "&direct=" + paras.get("direct")
                            + "&e=" + timeStamp
                            + "&source=" + sourceid
                            + "&task=" + paras.get("task")
                            + "&trails=" + paras.get("trails")
                            + "&user_id=" + paras.get("user_id");
                } else {
                    merge = "device_type=" + paras.get("device_type")
                            + "&direct=" + paras.get("direct")
                            + "&e=" + timeStamp
                            + "&source=" + sourceid
                            + "&task=" + paras.get("task")
                            + "&user_id=" + paras.get("user_id");
                }
            } else if ("appendNote".equals(funcType)) {
                merge = "device_type=" + paras.get("device_type")
                        + "&e=" + timeStamp
                        + "&note_key=" + paras.get("note_key")
                        + "&source=" + sourceid
                        + "&trails=" + paras.get("trails")
                        + "&user_id=" + paras.get("user_id");
            } else if ("noteRecog".equals(funcType)) {
                merge = "e=" + timeStamp
                        + "&note_key=" + paras.get("note_key")
                        + "&source=" + sourceid
                        + "&user_id=" + paras.get("user_id");
            }

            // The whole string is URL-encoded once, so its & and = become %26 and %3D; an unknown
            // funcType leaves merge empty.
            merge = URLEncoder.encode(merge, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return merge;
    }

    public static String getTimestamp() {
        // Example: 1234567890123 ms becomes "1234567890", whole seconds, as long as the
        // millisecond value has 13 digits.
        long timestamp = System.currentTimeMillis(); // 毫秒时间戳，截取前10位
        String timeStampStr = String.valueOf(timestamp);
        return timeStampStr.substring(0, 10);
    }
}
