/*
 * Parses date text with a pattern picked from a fixed set, building a new SimpleDateFormat for
 * each call.
 */
package com.drasato.price.downloader.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtilities {

    public enum FORMAT_TYPE {
        MM_DD_YYYY_FORWARD_SLASH("MM/dd/yyyy"),
        MM_DD_YY_FORWARD_SLASH("MM/dd/yy");

        private final String pattern;

        FORMAT_TYPE(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * For example, MM_DD_YYYY_FORWARD_SLASH with 10/18/2019 gives 18 October 2019 at local
     * midnight; text with no leading match throws ParseException.
     */
    public static Date parseToDate(FORMAT_TYPE formatType, String date) throws ParseException {
        return new SimpleDateFormat(formatType.pattern).parse(date);
    }

}
