package com.zoho.web.authentication;

import java.util.Map;

/**
 * Supplied by the library's caller: adds its credentials to each request.
 */
public interface ZWebAuthentication
{
    /**
     * Adds the authentication headers and query parameters of one request.
     */
    void setAuthInfo(Map<String, String> headers, StringBuilder queryParams);

    /**
     * Told the next page's URL before it is requested during link pagination.
     */
    void setURL(String url);
}
