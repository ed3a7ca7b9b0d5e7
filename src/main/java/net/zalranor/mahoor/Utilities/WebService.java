package net.zalranor.mahoor.Utilities;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalranor.mahoor.R;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Shared HTTP request builder. Builder returns a single instance, so its fields are not safe for
 * concurrent use.
 */
public class WebService {

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String PATCH = "PATCH";


    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private static WebService mWebService = null;
    private static Context mContext;
    OkHttpClient client = new OkHttpClient();

    Request.Builder builder;
    Request request;

    RequestBody body;
    FormBody.Builder formBuilder;
    MultipartBody.Builder multipartBodyBuilder;
    JSONObject parameters;

    String url = "";
    String method = GET;

    Call call;

    private WebService() {

        // CONNECTION TIMEOUT
        Log.d("CONNECTION TIMEOUT", String.valueOf(client.connectTimeoutMillis()));
    }

    // SINGLETON
    public static WebService Builder(Context context){

        // The newest context replaces the old one on every call; only its application context is
        // kept in the static field, so no activity is held.
        mContext = context.getApplicationContext();
        if(mWebService == null)
            mWebService = new WebService();

        return mWebService;
    }


    public WebService setUrl(String url) {

        // setUrl must be called first; it starts a fresh Request.Builder, which setHeader and
        // enqueue rely on, as a GET with empty params until setMethod and setParams say otherwise.
        builder = new Request.Builder();
        builder.url(url);
        method = GET;
        setParams(new HashMap<String, String>());

        this.url = url;
        return this;
    }

    public WebService setHeader(String key, String value) {

        builder.addHeader(key, value);
        return this;
    }

    public WebService setMethod(String method) {

        this.method = method;
        return this;
    }

    public WebService setParams(Map<String, ?> params) {

        // Params are sent as a flat JSON object of string values.
        parameters = new JSONObject(params);
        body = RequestBody.create(JSON, parameters.toString());

        return this;
    }


    public WebService enqueue(Callback callback) {

        if(!Tools.isInternetAvailable(mContext)){
            AppController.Toast(mContext,mContext.getResources().getString(R.string.checkYourInternetConnectivity));
            // Returns null when offline, so the callback is never called; chained callers must
            // allow for null.
            return null;
        }

        builder.addHeader("content-type", "application/json; charset=utf-8");
        builder.addHeader("VOD-Device-UDID", Tools.getDeviceId(mContext));
        builder.addHeader("VOD-Device-OS", "Android");
        builder.addHeader("VOD-Device-Manufacturer", Build.MANUFACTURER);
        builder.addHeader("VOD-Device-Model", Build.MODEL);
        builder.addHeader("VOD-Device-Version", String.valueOf(Build.VERSION.SDK_INT));
        builder.addHeader("VOD-Device-Version-Release", Build.VERSION.RELEASE);
        builder.addHeader("VOD-Application", "Mahoor");
        builder.addHeader("VOD-Device-Conntection-Type", Connectivity.getConnectionType(mContext));
        builder.addHeader("VOD-Application-Version", Tools.getApplicationVersion(mContext));

        // The Authorization header is added only when a token is set.
        if(Config.token != null && !Config.token.equals("")) {
            builder.addHeader("Authorization", "Bearer " + Config.token);
        }

        // body is that of this request's setParams call, or empty params when there was none.
        switch (method){

            case WebService.GET: {
                break;
            }
            case WebService.POST: {

                builder.post(body);
                break;
            }
            case WebService.PATCH: {

                builder.patch(body);
                break;
            }
            case WebService.PUT: {

                builder.put(body);
                break;
            }
            case WebService.DELETE: {
                builder.delete(body);
                break;
            }
        }


        // The params are kept out of the log, since they may hold passwords and personal data
        Log.d("WEB SERVICE", method + " - " + url);

        // no-cache makes every response come from a fresh server check rather than a stored copy.
        builder = builder.cacheControl(new CacheControl.Builder().noCache().build());

        request = builder.build();

        // The bearer token is kept out of the log
        Log.d("WEBSERVICE HEADERS", String.valueOf(request.headers().newBuilder().removeAll("Authorization").build()));

        call = client.newCall(request);
        call.enqueue(callback);

        return this;
    }
}
