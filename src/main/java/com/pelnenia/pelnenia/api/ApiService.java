/*
 * Declares two GET calls that take a full or relative URL plus query parameters: one parses the
 * reply into Gson JSON and one returns the raw body.
 */
package com.pelnenia.pelnenia.api;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.Map;

import okhttp3.ResponseBody;

public interface ApiService {
    @GET
    Call<JsonElement> fetchJson(@Url String url, @QueryMap Map<String, String> params);

    @GET
    Call<ResponseBody> fetchRaw(@Url String url, @QueryMap Map<String, String> params);
}
