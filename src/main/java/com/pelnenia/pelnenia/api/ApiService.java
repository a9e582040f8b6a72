package com.pelnenia.pelnenia.api;

import com.google.b.l;

import d.b.f;
import d.b.u;
import d.b.x;

import java.util.Map;

import okhttp3.v;

public interface ApiService {
    @f
    d.b_2<l> fetchJson(@x String url, @u Map<String, String> params);

    @f
    d.b_2<v> fetchRaw(@x String url, @u Map<String, String> params);
}
