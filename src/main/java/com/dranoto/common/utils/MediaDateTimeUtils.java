package com.dranoto.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaDateTimeUtils {

    // Camera names such as VID_20190101_123456.mp4 or 20190101-123456.jpg, and messenger names such as IMG-20190101-WA0001.jpg.
    private static final Pattern DATE_TIME = Pattern.compile("(?<!\\d)((?:19|20)\\d{6})[_-]?(\\d{6})(?!\\d)");
    private static final Pattern DATE = Pattern.compile("(?<!\\d)((?:19|20)\\d{6})-WA\\d+");

    /** The date written in a camera or messenger file name, in local time, or null when it has none. */
    public static Date fileNameToDate(String fileName) {
        if (fileName == null) {
            return null;
        }
        Matcher matcher = DATE_TIME.matcher(fileName);
        if (matcher.find()) {
            return parse("yyyyMMddHHmmss", matcher.group(1) + matcher.group(2));
        }
        matcher = DATE.matcher(fileName);
        if (matcher.find()) {
            return parse("yyyyMMdd", matcher.group(1));
        }
        return null;
    }

    private static Date parse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text, new ParsePosition(0));
    }
}
