/*
 * A plain stand-in for the HyPlag back end, which can't be had here. It serves what the batch client calls,
 * with Basic auth, and keeps the documents it is sent in memory:
 *   POST /indexing?external_id=..&scopes=0   multipart part "multipartFile": 201 with the new document id
 *   POST /detection?external_id=..&resultTimeout=600   JSON with algorithmIds, scopes, selectedDocumentIds and
 *        sourceDocumentId: 201 with a new result id, 404 for an unknown document, 400 without algorithms
 * Start: java stubs/HyplagBackend.java PORT USER PASSWORD
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HyplagBackend {
    private final static Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private final static Pattern FILE_PART = Pattern.compile("name=\"multipartFile\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n");
    private final static Pattern ALGORITHM_IDS = Pattern.compile("\"algorithmIds\"\\s*:\\s*\\[([^\\]]*)\\]");
    private final static Pattern SOURCE_DOCUMENT_ID = Pattern.compile("\"sourceDocumentId\"\\s*:\\s*(\\d+)");
    private final static Map<Long, byte[]> DOCUMENTS = new ConcurrentHashMap<>();
    private final static AtomicLong NEXT_DOCUMENT_ID = new AtomicLong(1);
    private final static AtomicLong NEXT_RESULT_ID = new AtomicLong(1);

    interface Handler {
        Answer handle(HttpExchange exchange, String body);
    }

    record Answer(int status, String text) {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String authorization = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.US_ASCII));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/indexing", exchange -> serve(exchange, authorization, HyplagBackend::index));
        server.createContext("/detection", exchange -> serve(exchange, authorization, HyplagBackend::detect));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("HyPlag back-end stand-in listening on http://127.0.0.1:" + port);
    }

    private static void serve(HttpExchange exchange, String authorization, Handler handler) throws IOException {
        // ISO-8859-1 keeps every byte of the body as one char
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Answer answer;
        if (!exchange.getRequestMethod().equals("POST")) {
            answer = new Answer(405, "only POST is served");
        } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer = new Answer(401, "wrong username or password");
        } else {
            answer = handler.handle(exchange, body);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer.status() + " " + answer.text());
        byte[] text = answer.text().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(answer.status(), text.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }

    private static Answer index(HttpExchange exchange, String body) {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        Matcher part = FILE_PART.matcher(body);
        if (!boundary.find() || !part.find()) {
            return new Answer(400, "no part multipartFile");
        }
        int end = body.indexOf("\r\n--" + boundary.group(1), part.end());
        if (end <= part.end()) {
            return new Answer(400, "part multipartFile is empty");
        }
        long id = NEXT_DOCUMENT_ID.getAndIncrement();
        DOCUMENTS.put(id, body.substring(part.end(), end).getBytes(StandardCharsets.ISO_8859_1));
        return new Answer(201, String.valueOf(id));
    }

    private static Answer detect(HttpExchange exchange, String body) {
        Matcher algorithms = ALGORITHM_IDS.matcher(body);
        Matcher document = SOURCE_DOCUMENT_ID.matcher(body);
        if (!algorithms.find() || !document.find() || !body.contains("\"scopes\"") || !body.contains("\"selectedDocumentIds\"")) {
            return new Answer(400, "algorithmIds, scopes, selectedDocumentIds and sourceDocumentId are needed");
        }
        if (algorithms.group(1).isBlank()) {
            return new Answer(400, "no algorithmIds");
        }
        if (!DOCUMENTS.containsKey(Long.valueOf(document.group(1)))) {
            return new Answer(404, "document " + document.group(1) + " not found");
        }
        return new Answer(201, String.valueOf(NEXT_RESULT_ID.getAndIncrement()));
    }
}
