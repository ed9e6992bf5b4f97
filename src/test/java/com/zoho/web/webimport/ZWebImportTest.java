/*
 * Checks ZWebImport end to end against a TestServer and a temporary folder. downloadFile stores
 * the response as out_<digits> with the type's extension. The tests check the stored text, what
 * the server received, and the status and headers that are kept. They also check how HTTP and
 * network failures map to ZWebConnectorError values, the size and empty-file checks, dynamic
 * parameters, next-page path checks and the conversions applied while storing. webImport() fills
 * in the constructor's common arguments, so each test varies only the path, payload, size limit,
 * connection and the two flags.
 */
package com.zoho.web.webimport;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.web.TestAuth;
import com.zoho.web.TestServer;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.parameter.ZWebURLParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ZWebImportTest
{
    private final TestServer server = new TestServer();
    @TempDir
    Path folder;

    ZWebImportTest() throws Exception
    {
    }

    @AfterEach
    void stop()
    {
        server.close();
    }

    private ZWebImport webImport(String path, String payloadDetails, Long maxSize, ZWebURLConnection connection, boolean isStatusCodeNeeded, boolean allowEmptyFile)
    {
        // Only isStatusCodeNeeded and allowEmptyFile vary here; the other flags stay false and the
        // ninth argument stays 0.
        return new ZWebImport(server.url(path), "GET", "out", "CSV", folder.toString(), payloadDetails, maxSize, connection, 0, false, isStatusCodeNeeded, allowEmptyFile, false);
    }

    private static ZWebURLConnection plain()
    {
        // The 500 ms timeout keeps the slow-route test short, since that route's handler sleeps
        // for 3000 ms.
        return new ZWebURLConnection(false, null, 500, null, 0, 0);
    }

    private static ZWebConnectorError errorOf(Executable call)
    {
        // Returns the error kind of the expected ZWebConnectorException and fails the test if the
        // call throws nothing or throws another type.
        return assertThrows(ZWebConnectorException.class, call).getError();
    }

    @Test
    void downloadFileStoresBodyWithParametersAndAuth() throws Exception
    {
        server.route("/data", 200, "text/csv", "a,b\n1,2\n");
        ZWebURLParameter[] parameters = {new ZWebURLParameter("q", "x y", 0, 0), new ZWebURLParameter("X-Key", "k1", 1, 0)};
        ZWebImport webImport = webImport("/data", null, 1000L, new ZWebURLConnection(false, parameters, 1000, new TestAuth(), 0, 0), false, false);
        File file = webImport.downloadFile();
        // The stored name is the prefix out, an underscore, digits, and the CSV extension from
        // FILE_EXT.
        assertTrue(file.getName().matches("out_\\d+\\.CSV"), file.getName());
        assertEquals("a,b\n1,2\n", Files.readString(file.toPath()));
        TestServer.Request request = server.last();
        assertEquals("GET", request.method());
        // q=x+y comes from the encoded parameter, and token=t1 follows it because the
        // authentication runs after the parameters have been added.
        assertEquals("q=x+y&token=t1", request.query());
        assertEquals("k1", request.headers().getFirst("X-Key"));
        assertEquals("Bearer a1", request.headers().getFirst("Authorization"));
        assertEquals(200, webImport.getStatusCode());
        // JDK HttpServer sends header names with only the first letter upper-case, so the key to
        // look up is Content-type.
        assertEquals(List.of("text/csv"), webImport.getResponseHeaders().get("Content-type"));
    }

    @Test
    void payloadIsPostedWithItsContentType() throws Exception
    {
        server.route("/post", 200, "application/json", "{\"ok\":true}");
        // The payload details are a JSON object: TYPE 1 selects application/json, VALUE is the
        // body, and their presence turns the GET into a POST.
        File file = webImport("/post", "{\"TYPE\":1,\"VALUE\":\"{\\\"a\\\":1}\"}", null, plain(), false, false).downloadFile();
        // The stored file ends with a line break that the response lacked, so the expected text
        // ends in \n.
        assertEquals("{\"ok\":true}\n", Files.readString(file.toPath()));
        TestServer.Request request = server.last();
        assertEquals("POST", request.method());
        assertEquals("{\"a\":1}", request.body());
        assertEquals("application/json", request.headers().getFirst("Content-Type"));
    }

    @Test
    void inputStreamFromURLGivesTheBody() throws Exception
    {
        server.route("/data", 200, "text/csv", "a,b\n");
        // The caller owns the returned stream and closes it.
        try (InputStream in = webImport("/data", null, null, plain(), false, false).getInputStreamFromURL())
        {
            assertEquals("a,b\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void responseFailuresMapToConnectorErrors() throws Exception
    {
        server.route("/missing", 404, "text/plain", "not found");
        server.route("/fail", 500, "text/plain", "");
        server.route("/slow", 200, "text/csv", request ->
        {
            Thread.sleep(3000);
            return new byte[0];
        });
        // When the status is not asked for, a 404 ends in RESOURCE_NOT_FOUND and a 500 ends in
        // URL_THROW_500_ERROR.
        assertEquals(ZWebConnectorError.RESOURCE_NOT_FOUND, errorOf(() -> webImport("/missing", null, null, plain(), false, false).downloadFile()));
        assertEquals(ZWebConnectorError.URL_THROW_500_ERROR, errorOf(() -> webImport("/fail", null, null, plain(), false, false).downloadFile()));
        // The handler's 3000 ms sleep outlasts the 500 ms read timeout of plain(), which gives
        // URL_CONNECTION_TIMEOUT.
        assertEquals(ZWebConnectorError.URL_CONNECTION_TIMEOUT, errorOf(() -> webImport("/slow", null, null, plain(), false, false).downloadFile()));
        // Text that is not a URL fails as INVALID_URL.
        assertEquals(ZWebConnectorError.INVALID_URL, errorOf(() -> new ZWebImport("no url", "GET", "out", "CSV", folder.toString(), null, null, plain(), 0, false, false, false, false).downloadFile()));
        // Payload details that have a VALUE but no TYPE end in URL_UNKNOWN_ERROR.
        assertEquals(ZWebConnectorError.URL_UNKNOWN_ERROR, errorOf(() -> webImport("/missing", "{\"VALUE\":\"x\"}", null, plain(), false, false).downloadFile()));

        // With isStatusCodeNeeded set, a 404 does not throw: the error body is stored and the
        // status is kept, as getInputStream does.
        ZWebImport withStatus = webImport("/missing", null, null, plain(), true, false);
        assertEquals("not found\n", Files.readString(withStatus.downloadFile().toPath()));
        assertEquals(404, withStatus.getStatusCode());
    }

    @Test
    void storedFileIsCheckedForSize() throws Exception
    {
        server.route("/big", 200, "text/csv", "x".repeat(100_000));
        server.route("/tiny", 200, "text/csv", "ab");
        // A 1000-byte limit against a 100000-byte body gives FILE_EXCEEDS_SIZE_WEB, and the partly
        // written file remains in the folder.
        assertEquals(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, errorOf(() -> webImport("/big", null, 1000L, plain(), false, false).downloadFile()));
        // The counting stream ends the copy one byte past the limit (the stored line gets its "\n").
        assertEquals(1002, folder.toFile().listFiles()[0].length());
        // A two-byte body counts as an empty file unless allowEmptyFile is set, as the next line
        // shows.
        assertEquals(ZWebConnectorError.FILE_EMPTY, errorOf(() -> webImport("/tiny", null, null, plain(), false, false).downloadFile()));
        assertEquals("ab\n", Files.readString(webImport("/tiny", null, null, plain(), false, true).downloadFile().toPath()));
    }

    @Test
    void dynamicParametersAreResolved() throws Exception
    {
        server.route("/data", 200, "text/csv", "a,b\n1,2\n");
        // Types 1 and 2 take the current time, as epoch milliseconds and as a yyyy year; type 4
        // takes the last sync time.
        ZWebURLParameter[] parameters = {new ZWebURLParameter("now", "MILLI", 0, 1), new ZWebURLParameter("year", "yyyy", 0, 2), new ZWebURLParameter("since", "MILLI", 0, 4)};
        long before = System.currentTimeMillis();
        webImport("/data", null, null, new ZWebURLConnection(false, parameters, 1000, null, 0, 0), false, false).downloadFile();
        String[] query = server.last().query().split("&");
        // There are two entries, not three, because with a last sync time of 0 the since parameter
        // is left out.
        assertEquals(2, query.length);
        // The epoch value is taken at request time, so it is at least the time read before the
        // call.
        assertTrue(Long.parseLong(query[0].substring("now=".length())) >= before);
        assertEquals("year=" + Year.now(), query[1]);

        webImport("/data", null, null, new ZWebURLConnection(false, parameters, 1000, null, 0, 12345L), false, false).downloadFile();
        // With a last sync time of 12345 and the MILLI format, since is sent as that plain number
        // after the other parameters.
        assertTrue(server.last().query().endsWith("&since=12345"), server.last().query());
    }

    @Test
    void nextPagePathIsCheckedAgainstASampleFile() throws Exception
    {
        // The sample has a link at /paging/next and a value that is not a link at /paging/text, so
        // one file serves both the valid and the invalid paths.
        Path json = Files.writeString(folder.resolve("s.json"), "{\"paging\":{\"next\":\"https://api.test/items?page=2\",\"text\":\"no link\"}}");
        Path xml = Files.writeString(folder.resolve("s.xml"), "<response><next>https://api.test/items?page=2</next></response>");
        assertDoesNotThrow(() -> ZWebImport.checkNextPagePathForPagination(json.toFile(), "/paging/next", "JSON"));
        assertDoesNotThrow(() -> ZWebImport.checkNextPagePathForPagination(xml.toFile(), "/response/next", "XML"));
        // An empty path passes, even for a file that does not exist.
        assertDoesNotThrow(() -> ZWebImport.checkNextPagePathForPagination(new File("absent"), "", "JSON"));
        assertEquals(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH, errorOf(() -> ZWebImport.checkNextPagePathForPagination(json.toFile(), "/paging/last", "JSON")));
        // A value that is not a URL is rejected, just as a missing path is.
        assertEquals(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH, errorOf(() -> ZWebImport.checkNextPagePathForPagination(json.toFile(), "/paging/text", "JSON")));
        assertEquals(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH, errorOf(() -> ZWebImport.checkNextPagePathForPagination(xml.toFile(), "/response/none", "XML")));
        // A file type other than JSON or XML is rejected, even with a path that is valid for the
        // file.
        assertEquals(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH, errorOf(() -> ZWebImport.checkNextPagePathForPagination(json.toFile(), "/paging/next", "TXT")));
    }

    @Test
    void responsesAreConvertedWhenStored() throws Exception
    {
        server.route("/props", 200, "text/plain", "a=1\nb=two\n");
        // Setting the last flag to true with type JSON turns the key=value text into a JSON object
        // of its entries, with every value kept as a string.
        File props = new ZWebImport(server.url("/props"), "GET", "out", "JSON", folder.toString(), null, null, plain(), 0, false, false, false, true).downloadFile();
        JSONObject entries = new JSONObject(Files.readString(props.toPath()));
        assertEquals("1", entries.getString("a"));
        assertEquals("two", entries.getString("b"));

        ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
        // FF FE is the UTF-16 little-endian byte order mark; the stored file is expected in UTF-8
        // without it.
        utf16.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        utf16.write("a,b\n1,\u00e9\n".getBytes(StandardCharsets.UTF_16LE));
        server.route("/utf16", 200, "text/csv", request -> utf16.toByteArray());
        File converted = webImport("/utf16", null, null, plain(), false, false).downloadFile();
        assertEquals("a,b\n1,\u00e9\n", new String(Files.readAllBytes(converted.toPath()), StandardCharsets.UTF_8));

        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 100; i++)
        {
            rows.append("r").append(i).append("\r\n");
        }
        server.route("/rows", 200, "text/csv", rows.toString());
        // With the name SampleFile and 2 as the ninth argument, the stored sample is expected to
        // start at row r2 and to keep 54 of the 100 rows sent.
        File sample = new ZWebImport(server.url("/rows"), "GET", "SampleFile", "CSV", folder.toString(), null, null, plain(), 2, false, false, false, false).downloadFile();
        List<String> lines = Files.readAllLines(sample.toPath());
        assertEquals(54, lines.size());
        assertEquals("r2", lines.get(0));
    }

    @Test
    void contentTypeDecidesTheFileType()
    {
        // Parameters after the semicolon are ignored, and a CSV content type decides the result
        // even when the given type is null.
        assertEquals("CSV", ZWebFileUtil.getFileTypeFromMIMEType("text/csv; charset=utf-8", null));
        // text/plain gives no type of its own, so the given type is used, in upper case.
        assertEquals("JSON", ZWebFileUtil.getFileTypeFromMIMEType("text/plain", "json"));
        // A JSON or XML content type does not override the given type: the given XML here, and CSV
        // on the next line, come back unchanged.
        assertEquals("XML", ZWebFileUtil.getFileTypeFromMIMEType("application/json", "XML"));
        assertEquals("CSV", ZWebFileUtil.getFileTypeFromMIMEType("text/xml", "CSV"));
        // Octet-stream maps to SPSS unless PARQUET is asked for, and a null content type gives
        // NONE.
        assertEquals("SPSS", ZWebFileUtil.getFileTypeFromMIMEType("application/octet-stream", "CSV"));
        assertEquals("PARQUET", ZWebFileUtil.getFileTypeFromMIMEType("application/octet-stream", "parquet"));
        assertEquals("NONE", ZWebFileUtil.getFileTypeFromMIMEType(null, "CSV"));
    }
}
