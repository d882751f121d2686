package com.drasato.price.downloader.wrapper;

import java.util.Date;

/**
 * Wrapper class to store the parameter which are required to get the price
 * information from the website.
 *
 */
public class ParamWrapper {

	/**
	 * historicalDownloadDirectory - Directory location to store on the disk.
	 * wsjCode - The WSJ Code of the Stock.
	 * selectedDate - Date for which need to get price information.
	 */
	private String historicalDownloadDirectory;
	private String usaFilePath;

	private String wsjCode;
	/**
	 * The Date object is held by reference, not copied, so changing it after setSelectedDate also
	 * changes what getSelectedDate returns.
	 */
	private Date selectedDate;

	public String getHistoricalDownloadDirectory() {

		return historicalDownloadDirectory;
	}

	/**
	 * No setter checks its argument, so null or empty values are stored as given.
	 */
	public void setHistoricalDownloadDirectory(String historicalDownloadDirectory) {

		this.historicalDownloadDirectory = historicalDownloadDirectory;
	}

	public String getWsjCode() {

		return wsjCode;
	}

	public void setWsjCode(String wsjCode) {

		this.wsjCode = wsjCode;
	}

	public Date getSelectedDate() {

		return selectedDate;
	}

	public void setSelectedDate(Date selectedDate) {

		this.selectedDate = selectedDate;
	}

	public String getUsaFilePath() {

		return usaFilePath;
	}

	public void setUsaFilePath(String usaFilePath) {

		this.usaFilePath = usaFilePath;
	}
}
