/*
 * Uploads every file found under a directory to an indexing service, one multipart POST per file,
 * across a fixed thread pool. runOnPath lists the files recursively by extension, sorts them by
 * name, and submits one task per file. Each task checks the file ending and skips files until
 * counterFile reaches next. It then calls executeHttpPost, copies a failed file to an optional
 * error directory, and sleeps for the configured timeout. The counters and runtimeAvg are shared
 * by the tasks and read by printOutput, which prints totals, a success percentage and an estimated
 * remaining time. createHeaders, calculateRemainingTime and toStringFormat are static so that
 * BatchDetection can use them too.
 */
package org.lanririo.batch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.io.FileUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Base64Utils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

public class BatchImporter {
    private final static Logger LOGGER = Logger.getLogger("BatchIndexing");

    /**
     * Progress is printed whenever counterFile is a multiple of this value.
     */
    private static final int NUMBER_BETWEEN_PRINTOUT = 100;
    /**
     * Starts from the default list. runOnPath overwrites it from the extension option, and both
     * the directory listing and acceptedFileEnding read it.
     */
    private static String[] FILE_EXTENSIONS = BatchMain.DEFAULT_FILE_EXTENSION.split(",");

    /**
     * Counts accepted files, including those skipped before next. Its value numbers each file in
     * the output.
     */
    private AtomicLong counterFile = new AtomicLong(0);
    private AtomicLong counterCreated = new AtomicLong(0);
    private AtomicLong counterFailed = new AtomicLong(0);
    /**
     * Set once before any task starts. It is the denominator of the overall progress.
     */
    private long numberOfFiles = 0;
    /**
     * Despite the name, this is the sum of request times in milliseconds. printOutput divides it
     * by the processed count.
     */
    private long runtimeAvg = 0;
    /**
     * Set only when the log file handler was installed. Otherwise output goes to stdout alone.
     */
    private boolean logEnabled = false;
    /**
     * Pool size, also used to divide the remaining-time estimate.
     */
    private Integer threads;


    /**
     * Builds a Basic-auth header from "user:password", encoded as ASCII and then Base64. For
     * example, "a" and "b" give "Basic YTpi". The header is set in the initializer of an anonymous
     * HttpHeaders subclass.
     */
    static HttpHeaders createHeaders(final String username, final String password) {
        return new HttpHeaders() {{
            String auth = username + ":" + password;
            byte[] encodedAuth = Base64Utils.encode(auth.getBytes(Charset.forName("US-ASCII")));
            String authHeader = "Basic " + new String(encodedAuth);
            set("Authorization", authHeader);
        }};
    }

