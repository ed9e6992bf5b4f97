package com.zoho.web.connection;

import com.zoho.security.api.wrapper.URLWrapper;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * Makes one request with the configured parameters, authentication and timeout, and keeps the
 * status code, header fields and content type of the last response.
 */
public class ZWebURLConnection
{
    protected Boolean useWrapper = false;
    protected ZWebURLParameter[] parameters;
    protected int timeOut;
    protected ZWebAuthentication authDetails;
    protected long importTotalTime;
    /**
     * 0 means never synced: last-sync parameters are then left out of the request.
     */
    protected Long lastSyncedTime = 0L;
    /**
     * The folder that page files are written to.
     */
    protected String filePath = System.getProperty("java.io.tmpdir");
    private Long maxSize;
    private int statusCode;
    private Map<String, List<String>> headerFields;
    private String contentType;

    public ZWebURLConnection()
    {
    }

    public ZWebURLConnection(Boolean useWrapper, ZWebURLParameter[] parameters, int timeout, ZWebAuthentication authDetails, long importTotalTime, long lastSyncedTime)
    {
        this.useWrapper = useWrapper;
        this.parameters = parameters;
        this.timeOut = timeout;
        this.authDetails = authDetails;
        this.importTotalTime = importTotalTime;
        this.lastSyncedTime = lastSyncedTime;
    }

    /**
     * Builds the request: parameters of type 0 go to the query and type 1 to the headers. A
     * payload is the POST body and the query stays in the URL; a POST without payload sends the
     * query as its body; a GET appends it to the URL.
     */
    public URLConnection getURLConnection(String url, int method, Long maxSize, ZWebPayload payload, boolean skipHostNameVerification) throws Exception
    {
        StringBuilder queryParams = new StringBuilder();
        HashMap<String, String> headers = new HashMap<>();
        if (payload != null)
        {
            headers.put("Content-Type", payload.contentType);
        }
        if (parameters != null)
        {
            for (ZWebURLParameter parameter : parameters)
            {
                String value = parameter.parameterValue;
                if (parameter.dynamicType >= 1 && parameter.dynamicType <= 3)
                {
                    value = formatTime(value, System.currentTimeMillis());
                }
                else if (parameter.dynamicType >= 4 && parameter.dynamicType <= 6)
                {
                    if (lastSyncedTime == null || lastSyncedTime == 0)
                    {
                        // No last sync time yet: leave this parameter out of the request.
                        continue;
                    }
                    value = formatTime(value, lastSyncedTime);
                }
                if (parameter.type == 0)
                {
                    queryParams.append(queryParams.length() == 0 ? "" : "&");
                    queryParams.append(new ZWebURLParameter(parameter.parameterName, value, 0, 0).getParameterAsString());
                }
                else if (parameter.type == 1)
                {
                    headers.put(parameter.parameterName, value);
                }
            }
        }
        if (authDetails != null)
        {
            authDetails.setAuthInfo(headers, queryParams);
        }

        String bodyData = (payload != null) ? payload.payloadValue : null;
        if (payload == null && method == 1 && queryParams.length() != 0)
        {
            bodyData = queryParams.toString();
        }
        else if (queryParams.length() != 0)
        {
            url = url.concat(url.contains("?") ? "&" : "?").concat(queryParams.toString());
        }
        String requestMethod = (method == 1 || payload != null) ? "POST" : "GET";

        if (useWrapper)
        {
            return openThroughWrapper(url, requestMethod, headers, bodyData);
        }
        URLConnection conn = new URL(url).openConnection();
        ((HttpURLConnection) conn).setRequestMethod(requestMethod);
        ZWebURLParameter.setHeaders(conn, headers);
        if (bodyData != null)
        {
            // Sending the body connects, so the settings go on first.
            applySettings(conn, skipHostNameVerification);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(bodyData.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }

    /**
     * Sends the request through the security wrapper; bodyData, where not null, is posted.
     */
    protected URLConnection openThroughWrapper(String url, String requestMethod, Map<String, String> headers, String bodyData) throws IOException
    {
        URLWrapper urlWrapper = new URLWrapper(url, true);
        urlWrapper.setRequestMethod(requestMethod);
        urlWrapper.setConnectTimeout(timeOut);
        urlWrapper.setReadTimeout(timeOut);
        ZWebURLParameter.setHeaders(urlWrapper, headers);
        if (bodyData != null)
        {
            urlWrapper.setDoOutput(true);
            urlWrapper.setPostData(bodyData);
        }
        return urlWrapper.openURLConnection(null);
    }

    private static String formatTime(String format, long time)
    {
        // "MILLI" asks for epoch milliseconds, anything else is a SimpleDateFormat pattern.
        return format.equals("MILLI") ? Long.toString(time) : new SimpleDateFormat(format).format(new Date(time));
    }

    private void applySettings(URLConnection conn, boolean skipHostNameVerification)
    {
        conn.setConnectTimeout(timeOut);
        conn.setReadTimeout(timeOut);
        if (skipHostNameVerification && conn instanceof HttpsURLConnection)
        {
            ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
        }
    }

    /**
     * Opens the request and returns the response body. An HTTP error throws as HttpURLConnection
     * does (404 FileNotFoundException, others IOException) unless isStatusCodeNeeded, which
     * returns the error body instead; the status is kept either way.
     */
    public InputStream getInputStream(String url, int method, Long maxSize, ZWebPayload payload, boolean skipHostNameVerification, boolean isStatusCodeNeeded) throws Exception
    {
        this.maxSize = maxSize;
        URLConnection conn = getURLConnection(url, method, maxSize, payload, skipHostNameVerification);
        applySettings(conn, skipHostNameVerification);
        HttpURLConnection httpConn = (HttpURLConnection) conn;
        statusCode = httpConn.getResponseCode();
        headerFields = httpConn.getHeaderFields();
        contentType = httpConn.getContentType();
        if (isStatusCodeNeeded && statusCode >= 400)
        {
            InputStream errorStream = httpConn.getErrorStream();
            return (errorStream != null) ? errorStream : InputStream.nullInputStream();
        }
        return httpConn.getInputStream();
    }

    /**
     * With the maxSize of the last getInputStream, stops the stream after maxSize + 1 bytes: enough
     * for the stored file to show that it is too large.
     */
    public InputStream checkAndGetCountingStream(InputStream is) throws IOException
    {
        if (maxSize == null)
        {
            return is;
        }
        return BoundedInputStream.builder().setInputStream(is).setMaxCount(maxSize + 1).get();
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public Map<String, List<String>> getHeaderFields()
    {
        return headerFields;
    }

    public String getContentType()
    {
        return contentType;
    }
}
