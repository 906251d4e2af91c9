/*
 * Writes a tab-separated entry file, starts ArXivApi on a free port with it, and routes the test
 * JVM's HTTP traffic to that server through proxy properties while getIds runs. The proxy
 * properties are cleared and the server destroyed in finally. The lines getIds writes are then
 * read from /tmp/arxiv.txt and checked for count and content.
 */
package org.lanririo.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanririo.StandIn;

/**
 * Runs getIds() against the arXiv API replacement in stubs/, reached through the JVM's proxy settings.
 */
class ArXivQueryTest {

    @Test
    void getIdsWritesEveryMatchingEntryOverTwoPages(@TempDir Path tmp) throws Exception {
        List<String> entries = new ArrayList<>();
        // i runs from 10000 to 10200, giving 201 matching entries; with math/0101002 and
        // 1502.00001, whose comment also contains "text overlap", 203 match, while 1502.00002 must
        // be left out.
        for (int i = 10000; i < 10201; i++) {
            entries.add("1501." + i + "\t10 pages, text overlap with arXiv:1406.5678");
        }
        entries.add("math/0101002\tText Overlap with  math/0101001");
        entries.add("1502.00001\tsubstantial text overlap with an earlier paper");
        entries.add("1502.00002\t12 pages, 3 figures");
        Files.write(tmp.resolve("entries.tsv"), entries);
        int port = StandIn.freePort();
        Process api = StandIn.start(tmp.resolve("api.log"), port, "stubs/ArXivApi.java", tmp.resolve("entries.tsv").toString());
        // These properties affect the whole test JVM, which is why they are removed in finally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            new ArXivQuery().getIds();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            api.destroy();
        }

        // getIds writes to the fixed path /tmp/arxiv.txt rather than the temp directory.
        List<String> lines = Files.readAllLines(Paths.get("/tmp/arxiv.txt"));
        assertEquals(203, lines.size());
        // The expected lines show the comment lowercased with runs of spaces collapsed, and the
        // cited id taken out of it, or "no Id" when the comment names none.
        assertTrue(lines.contains("1501.10200\t1406.5678\t10 pages, text overlap with arxiv:1406.5678"), lines.get(200));
        assertTrue(lines.contains("math/0101002\tmath/0101001\ttext overlap with math/0101001"), lines.get(201));
        assertTrue(lines.contains("1502.00001\tno Id\tsubstantial text overlap with an earlier paper"), lines.get(202));
    }
}
