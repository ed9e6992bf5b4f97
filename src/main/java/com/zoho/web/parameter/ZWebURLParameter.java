/*
 * Holds one request parameter for ZWebURLConnection, which reads type and dynamicType to choose
 * between query and header and to resolve time values. For the query it builds a new plain
 * parameter from the resolved value and takes that parameter's encoded form. Headers are gathered
 * in a map and applied with one of the two setHeaders overloads.
 */
package com.zoho.web.parameter;

import com.zoho.security.api.wrapper.URLWrapper;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ZWebURLParameter
{
    public final String parameterName;
    /**
     * For a dynamic parameter, "MILLI" or a SimpleDateFormat pattern until the value is resolved.
     */
    public String parameterValue;
    /**
     * 0 query parameter, 1 header.
     */
    public final int type;
    /**
     * 0 plain value, 1-3 current time, 4-6 last sync time.
     */
    public final int dynamicType;

    public ZWebURLParameter(String parameterName, String parameterValue, int type, int dynamicType)
    {
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
        this.type = type;
        this.dynamicType = dynamicType;
    }

    public String getParameterAsString()
    {
        // Name and value are form-encoded in UTF-8, so a space becomes '+': the value "x y" goes
        // out as q=x+y, which ZWebImportTest expects.
        return URLEncoder.encode(parameterName, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(parameterValue, StandardCharsets.UTF_8);
    }

    public static void setHeaders(URLConnection conn, Map<String, String> headers)
    {
        for (Map.Entry<String, String> header : headers.entrySet())
        {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * Does the same as the overload above, but for the security wrapper, which the connection uses
     * when its wrapper flag is set.
     */
    public static void setHeaders(URLWrapper urlWrapper, Map<String, String> headers)
    {
        for (Map.Entry<String, String> header : headers.entrySet())
        {
            urlWrapper.setRequestProperty(header.getKey(), header.getValue());
        }
    }
}
