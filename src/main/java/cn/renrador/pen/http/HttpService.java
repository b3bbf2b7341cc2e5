/*
 * Posts a form to a given URL with OkHttp asynchronously and signs it like HttpHandler, but with
 * fixed inputs. Source is always 1, and the signed string covers only deviceName, e and source.
 * The URL inside the signature is always moPenCreateDeviceUrl, whatever url doPost receives. The
 * token is HMAC-SHA1 via MacSignature, keyed with moPenCreateDeviceSecret plus '&'. The token,
 * merge and timestamp steps log their intermediate values.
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

public class HttpService {

    public static final String moPenCreateDeviceUrl = "https://school.edu-portal.example/api/Aliiot/moPenCreateDeviceResponse";
    public static final String moPenCreateDeviceSecret = "";

    public static void doPost(String url, final Map<String, String> paramMap, Callback callback) {
        OkHttpClient client = new OkHttpClient();//创建OkHttpClient对象。
        FormBody.Builder builder = new FormBody.Builder();//表单
        // Each map entry becomes a form field before e, source and token are appended.
        for (String str : paramMap.keySet()) {
            builder.add(str, paramMap.get(str));
        }
        String timeStamp = getTimestamp();
        builder.add("e", timeStamp);
        // This literal must match the source=1 written into the signed string in getMerge.
        builder.add("source", "1");
        builder.add("token", getToken(paramMap, timeStamp));
        Request request = new Request.Builder().url(url).post(builder.build()).build();//请求构建。
        Call call = client.newCall(request);//得到Call对象。
        call.enqueue(callback);//异步请求
    }

    public static String getToken(Map<String, String> paramMap, String timeStamp) {
        String merge = getMerge(paramMap, timeStamp);
        //签名密钥，后面加个符号&
        String sign_secret = moPenCreateDeviceSecret + "&";//最后需要加一个“&”

        String url = moPenCreateDeviceUrl;
        try {
            // If encoding throws, the unencoded constant is signed instead.
            url = URLEncoder.encode(moPenCreateDeviceUrl, "utf-8");
            MyLog.d("RequestBodyMyPro", "urlNew=" + url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //HTTP请求方法，拼接称为签名的原始字符串
        String sign_string = "POST" + "&" + url + "&" + merge;
        String token = "";
        try {
            // Signed with this package's MacSignature, as HttpHandler signs.
            token = MacSignature.macUrlSignature(sign_string, sign_secret);
            MyLog.d("RequestBodyMyPro", "token=" + token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyLog.d("RequestBodyMyPro", "sign_string=" + sign_string);
        return token;
    }

    public static String getMerge(Map<String, String> paramMap, String timeStamp) {
        MyLog.d("RequestBodyMyPro", "deviceName=" + paramMap.get("deviceName"));
        String merge = "";
        try {
            // Other map entries are posted but not covered by the token, and a missing deviceName
            // is signed as the text null.
            merge = "deviceName=" + paramMap.get("deviceName") + "&e=" + timeStamp + "&source=1";// 编码用UTF-8
            MyLog.d("RequestBodyMyPro", "merge0=" + merge);
            merge = URLEncoder.encode(merge, "utf-8");
            MyLog.d("RequestBodyMyPro", "merge1=" + merge);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return merge;
    }

    public static String getTimestamp() {
        long timestamp = System.currentTimeMillis(); // 毫秒时间戳，截取前10位
        MyLog.d("RequestBodyMyPro", "timestamp=" + timestamp);
        String timeStampStr = String.valueOf(timestamp);
        MyLog.d("RequestBodyMyPro", "timestampStr=" + timeStampStr);
        // Keeps the first 10 digits of the millisecond time, which are whole seconds while that
        // value has 13 digits.
        String timesStr = timeStampStr.substring(0, 10);
        MyLog.d("RequestBodyMyPro", "timesStr=" + timesStr);
        return timesStr;
    }
}
