/*
 * Stand-in for the downloader library's progress report.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Only the two overall counts; the library's class also has mTimeRemaining and mCurrentSpeed.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
