package org.lanririo.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record as one readable text line, followed by the stack trace of a thrown exception.
 */
public class JavaUtilLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringWriter out = new StringWriter();
        // Time is printed as ISO-8601 in UTC whatever the host zone. formatMessage fills the
        // record's parameters. A null logger name appends "null".
        out.append(Instant.ofEpochMilli(record.getMillis()).toString()).append(' ')
                .append(record.getLevel().getName()).append(' ')
                .append(record.getLoggerName()).append(": ")
                .append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(new PrintWriter(out));
        }
        return out.toString();
    }
}
