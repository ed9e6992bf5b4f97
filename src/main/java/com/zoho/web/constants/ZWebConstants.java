package com.zoho.web.constants;

public class ZWebConstants
{
    /**
     * File extensions by file type: 0 CSV, 1 JSON, 2 XML (the numbers of
     * ZWebFileUtil.PAGINATION_FILE_TYPE_MAP).
     */
    public static final String[] FILE_EXT = {".CSV", ".JSON", ".XML"};
}
