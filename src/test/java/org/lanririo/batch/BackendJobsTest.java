/*
 * Each test gets its own back-end process on a new free port, started with USER and PASSWORD
 * before the test and destroyed after it. Tests call BatchImporter.runOnPath and
 * BatchDetection.runDetection directly, with a CommandLine built by BatchMain's own option parser
 * through reflection and a RestTemplate over Apache HttpClient. The importer's summary is read by
 * capturing System.out, while detection writes to a log file given with -l. The document folder
 * holds two uploadable files and one .txt file, all one level down.
 */
package org.lanririo.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.http.impl.client.HttpClientBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanririo.StandIn;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the indexing and detection jobs against the back-end stand-in in stubs/, started as its README starts it.
 */
class BackendJobsTest {
    /**
     * These must equal the credentials the back end is started with; a test passes another
     * password to make every upload fail.
     */
    private final static String USER = "alice";
    private final static String PASSWORD = "secret";

    /**
     * JUnit makes a new directory per test for the back-end log, the documents, the error folder
     * and the detection log.
     */
    @TempDir
    Path tmp;
    private Process backend;
    private String server;

    @BeforeEach
    void startBackend() throws Exception {
        int port = StandIn.freePort();
        // A fresh process per test keeps its document counter at 1, so the expected ids 1 and 2
        // hold whatever order the tests run in.
        backend = StandIn.start(tmp.resolve("backend.log"), port, "stubs/HyplagBackend.java", USER, PASSWORD);
        server = "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stopBackend() {
        backend.destroy();
    }

    @Test
    void indexingUploadsAcceptedFiles() throws Exception {
        Path docs = folderWithDocuments();

        String out = index(PASSWORD, "-m", "i", "-f", docs.toString(), "-s", server, "-t", "0");

        // a.tei and b.pdf are uploaded and get ids 1 and 2; c.txt is not counted, so the summary
        // reads 2 created and 0 failed.
        assertTrue(out.contains("Created: 1 "), out);
        assertTrue(out.contains("Created: 2 "), out);
        assertTrue(out.contains("Counter Created: 2\nCounter Failed: 0"), out);
    }

    @Test
    void indexingWithWrongPasswordCopiesFailedFilesToErrorFolder() throws Exception {
        Path docs = folderWithDocuments();
        Path errors = tmp.resolve("errors");

        // With the wrong password the back end answers 401 to both uploads, so both count as
        // failed and, because -e is given, both files are copied into the errors folder.
        String out = index("wrong", "-m", "i", "-f", docs.toString(), "-s", server, "-t", "0", "-e", errors.toString());

        assertTrue(out.contains("Counter Created: 0\nCounter Failed: 2"), out);
        assertEquals(2, errors.toFile().list().length);
    }

    @Test
    void indexingSummaryWaitsForUploadsLongerThanTwoMinutes() throws Exception {
        RestTemplate slowBackend = restTemplate();
        // Every request is held for 121 seconds, just past two minutes, before it is sent, so the
        // summary is only right if the importer waits for uploads that take that long.
        slowBackend.getInterceptors().add((request, body, execution) -> {
            try {
                Thread.sleep(121_000);
            } catch (InterruptedException e) {
                // The interceptor may only throw IOException, so the interruption is wrapped in
                // one.
                throw new IOException(e);
            }
            return execution.execute(request, body);
        });

        String out = index(PASSWORD, slowBackend, "-m", "i", "-f", folderWithDocuments().toString(), "-s", server, "-t", "0");

        assertTrue(out.contains("Counter Created: 2\nCounter Failed: 0"), out);
    }

    @Test
    void detectionOfIndexedDocumentsIsLoggedAsText() throws Exception {
        // Indexing first gives the back end documents 1 and 2; the assertions then expect two
        // results and a warning for document 3, which the back end answers with 404 because it was
        // never stored.
        index(PASSWORD, "-m", "i", "-f", folderWithDocuments().toString(), "-s", server, "-t", "0");
        Path log = tmp.resolve("detection.log");

        new BatchDetection().runDetection(commandLine("-m", "d", "-a", "A1,A2", "-n", "1", "-d", "3", "-s", server,
                "-l", log.toString()), USER, PASSWORD, restTemplate());

        String text = Files.readString(log);
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
        // the number of "Result ID: " occurrences even when the text ends with one.
        assertEquals(2, text.split("Result ID: ", -1).length - 1, text);
        assertTrue(text.contains("WARNING BatchDetection: Document 3 could not be used for detection"), text);
        assertTrue(text.contains("Current Count:3\n"), text);
    }

    private Path folderWithDocuments() throws IOException {
        // The files sit in docs/sub but docs is returned, so the importer must search subfolders
        // to find them.
        Path docs = Files.createDirectories(tmp.resolve("docs/sub"));
        Files.writeString(docs.resolve("a.tei"), "<TEI>a</TEI>");
        Files.writeString(docs.resolve("b.pdf"), "%PDF-1.4 b");
        Files.writeString(docs.resolve("c.txt"), "not indexed");
        return docs.getParent();
    }

    private String index(String password, String... args) throws Exception {
        return index(password, restTemplate(), args);
    }

    private String index(String password, RestTemplate restTemplate, String... args) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing stream on a byte buffer and restored in
        // finally, even when runOnPath throws, so later output still reaches the console.
        System.setOut(new PrintStream(out, true));
        try {
            new BatchImporter().runOnPath(commandLine(args), USER, password, restTemplate);
        } finally {
            System.setOut(console);
        }
        // Line separators become \n so the multi-line expectations match on any platform.
        return out.toString().replace(System.lineSeparator(), "\n");
    }

    static CommandLine commandLine(String... args) throws Exception {
        // createCommandLineOptions is called reflectively with setAccessible and a null receiver
        // (it is static), so tests parse arguments exactly as BatchMain does.
        Method create = BatchMain.class.getDeclaredMethod("createCommandLineOptions", Options.class, String[].class);
        create.setAccessible(true);
        return (CommandLine) create.invoke(null, new Options(), args);
    }

    static RestTemplate restTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        // The RestTemplate sends its requests through an Apache HttpClient instead of the JDK's
        // own connection factory.
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(HttpClientBuilder.create().build()));
        return restTemplate;
    }
}
