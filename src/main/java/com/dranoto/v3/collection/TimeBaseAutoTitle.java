/*
 * Turns a set of capture times into a title pattern key and its fill-in values for a photo
 * collection. getAlbumTitle sorts a copy of the times and uses the earliest and latest as the
 * span. It tests that span against the patterns from the narrowest to the widest, and the first
 * match wins, so each later test may assume the earlier ones failed. Only the two ends of the span
 * are looked at, never the times between them.
 */
package com.dranoto.v3.collection;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a title for photos from the times they were taken. The result holds "searchKey": the
 * translation key of a title pattern, and "timeKey": the values for the pattern, either
 * translation keys (starting with "autotitle") or literal text. In order: Christmas (24-26 Dec)
 * or New Year (31 Dec - 1 Jan), one weekend, one month, one season (of the hemisphere of the
 * latitude), one year, several years.
 */
public class TimeBaseAutoTitle {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    /**
     * The order must match the indices season() returns, from 0 winter to 3 autumn.
     */
    private static final String[] SEASONS = {"autotitle.winter", "autotitle.spring", "autotitle.summer", "autotitle.autumn"};

    public static Map<String, ArrayList<String>> getAlbumTitle(Context context, ArrayList<Long> timestamps, double latitude, double longitude) {
        ArrayList<String> searchKey = new ArrayList<>();
        ArrayList<String> timeKey = new ArrayList<>();
        Map<String, ArrayList<String>> result = new HashMap<>();
        result.put("searchKey", searchKey);
        result.put("timeKey", timeKey);
        // With no times, the memories pattern is returned with an empty timeKey list.
        if (timestamps.isEmpty()) {
            searchKey.add("autotitle.pattern.memories");
            return result;
        }
        // Sorting a copy leaves the caller's list unchanged.
        List<Long> sorted = new ArrayList<>(timestamps);
        Collections.sort(sorted);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(sorted.get(0));
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(sorted.get(sorted.size() - 1));
        // Patterns use the first photo's year, so a season running from Dec 2020 to Feb 2021 is
        // titled with 2020.
        String year = "" + first.get(Calendar.YEAR);
        String holiday = holiday(first, last);
        if (holiday != null) {
            searchKey.add("autotitle.pattern.holiday");
            timeKey.add(holiday);
            // For New Year photos from 31 Dec to 1 Jan, this is the December year.
            timeKey.add("" + first.get(Calendar.YEAR));
        } else if (isWeekend(first) && isWeekend(last) && last.getTimeInMillis() - first.getTimeInMillis() < 2 * DAY_MS) {
            searchKey.add("autotitle.pattern.weekend");
            timeKey.add(DateFormat.format("MMMM", first).toString());
        } else if (first.get(Calendar.YEAR) == last.get(Calendar.YEAR) && first.get(Calendar.MONTH) == last.get(Calendar.MONTH)) {
            searchKey.add("autotitle.pattern.month");
            timeKey.add(DateFormat.format("MMMM", first).toString());
            timeKey.add(year);
        } else if (last.getTimeInMillis() - first.getTimeInMillis() < 92 * DAY_MS && season(first, latitude) == season(last, latitude)) {
            searchKey.add("autotitle.pattern.season");
            timeKey.add(SEASONS[season(first, latitude)]);
            timeKey.add(year);
        } else if (first.get(Calendar.YEAR) == last.get(Calendar.YEAR)) {
            searchKey.add("autotitle.pattern.year");
            timeKey.add(year);
        } else {
            searchKey.add("autotitle.pattern.years");
            timeKey.add(year);
            timeKey.add("" + last.get(Calendar.YEAR));
        }
        return result;
    }

    private static String holiday(Calendar first, Calendar last) {
        // Only the first photo's date is tested, and a span over three days is never a holiday,
        // whatever its dates.
        if (last.getTimeInMillis() - first.getTimeInMillis() > 3 * DAY_MS) {
            return null;
        }
        int month = first.get(Calendar.MONTH);
        int day = first.get(Calendar.DAY_OF_MONTH);
        if (month == Calendar.DECEMBER && day >= 24 && day <= 26) {
            return "autotitle.christmas";
        }
        if ((month == Calendar.DECEMBER && day == 31) || (month == Calendar.JANUARY && day == 1)) {
            return "autotitle.new.year";
        }
        return null;
    }

    private static boolean isWeekend(Calendar time) {
        int day = time.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /** 0 winter, 1 spring, 2 summer, 3 autumn; south of the equator the seasons are turned round. */
    private static int season(Calendar time, double latitude) {
        // Months count from 0, so adding 1 mod 12 groups December with January and February: Dec
        // 11 gives 0 winter, Mar 2 gives 1 spring, Jun 5 gives 2, Sep 8 gives 3.
        int season = ((time.get(Calendar.MONTH) + 1) % 12) / 3;
        // Adding 2 swaps winter with summer and spring with autumn. July at latitude -33 gives
        // (2+2)%4 = 0, winter.
        return latitude < 0 ? (season + 2) % 4 : season;
    }
}
