/*
 * Serves the tests' HTTP requests from a JDK HttpServer on a free loopback port. route() stores a
 * status, a content type and a body function for one exact path. The single root handler records
 * each request before it looks up that route. The body function can read the request, so a page
 * can echo its own query. Tests read requests or last() to see what the client sent, and close()
 * stops the server and its thread pool.
 */
package com.zoho.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The web source of the tests: a JDK HttpServer on 127.0.0.1 that answers each path from its
 * route and records every request it gets.
 */
public final class TestServer implements AutoCloseable
{
    public record Request(String method, String path, String query, Headers headers, String body)
    {
    }

    public interface Body
    {
        byte[] of(Request request) throws Exception;
    }

    private record Route(int status, String contentType, Body body)
    {
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public TestServer() throws IOException
    {
        // Port 0 makes the system pick a free port, and url() reads that port back, so each test's
        // server gets its own port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange ->
        {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            // Paths are matched exactly, so each path that a test requests needs a route
            // beforehand.
            Route route = routes.get(request.path());
            byte[] body;
            try
            {
                body = route.body().of(request);
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", route.contentType());
            // For HttpServer, -1 means no response body, which an empty route needs; 0 would mean
            // a chunked body of unknown length.
            exchange.sendResponseHeaders(route.status(), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    public void route(String path, int status, String contentType, Body body)
    {
        routes.put(path, new Route(status, contentType, body));
    }

    public void route(String path, int status, String contentType, String body)
    {
        // Wraps fixed text as a body function that ignores the request and encodes the text as
        // UTF-8.
        route(path, status, contentType, request -> body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public Request last()
    {
        return requests.get(requests.size() - 1);
    }

    @Override
    public void close()
    {
        server.stop(0);
        // shutdownNow interrupts any handler that is still running, such as the sleeping slow
        // route in ZWebImportTest.
        executor.shutdownNow();
    }
}
