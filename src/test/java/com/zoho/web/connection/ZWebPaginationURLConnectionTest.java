/*
 * Runs ZWebPaginationURLConnection against TestServer through initPagination followed by a loop of
 * hasNextPage and downloadNextRawPage, and collects the text of each page file. The /items route
 * echoes each request's query, so a page's content shows exactly which page parameters were sent.
 * The tests cover page-number, offset-limit and next-link pagination, the request-count and time
 * limits, an empty first page, last-sync parameters and the security wrapper.
 */
package com.zoho.web.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.web.TestAuth;
import com.zoho.web.TestServer;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZWebPaginationURLConnectionTest
{
    private final TestServer server = new TestServer();

    ZWebPaginationURLConnectionTest() throws Exception
    {
        // Each page's body is the query it was asked with.
        server.route("/items", 200, "application/json", request -> String.valueOf(request.query()).getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop()
    {
        server.close();
    }

    private List<String> downloadAll(ZWebPaginationURLConnection connection, String path, ZWebPayload payload) throws Exception
    {
        List<String> bodies = new ArrayList<>();
        // The method argument is 1 when a payload is given and 0 otherwise; ZWebURLConnection
        // treats these numbers as POST and GET.
        connection.initPagination(server.url(path), payload == null ? 0 : 1, 100_000, payload);
        while (connection.hasNextPage())
        {
            File page = connection.downloadNextRawPage();
            // trim() strips surrounding whitespace, so only the echoed query is compared.
            bodies.add(Files.readString(page.toPath()).trim());
        }
        return bodies;
    }

    @Test
    void pageNumberPaginationAsksForEachPage() throws Exception
    {
        ZWebPaginationURLConnection connection = new ZWebPaginationURLConnection(false, 1000, null, null, 1, "page", 1, 3, 10, 0, 0);
        // The expected bodies show one request for each page number from 1 through 3. Each query
        // holds only page=N, because no parameters or authentication are set.
        assertEquals(List.of("page=1", "page=2", "page=3"), downloadAll(connection, "/items", null));
        assertFalse(connection.hasNextPage());
    }

    @Test
    void offsetLimitPaginationMovesTheOffset() throws Exception
    {
        ZWebPaginationURLConnection connection = new ZWebPaginationURLConnection(false, 1000, null, null, 1, "offset", "limit", 2, 0, 3, 10, 0, 0);
        // The offset moves by the limit of 2 starting from 0, giving 0, 2 and 4 over three
        // requests. Each request sends offset and limit together.
        assertEquals(List.of("offset=0&limit=2", "offset=2&limit=2", "offset=4&limit=2"), downloadAll(connection, "/items", null));
    }

    @Test
    void nextPageLinkIsFollowedInJSONAndXML() throws Exception
    {
        // The first JSON page names /j2 at /paging/next, and the null at that path on /j2 ends the
        // pagination after two pages.
        server.route("/j1", 200, "application/json", "{\"paging\":{\"next\":\"" + server.url("/j2") + "\"}}");
        server.route("/j2", 200, "application/json", "{\"paging\":{\"next\":null}}");
        TestAuth auth = new TestAuth();
        ZWebPaginationURLConnection json = new ZWebPaginationURLConnection(false, null, 1000, auth, 1, "/paging/next", 0, 10, 0, 0);
        assertEquals(2, downloadAll(json, "/j1", null).size());
        // The authentication is told only the link that was followed, not the first URL given to
        // initPagination.
        assertEquals(List.of(server.url("/j2")), auth.urls);
        // Link pages carry no page parameter, so the last request's query holds only the token
        // that TestAuth adds.
        assertEquals("token=t1", server.last().query());

        server.route("/x1", 200, "application/xml", "<response><next>" + server.url("/x2") + "</next></response>");
        // The empty <response/> has no next element, so the XML pagination ends after its second
        // page, and that page is stored as it was sent.
        server.route("/x2", 200, "application/xml", "<response/>");
        ZWebPaginationURLConnection xml = new ZWebPaginationURLConnection(false, null, 1000, null, 2, "/response/next", 0, 10, 0, 0);
        List<String> pages = downloadAll(xml, "/x1", null);
        assertEquals(2, pages.size());
        assertEquals("<response/>", pages.get(1));
    }

    @Test
    void paginationStopsAtItsLimits() throws Exception
    {
        ZWebPaginationURLConnection capped = new ZWebPaginationURLConnection(false, 1000, null, null, 1, "page", 1, 5, 2, 0, 0);
        // Five pages are asked for, but this connection's request limit is smaller. The loop
        // therefore ends with PAGINATION_REQ_COUNT_EXCEED, not with the last page.
        ZWebConnectorException exceeded = assertThrows(ZWebConnectorException.class, () -> downloadAll(capped, "/items", null));
        assertEquals(ZWebConnectorError.PAGINATION_REQ_COUNT_EXCEED, exceeded.getError());

        server.route("/empty", 200, "application/json", "");
        ZWebPaginationURLConnection empty = new ZWebPaginationURLConnection(false, 1000, null, null, 1, "page", 1, 5, 10, 0, 0);
        empty.initPagination(server.url("/empty"), 0, 100_000, null);
        // An empty first body yields no page file (null) and ends the pagination, even though more
        // page numbers remain.
        assertNull(empty.downloadNextRawPage());
        assertFalse(empty.hasNextPage());

        // This connection differs from the one above only in its tenth argument, 1. After a 20 ms
        // sleep hasNextPage is false before any page is fetched, so this argument bounds how long
        // pagination may run.
        ZWebPaginationURLConnection timed = new ZWebPaginationURLConnection(false, 1000, null, null, 1, "page", 1, 5, 10, 1, 0);
        timed.initPagination(server.url("/items"), 0, 100_000, null);
        Thread.sleep(20);
        assertFalse(timed.hasNextPage());
    }

    @Test
    void lastSyncParameterStaysOutOfEveryPageBeforeTheFirstSync() throws Exception
    {
        // Dynamic type 4 takes the last sync time. When none is recorded, the parameter is left
        // out, so every page's query is just page=N.
        ZWebURLParameter[] parameters = {new ZWebURLParameter("since", "MILLI", 0, 4)};
        ZWebPaginationURLConnection connection = new ZWebPaginationURLConnection(false, 1000, parameters, null, 1, "page", 1, 2, 10, 0, 0);
        assertEquals(List.of("page=1", "page=2"), downloadAll(connection, "/items", null));
    }

    @Test
    void wrapperSendsQueryHeadersAndPayload(@TempDir Path folder) throws Exception
    {
        ZWebURLParameter[] parameters = {new ZWebURLParameter("q", "v", 0, 0), new ZWebURLParameter("X-Key", "k1", 1, 0)};
        // The first argument, true, sends the request through the wrapper; query parameter q and
        // header X-Key must still reach the server.
        new ZWebImport(server.url("/items"), "GET", "out", "JSON", folder.toString(), null, null, new ZWebURLConnection(true, parameters, 1000, null, 0, 0), 0, false, false, true, false).downloadFile();
        assertEquals("q=v", server.last().query());
        assertEquals("k1", server.last().headers().getFirst("X-Key"));

        // Payload details with TYPE 2 become an XML body, posted with application/xml even though
        // GET was given as the method.
        new ZWebImport(server.url("/items"), "GET", "out", "JSON", folder.toString(), "{\"TYPE\":2,\"VALUE\":\"<a>1</a>\"}", null, new ZWebURLConnection(true, null, 1000, null, 0, 0), 0, false, false, true, false).downloadFile();
        assertEquals("POST", server.last().method());
        assertEquals("<a>1</a>", server.last().body());
        assertEquals("application/xml", server.last().headers().getFirst("Content-Type"));

        ZWebPaginationURLConnection paged = new ZWebPaginationURLConnection(true, 1000, parameters, null, 1, "page", 1, 2, 10, 0, 0);
        // The payload is sent as the body while the query stays in the URL, and the page parameter
        // is appended after the configured q=v.
        assertEquals(List.of("q=v&page=1", "q=v&page=2"), downloadAll(paged, "/items", new ZWebPayload(1, "{}")));
        assertEquals("{}", server.last().body());
        assertEquals("k1", server.last().headers().getFirst("X-Key"));
    }
}
