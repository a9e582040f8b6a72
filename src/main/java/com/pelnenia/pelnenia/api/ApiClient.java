/*
 * Builds one shared Retrofit service for a JSON web API, turns its results into ApiCallback calls,
 * and offers small URL helpers. The first getService call runs the private constructor. It reads
 * the key and base URL from string resources into static fields, adds an interceptor that sets the
 * key and build headers on every request, and sets 30-second connect and read timeouts. HTTP
 * successes go to onSuccess, and HTTP errors go to onFailure with the error body and status.
 * Transport failures go to onFailure with a null body.
 */
package com.pelnenia.pelnenia.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelnenia.pelnenia.AppDelegate;
import com.google.gson.JsonElement;
import com.noticesoftware.PelneNia.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class ApiClient {

    /**
     * onFailure's code is the HTTP status for server errors, -1234 for a socket timeout and 0 for
     * other transport failures.
     */
    public interface ApiCallback {
        void onSuccess(JsonElement response);
        void onFailure(ResponseBody errorBody, int code);
    }

    /**
     * These are static so buildUrl and defaultHeaders can read them, and they stay null until the
     * constructor has run.
     */
    private static String apiKey;
    private static String baseUrl;
    private ApiService service;
    private static ApiClient instance;

    private ApiClient() {
        apiKey = AppDelegate.getAppContext().getString(R.string.api_key);
        baseUrl = AppDelegate.getAppContext().getString(R.string.api_url);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(interceptor);

        // header() replaces any value already set under the same name instead of adding a second
        // one.
        builder.interceptors().add(chain -> {
            Request.Builder newBuilder = chain.request().newBuilder();
            newBuilder.header("x-api-key", apiKey);
            newBuilder.header("x-app-build-android", String.valueOf(1278));

            return chain.proceed(newBuilder.build());
        });

        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);

        service = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks arrive on the main thread, as Retrofit delivers them on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiService.class);
    }

    public static ApiService getService() {
        if (instance == null) instance = new ApiClient();
        return instance.service;
    }

    public static String buildUrl(String endpoint) {
        // baseUrl is set when the client is built, which may not have happened yet.
        getService();
        return baseUrl + endpoint;
    }

    public static Call<JsonElement> fetchJson(String url, Map<String, String> params, ApiCallback callback) {
        // A null url requests the base URL itself.
        if (url == null) url = buildUrl("");

        Call<JsonElement> call = ApiClient.getService().fetchJson(url, params);
        enqueueJson(call, callback);
        // The call is returned so the caller can cancel it, and the failure that the cancellation
        // causes is not reported to the callback.
        return call;
    }

    public static void enqueueJson(Call<JsonElement> call, ApiCallback callback) {
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure(response.errorBody(), response.code());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Cancelled calls and closed sockets are not reported to the callback
                if ((t == null || t.getMessage() == null || !t.getMessage().toLowerCase().contains("cancel"))
                && (t == null || t.getMessage() == null || !t.getMessage().toLowerCase().contains("closed")
                || !t.getMessage().toLowerCase().contains("socket"))) {

                    // This block runs unless the message contains "cancel", or contains both
                    // "closed" and "socket". So "Socket closed" is dropped, but "closed" alone or
                    // a null message is still reported.
                    if (t != null && t instanceof SocketTimeoutException) {
                        callback.onFailure(null, -1234);
                    } else {
                        callback.onFailure(null, 0);
                    }
                }

                Log.e("Error", "Throwable " + t.toString());
            }
        });
    }

    public static void enqueueRaw(Call<ResponseBody> call, ApiCallback callback) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Raw calls are only checked for success, so the body is never read and
                    // onSuccess gets null.
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(response.errorBody(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Cancelled calls and closed sockets are not reported to the callback
                if ((t == null || t.getMessage() == null || !t.getMessage().toLowerCase().contains("cancel"))
                && (t == null || t.getMessage() == null || !t.getMessage().toLowerCase().contains("closed")
                || !t.getMessage().toLowerCase().contains("socket"))) {

                    if (t != null && t instanceof SocketTimeoutException) {
                        callback.onFailure(null, -1234);
                    } else {
                        callback.onFailure(null, 0);
                    }
                }

                Log.e("Error", "Throwable " + t.toString());
            }
        });
    }

    /**
     * Keeps only the part before the first "?", so "news/list?page=2" becomes "news/list".
     */
    public static String stripQuery(String url) {
        if (url == null) return null;

        if (url.contains("?")) {
            return url.substring(0, url.indexOf("?"));
        } else {
            return url;
        }
    }

    /**
     * The map is empty when there is no "?". Values come back decoded by Uri, and a repeated name
     * keeps only its first value, so "?a=1&a=2" gives a=1.
     */
    public static Map<String, String> parseQuery(String url) {
        Map<String, String> params = new HashMap<>();
        if (url != null && url.contains("?")) {
            Uri uri = Uri.parse(url);

            for (String param : uri.getQueryParameterNames()) {
                params.put(param, uri.getQueryParameter(param));
            }
        }

        return params;
    }

    /**
     * Entries follow the map's iteration order, and the first one uses "?" only if the URL has
     * none. For example "list" with a=1 and b=2 becomes "list?a=1&b=2", and "list?x=0" becomes
     * "list?x=0&a=1&b=2". Values go in as given, and a null url or map returns url unchanged.
     */
    public static String appendQuery(String url, Map<String, String> params) {
        if (url != null && params != null) {
            for (String key : params.keySet()) {
                if (!url.contains("?")) {
                    url += "?" + key + "=" + params.get(key);
                } else {
                    url += "&" + key + "=" + params.get(key);
                }
            }
        }

        return url;
    }

    /**
     * These are the same two headers the interceptor adds, for requests sent outside this client,
     * and the key is null until getService has run once.
     */
    public static Map<String, String> defaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", apiKey);
        headers.put("x-app-build-android", String.valueOf(1278));

        return headers;
    }

}
