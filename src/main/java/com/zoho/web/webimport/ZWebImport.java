/*
 * Fetches one URL through the supplied ZWebURLConnection and either saves the body to a checked
 * file or hands back the open stream. Both fetch paths decode the optional payload JSON, choose
 * POST or GET, and map the connection's exceptions onto ZWebConnectorError codes. Only the file
 * path also records the status code and response headers. It then passes the stream through
 * ZWebFileUtil's type detection, write and validation. checkNextPagePathForPagination is a
 * separate static check that a saved file yields a next-page link.
 */
package com.zoho.web.webimport;

import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.parameter.ZWebPayload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZWebImport 
{
    private static final Logger LOGGER = Logger.getLogger(ZWebImport.class.getName());
    private final String url;
    private final String outputFileName;
    private final String fileType;
    private final String filePath;
    private final String payloadDetails;
    private final Long maxSize;
    private final ZWebURLConnection connectionObject;
    private final int skipTopRows;
    /**
     * Set only by downloadFile and null until then; getInputStreamFromURL leaves it unchanged.
     */
    private Map<String, List<String>> responseHeaders;
    /**
     * Not final: a payload overwrites it with POST, and the change stays in place for later calls
     * on the same object.
     */
    private String urlMethod;
    private final boolean skipHostNameVerification;
    private final boolean isStatusCodeNeeded;
    private final boolean allowEmptyFile;
    private final boolean isPropertyFile;
    /**
     * Stays 0 until downloadFile has read the connection's status code.
     */
    private int status_code;
    public ZWebImport(String url, String urlMethod, String outputFileName, String fileType, String filePath, String payloadDetails, Long maxSize, ZWebURLConnection connectionObject, int skipTopRows, boolean skipHostNameVerification, boolean isStatusCodeNeeded, boolean allowEmptyFile, boolean isPropertyFile) 
    {
        this.url = url;
        this.urlMethod = urlMethod;
        this.fileType = fileType;
        this.outputFileName = outputFileName;
        this.filePath = filePath;
        this.payloadDetails = payloadDetails;
        this.maxSize = maxSize;
        this.connectionObject = connectionObject;
        this.skipTopRows = skipTopRows;
        this.skipHostNameVerification = skipHostNameVerification;
        this.isStatusCodeNeeded = isStatusCodeNeeded;
        this.allowEmptyFile = allowEmptyFile;
        this.isPropertyFile = isPropertyFile;
    }
    
    /**
     * Reads the whole file as UTF-8 with line breaks removed and asks ZWebPaginationURLConnection
     * for the link at nextPagePath. It returns nothing and throws INVALID_NEXT_PAGE_URL_PATH when
     * the file type has no pagination number or no link is found. A null or empty path skips the
     * check.
     */
    public static void checkNextPagePathForPagination(File fileObj, String nextPagePath, String fileType) throws Exception
    {
        if(nextPagePath != null && !nextPagePath.isEmpty())
        {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileObj), StandardCharsets.UTF_8))) 
            {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) 
                {
                  sb.append(line);
                }
                Integer fileTypeNum = ZWebFileUtil.PAGINATION_FILE_TYPE_MAP.get(fileType);
                if (null == fileTypeNum) 
                {
                    throw new ZWebConnectorException(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH);
                }
                ZWebPaginationURLConnection urlConn = new ZWebPaginationURLConnection(fileTypeNum, nextPagePath);
                String nextPageURL = urlConn.getNextPageLink(sb);
                if(nextPageURL == null || nextPageURL.isEmpty())
                {
                    throw new ZWebConnectorException(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH);
                }
            }
        }
    }

    public int getStatusCode()
    {
        return status_code;
    }

    public Map<String, List<String>> getResponseHeaders()
    {
        return this.responseHeaders;
    }

    private File downloadDataFromURL() throws ZWebConnectorException
    {
        InputStream is = null;
        try
        {
            ZWebPayload payload = null;
            // The payload text must be JSON with an integer TYPE and a string VALUE. A malformed
            // one fails in JSONObject with an unchecked exception and ends as URL_UNKNOWN_ERROR in
            // the last catch.
            if(payloadDetails != null && !payloadDetails.isEmpty())
            {
                JSONObject payloadJson = new JSONObject(payloadDetails);
                payload = new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
            }
            urlMethod = (payload != null) ? "POST" : urlMethod;
            // 1 = POST, 0 = GET
            int method = ("POST".equals(urlMethod))? 1 : 0;
            is = connectionObject.getInputStream(url, method, maxSize, payload, skipHostNameVerification, isStatusCodeNeeded);
            is = connectionObject.checkAndGetCountingStream(is);
            // Status and headers are read after the stream is opened and kept for getStatusCode
            // and getResponseHeaders.
            status_code = connectionObject.getStatusCode();
            responseHeaders = connectionObject.getHeaderFields();
            // The server's content type decides the extension, and the configured fileType acts as
            // the path ending that may override it; for example, text/plain with fileType JSON
            // saves a .JSON file.
            String fileTypeExt = ZWebFileUtil.getFileTypeFromMIMEType(connectionObject.getContentType(), fileType);
            File storedFile = ZWebFileUtil.getFileName(url, is, outputFileName, fileTypeExt, filePath, skipTopRows, isPropertyFile);            
            // Validation runs on the finished file, so an empty or oversized download is rejected
            // only after it has been written.
            ZWebFileUtil.checkTempFileValidation(storedFile, maxSize, url, allowEmptyFile);
            return storedFile;
        }
        catch (MalformedURLException mex)
        {
            // The specific IOException subclasses are caught ahead of IOException; any other
            // IOException becomes URL_THROW_500_ERROR.
            throw new ZWebConnectorException(ZWebConnectorError.INVALID_URL, null, mex, url);
        }
        catch (UnknownHostException e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.UNKNOWN_HOST, null, e, url);
        }
        catch (FileNotFoundException e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.RESOURCE_NOT_FOUND, null, e, url);
        }
        catch (SocketTimeoutException e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT, null, e, url);
        }
        catch (IOException e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.URL_THROW_500_ERROR, null, e, url);
        }
        catch (ZWebConnectorException ze)
        {
            // Errors already mapped, including those from ZWebFileUtil, pass through unchanged
            // instead of becoming URL_UNKNOWN_ERROR.
            throw ze;
        }
        catch (Exception e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.URL_UNKNOWN_ERROR, null, e, url);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    // Runs on every path, including after a failure while writing or validating.
                    is.close();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
        }
    }

    /**
     * Makes the same request with the same error mapping as the file path, but returns the open
     * counting stream, which the caller must close. The status code and headers are not recorded.
     */
    public InputStream getInputStreamFromURL() throws ZWebConnectorException
    {
        try
        {
            ZWebPayload payload = null;
            if(payloadDetails != null && !payloadDetails.isEmpty())
            {
                JSONObject payloadJson = new JSONObject(payloadDetails);
                payload = new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
            }
            urlMethod = (payload != null) ? "POST" : urlMethod;
            // 1 = POST, 0 = GET
            int method = ("POST".equals(urlMethod))? 1 : 0;
            InputStream is = connectionObject.getInputStream(url, method, maxSize, payload, skipHostNameVerification, isStatusCodeNeeded);
            return connectionObject.checkAndGetCountingStream(is);
        }
        catch (MalformedURLException mex)
        {
            throw new ZWebConnectorException(ZWebConnectorError.INVALID_URL, null, mex, url);
        }
        catch (UnknownHostException e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.UNKNOWN_HOST, null, e, url);
        }
        catch (FileNotFoundException e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.RESOURCE_NOT_FOUND, null, e, url);
        }
        catch (SocketTimeoutException e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT, null, e, url);
        }
        catch (IOException e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.URL_THROW_500_ERROR, null, e, url);
        }
        catch (ZWebConnectorException ze)
        {
            throw ze;
        }
        catch (Exception e)
        {
            throw new ZWebConnectorException(ZWebConnectorError.URL_UNKNOWN_ERROR, null, e, url);
        }
    }

    /**
     * Each call makes a new request and writes a new file with a fresh counter suffix.
     */
    public File downloadFile() throws ZWebConnectorException 
    {
        return downloadDataFromURL();
    }
}