    /**
     * Recursively searches the given path for files and posts them to the indexing service via HTTP requests.
     */
    void runOnPath(CommandLine cmd, String user, String password, RestTemplate restTemplate) {
        // Get start time of method for later time measuring
        long startTime = System.currentTimeMillis();

        // Parse arguments
        long timeout = Long.valueOf(cmd.getOptionValue("timeout", BatchMain.DEFAULT_TIMEOUT));
        // Number of accepted files to skip before uploading starts. counterFile starts at 0, so
        // with next set to 5 the first five accepted files are counted but not posted.
        int next = Integer.parseInt(cmd.getOptionValue("next", BatchMain.DEFAULT_NEXT));
        threads = Integer.parseInt(cmd.getOptionValue("parallel", BatchMain.DEFAULT_NUMBER_OF_THREADS));
        // When null, failed files are not copied anywhere.
        final String errorPath = cmd.getOptionValue("error", null);
        String logPath = cmd.getOptionValue("logfile", null);

        // If the log file cannot be opened, the failure is only logged and the run continues with
        // logEnabled false.
        if (logPath != null) {
            try {
                FileHandler fh = new FileHandler(logPath);
                LOGGER.addHandler(fh);
                fh.setFormatter(new SimpleFormatter());
                LOGGER.setUseParentHandlers(false);
                logEnabled = true;
            } catch (SecurityException | IOException e) {
                LOGGER.log(Level.SEVERE, "LOGGER setup failed", e);
            }
        }

        // Prepare HTTP requests for threads
        final HttpHeaders headers = createHeaders(user, password);

        final Path path = Paths.get(cmd.getOptionValue("file", BatchMain.DEFAULT_DIRECTORY_PATH));
        // Replaces the static extension list before listing. The true argument makes
        // FileUtils.listFiles recurse into subdirectories.
        FILE_EXTENSIONS = cmd.getOptionValue("extension", BatchMain.DEFAULT_FILE_EXTENSION).split(",");

        List<File> listOfFiles = new LinkedList<>(FileUtils.listFiles(path.toFile(), FILE_EXTENSIONS, true));
        // Sorts by file name only, not by full path. This sets the order in which tasks are
        // queued.
        listOfFiles.sort(Comparator.comparing(File::getName));
        numberOfFiles = listOfFiles.size();

        final ExecutorService executor = Executors.newFixedThreadPool(threads);
        for(final File file: listOfFiles)
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        LOGGER.info("Starting new thread: " + this.toString());
                        final Path filePath = file.toPath();
                        // Always printed to stdout. The logger gets the same line only when a log
                        // file is active.
                        System.out.println("filePath: " + filePath);
                        if (logEnabled) {
                            LOGGER.info("filePath: " + filePath);
                        }
                        if (!Files.isDirectory(filePath)) {

                            // Check for possibly confirming file endings
                            if (acceptedFileEnding(filePath)) {

                                // Only proceed when counterFile has reached 'next'
                                if (next <= counterFile.get()) {
                                    String result = executeHttpPost(cmd, filePath, headers, restTemplate);
                                    // A null result means the request failed, and the file is then
                                    // copied to the error directory if one is set.
                                    if (result == null) {
                                        if (errorPath != null) {
                                            FileUtils.copyFileToDirectory(file, Paths.get(errorPath).toFile());
                                        }
                                    }
                                    // Possible timeout
                                    try {
                                        // The delay holds its pool thread, which throttles each
                                        // thread after every upload.
                                        Thread.sleep(timeout);
                                    } catch (InterruptedException e) {
                                        LOGGER.warning("timeout between files was interrupted");
                                    }
                                }
                                counterFile.incrementAndGet();
                            }
                        }

                        // The check uses the shared count at this moment, which includes 0, so
                        // output can appear before any file is counted.
                        if (counterFile.get() % NUMBER_BETWEEN_PRINTOUT == 0) {
                            printOutput(startTime);
                        }
                        if (logEnabled) {
                            LOGGER.info("Finished thread: " + this.toString());
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();

                        try {
                            if (errorPath != null) {
                                FileUtils.copyFileToDirectory(file, Paths.get(errorPath).toFile());
                            }
                        } catch (IOException e) {
                            System.out.println("Couldn't copy file: " + file);
                        }
                        System.out.println("Failed: unknown error | " +
                                " (Nr. " + counterFile + ")" +
                                "...continuing");
                        if (logEnabled) {
                            LOGGER.warning("Failed: unknown error | " +
                                    " (Nr. " + counterFile + ")" +
                                    "...continuing");
                            LOGGER.info("Finished thread: " + this.toString());
                        }
                        counterFailed.incrementAndGet();
                    }
                }
            });

        executor.shutdown();
        try {
            // Waits in 120-second steps until every task has finished, so the final printout
            // covers all files.
            while (!executor.awaitTermination(120L, TimeUnit.SECONDS)) {
                // uploads are still running: wait on, so that the totals below are complete
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        printOutput(startTime);
    }

    private void printOutput(long startTime) {
        // Files skipped before next are in neither counter, so they are not counted as processed.
        long currentCount = counterCreated.get() + counterFailed.get();

        System.out.println("========\nTotal: " + numberOfFiles);
        System.out.println("========\nFiles processed: " + currentCount);
        System.out.println("Counter Created: " + counterCreated);
        System.out.println("Counter Failed: " + counterFailed);

        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(1);
        // Example: 90 created out of 100 processed gives 90% in the default locale's percent
        // format, with at most one fraction digit.
        String successPercentageString = percentFormat.format(((double) counterCreated.get()) / currentCount);
        System.out.println("Percentage Successfully Created: " + successPercentageString);
        String hms = toStringFormat(System.currentTimeMillis() - startTime);
        System.out.println("========\nRuntime Total: " + hms);
        System.out.println("Runtime Avg: " + ((currentCount == 0) ? 0 : (runtimeAvg / currentCount)) + " ms");
        String overallProgressString = percentFormat.format((double) currentCount / numberOfFiles);
        System.out.println("========\nOverall Progress: " + overallProgressString);
        // Passes the summed request time here, whereas BatchDetection passes elapsed wall time.
        String remaining = calculateRemainingTime(currentCount, numberOfFiles, threads, runtimeAvg);
        System.out.println("Estimated Remaining Time: " + remaining);
        if (logEnabled) {
            LOGGER.info(
                    "========\nTotal: " + numberOfFiles +
                            "\n========\nFiles processed: " + currentCount +
                            "\nCounter Created: " + counterCreated +
                            "\nCounter Failed: " + counterFailed +
                            "\nPercentage Successfully Created: " + successPercentageString +
                            "\n========\nRuntime Total: " + hms +
                            "\nRuntime Avg: " + ((currentCount == 0) ? 0 : (runtimeAvg / currentCount)) + " ms" +
                            "\n========\nOverall Progress: " + overallProgressString +
                            "\nEstimated Remaining Time: " + remaining);
        }
    }

    /**
     * Example: 200 done out of 1000, with a summed time of 400000 ms and 4 threads, gives 2000 ms
     * per item. Then 800 × 2000 / 4 = 400000 ms, which formats as 0 days 0 hours 6 minutes 40
     * seconds. Integer division truncates at each step.
     */
    static String calculateRemainingTime(long currentCount, long totalCount, int threads, long runtimeAvg) {
        long remainingTime = (totalCount - currentCount) * ((currentCount == 0) ? 0 : (runtimeAvg / currentCount));
        remainingTime = remainingTime / threads;
        return toStringFormat(remainingTime);
    }

    /**
     * Splits milliseconds into whole days plus the leftover hours, minutes and seconds. For
     * example, 90061000 ms gives 1 day 1 hour 1 minute 1 second.
     */
    static String toStringFormat(Long time) {
        return String.format("%d days %d hours %d minutes %d seconds",
                TimeUnit.MILLISECONDS.toDays(time),
                TimeUnit.MILLISECONDS.toHours(time) % TimeUnit.DAYS.toHours(1),
                TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1)
        );
    }

    static boolean acceptedFileEnding(Path filePath) {
        // Lowercases the whole path and tests endsWith against each entry as given. An entry "pdf"
        // therefore matches "x.PDF" but also "xpdf".
        String s = filePath.toString().toLowerCase();
        for (String end : FILE_EXTENSIONS) {
            if (s.endsWith(end))
                return true;
        }
        return false;
    }

    /**
     * Returns the response body on 201, otherwise null. Exceptions other than HTTP 4xx and 5xx
     * errors propagate to the catch in the task.
     */
    private String executeHttpPost(CommandLine cmd, Path filePath, HttpHeaders headers, RestTemplate restTemplate) {
        long singleTime = System.currentTimeMillis();
        String userId = cmd.getOptionValue("userId", BatchMain.DEFAULT_EXTERNAL_USER_ID);

        final String uri = serviceUrl(cmd.getOptionValue("server", BatchMain.DEFAULT_SERVER_ADDR));

        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();

        // Sends the file as a single multipart part named multipartFile.
        parts.add("multipartFile", new FileSystemResource(filePath.toFile()));
        final HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity(
                parts, headers);

        try {
            final ResponseEntity<String> stringResponseEntity;
            try {
                stringResponseEntity = restTemplate.exchange(uri, HttpMethod.POST, request, String.class, userId);
            } finally {
                // Runs in finally so that failed requests also add their time to runtimeAvg.
                singleTime = System.currentTimeMillis() - singleTime;
                runtimeAvg += singleTime;
            }

            // Only 201 counts as created, and any other returned status is counted as failed.
            if (HttpStatus.CREATED == stringResponseEntity.getStatusCode()) {
                System.out.println("Created: " + stringResponseEntity.getBody() + " | " + singleTime + " ms | " + filePath
                        + " (Nr. " + counterFile + ")");
                if (logEnabled) {
                    LOGGER.info("Created: " + stringResponseEntity.getBody() + " | " + singleTime + " ms | " + filePath
                            + " (Nr. " + counterFile + ")");
                }

                counterCreated.incrementAndGet();
                return stringResponseEntity.getBody();
            } else {
                System.out.println("Failed: " + stringResponseEntity.getBody() + " (" + stringResponseEntity.getStatusCode()
                        + ") | " + singleTime + " ms | " + filePath + " (Nr. " + counterFile + ")");
                if (logEnabled) {
                    LOGGER.warning("Failed: " + stringResponseEntity.getBody() + " (" + stringResponseEntity.getStatusCode()
                            + ") | " + singleTime + " ms | " + filePath + " (Nr. " + counterFile + ")");
                }
                counterFailed.incrementAndGet();
            }
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            System.out.println("Failed: - | " + singleTime + " ms | " + e.getResponseBodyAsString()
                    + " (Nr. " + counterFile + ")");
            if (logEnabled) {
                LOGGER.warning("Failed: - | " + singleTime + " ms | " + e.getResponseBodyAsString()
                        + " (Nr. " + counterFile + ")");
            }
            counterFailed.incrementAndGet();
        }
        return null;
    }

    private String serviceUrl(String serviceAdr) {
        // scopes is fixed at 0, and {userId} is expanded by exchange from the userId option.
        return String.format("%s/indexing?external_id={userId}&scopes=0", serviceAdr);
    }
}
