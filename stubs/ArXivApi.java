/*
 * A small replacement for the arXiv API (export.arxiv.org), which can't be reached here. It reads entries
 * ARXIV-ID<TAB>COMMENT from a file and serves GET /api/query?search_query=co:"PHRASE"&start=S&max_results=M
 * as an Atom feed of the entries whose comment holds PHRASE (ignoring case), from S, at most M.
 * Start: java stubs/ArXivApi.java PORT ENTRIES.tsv
 * Clients reach it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ArXivApi {
    private final static Pattern COMMENT_QUERY = Pattern.compile("co:\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String[]> entries = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8).stream()
                .filter(line -> line.contains("\t"))
                .map(line -> line.split("\t", 2))
                .collect(Collectors.toList());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/query", exchange -> query(exchange, entries));
        server.start();
        System.out.println("arXiv API replacement listening on 127.0.0.1:" + port + " with " + entries.size() + " entries");
    }

    private static void query(HttpExchange exchange, List<String[]> entries) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = parameter.split("=", 2);
            parameters.put(pair[0], pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        Matcher phrase = COMMENT_QUERY.matcher(parameters.getOrDefault("search_query", ""));
        if (!phrase.find()) {
            System.out.println("GET " + exchange.getRequestURI() + " -> 400");
            answer(exchange, 400, "search_query must be co:\"PHRASE\"");
            return;
        }
        List<String[]> matching = entries.stream()
                .filter(entry -> entry[1].toLowerCase().contains(phrase.group(1).toLowerCase()))
                .collect(Collectors.toList());
        int start = Integer.parseInt(parameters.getOrDefault("start", "0"));
        int maxResults = Integer.parseInt(parameters.getOrDefault("max_results", "10"));

        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\""
                + " xmlns:arxiv=\"http://arxiv.org/schemas/atom\">\n"
                + "  <opensearch:totalResults>" + matching.size() + "</opensearch:totalResults>\n"
                + "  <opensearch:startIndex>" + start + "</opensearch:startIndex>\n"
                + "  <opensearch:itemsPerPage>" + maxResults + "</opensearch:itemsPerPage>\n");
        List<String[]> page = matching.subList(Math.min(start, matching.size()), Math.min(start + maxResults, matching.size()));
        for (String[] entry : page) {
            // Entries carry only an id and a comment, and the id has no version suffix; real arXiv
            // API entries also hold a title, summary, authors, dates and links, and their ids end
            // in a version such as v1.
            feed.append("  <entry>\n    <id>http://arxiv.org/abs/").append(escape(entry[0])).append("</id>\n")
                    .append("    <arxiv:comment>").append(escape(entry[1])).append("</arxiv:comment>\n  </entry>\n");
        }
        feed.append("</feed>\n");
        System.out.println("GET " + exchange.getRequestURI() + " -> " + page.size() + " of " + matching.size() + " entries");
        answer(exchange, 200, feed.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/atom+xml;charset=UTF-8" : "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
