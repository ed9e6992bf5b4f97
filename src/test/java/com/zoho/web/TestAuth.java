package com.zoho.web;

import com.zoho.web.authentication.ZWebAuthentication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The caller's authentication in the tests: a bearer header and a token query parameter; it
 * records each next-page URL it is told.
 */
public final class TestAuth implements ZWebAuthentication
{
    public final List<String> urls = new CopyOnWriteArrayList<>();

    @Override
    public void setAuthInfo(Map<String, String> headers, StringBuilder queryParams)
    {
        headers.put("Authorization", "Bearer a1");
        queryParams.append(queryParams.length() == 0 ? "" : "&").append("token=t1");
    }

    @Override
    public void setURL(String url)
    {
        urls.add(url);
    }
}
