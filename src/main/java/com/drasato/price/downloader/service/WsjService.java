/*
 * Contract for processing a spreadsheet of securities: fetching their price files, clearing a save
 * directory, and downloading one file by URL.
 */
package com.drasato.price.downloader.service;

import java.util.Date;

public interface WsjService {
    
    public void process(String usaFilePath, String directorySave, Date date, String wsjCodeSetting, String wsjPrefixSetting) throws Exception;
    
    public boolean rollBackProcess(String directory);
    
    public boolean download(String downloadUrl, String directorySave, String securityName, int ctr) throws Exception;
    
    public void test();
    
}
