package com.pelnenia.pelnenia.api;

import android.net.Uri;
import android.util.Log;

import com.pelnenia.pelnenia.AppDelegate;
import com.google.b.l;
import com.noticesoftware.PelneNia.R;

import d.d_2;
import d.m;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.p;
import okhttp3.s;
import okhttp3.v;

public class ApiClient {

    public interface ApiCallback {
        void onSuccess(l response);
        void onFailure(v errorBody, int code);
    }

    private static String apiKey;
    private static String baseUrl;
    private ApiService service;
    private static ApiClient instance;

    private ApiClient() {
        apiKey = AppDelegate.getAppContext().getString(R.string.api_key);
        baseUrl = AppDelegate.getAppContext().getString(R.string.api_url);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.a(HttpLoggingInterceptor.a_2.NONE);

        p.a_2 builder = new p.a_2().a(interceptor);

        builder.a().add(chain -> {
            s.a_2 newBuilder = chain.request().e();
            newBuilder.a("x-api-key", apiKey);
            newBuilder.a("x-app-build-android", String.valueOf(1278));

            return chain.proceed(newBuilder.a());
        });

        builder.a(30L, TimeUnit.SECONDS);
        builder.b(30L, TimeUnit.SECONDS);

        service = new m.a_2()
                .a(builder.b())
                .a(baseUrl)
                .a(d.a.a.a_2.a())
                .a()
                .a(ApiService.class);
    }

    public static ApiService getService() {
        if (instance == null) instance = new ApiClient();
        return instance.service;
    }

    public static String buildUrl(String endpoint) {
        return baseUrl + endpoint;
    }

    public static d.b_2<l> fetchJson(String url, Map<String, String> params, ApiCallback callback) {
        if (url == null) url = baseUrl;

        d.b_2<l> call = ApiClient.getService().fetchJson(url, params);
        enqueueJson(call, callback);
        return call;
    }

    public static void enqueueJson(d.b_2<l> call, ApiCallback callback) {
        call.a(new d_2<l>() {
            @Override
            public void a(d.b_2<l> call, d.l<l> response) {
                if (response.b()) {
                    callback.onSuccess(response.c());
                } else {
                    callback.onFailure(response.d(), response.a());
                }
            }

            @Override
            public void a(d.b_2<l> call, Throwable t) {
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

    public static void enqueueRaw(d.b_2<v> call, ApiCallback callback) {
        call.a(new d_2<v>() {
            @Override
            public void a(d.b_2<v> call, d.l<v> response) {
                if (response.b()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(response.d(), response.a());
                }
            }

            @Override
            public void a(d.b_2<v> call, Throwable t) {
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

    public static String stripQuery(String url) {
        if (url == null) return null;

        if (url.contains("?")) {
            return url.substring(0, url.indexOf("?"));
        } else {
            return url;
        }
    }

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

    public static Map<String, String> defaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", apiKey);
        headers.put("x-app-build-android", String.valueOf(1278));

        return headers;
    }

}
