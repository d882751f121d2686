package com.drasato.price.downloader.runnable;

import com.drasato.price.downloader.service.impl.WsjServiceImpl;

public class HistoricalPriceDownloaderRunnable implements WsjRunnable {

    private final String downloadUrl;
    private final String wsjCode;
    private final String targetDirectory;
    private volatile boolean downloadCompletion;
    private volatile boolean errorOccur;

    public HistoricalPriceDownloaderRunnable(String downloadUrl, String wsjCode, String targetDirectory) {
        this.downloadUrl = downloadUrl;
        this.wsjCode = wsjCode;
        this.targetDirectory = targetDirectory;
    }

    @Override
    public boolean getStatus() {
        return downloadCompletion;
    }

    @Override
    public void run() {
        try {
            new WsjServiceImpl().download(downloadUrl, targetDirectory, wsjCode, 0);
        } catch (Exception e) {
            e.printStackTrace();
            errorOccur = true;
        }
        downloadCompletion = true;
    }

    @Override
    public boolean getErrorStatus() {
        return errorOccur;
    }
}
