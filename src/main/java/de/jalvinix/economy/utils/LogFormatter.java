package de.jalvinix.economy.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per transaction in transactions.log. The default java.util.logging formatter spreads
 * each record over two lines and adds the logger and level, which say nothing in this file.
 */
public class LogFormatter extends Formatter {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public String format(LogRecord record) {
        // Local time, so the entries line up with the server console.
        LocalDateTime time = LocalDateTime.ofInstant(record.getInstant(), ZoneId.systemDefault());
        return "[" + TIMESTAMP.format(time) + "] " + formatMessage(record) + System.lineSeparator();
    }
}
