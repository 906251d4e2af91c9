package org.lanririo.batch;

import java.io.Console;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class BatchMain {
    /**
     * Defaults are kept as strings because CommandLine.getOptionValue takes a String fallback;
     * only DEFAULT_K is an int, and here it only appears in the help text.
     */
    final static String DEFAULT_SERVER_ADDR = "https://backend.batch-service.example";
    final static String DEFAULT_EXTERNAL_USER_ID = "batch";
    final static String DEFAULT_NEXT = "0";
    final static String DEFAULT_END = "100";
    final static String DEFAULT_TIMEOUT = "100";
    final static String DEFAULT_NUMBER_OF_THREADS = "4";
    final static String DEFAULT_DIRECTORY_PATH = ".";
    final static String DEFAULT_FILE_EXTENSION = "tei,pdf,nxml";
    final static int DEFAULT_K = 1;

    public static void main(String[] args) {
        // Command line options and the selected mode
        Options options = new Options();
        // These stay null only if parsing throws, and that path exits with status 2 before they
        // are read.
        CommandLine cmd = null;
        String mode = null;

        // Set the options for the application
        try {
            cmd = createCommandLineOptions(options, args);
            // The empty-string fallback keeps mode non-null, so the equals calls below cannot
            // throw.
            mode = cmd.getOptionValue("mode", "");

            // Check that a valid mode is given
            if (args.length < 2 || Objects.equals(mode, "") || (!mode.equals("i") && !mode.equals("indexing")
                    && !mode.equals("d") && !mode.equals("detection")) && !mode.equals("o") && !mode.equals("obfuscating")) {
                HelpFormatter helpFormatter = new HelpFormatter();
                // Help lists options by the position of their short name in OPTS_ORDER, e.g.
                // compare(m, f) is 0 - 1 = -1, so mode comes first; "k" is absent, so indexOf
                // gives -1 and compare(k, m) = -1 - 0 sorts it ahead of every other option.
                helpFormatter.setOptionComparator(new Comparator<Option>() {

                    final String OPTS_ORDER = "mfxsintelpda";
                    @Override
                    public int compare(Option o1, Option o2) {
                        return OPTS_ORDER.indexOf(o1.getOpt()) - OPTS_ORDER.indexOf(o2.getOpt());
                    }
                });
                helpFormatter.printHelp("Main", options);
                // Exit status 1 means an invalid or missing mode, or fewer than two arguments.
                System.exit(1);
            }

        } catch (ParseException e) {
            e.printStackTrace();
            // Exit status 2 means the arguments could not be parsed, for example an unknown
            // option.
            System.exit(2);
        }


        // This mode never reaches the HTTP setup or the credential prompt; it exits with status 1
        // whether or not the connection succeeds.
        if (mode.equals("o") || mode.equals("obfuscation") || mode.equals("obfuscating")) {

            try {
                DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/hyplag", "root", "<db-password>");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            System.exit(1);
        }

        // Create a RestTemplate
        RestTemplate restTemplate = new RestTemplate();
        // A non-numeric -p value makes Integer.valueOf throw NumberFormatException, which is not
        // caught here.
        Integer threads = Integer.valueOf(cmd.getOptionValue("parallel", DEFAULT_NUMBER_OF_THREADS));
        // The pool caps connections both in total and per route at the thread count; with the
        // default of 4, at most four requests can be in flight at once.
        CloseableHttpClient httpClient = HttpClientBuilder.create().
                setMaxConnTotal(threads).setMaxConnPerRoute(threads).build();
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(httpClient));

        if(mode.equals("i") || mode.equals("indexing")){
            System.out.println("Mode: Indexing");
            System.out.println("File: " + cmd.getOptionValue("file", DEFAULT_DIRECTORY_PATH));
            System.out.println("Extension: " + cmd.getOptionValue("extension", DEFAULT_FILE_EXTENSION));
            System.out.println("Error: " + cmd.getOptionValue("error", "No Error Dir set"));
            System.out.println("Start from Number: " + cmd.getOptionValue("next", DEFAULT_NEXT));
            System.out.println("Timeout Interval: " + cmd.getOptionValue("timeout", DEFAULT_TIMEOUT));
        }

        if(mode.equals("d") || mode.equals("detection")){
            System.out.println("Mode: Detection");
            // Detection falls back to "1" for the start number, while indexing falls back to
            // DEFAULT_NEXT, which is "0".
            System.out.println("Start from Document Number: " + cmd.getOptionValue("next", "1"));
            System.out.println("End with Document Number: " + cmd.getOptionValue("end", DEFAULT_END));
        }

        // Auxiliary options
        System.out.println("Server Address: " + cmd.getOptionValue("server", DEFAULT_SERVER_ADDR));
        System.out.println("External User Id: " + cmd.getOptionValue("userId", DEFAULT_EXTERNAL_USER_ID));
        System.out.println("Number of Threads: " + cmd.getOptionValue("parallel", DEFAULT_NUMBER_OF_THREADS));

        // Username & Password
        Console console = System.console();
        // System.console() returns null when there is no interactive terminal, such as with
        // redirected input or some IDE run configurations; this ends with exit status 4.
        if (console == null) {
            System.out.println("No console instance created. Are you running this in an IDE?");
            System.exit(4);
        }

        String user = console.readLine("Enter username: ");
        // readPassword returns a char array without echoing input, and String.valueOf turns it
        // into the String the services take.
        String password = String.valueOf(console.readPassword("Enter password: "));

        // Exactly one of the two mode branches below runs, because mode was already checked to be
        // one of these values.
        if(mode.equals("i") || mode.equals("indexing")){
            //Start the importer
            new BatchImporter().runOnPath(cmd, user, password,restTemplate);
        }

        if(mode.equals("d") || mode.equals("detection")){

            //Start the detection service
            new BatchDetection().runDetection(cmd, user, password, restTemplate);
        }
    }

    /**
     * Setup the command line options for the batch jar of Hyplag
     * The command line option parse the user input flags and it convert into proper options
     * @param options Name of the options possible which will be used as flags
     * @param strings the arguments that user gave in the command line
     * @throws ParseException throws this exception if the arguments cannot be parsed.
     */
    private static CommandLine createCommandLineOptions(Options options, String[] strings) throws ParseException {
        // Each option gets a short name, a long name, a takes-a-value flag and help text; main and
        // the services read values by the long name, and the help text shows the short one.
        options.addOption("m", "mode", true, "mode of the application (i/indexing or d/detection)");
        options.addOption("f", "file", true, String.format("(opt, def: %s) (f)ile or directory path", DEFAULT_DIRECTORY_PATH));
        options.addOption("x", "extension", true, String.format("(opt, def: %s) file e(x)tension to be indexed", DEFAULT_FILE_EXTENSION));
        options.addOption("s", "server", true, String.format("(opt, def: %s) (s)erver address as a full URL", DEFAULT_SERVER_ADDR));
        options.addOption("i", "userId", true, String.format("(opt, def: %s) External User (i)d", DEFAULT_EXTERNAL_USER_ID));
        options.addOption("n", "next", true, String.format("(opt, def: %s) Start from number / (n)ext file", DEFAULT_NEXT));
        options.addOption("t", "timeout", true, String.format("(opt, def: %s) (t)imeout between files in ms", DEFAULT_TIMEOUT));
        options.addOption("e", "error", true, "(opt, def: none) (e)rror file path");
        options.addOption("l", "logfile", true, "(opt, def: none) (l)ogfile path");
        options.addOption("p", "parallel", true, String.format("(opt, def: %s) Number of threads to run (p)arallel",
                DEFAULT_NUMBER_OF_THREADS));
        options.addOption("d", "end", true, String.format("(opt, def: %s) End with number / en(d) number", DEFAULT_END));
        options.addOption("a", "algorithms", true, "(A)lgorithms to run the detection");
        options.addOption("k", "tuple", true, String.format("(opt, def: %s) Tuple size", DEFAULT_K) );
        // Parse command line options
        CommandLineParser parser = new DefaultParser();
        // DefaultParser accepts either form, such as -m i or --mode i; an unregistered option
        // throws ParseException, which main turns into exit status 2.
        return parser.parse(options, strings);
    }
}
