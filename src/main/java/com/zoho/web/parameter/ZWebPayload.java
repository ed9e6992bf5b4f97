package com.zoho.web.parameter;

public class ZWebPayload
{
    /**
     * Content types by payload type: 0 form data, 1 JSON, 2 XML.
     */
    private static final String[] CONTENT_TYPES = {"application/x-www-form-urlencoded", "application/json", "application/xml"};
    public final String contentType;
    public final String payloadValue;

    public ZWebPayload(int type, String value)
    {
        this.contentType = CONTENT_TYPES[type];
        this.payloadValue = value;
    }
}
