/*
 * Turns a downloaded byte stream into a UTF-8 text file on disk, then classifies and checks the
 * result. getFileName builds a unique name with getCounter and prepares the folder through
 * createTempFile. writeInputStream then peeks at the first four bytes through getCharacterSet, can
 * turn a properties stream into one JSON line, and copies the text line by line.
 * getFileTypeFromMIMEType picks the extension passed into that chain, and PAGINATION_FILE_TYPE_MAP
 * maps three of those names to numbers for pagination. checkTempFileValidation rejects a missing,
 * near-empty or oversized result.
 */
package com.zoho.web.webimport;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class ZWebFileUtil {
    
    /**
     * Keys are the upper-case type names that getFileTypeFromMIMEType returns. Only CSV, JSON and
     * XML have a number, so a lookup for any other type gives null.
     */
    public static final HashMap<String, Integer> PAGINATION_FILE_TYPE_MAP = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(ZWebFileUtil.class.getName());

    static {
        PAGINATION_FILE_TYPE_MAP.put("CSV", 0);
        PAGINATION_FILE_TYPE_MAP.put("JSON", 1);
        PAGINATION_FILE_TYPE_MAP.put("XML", 2);
    }

    private static final AtomicLong COUNTER = new AtomicLong(0);
    /**
     * Each call gets the next value through an atomic update, so concurrent callers get distinct
     * numbers. The remainder wraps the value to 0 after Long.MAX_VALUE - 1 instead of letting it
     * overflow to a negative.
     */
    public static long getCounter() {
        return COUNTER.updateAndGet(c -> (c + 1) % Long.MAX_VALUE);
    }

    /**
     * Creates the directory if it is missing but returns only a File handle named
     * filePath/filePrefix+fileType; the file itself is not created here. For example, ("data_7",
     * ".CSV", "/tmp/in") gives /tmp/in/data_7.CSV, so fileType must carry its own leading dot.
     */
    public static File createTempFile(String filePrefix, String fileType, String filePath) throws IOException {
        File folder = new File(filePath);
        // Explicitly check and create directory if needed
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IOException("Unable to create directory: " + folder.getAbsolutePath());
            }
        }
        // Ensure it's a directory, not a file
        if (!folder.isDirectory()) {
            throw new IOException("Invalid directory path: " + folder.getAbsolutePath());
        }
        return new File(filePath + "/" + filePrefix + fileType);
    }

    /**
     * Failures inside the copy are logged, not rethrown, so the caller gets whatever was written
     * and must check the file itself. An empty ZIP archive throws FILE_EMPTY before anything is written.
     */
    public static void writeInputStream(InputStream inputStream, File fileObj, String fileEnding, int skipTopRows, boolean isPropertyFile) throws IOException 
    {
        // A properties stream is parsed into key/value strings and replaced by its JSON object
        // text in UTF-8, so the copy below writes one JSON line. Key order follows JSONObject, not
        // the source.
        if (isPropertyFile) {
            Properties properties = new Properties();
            JSONObject jsonObject = new JSONObject();
            properties.load(inputStream);
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                try
                {
                    jsonObject.put(key, value);
                }
                catch(JSONException e)
                {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            inputStream = new ByteArrayInputStream(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        }

        BufferedReader input = null;
        BufferedWriter output = null;
        BufferedInputStream bis = null;
        try 
        {
            StringBuffer fileEncoding = new StringBuffer();
            // The first four bytes are only peeked: mark(4) and reset() return the stream to its
            // start, so the BOM and the data still reach the reader. A stream shorter than four
            // bytes leaves the other bytes zero, which matches no BOM and falls back to UTF-8.
            byte bomByte[] = new byte[4];
            bis = new BufferedInputStream(inputStream);
            bis.mark(4);
            bis.read(bomByte);
            getCharacterSet(bomByte, fileEncoding);
            if(fileEncoding.toString().isEmpty())
            {
                 fileEncoding.append("UTF-8");
            }
            bis.reset();
            // Signature of an empty ZIP archive
            if (bomByte[0] == 0x50 && bomByte[1] == 0x4B && bomByte[2] == 0x05 && bomByte[3] == 0x06) 
            {
                throw new ZWebConnectorException(ZWebConnectorError.FILE_EMPTY);
            }
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), StandardCharsets.UTF_8));
            // BOMInputStream drops the leading mark of each encoding that getCharacterSet knows, so
            // it is not copied into the output, which is always UTF-8.
            input = new BufferedReader(new InputStreamReader(new BOMInputStream(bis, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE), fileEncoding.toString()));
            String curLine;
            // Only a CSV whose file name contains SampleFile is cut short. First skipTopRows lines
            // are dropped, then lines are written while count <= 51 + skipTopRows; for example,
            // skipTopRows 2 skips 2 lines and writes up to 54.
            if(fileEnding.equals("CSV") && fileObj.getName().contains("SampleFile"))
            {
                if(skipTopRows != 0)
                {
                    for(int j = 0; j < skipTopRows; j++)
                    {
                        input.readLine();
                    }
                }
                int count = 0;
                while((curLine = input.readLine()) != null && (count <= 51 + skipTopRows))
                {
                    output.write(curLine + "\n");
                    count++;
                }
            }
            else
            {
                int count = 0;
                while ((curLine = input.readLine()) != null)
                {
                    // readLine strips the source line ending and each line gets \n, so CRLF input
                    // is written with LF endings.
                    output.write(curLine + "\n");
                    count++;
                    // Flush periodically to free buffer memory
                    if (count % 500 == 0)
                    {
                        output.flush();
                    }
                }
            }
            output.flush();
        } 
        catch (ZWebConnectorException ze)
        {
            // Rethrown so the empty-archive error reaches the caller instead of being logged by
            // the catch below.
            throw ze;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
        finally 
        {
            if (null != input) 
            {
                try
                {
                    input.close();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (null != output) 
            {
                try
                {
                    output.close();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (null != bis) 
            {
                try
                {
                    bis.close();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (null != inputStream) 
            {
                try
                {
                    inputStream.close();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
        }
    }
    
    /**
     * Appends the encoding named by a leading byte order mark, or nothing if none matches. The
     * negative values are the mark bytes as signed Java bytes, e.g. -2 is 0xFE. The FF FE 00 00
     * test must come before the two-byte FF FE test, or UTF-32LE input would be read as UTF-16LE.
     */
    public static void getCharacterSet(byte bomByte[], StringBuffer fileEncoding)
    {
        if (bomByte[0] == -2 && bomByte[1] == -1) {
            fileEncoding.append("UTF-16BE");
        } 
        else if (bomByte[0] == -1 && bomByte[1] == -2 && bomByte[2] == 0 && bomByte[3] == 0) {
            fileEncoding.append("UTF-32LE");
        } 
        else if (bomByte[0] == -1 && bomByte[1] == -2) {
            fileEncoding.append("UTF-16LE");
        } 
        else if (bomByte[0] == 0 && bomByte[1] == 0 && bomByte[2] == -2 && bomByte[3] == -1) {
            fileEncoding.append("UTF-32BE");
        } 
        else if (bomByte[0] == -17 && bomByte[1] == -69 && bomByte[2] == -65) {
            fileEncoding.append("UTF-8");
        }
    }

    /**
     * Names the file outputFileName_counter.fileEnding and writes the stream into it. A null url
     * stops before any directory or file is touched.
     */
    public static File getFileName(String url, InputStream inputStream, String outputFileName, String fileEnding, String filePath, int skipTopRows, boolean isPropertyFile) throws Exception
    {
        if(url == null)
        {
            throw new Exception("URL IS EMPTY");
        }
        File temp = ZWebFileUtil.createTempFile(outputFileName +"_"+ ZWebFileUtil.getCounter() , "." + fileEnding, filePath);
        writeInputStream(inputStream, temp, fileEnding, skipTopRows, isPropertyFile);
        return temp;
    }

    /**
     * Matching uses contains on the lower-cased type, so a value such as "text/csv; charset=utf-8"
     * still matches. For the three text types, the path ending wins when it is another of CSV,
     * JSON or XML, e.g. text/plain with ending json gives JSON. A null or unmatched MIME type
     * gives NONE.
     */
    public static String getFileTypeFromMIMEType(String mimeType, String fileEndingFromPath) 
    {
        if (mimeType == null) 
        {
            return "NONE";
        }
    
        String normalizedMimeType = mimeType.toLowerCase();
        String fileEnding = fileEndingFromPath != null ? fileEndingFromPath.toUpperCase() : null;
    
        // Handle CSV first
        if (normalizedMimeType.contains("text/csv") || normalizedMimeType.contains("text/plain")) 
        {
            if ("JSON".equals(fileEnding) || "XML".equals(fileEnding)) 
            {
                return fileEnding;
            }
            return "CSV";
        } 

        else if (normalizedMimeType.contains("application/json") || normalizedMimeType.contains("text/json")) 
        {
            if ("CSV".equals(fileEnding) || "XML".equals(fileEnding)) 
            {
                return fileEnding;
            }
            return "JSON";
        } 

        else if (normalizedMimeType.contains("application/xml") || normalizedMimeType.contains("text/xml")) 
        {
            if ("CSV".equals(fileEnding) || "JSON".equals(fileEnding)) 
            {
                return fileEnding;
            }
            return "XML";
        }
    
        if (normalizedMimeType.contains("application/vnd.ms-excel") || normalizedMimeType.contains("application/x-tika-ooxml")) {
            return "XLS";
        }

        if (normalizedMimeType.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            return "XLSX";
        }
    
        if (normalizedMimeType.contains("text/html") || normalizedMimeType.contains("application/html")) 
        {
            return "HTML";
        }
    
        if (normalizedMimeType.contains("application/x-sas-data")) 
        {
            return "SAS";
        }
    
        // A generic binary type becomes SPSS unless the path ending says AVRO or PARQUET.
        if (normalizedMimeType.contains("application/x-spss-sav") || normalizedMimeType.contains("application/octet-stream")) 
        {
            if ("AVRO".equals(fileEnding) || "PARQUET".equals(fileEnding)) 
            {
                return fileEnding;
            }
            return "SPSS";
        }
    
        return "NONE";
    }
    
    /**
     * Files under 5 bytes count as empty unless allowEmptyFile is set. maxSize is in bytes and is
     * reported in whole megabytes, e.g. 10485760 shows as 10; a null maxSize skips the size check.
     */
    public static void checkTempFileValidation(File tempFile, Long maxSize, String url, boolean allowEmptyFile)
    {
        if(tempFile == null) 
        {
            throw new ZWebConnectorException(ZWebConnectorError.EMPTY_FILE_NAME, null, null, null, url);
        }
        if(tempFile.length() < 5 && !allowEmptyFile)
        {
            throw new ZWebConnectorException(ZWebConnectorError.FILE_EMPTY, new Object[]{tempFile.length()},null, null, url);
        }
        if(maxSize != null && tempFile.length() > maxSize)
        {
            throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[] { maxSize / (1024 *  1024)}, null, new Object[] { null });
        }   
    }
}
