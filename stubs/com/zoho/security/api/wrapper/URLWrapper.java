/*
 * Stand-in for the outside security library's URLWrapper, which no package registry serves.
 * It holds only the members this project calls and opens a plain HttpURLConnection with the
 * settings given; it makes none of the real library's security checks.
 */
package com.zoho.security.api.wrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLWrapper
{
    private final String url;
    private final Map<String, String> requestProperties = new LinkedHashMap<>();
    private String requestMethod = "GET";
    private int connectTimeout;
    private int readTimeout;
    private boolean doOutput;
    private String postData;

    /**
     * The flag is the real library's own setting; this stand-in keeps no use for it.
     */
    public URLWrapper(String url, boolean flag)
    {
        this.url = url;
    }

    public void setRequestMethod(String requestMethod)
    {
        this.requestMethod = requestMethod;
    }

    public void setConnectTimeout(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout)
    {
        this.readTimeout = readTimeout;
    }

    public void setDoOutput(boolean doOutput)
    {
        this.doOutput = doOutput;
    }

    public void setPostData(String postData)
    {
        this.postData = postData;
    }

    public void setRequestProperty(String key, String value)
    {
        requestProperties.put(key, value);
    }

    /**
     * Opens the connection with every setting applied and, where output is on, sends the post
     * data. A null proxy means a direct connection.
     */
    public URLConnection openURLConnection(Proxy proxy) throws IOException
    {
        URL target = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? target.openConnection() : target.openConnection(proxy));
        conn.setRequestMethod(requestMethod);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        requestProperties.forEach(conn::setRequestProperty);
        if (doOutput && postData != null)
        {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }
}
