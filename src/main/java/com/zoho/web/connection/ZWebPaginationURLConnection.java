/*
 * Downloads data from a paginated HTTP source one page at a time, writing each page to its own
 * temporary file. The type field picks one of three paging schemes: 0 sends a page number, 1 sends
 * offset and limit values, and 2 reads the next page's URL out of each downloaded JSON or XML
 * body. A caller runs initPagination once, then loops on hasNextPage and downloadNextRawPage, and
 * each successful download ends with nextPage moving the position forward. getURLConnection builds
 * each request's query string, headers and body from the parameters, auth details and current
 * paging state. Paging state lives in mutable fields shared by all these methods rather than being
 * passed between calls.
 */
package com.zoho.web.connection;

import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.JSONQueryObject;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ZWebPaginationURLConnection extends ZWebURLConnection
{
    private static final Logger LOGGER = Logger.getLogger(ZWebPaginationURLConnection.class.getName());
    /**
     * Paging scheme, fixed by the constructor used: 0 page number, 1 offset and limit, 2 next-page
     * link read from the response.
     */
    private final int type;
    /**
     * Response format: 0 is CSV, 1 JSON, 2 XML; it also indexes ZWebConstants.FILE_EXT for the
     * temp file extension, and only 1 and 2 can yield a next-page link.
     */
    private final int fileType;
    private String pageParamName;
    private String offsetParamName;
    /**
     * Offset sent on the current type 1 request; it starts at startValue and grows by
     * limitParamValue on each nextPage, e.g. start 0 and limit 100 give 0, 100, 200.
     */
    private int offsetParamValue;
    private String limitParamName;
    private int limitParamValue;
    /**
     * Path into the response used by type 2: a JSONQueryObject query for JSON, an XPath expression
     * for XML.
     */
    private String nextPageURLPath;
    /**
     * First page number for type 0 (sent as startValue + reqIndex) and first offset for type 1.
     */
    private int startValue;
    /**
     * Number of requests planned for types 0 and 1; building the request whose reqIndex reaches
     * reqCount - 1 clears hasNextPage. Type 2 does not consult it.
     */
    private final int reqCount;
    /**
     * Zero-based index of the page being requested; only nextPage and initPagination change it.
     */
    private int reqIndex;
    /**
     * Whether another page is expected; cleared by getURLConnection for types 0 and 1 and by
     * downloadNextRawPage for type 2 when no link is found.
     */
    private Boolean hasNextPage;
    /**
     * Link pulled from the last type 2 page; used as the fetch URL for every page after the first.
     */
    private String nextPageURL;
    /**
     * Hard cap on requests: nextPage and hasNextPage throw PAGINATION_REQ_COUNT_EXCEED once
     * reqIndex reaches it.
     */
    private final int maxReqCount;

    // State fields for the page-by-page download API
    private String currentUrl;
    /**
     * Method, size limit and payload given to initPagination, reused unchanged in every page's
     * getInputStream call.
     */
    private int currentMethod;
    private long currentMaxSize;
    private ZWebPayload currentPayload;
    // Time at which initPagination() was called; used for the importTotalTime budget.
    private long paginationStartTime;
    // Set to false when the most recently downloaded page was 0 bytes.
    // Causes hasNextPage() to return false so pagination stops.
    private boolean lastResponseNonEmpty = true;

    /**
     * Builds a type 2 instance that passes nothing to the superclass, with hasNextPage false and
     * both request counts at 0; getNextPageLink works on it, but nextPage does nothing while
     * hasNextPage stays false.
     */
    public ZWebPaginationURLConnection(int fileType, String nextPageURLPath)
    {
        this.type = 2;
        this.fileType = fileType;
        this.nextPageURLPath = nextPageURLPath;
        this.reqIndex = 0;
        this.hasNextPage = false;
        this.maxReqCount = 0;
        this.reqCount = 0;
    }

    /**
     * Page-number paging (type 0): request i sends pageParamName=startValue+i, reqCount requests
     * in all, e.g. startValue 1 and reqCount 3 give pages 1, 2 and 3.
     */
    public ZWebPaginationURLConnection(Boolean useWrapper, int timeout, ZWebURLParameter[] parameters, ZWebAuthentication authDetails, int fileType, String pageParamName, int startValue, int reqCount, int maxReqCount, long importTotalTime, long lastSyncedTime)
    {
        super(useWrapper, parameters, timeout, authDetails, importTotalTime, lastSyncedTime);
        this.type = 0;
        this.fileType = fileType;
        this.pageParamName = pageParamName;
        this.reqIndex = 0;
        this.startValue = startValue;
        this.reqCount = reqCount;
        this.hasNextPage = true;
        this.maxReqCount = maxReqCount;
    }

    /**
     * Offset paging (type 1): each request sends both offsetParamName and limitParamName, the
     * offset starting at startValue and rising by limitParamValue per page.
     */
    public ZWebPaginationURLConnection(Boolean useWrapper, int timeout, ZWebURLParameter[] parameters, ZWebAuthentication authDetails, int fileType, String offsetParamName, String limitParamName, int limitParamValue, int startValue, int reqCount, int maxReqCount, long importTotalTime, long lastSyncedTime)
    {
        super(useWrapper, parameters, timeout, authDetails, importTotalTime, lastSyncedTime);
        this.type = 1;
        this.fileType = fileType;
        this.offsetParamName = offsetParamName;
        this.limitParamName = limitParamName;
        this.limitParamValue = limitParamValue;
        this.startValue = startValue;
        this.offsetParamValue = startValue;
        this.reqIndex = 0;
        this.reqCount = reqCount;
        this.hasNextPage = true;
        this.maxReqCount = maxReqCount;
    }

    /**
     * Link paging (type 2): the first page uses the URL given to initPagination, later ones the
     * link found at nextPageURLPath. Here parameters comes before timeout, unlike the other two
     * full constructors.
     */
    public ZWebPaginationURLConnection(Boolean useWrapper, ZWebURLParameter[] parameters, int timeout, ZWebAuthentication authDetails, int fileType, String nextPageURLPath, int reqCount, int maxReqCount, long importTotalTime, long lastSyncedTime)
    {
        super(useWrapper, parameters, timeout, authDetails, importTotalTime, lastSyncedTime);
        this.type = 2;
        this.fileType = fileType;
        this.nextPageURLPath = nextPageURLPath;
        this.reqCount = reqCount;
        this.hasNextPage = true;
        this.maxReqCount = maxReqCount;
    }

    /**
     * Builds the name from prefix, ZWebFileUtil's counter and the request index (passed in as
     * reqCount), and takes the extension from FILE_EXT by fileType.
     */
    private static File getFileObj(String prefix, int reqCount, int fileType, String filePath) throws IOException
    {
        String compFileName = prefix + "_" + ZWebFileUtil.getCounter() + "_" + reqCount + "_";
        return ZWebFileUtil.createTempFile(compFileName, ZWebConstants.FILE_EXT[fileType], filePath);
    }

    /**
     * JSON bodies go through getNextPageLinkFromJSON and XML bodies through an XPath lookup; CSV
     * (fileType 0) never gets a link, so it returns null. A result that is null, blank or the text
     * "null" also means no next page.
     */
    public String getNextPageLink(StringBuilder data)
    {
        try
        {
            String nextPageURL = null;
            if (fileType == 1)
            {
                nextPageURL = getNextPageLinkFromJSON(new JSONQueryObject(data.toString()), nextPageURLPath);
            }
            else if (fileType == 2)
            {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // The response comes from a remote source; keep external entities and DTDs out.
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                docFactory.setXIncludeAware(false);
                docFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(new InputSource(new StringReader(data.toString())));
                nextPageURL = getNextPageLinkFromXML(doc, nextPageURLPath);
            }
            if (nextPageURL == null || nextPageURL.trim().equalsIgnoreCase("null") || nextPageURL.trim().isEmpty())
            {
                return null;
            }
            // Only a check: the URL and URI constructors throw on malformed text, which lands in
            // the catch below and yields null, ending paging.
            new URL(nextPageURL).toURI();
            return nextPageURL;
        }
        catch (Exception ex)
        {
            // Every failure returns null; it is logged SEVERE on the first request, where no link
            // was ever found, and INFO on later ones, where a missing link is treated as the end
            // of the data.
            if (this.reqIndex == 0)
            {
                LOGGER.log(Level.SEVERE, "Exception Occurred when geting the next page URL \n\nStackTrace : ", ex);
                return null;
            }
            LOGGER.log(Level.INFO, "Unable to get the next page URL. Seems like no more pages.\n\nStackTrace : ", ex);
            return null;
        }
    }

    /**
     * Runs the query path against the parsed JSON and returns the found value as text, or null
     * when nothing is at the path. A JSONException returns null, logged SEVERE on the first
     * request and INFO later; an Error is logged and rethrown.
     */
    private String getNextPageLinkFromJSON(JSONQueryObject data, String path)
    {
        String nextPageURL = null;
        try
        {
            Object pathData = data.query(path);
            if (pathData != null)
            {
                nextPageURL = pathData.toString();
            }
            return nextPageURL;
        }
        catch (Error er)
        {
            LOGGER.log(Level.SEVERE, "Error in JSON Pagination next page path", er);
            throw er;
        }
        catch (JSONException e)
        {
            if (reqIndex != 0)
            {
                LOGGER.log(Level.INFO, "Unable to get the next page URL. Seems like no more pages.");
            }
            else
            {
                LOGGER.log(Level.SEVERE, "Error in JSON Pagination next page path", e);
            }
            return null;
        }
    }

    /**
     * Evaluates path as an XPath expression for a single node; the first match is copied into a
     * new empty Document and its text content returned, so an element holding only a URL gives
     * that URL. No match gives null, and XPath or parser exceptions go back to getNextPageLink,
     * which logs them and returns null.
     */
    private String getNextPageLinkFromXML(Document data, String path) throws XPathExpressionException, ParserConfigurationException
    {
        String nextPageURL = null;
        try
        {
            XPath xPath = XPathFactory.newInstance().newXPath();
            Node pathData = (Node) xPath.compile(path).evaluate(data, XPathConstants.NODE);
            if (pathData != null)
            {
                Document resultData = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                nextPageURL = resultData.importNode(pathData, true).getTextContent();
            }
            return nextPageURL;
        }
        catch (Error e)
        {
            LOGGER.log(Level.INFO, "Error in Getting next page path in XML.\n\nStackTrace : ", e);
            throw e;
        }
    }

    /**
     * Runs after a page is downloaded, but only while hasNextPage is true, so the last page leaves
     * reqIndex unchanged. It throws once the incremented index reaches maxReqCount: with
     * maxReqCount 5 the step from 4 to 5 throws. Type 1 moves the offset by one limit; type 2
     * hands the link just read to authDetails.setURL before the next request.
     */
    protected void nextPage() throws ZWebConnectorException
    {
        if (hasNextPage)
        {
            reqIndex += 1;
            if (reqIndex >= maxReqCount)
            {
                throw new ZWebConnectorException(ZWebConnectorError.PAGINATION_REQ_COUNT_EXCEED);
            }
            if (type == 1)
            {
                offsetParamValue += limitParamValue;
            }
            if (type == 2 && authDetails != null)
            {
                authDetails.setURL(this.nextPageURL);
            }
        }
    }

    /**
     * Initializes pagination state for page-by-page downloads.
     * Must be called once before using hasNextPage() / downloadNextRawPage().
     *
     * @param url            API URL
     * @param method         HTTP method: 0=GET, 1=POST
     * @param maxFileSize    Max file size guard (bytes)
     * @param payload        POST payload (may be null)
     */
    public void initPagination(String url, int method, long maxFileSize, ZWebPayload payload)
    {
        this.currentUrl = url;
        this.currentMethod = method;
        this.currentMaxSize = maxFileSize;
        this.currentPayload = payload;
        // Resets all paging state, so the same instance can start again from page 0 with the URL
        // given here.
        this.reqIndex = 0;
        this.hasNextPage = true;
        this.nextPageURL = null;
        this.lastResponseNonEmpty = true;
        // Start the time budget clock.
        this.paginationStartTime = System.currentTimeMillis();
        // Type 1 also rewinds the offset; types 0 and 2 take their position from reqIndex and
        // nextPageURL, reset above.
        if (type == 1)
        {
            this.offsetParamValue = startValue;
        }
    }

    /**
     * Returns true if another page can be fetched, false if pagination is complete.
     * Throws ZWebConnectorException if the max request count is exceeded.
     *
     * The importTotalTime check fires regardless of hasNextPage so that any
     * pagination type respects the time budget.
     *
     * @return true if another page is available to fetch
     * @throws ZWebConnectorException if the max request count is exceeded
     */
    public boolean hasNextPage() throws ZWebConnectorException
    {
        // Always check the time budget first, regardless of pagination type.
        if (importTotalTime > 0 && (System.currentTimeMillis() - paginationStartTime) >= importTotalTime)
        {
            // An importTotalTime of 0 or less turns the budget off; with 60000, a call made 60 s
            // after initPagination returns false even if pages remain.
            LOGGER.log(Level.INFO, "Pagination time budget exhausted. importTotalTime: {0}ms", importTotalTime);
            return false;
        }

        // Stop pagination if the last downloaded page returned 0 bytes.
        if (!lastResponseNonEmpty)
        {
            return false;
        }

        // Checked after the two stop conditions, so those end paging quietly instead of throwing;
        // with maxReqCount 0, as the first constructor sets, the first call throws.
        if (reqIndex >= maxReqCount)
        {
            throw new ZWebConnectorException(ZWebConnectorError.PAGINATION_REQ_COUNT_EXCEED);
        }
        // For types 0 and 1 this was cleared while the last planned request was built, for type 2
        // when the last body held no link.
        return hasNextPage;
    }

    /**
     * Downloads the next page from source into an isolated temporary raw file.
     * Manages all pagination state internally: initial URL for page 0,
     * next URL for subsequent pages, offset increment for OFFSET type.
     *
     * Caller is responsible for calling initPagination() before the first call.
     *
     * @return the downloaded raw temp file, or null if the response was empty
     * @throws Exception on download failure
     */
    public File downloadNextRawPage() throws Exception
    {
        InputStream is = null;
        FileInputStream fis = null;
        File fileObj = null;
        // Becomes true only just before the file is returned; the finally block deletes the temp
        // file on every other exit.
        boolean pageReturned = false;

        try
        {
            // Determine which URL to fetch this page
            String fetchUrl;
            // Type 2 pages after the first use the link saved from the previous body; page 0 and
            // all type 0 and 1 pages reuse currentUrl, their paging values being added as query
            // parameters by getURLConnection.
            if (type == 2 && reqIndex > 0)
            {
                fetchUrl = this.nextPageURL;
            }
            else
            {
                fetchUrl = this.currentUrl;
            }

            // A random UUID plus nanoTime prefix, with reqIndex in the name, gives each page its
            // own file.
            fileObj = getFileObj(UUID.randomUUID() + "_" + System.nanoTime() + "_", reqIndex, fileType, this.filePath);
            is = getInputStream(fetchUrl, this.currentMethod, this.currentMaxSize, this.currentPayload, false, false);

            // Any fileType other than 0 or 1 is written as XML.
            String fileTypeStr = fileType == 0 ? "CSV" : (fileType == 1 ? "JSON" : "XML");
            ZWebFileUtil.writeInputStream(is, fileObj, fileTypeStr, 0, false);

            // If the downloaded file is 0 bytes, stop pagination.
            if (fileObj.length() == 0)
            {
                // Returns before nextPage, so reqIndex stays put, and the cleared flag makes the
                // next hasNextPage call return false.
                lastResponseNonEmpty = false;
                if (!fileObj.delete())
                {
                    LOGGER.log(Level.FINE, "Unable to delete empty response file for Request Index {0}", reqIndex);
                }
                LOGGER.log(Level.INFO, "Empty response at Request Index {0}. Ending pagination.", reqIndex);
                return null;
            }

            // Non-empty response — reset the flag.
            lastResponseNonEmpty = true;

            // For LINK type: extract the next-page URL from the downloaded file content
            if (type == 2)
            {
                // The whole page is read back into memory as UTF-8 text, one char at a time,
                // because the link lookup needs the complete JSON or XML document.
                fis = new FileInputStream(fileObj);
                Reader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);
                StringBuilder sb = new StringBuilder();
                int ch;
                while ((ch = reader.read()) != -1)
                {
                    sb.append((char) ch);
                }
                this.nextPageURL = getNextPageLink(sb);
                // No link ends paging; nextPage below then leaves reqIndex and the auth URL alone.
                if (this.nextPageURL == null || this.nextPageURL.isEmpty())
                {
                    hasNextPage = false;
                }
            }

            // Runs after the link is stored, so for type 2 authDetails receives the URL of the
            // page about to be fetched. If it throws for the request cap, the page just written is
            // deleted in finally and the exception reaches the caller unchanged.
            nextPage();  // advances reqIndex, offset, nextPageURL for auth

            LOGGER.log(Level.INFO, "Downloaded raw page for Request Index {0} Successfully", reqIndex);
            pageReturned = true;
            return fileObj;
        }
        catch (MalformedURLException mex)
        {
            // Each failure is logged with its request index and mapped to a ZWebConnectorError;
            // the narrower IOException subclasses must stay above the general IOException catch or
            // they would be unreachable.
            LOGGER.log(Level.SEVERE, "Exception in Request Number: " + reqIndex + " And Stack Trace : ", mex);
            throw new ZWebConnectorException(ZWebConnectorError.INVALID_URL);
        }
        catch (UnknownHostException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in Request Number: " + reqIndex + " And Stack Trace : ", e);
            throw new ZWebConnectorException(ZWebConnectorError.URL_COMMUNICATION_FAILURE_UNKNOWNHOST);
        }
        catch (FileNotFoundException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in Request Number: " + reqIndex + " And Stack Trace : ", e);
            throw new ZWebConnectorException(ZWebConnectorError.RESOURCE_NOT_FOUND);
        }
        catch (SocketTimeoutException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in Request Number: " + reqIndex + " And Stack Trace : ", e);
            throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT);
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in Request Number: " + reqIndex + " And Stack Trace : ", e);
            // Any other I/O failure, including one while creating the temp file, is reported as
            // URL_THROW_500_ERROR.
            throw new ZWebConnectorException(ZWebConnectorError.URL_THROW_500_ERROR);
        }
        catch (ZWebConnectorException ze)
        {
            // Already mapped errors, such as the request cap from nextPage, pass through without
            // being wrapped.
            throw ze;
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in Request Number: " + reqIndex + " And Stack Trace : ", ex);
            // Anything else is wrapped in a plain Exception with the original as its cause.
            throw new Exception(ex);
        }
        finally
        {
            // Each stream is closed in its own try, so a failing close cannot stop the other from
            // closing; close errors are only logged.
            if (is != null)
            {
                try { is.close(); } catch (Exception e) { LOGGER.log(Level.SEVERE, "Stack Trace : ", e); }
            }
            if (fis != null)
            {
                try { fis.close(); } catch (Exception e) { LOGGER.log(Level.SEVERE, "Stack Trace : ", e); }
            }
            // A page that failed after its file was written is not handed out, so its file goes too.
            if (!pageReturned && fileObj != null)
            {
                fileObj.delete();
            }
        }
    }

    /**
     * Collects query parameters and headers from the parameter list, lets authDetails add its
     * values, appends this type's paging values, then places them in the URL or body according to
     * useWrapper, method and payload. For types 0 and 1, building the last planned request is also
     * what clears hasNextPage.
     */
    @Override
    public URLConnection getURLConnection(String url, int method, Long maxSize, ZWebPayload payload, boolean skipHostNameVerification) throws Exception
    {
        StringBuilder queryParams = new StringBuilder();
        HashMap<String, String> headers = new HashMap<>();
        OutputStream iOut = null;

        if (payload != null)
        {
            // Put first, so a header parameter of the same name added later replaces it in the
            // map.
            headers.put("Content-Type", payload.contentType);
        }
        if (parameters != null)
        {
            for (ZWebURLParameter parameter : parameters)
            {
                // Resolve time-based dynamic placeholders on the first page only.
                if (reqIndex == 0)
                {
                    // Resolved values overwrite parameterValue in place, so later pages send the
                    // same time as page 0 instead of re-reading the already formatted text as a
                    // pattern.
                    switch (parameter.dynamicType)
                    {
                        case 1:
                        case 2:
                        case 3:
                        {
                            // Current time: the parameterValue stores either the
                            // sentinel "MILLI" (epoch ms) or a SimpleDateFormat pattern.
                            String curFmt = parameter.parameterValue;
                            // "MILLI" becomes the epoch milliseconds as digits, while a pattern
                            // such as yyyy-MM-dd becomes the current date in that form, in the
                            // JVM's default time zone.
                            parameter.parameterValue = curFmt.equals("MILLI")
                                ? Long.toString(System.currentTimeMillis())
                                : new SimpleDateFormat(curFmt).format(new Date());
                            break;
                        }
                        case 4:
                        case 5:
                        case 6:
                            // lastSyncedTime is a boxed Long, and both null and 0 mean no earlier
                            // sync. The break leaves only the switch, so the resolved value is
                            // still added below; the continue further down skips to the next
                            // parameter of the for loop.
                            if (lastSyncedTime != null && lastSyncedTime != 0)
                            {
                                // Last sync time: same sentinel-or-pattern logic as current time.
                                String lsFmt = parameter.parameterValue;
                                parameter.parameterValue = lsFmt.equals("MILLI")
                                    ? Long.toString(lastSyncedTime)
                                    : new SimpleDateFormat(lsFmt).format(new Date(lastSyncedTime));
                                break;
                            }
                            // No last sync time yet: leave this parameter out of the request.
                            continue;
                        // Any other dynamicType keeps its stored value.
                        default:
                            break;
                    }
                }
                else if (parameter.dynamicType >= 4 && parameter.dynamicType <= 6 && (lastSyncedTime == null || lastSyncedTime == 0))
                {
                    // Still no last sync time: the parameter stays out of every later page too.
                    continue;
                }
                // Type 0 parameters join the query string and type 1 go into headers; a parameter
                // of any other type is not sent.
                if (parameter.type == 0)
                {
                    // An ampersand goes only between entries, so the query never starts with one.
                    queryParams.append(queryParams.length() == 0 ? "" : "&");
                    queryParams.append(parameter.getParameterAsString());
                }
                else if (parameter.type == 1)
                {
                    headers.put(parameter.parameterName, parameter.parameterValue);
                }
            }
        }
        if (authDetails != null)
        {
            // Receives the headers and query built from the parameters, before any paging values
            // are appended.
            authDetails.setAuthInfo(headers, queryParams);
        }

        if (type == 0)
        {
            // With reqCount 3, the request at index 2 is the last; a reqCount of 0 or 1 makes the
            // first request the last.
            if (reqIndex >= (reqCount - 1))
            {
                hasNextPage = false;
            }
            queryParams.append(queryParams.length() == 0 ? "" : "&");
            // E.g. startValue 1 at reqIndex 2 sends pageParamName=3.
            queryParams.append(pageParamName).append("=").append(startValue + reqIndex);
        }
        else if (type == 1)
        {
            queryParams.append(queryParams.length() == 0 ? "" : "&");
            // E.g. offset 200 and limit 100 append offsetParamName=200&limitParamName=100.
            queryParams.append(offsetParamName).append("=").append(offsetParamValue).append("&").append(limitParamName).append("=").append(limitParamValue);
            if (reqIndex >= (reqCount - 1))
            {
                hasNextPage = false;
            }
        }

        // Taken from the incoming url, so the query is added after ? when it has none yet and
        // after & when it already has one.
        String urlWithSeparator = url.contains("?") ? url.concat("&") : url.concat("?");

        if (useWrapper)
        {
            String bodyData = null;
            // Through the wrapper the query goes in the URL for GET and for any request with a
            // payload; a POST without payload sends the query string as its body instead.
            if ((method == 0 || payload != null) && queryParams.length() != 0)
            {
                url = urlWithSeparator.concat(queryParams.toString());
            }
            if (method == 1)
            {
                if (payload != null)
                {
                    bodyData = payload.payloadValue;
                }
                else if (queryParams.length() != 0)
                {
                    bodyData = queryParams.toString();
                }
            }
            // method 1 is passed as POST and every other value as GET.
            return openThroughWrapper(url, method == 1 ? "POST" : "GET", headers, bodyData);
        }
        else
        {
            // Without the wrapper a payload always makes the request a POST with the query in the
            // URL, whatever method says; the payload is sent as UTF-8 bytes.
            if (payload != null)
            {
                if (queryParams.length() != 0)
                {
                    url = urlWithSeparator.concat(queryParams.toString());
                }
                URLConnection conn = new URL(url).openConnection();
                byte[] paramBytes = payload.payloadValue.getBytes(StandardCharsets.UTF_8);
                ((HttpURLConnection) conn).setRequestMethod("POST");
                // Method and headers are set before getOutputStream, which connects;
                // HttpURLConnection rejects both changes once connected. The cast fails with
                // ClassCastException for a non-HTTP URL.
                ZWebURLParameter.setHeaders(conn, headers);
                try
                {
                    conn.setDoOutput(true);
                    iOut = conn.getOutputStream();
                    iOut.write(paramBytes);
                    iOut.flush();
                }
                finally
                {
                    // Closed in finally so the body stream is released even if writing fails;
                    // close errors are only logged.
                    if (iOut != null)
                    {
                        try
                        {
                            iOut.close();
                        }
                        catch (Exception e)
                        {
                            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                }
                return conn;
            }
            else if (method == 1 && queryParams.length() != 0)
            {
                // A POST without payload sends the query string as the body, not in the URL.
                URLConnection conn = new URL(url).openConnection();
                byte[] paramBytes = queryParams.toString().getBytes(StandardCharsets.UTF_8);
                ((HttpURLConnection) conn).setRequestMethod("POST");
                ZWebURLParameter.setHeaders(conn, headers);
                try
                {
                    conn.setDoOutput(true);
                    iOut = conn.getOutputStream();
                    iOut.write(paramBytes);
                    iOut.flush();
                }
                finally
                {
                    if (iOut != null)
                    {
                        try
                        {
                            iOut.close();
                        }
                        catch (Exception e)
                        {
                            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                }
                return conn;
            }
            else if (method == 0 && queryParams.length() != 0)
            {
                // GET carries the query in the URL.
                url = urlWithSeparator.concat(queryParams.toString());
            }

            // Reached for GET, and for a POST with neither payload nor query; no method is set, so
            // HttpURLConnection's default, GET, applies.
            URLConnection conn = new URL(url).openConnection();
            ZWebURLParameter.setHeaders(conn, headers);
            return conn;
        }
    }
}
