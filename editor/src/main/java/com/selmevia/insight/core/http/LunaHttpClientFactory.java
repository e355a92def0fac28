package com.selmevia.insight.core.http;

import com.selmevia.publisher.common.http.HttpClientFactory;

import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;

/** Makes a LunaHttpClient (a session with the library server) with the given converters for each caller. */
public class LunaHttpClientFactory extends HttpClientFactory {

    private List<HttpMessageConverter<?>> messageConverters;

    public void setMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
        this.messageConverters = messageConverters;
    }

    @Override
    public Object newInstance() {
        return new LunaHttpClient(messageConverters);
    }
}
