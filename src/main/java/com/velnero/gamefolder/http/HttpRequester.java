/*
 * Runs HTTP GET requests for WebData through one lazily created instance. The static get forwards
 * to doGet, which appends the parameters to the URL as a query string. It then sets 15-second read
 * and connect timeouts, adds an SSL socket factory from a bundled certificate when one is
 * available, and executes the request. The response body is parsed as a JSON object and turned
 * into WebData. Every outcome reaches the Callback through a handler bound to the main looper, so
 * callers receive results on the main thread.
 */
package com.velnero.gamefolder.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velnero.gamefolder.GameLobbyManager;
import com.velnero.gamefolder.bean.WebData;
import com.velnero.gamefolder.util.CertUtil;
import com.velnero.gamefolder.util.ContantUtil;
import com.velnero.gamefolder.util.WebDataParser;
import com.transsion.core.log.LogUtils;
import com.transsion.http.HttpClient;
import com.transsion.http.builder.GetRequestBuilder;
import com.transsion.http.impl.StringCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {

    /**
     * A handler on the main looper; both deliver methods post to it.
     */
    private Handler handler;
    private static HttpRequester instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    private static HttpRequester getInstance() {
        if (instance == null) {
            instance = new HttpRequester();
        }
        return instance;
    }

    private HttpRequester() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void doGet(String url, Map<String,String> params, final Callback callback) {
        // An empty URL posts onError to the callback and also throws to the caller, so the posted
        // error still arrives later on the main thread.
        if (ContantUtil.isEmpty(url)) {
            deliverError(new IllegalStateException("invalid url."), callback);
            throw new IllegalStateException("invalid url.");
        }
        if (params != null && !params.isEmpty()){
            for (Map.Entry<String,String> entry : params.entrySet()) {
                // The first parameter of a URL without '?' opens the query, and later ones use
                // '&'. Values are URL-encoded, and a null value yields "key=". For example, "a"
                // with {k=v w, n=null} becomes "a?k=v%20w&n=".
                url += !url.contains("?") ? "?" : "&";
                if ( entry.getValue() == null)
                    url += entry.getKey() + "=";
                else
                    url += entry.getKey() + "=" + Uri.encode(entry.getValue());
            }
        }

        LogUtils.i("slf",url);
        GetRequestBuilder builder = HttpClient.get()
                .url(url)
                .readTimeout(15 * 1000)//读取的超时时间
                .connectTimeout(15 * 1000);
        // The factory is used only when CertUtil returns one for the certificate name; otherwise
        // the builder keeps the client's default.
        if(null !=CertUtil.getSSLSocketFactory(GameLobbyManager.getApplicationContext(), ContantUtil.CERT_NAME)){
            builder.sslSocketFactory(CertUtil.getSSLSocketFactory(GameLobbyManager.getApplicationContext(), ContantUtil.CERT_NAME));
        }
        LogUtils.v("HTTPS", "URL :" + url);
        builder.build()
                .execute(new StringCallback() {
                             @Override
                             public void onFailure(int i, String s, Throwable throwable) {
                                 LogUtils.i("slf","request WebData failure");
                                 // The failure message and its cause are wrapped in one Exception
                                 // for the callback.
                                 deliverError(new Exception(s, throwable), callback);
                             }

                             @Override
                             public void onSuccess(int i, String s) {
                                 // An empty body is reported as IllegalStateException, and a body
                                 // that is not a JSON object is reported with its JSONException.
                                 if (!TextUtils.isEmpty(s)) {
                                     LogUtils.v("HTTPS", "httpGet-httpResponse :" + s);
                                     try {
                                         WebData data = WebDataParser.parseWebData(parseJson(s));
                                         deliverSuccess(data, callback);
                                     } catch (JSONException e) {
                                         deliverError(e, callback);
                                     }
                                 } else {
                                     LogUtils.i("slf", "onResponse: result is null");
                                     deliverError(new IllegalStateException("result is null"), callback);
                                 }
                             }
                         }
                );
    }

    private void deliverSuccess(final WebData data, final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null callback turns the posted result into a no-op.
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        });
    }

    private void deliverError(final Exception error, final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    private JSONObject parseJson(String result) throws JSONException {
        return new JSONObject(result);
    }

    public static void get(String url, Map<String, String> params, Callback callback) {
        getInstance().doGet(url,params,callback);
    }

    /**
     * Receives the result of a request on the main thread, either parsed WebData or the exception
     * that stopped it.
     */
    public interface Callback {

        void onSuccess(WebData webData);

        void onError(Exception exception);
    }
}
