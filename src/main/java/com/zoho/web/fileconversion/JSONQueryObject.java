package com.zoho.web.fileconversion;

import org.json.JSONObject;

/**
 * A JSON object read from text; query(path) takes a JSON Pointer such as "/paging/next".
 */
public class JSONQueryObject extends JSONObject
{
    public JSONQueryObject(String source)
    {
        super(source);
    }
}
