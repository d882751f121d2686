/*
 * Runs one price download on a pool thread and records, in two volatile flags, whether it has
 * ended and whether it failed, so a polling thread can read them.
 */
package com.drasato.price.downloader.runnable;

import com.drasato.price.downloader.service.impl.WsjServiceImpl;

public class HistoricalPriceDownloaderRunnable implements WsjRunnable {

    private final String downloadUrl;
    private final String securityName;
    private final String targetDirectory;
    private volatile boolean downloadCompletion;
    private volatile boolean errorOccur;

    public HistoricalPriceDownloaderRunnable(String downloadUrl, String securityName, String targetDirectory) {
        this.downloadUrl = downloadUrl;
        this.securityName = securityName;
        this.targetDirectory = targetDirectory;
    }

    @Override
    public boolean getStatus() {
        return downloadCompletion;
    }

    @Override
    public void run() {
        try {
            // Uses a fresh service, so each task reloads the properties file.
            new WsjServiceImpl().download(downloadUrl, targetDirectory, securityName, 0);
        } catch (Exception e) {
            e.printStackTrace();
            errorOccur = true;
        }
        // Set on both paths and after the error flag, so a failed task counts as ended and its
        // error is already visible.
        downloadCompletion = true;
    }

    @Override
    public boolean getErrorStatus() {
        return errorOccur;
    }
}
