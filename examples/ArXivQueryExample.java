import org.lanririo.other.ArXivQuery;

/**
 * Lists the arXiv papers whose comments report text overlap into /tmp/arxiv.txt.
 */
public class ArXivQueryExample {
    /**
     * Any exception from getIds() ends the program with its stack trace.
     */
    public static void main(String[] args) throws Exception {
        new ArXivQuery().getIds();
    }
}
