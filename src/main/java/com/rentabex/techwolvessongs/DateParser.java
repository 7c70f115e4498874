/*
 * Tries each pattern in order with a strict US-locale formatter and returns the first date that
 * parses. The weekday form comes first, so a date without a weekday falls through to the second
 * pattern.
 */
package com.rentabex.techwolvessongs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads episode dates: the RFC 822 form of podcast feeds ("Tue, 10 Jun 2003 04:00:00 GMT", with or
 * without the weekday, a zone name or an offset like +0200) and ISO dates ("2003-06-10").
 */
public class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "yyyy-MM-dd"};

    /** Returns null when no pattern fits. */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            // A new formatter is made for every attempt, since SimpleDateFormat keeps parse state
            // and is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
