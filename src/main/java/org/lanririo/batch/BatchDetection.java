/*
 * Runs a detection request for each document number in a configured range, spreading the requests
 * over a fixed thread pool. runDetection reads the options, builds one quoted algorithm list and
 * one set of Basic-auth headers, and then submits one task per document number. Each task calls
 * executeDetection, which builds a JSON body from two string fragments, posts it, and returns the
 * response body on 201 or 202, otherwise null. The tasks add their elapsed time to averageTime and
 * increment counter, both shared across threads. printOutput logs averages and an estimated
 * remaining time through BatchImporter helpers, once for every 100 finished tasks and once at the
 * end.
 */
package org.lanririo.batch;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.lanririo.util.JavaUtilLogFormatter;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class BatchDetection {
    private final static Logger LOGGER = Logger.getLogger("BatchDetection");
    /**
     * Upper bound for waiting on the pool after shutdown. The return value of awaitTermination is
     * not checked, so the final summary is logged either way.
     */
    private final static long AWAIT_TERMINATION_TIMEOUT_HOURS = 24;
    /**
     * Opening of the JSON request body. executeDetection appends the quoted algorithm list, then
     * DETECTION_CONFIG_2, then the document number and a closing brace.
     */
    private final static String DETECTION_CONFIG_1 = "{\n" +
            "\"algorithmIds\": [\n";
    /**
     * Closes the algorithm array, fixes the scopes, leaves selectedDocumentIds empty, and ends
     * with the key whose value is the document number appended in executeDetection.
     */
    private final static String DETECTION_CONFIG_2 = "\n" +
            "],\n" +
            "\"scopes\": [\n" +
            "\"user:batch\",\"0\"\n" +
            "],\n" +
            "\"selectedDocumentIds\": [\n" +
            "],\n" +
            "\"sourceDocumentId\": ";

    /**
     * Sum of the per-document detection times in milliseconds, despite the name. printOutput
     * divides it by the count to get the average.
     */
    private AtomicLong averageTime = new AtomicLong(0);
    /**
     * Number of finished tasks, successful or not. It drives the progress output every 100 tasks.
     */
    private AtomicLong counter = new AtomicLong(0);

    /**
     * Blocks until every submitted task has ended or the timeout has passed.
     */
    void runDetection(CommandLine cmd, String user, String password, RestTemplate restTemplate) {
        long startTime = System.currentTimeMillis();

        // Parse arguments
        final long startDocumentNr = Long.parseLong(cmd.getOptionValue("next", "1"));
        // The end number is inclusive.
        final long endDocumentNr = Long.parseLong(cmd.getOptionValue("end", BatchMain.DEFAULT_END));
        // The pool size is also passed to printOutput, where it divides the remaining-time
        // estimate.
        int threads = Integer.parseInt(cmd.getOptionValue("parallel", BatchMain.DEFAULT_NUMBER_OF_THREADS));
        String logPath = cmd.getOptionValue("logfile", null);
        String algorithmsValue = cmd.getOptionValue("algorithms", null);

        // With a log file set, the logger writes only to that file and no longer to the parent
        // handlers.
        if (logPath != null) {
            try {
                FileHandler fh = new FileHandler(logPath);
                fh.setFormatter(new JavaUtilLogFormatter());
                LOGGER.addHandler(fh);
                LOGGER.setUseParentHandlers(false);
            } catch (SecurityException | IOException e) {
                System.err.println("Logging Setup failed");
                e.printStackTrace();
                System.exit(-1);
            }
        }

        // Without algorithms the process exits before sending any request.
        if (algorithmsValue == null) {
            System.err.println("Mandatory 'algorithms' parameter not set");
            System.exit(-2);
        }

        // Quotes each comma-separated name so the list can sit inside a JSON array. For example,
        // "a,b" becomes "a","b" with each name in double quotes.
        final String algorithms = Arrays.stream(algorithmsValue
                .split(","))
                .map(alg -> "\"" + alg + "\"")
                .collect(Collectors.joining(","));

        final HttpHeaders headers = BatchImporter.createHeaders(user, password);

        // Both ends are inclusive: start 1 and end 250 give 250 documents.
        long totalCount = endDocumentNr-startDocumentNr+1;
        final ExecutorService executor = Executors.newFixedThreadPool(threads);
        for (long documentCounter = startDocumentNr; documentCounter <= endDocumentNr; documentCounter++) {
            // Copies the loop variable into a per-iteration local so the anonymous task can
            // capture it.
            long currentDocumentNr = documentCounter;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    LOGGER.info("Starting new thread for document: " + currentDocumentNr + ": " + this.toString());
                    long timeDetection = System.currentTimeMillis();

                    // Do detection
                    String responseDetection = executeDetection(cmd, currentDocumentNr, algorithms, headers, restTemplate);

                    timeDetection = System.currentTimeMillis() - timeDetection;
                    // Time is added even when detection failed, so the average includes failed
                    // requests.
                    averageTime.addAndGet(timeDetection);
                    if (responseDetection != null) {
                        LOGGER.info("Document " + currentDocumentNr + " (" + timeDetection + " ms): " + responseDetection);
                    } else {
                        LOGGER.warning("Document " + currentDocumentNr + " could not be used for detection");
                    }

                    // incrementAndGet hands each task a distinct value, so only the task that
                    // reaches a multiple of 100 reports. counter.get() may already be higher by
                    // the time it prints.
                    if (counter.incrementAndGet() % 100 == 0) {
                        printOutput(counter.get(), totalCount, System.currentTimeMillis() - startTime, threads);
                    }
                }
            });
        }

        // Wait for all requests to finish
        try {
            // shutdown lets queued tasks run to completion but accepts no new ones.
            executor.shutdown();
            executor.awaitTermination(AWAIT_TERMINATION_TIMEOUT_HOURS, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "interruption of execution for detection", e);
        }

        // Reports totalCount as the finished count, whatever the outcome of each document.
        printOutput(totalCount, totalCount, System.currentTimeMillis() - startTime, threads);
    }

    /**
     * Example: 200 documents done with averageTime 400000 give a document average of 2000 ms. The
     * runtime average is wall time divided by count, and it is lower than the document average
     * when threads overlap.
     */
    private void printOutput(long currentCount, long totalCount, long currentRuntime, int threads) {
        LOGGER.info("=================================================\n" +
                "Current Count:" + currentCount + "\n" +
                "Document Average:" + ((currentCount == 0) ? 0 : (averageTime.get() / currentCount)) + " ms\n" +
                "Runtime Avg: " + ((currentCount == 0) ? 0 : (currentRuntime / currentCount)) + " ms\n" +
                "Runtime Now: " + BatchImporter.toStringFormat(currentRuntime) +
                "Runtime Remainung: " + BatchImporter.calculateRemainingTime(currentCount, totalCount, threads, currentRuntime));
    }


    /**
     * Returns the result ID, or null after a parse failure, a status other than 201 or 202, an
     * HTTP error, or an I/O failure.
     */
    private String executeDetection(CommandLine cmd, Long documentId, String algorithms, HttpHeaders headers, RestTemplate restTemplate) {
        // The user ID fills the {userId} placeholder of the URI template through the uri variables
        // of exchange.
        String userId = cmd.getOptionValue("userId", BatchMain.DEFAULT_EXTERNAL_USER_ID);

        final String uri = serviceUrl(cmd.getOptionValue("server", BatchMain.DEFAULT_SERVER_ADDR));
        // Example: for algorithms "a" and document 7 this yields algorithmIds ["a"], the fixed
        // scopes, an empty selectedDocumentIds, and sourceDocumentId 7.
        String configuration = DETECTION_CONFIG_1 + algorithms + DETECTION_CONFIG_2 + documentId + "\n}";

        JSONObject body;
        try {
            // Parsing also validates the assembled text. An algorithm name that breaks the JSON
            // makes this return null for every document.
            body = (JSONObject) new JSONParser().parse(configuration);
        } catch (ParseException e) {
            LOGGER.log(Level.SEVERE, "json parser exception: " + e.getMessage(), e);
            return null;
        }

        final HttpEntity<JSONObject> request = new HttpEntity(body, headers);

        try {
            final ResponseEntity<String> stringResponseEntity = restTemplate.exchange(uri, HttpMethod.POST, request, String.class, userId);

            final HttpStatus responseStatus = stringResponseEntity.getStatusCode();
            // Only 201 and 202 count as success, so other 2xx statuses are logged as failures.
            // With RestTemplate's default error handler, 4xx and 5xx responses arrive as the
            // exceptions caught below.
            if (responseStatus == HttpStatus.CREATED || responseStatus == HttpStatus.ACCEPTED) {
                String resultId = stringResponseEntity.getBody();
                LOGGER.info("Detection process successful for ID: " + documentId + " with algorithms: " + algorithms + " Result ID: " + resultId);
                return resultId;
            } else {
                LOGGER.warning("Failed ID: " + documentId + " Response: " + stringResponseEntity.getBody());
            }
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            LOGGER.warning("Failed ID: "+documentId+" Response: " + e.getResponseBodyAsString());
        } catch (ResourceAccessException e) {
            LOGGER.log(Level.SEVERE, "Failed ID: " + documentId + " Unknown Response, Message: " + e.getMessage(), e);
        }

        return null;
    }

    private static String serviceUrl(String serviceAdr) {
        // The server option is used as a prefix. resultTimeout is fixed at 600, and {userId} is
        // left for exchange to expand.
        return String.format("%s/detection?external_id={userId}&resultTimeout=600", serviceAdr);
    }
}
