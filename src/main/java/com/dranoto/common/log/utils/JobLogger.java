package com.dranoto.common.log.utils;

/** Running totals of the analysis jobs, for the logs. */
public class JobLogger {
    public static long similarityScanTime;
    public static int numOfSimilarityScan;
}
