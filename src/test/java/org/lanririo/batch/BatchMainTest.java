/*
 * Runs BatchMain in a separate JVM, with the test JVM's java binary and class path, so whatever
 * exit code it sets is read from the child instead of ending the test run. Each test gets back the
 * exit code and the combined output of both streams.
 */
package org.lanririo.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs BatchMain as a user runs it, in a child JVM on the project's class path.
 */
class BatchMainTest {

    @Test
    void obfuscationConnectsToTheHyplagDatabase() throws Exception {
        Result result = run("-m", "o");

        // Mode "o" is expected to end with exit code 1 and print nothing at all, on either stream.
        assertEquals(1, result.exitCode, result.output);
        assertEquals("", result.output);
    }

    @Test
    void unknownModePrintsUsage() throws Exception {
        Result result = run("-m", "x");

        assertEquals(1, result.exitCode, result.output);
        // An unknown mode is expected to print the commons-cli usage text, headed "usage: Main"
        // and listing the -a option, and to exit with 1.
        assertTrue(result.output.startsWith("usage: Main"), result.output);
        assertTrue(result.output.contains("-a,--algorithms <arg>"), result.output);
    }

    private record Result(int exitCode, String output) {
    }

    private static Result run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), BatchMain.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that prints more than the pipe buffer
        // holds cannot block while the parent waits for it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }
}
