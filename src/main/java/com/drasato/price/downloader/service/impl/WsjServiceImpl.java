/*
 * Fills a price column in a spreadsheet of securities from downloaded CSV files. process reads the
 * code and name columns of every sheet, builds one URL per distinct code and runs one
 * HistoricalPriceDownloaderRunnable per code on the shared pool, polling their flags. It then
 * finds, in each file, the row dated on the given date and writes its close price into a copy of
 * the workbook saved beside the CSVs. Column indexes and the URL pattern come from
 * application.properties at construction; statusMap and additionalDownloadLink hold one run's
 * state.
 */
package com.drasato.price.downloader.service.impl;

import com.drasato.price.downloader.config.WsjThreadPool;
import com.drasato.price.downloader.runnable.HistoricalPriceDownloaderRunnable;
import com.drasato.price.downloader.runnable.WsjRunnable;
import com.drasato.price.downloader.service.WsjService;
import com.drasato.price.downloader.utils.DateUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class WsjServiceImpl implements WsjService {

    /**
     * Column separator for the downloaded CSV lines; fields are split on it with no quote
     * handling.
     */
    public static final String SPLIT = ",";
    /**
     * Zero-based cell indexes read from the properties file; they stay 0 when the file is absent.
     */
    public int wsjCodeColumnIndex;
    public int securityNameColumnIndex;
    public int wsjPriceColumnIndex;
    /**
     * Holds the ?param- placeholders that getDownloadUrl replaces.
     */
    private String downloadUrlPattern;
    /**
     * Must be set by process before any URL is built, since getDownloadUrl inserts it.
     */
    private String additionalDownloadLink;
    String wsjCodeSetting;
    String wsjPrefixSetting;
    private String errorLogPath;
    private StringBuilder errorLog = new StringBuilder();
    private ThreadPoolTaskExecutor taskExecutor;

    /**
     * One task per code; a code listed twice in the sheet keeps only its last task.
     */
    private final Map<String, WsjRunnable> statusMap = new HashMap<>();

    /**
     * If a property is missing, Integer.valueOf throws, the exception is printed, and taskExecutor
     * is left unassigned because its line is skipped.
     */
    public WsjServiceImpl() {
        try {
            InputStream input = this.getClass().getClassLoader().getResourceAsStream("application.properties");
            if (input != null) {
                Properties property = new Properties();
                property.load(input);
                downloadUrlPattern = property.getProperty("download-link");
                securityNameColumnIndex = Integer.valueOf(property.getProperty("security-name-column-index"));
                wsjCodeColumnIndex = Integer.valueOf(property.getProperty("wsj-code-column-index"));
                wsjPriceColumnIndex = Integer.valueOf(property.getProperty("wsj-price-column-index"));
            }
            taskExecutor = WsjThreadPool.INSTANCE.getTaskExecutor();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void process(String usaFilePath, String saveDirectory, Date date, final String wsjCodeSetting, final String wsjPrefixSetting) throws Exception {

        // For example, settings "A" and "B" give "A/B/".
        additionalDownloadLink = wsjCodeSetting + "/" + wsjPrefixSetting + "/";

        long start = System.currentTimeMillis();

        // Must end before the update, because the update reads the CSV files these downloads
        // write.
        downloadHistoricalPrices(usaFilePath, saveDirectory, date);

        System.out.println("End Download: " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();

        updateUsaFileWsjPrice(usaFilePath, saveDirectory, date);

        System.out.println("End File Update: " + (System.currentTimeMillis() - start));

    }

    private void downloadHistoricalPrices(String usaFilePath, String saveDirectory, Date date) throws Exception {

        // Recreates the pool's executor, which the shutdown at the end of a previous run has
        // stopped, so the shared pool can serve another run.
        taskExecutor.initialize();

        List<String> wsjCodeList = getListFromExcel(usaFilePath, wsjCodeColumnIndex);

        // Reads the workbook again; keys are built the same way as the code list, so each code
        // finds its name.
        Map<String, String> securityNameMap = getMapFromTheList(usaFilePath, wsjCodeColumnIndex, securityNameColumnIndex);

        Map<String, String> downloadUrlMap = getAllDownloadLink(wsjCodeList, date);

        for (Map.Entry<String, String> entry : downloadUrlMap.entrySet()) {
            String wsjCode = entry.getKey();
            String downloadUrl = entry.getValue();
            WsjRunnable wsjRunnable = new HistoricalPriceDownloaderRunnable(downloadUrl, securityNameMap.get(wsjCode), saveDirectory);
            // Registered before it is submitted, so the poll below sees every task.
            statusMap.put(wsjCode, wsjRunnable);
            taskExecutor.execute(wsjRunnable);
        }

        // Wait until all downloads are finished, aborting on the first failed one
        boolean downloading = true;
        // Polls every 500 ms; a task that never ends keeps this loop running.
        while (downloading) {
            try {
                // Count before reading the error flags, so the last download to end is checked too
                downloading = getHistoricalPriceCompletedDownloadCount() < getTotalDownloadingCount();
                for (String wsjCode : wsjCodeList) {
                    // Every code in the list has a task, since the URL map was built from the same
                    // list.
                    if (statusMap.get(wsjCode).getErrorStatus()) {
                        // Drop the queued downloads and let the running ones end, so the roll back finds every file
                        taskExecutor.getThreadPoolExecutor().shutdownNow();
                        taskExecutor.getThreadPoolExecutor().awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        throw new Exception("ERROR::" + wsjCode + " failed to download!");
                    }
                }
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

        }

        // Lets the threads end; queued work has all run by now.
        taskExecutor.shutdown();
    }

    /**
     * Counts failed tasks too, because their completion flag is also set.
     */
    private int getHistoricalPriceCompletedDownloadCount() {
        int completedCount = 0;
        for (Map.Entry<String, WsjRunnable> entry : statusMap.entrySet()) {
            if (entry.getValue().getStatus()) {
                completedCount++;
            }
        }
        return completedCount;
    }

    private int getTotalDownloadingCount() {
        return statusMap.size();
    }

    /**
     * The source workbook is left unchanged; the updated copy is written into saveDirectory under
     * the same file name. A missing source file only prints a message and returns.
     */
    private void updateUsaFileWsjPrice(String usaFilePath, String saveDirectory, Date date) throws FileNotFoundException, IOException, ParseException {

        System.out.println("Path: " + usaFilePath);

        File file = new File(usaFilePath);

        if (!file.exists()) {
            System.out.println("File not exist!");
            return;
        }

        try (FileInputStream fileIS = new FileInputStream(file)) {

            XSSFWorkbook workbook = new XSSFWorkbook(fileIS);

            System.out.println("Workbook has " + workbook.getNumberOfSheets() + " Sheets : ");

            System.out.println("Retrieving Sheets using for-each loop");
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);

                int rowCount = getRowCount(sheet);

                // Row 0 is the header, so data rows 1 through the count are read.
                for (int j = 1; j <= rowCount; j++) {
                    XSSFRow row = sheet.getRow(j);
                    XSSFCell cell = row.getCell(wsjPriceColumnIndex);
                    if (cell == null) {
                        cell = row.createCell(wsjPriceColumnIndex);
                    }

                    // A security whose CSV file is absent throws FileNotFoundException and stops
                    // the update before anything is written.
                    Double price = getClosePrice(saveDirectory, row.getCell(securityNameColumnIndex).toString(), date);
                    // With no row for the date, the cell keeps its previous value.
                    if (price != null) {
                        cell.setCellValue(price);
                    }

                }

            }
            //Open FileOutputStream to write updates
            try (FileOutputStream outFile = new FileOutputStream(new File(saveDirectory + File.separator + file.getName()))) {
                //write changes
                workbook.write(outFile);
            }
        }
    }

    /**
     * Counts rows with a non-empty code cell and removes one for the header: a header plus 3 coded
     * rows gives 3. Callers read indexes 1 to that count, so coded rows must follow the header
     * without gaps.
     */
    private int getRowCount(XSSFSheet sheet) {
        int rowCount = 0;
        for (Row row : sheet) {
            if (row != null && row.getCell(wsjCodeColumnIndex) != null && !row.getCell(wsjCodeColumnIndex).toString().isEmpty()) {
                rowCount++;
            }
        }
        return rowCount - 1;
    }

    /**
     * Start and end dates are the same day, so each URL asks for one day, e.g. October 18 2019
     * fills both as "10/18/2019". Placeholders are replaced literally, not as patterns.
     */
    private String getDownloadUrl(String wsjCode, Date startDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        return downloadUrlPattern
                .replace("?param-additional-link", additionalDownloadLink)
                .replace("?param-wsj-code", wsjCode)
                .replace("?param-start-date", sdf.format(startDate))
                .replace("?param-end-date", sdf.format(startDate));
    }

    /**
     * The file name comes from the security name with ':' turned into '.' and both slashes into
     * '_', e.g. "A:B/C" gives "A.B_C.csv"; getClosePrice builds the same name to find it.
     */
    @Override
    public boolean download(String downloadUrl, String directorySave, String securityName, int ctr) throws Exception {
        String newFilePath = directorySave + File.separator + securityName.replace(":", ".").replace("/", "_").replace("\\", "_") + ".csv";
        // Counted on entry, so calls with 0, 1 and 2 make three attempts in all; the third gets 3
        // and tries no more.
        ctr++;
        try (BufferedInputStream in = new BufferedInputStream(new URL(downloadUrl).openStream()); FileOutputStream fileOutputStream = new FileOutputStream(newFilePath)) {
            byte dataBuffer[] = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
            }

            // Retry when the downloaded file holds no price line
            if (!validateIfPriceExist(newFilePath)) {
                // After the third attempt a file without price rows is kept and no error is
                // raised.
                if (ctr < 3) {
                    download(downloadUrl, directorySave, securityName, ctr);
                }
            }
        } catch (IOException e) {
            try {
                // Waits 200 ms before the next attempt.
                Thread.sleep(200);
                if (ctr < 3) {
                    download(downloadUrl, directorySave, securityName, ctr);
                } else {
                    throw e;
                }
            } catch (InterruptedException ex) {
                // An interrupted wait ends the attempt quietly, so the task is not marked as
                // failed.
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only when a second line exists, i.e. the header plus at least one data row; a read
     * error counts as false.
     */
    private boolean validateIfPriceExist(String filePath) {
        File file = new File(filePath);

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            br.readLine();
            String line = br.readLine();

            if (line == null) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Manual check of getClosePrice; a null result would throw when unboxed to double.
     */
    public static void main(String[] args) {
        try {
            System.out.println("INIT");
            double result = new WsjServiceImpl().getClosePrice("E:\\sample\\data\\jp out\\", "Jtec Corp.", DateUtilities.parseToDate(DateUtilities.FORMAT_TYPE.MM_DD_YYYY_FORWARD_SLASH, "10/18/2019"));
            System.out.println(result);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the cell at index from every data row of every sheet, in sheet and row order. A
     * numeric cell is cast to int, so 123.0 becomes "123" and 12.7 becomes "12". A missing file
     * gives null, not an empty list.
     */
    public List<String> getListFromExcel(String usaFilePath, int index) throws IOException, InvalidFormatException {
        File file = new File(usaFilePath);

        if (!file.exists()) {
            System.out.println("File not exist!");
            return null;
        }

        List<String> wsjCodeList = new ArrayList<>();

        try (FileInputStream fileIS = new FileInputStream(file)) {

            XSSFWorkbook workbook = new XSSFWorkbook(fileIS);

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);

                int rowCount = getRowCount(sheet);

                for (int j = 1; j <= rowCount; j++) {
                    // Non-numeric cells are read as strings.
                    if (sheet.getRow(j).getCell(index).getCellTypeEnum() == CellType.NUMERIC) {
                        wsjCodeList.add(String.valueOf((int) sheet.getRow(j).getCell(index).getNumericCellValue()));
                    } else {
                        wsjCodeList.add(sheet.getRow(j).getCell(index).getStringCellValue());
                    }
                }

            }
        }

        return wsjCodeList;
    }

    /**
     * Keys are normalised like getListFromExcel so both agree; values must be string cells. A key
     * repeated in later rows or sheets keeps its last value.
     */
    public Map<String, String> getMapFromTheList(String usaFilePath, int indexKey, int indexValue) throws IOException, InvalidFormatException {
        File file = new File(usaFilePath);

        if (!file.exists()) {
            System.out.println("File not exist!");
            return null;
        }

        Map<String, String> wsjCodeList = new HashMap<>();

        try (FileInputStream fileIS = new FileInputStream(file)) {

            XSSFWorkbook workbook = new XSSFWorkbook(fileIS);

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);

                int rowCount = getRowCount(sheet);

                for (int j = 1; j <= rowCount; j++) {
                    if (sheet.getRow(j).getCell(indexKey).getCellTypeEnum() == CellType.NUMERIC) {
                        wsjCodeList.put(String.valueOf((int) sheet.getRow(j).getCell(indexKey).getNumericCellValue()), sheet.getRow(j).getCell(indexValue).getStringCellValue());
                    } else {
                        wsjCodeList.put(sheet.getRow(j).getCell(indexKey).getStringCellValue(), sheet.getRow(j).getCell(indexValue).getStringCellValue());
                    }
                }

            }
        }

        return wsjCodeList;
    }

    /**
     * Keyed by code, so duplicate codes collapse into one URL.
     */
    private Map<String, String> getAllDownloadLink(List<String> wsjCodeList, Date date) {
        Map<String, String> downloadUrlMap = new HashMap<>();
        for (String wsjCode : wsjCodeList) {
            downloadUrlMap.put(wsjCode, getDownloadUrl(wsjCode, date));
        }
        return downloadUrlMap;
    }

    /**
     * Returns the fifth CSV column of the first row whose date equals date, or null when none
     * matches; equals compares exact instants, so date must match what parseToDate gives for that
     * day.
     */
    private Double getClosePrice(String saveDirectory, String securityName, Date date) throws FileNotFoundException, IOException, ParseException {
        String path = saveDirectory + File.separator + securityName.replace(":", ".").replace("/", "_").replace("\\", "_") + ".csv";
        File file = new File(path);

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // Skip the header line
            br.readLine();

            String line;
            while ((line = br.readLine()) != null) {
                String[] split = line.split(SPLIT);
                // The first column is parsed as a two-digit-year date.
                Date historicalDate = DateUtilities.parseToDate(DateUtilities.FORMAT_TYPE.MM_DD_YY_FORWARD_SLASH, split[0]);
                
                if (historicalDate.equals(date)) {
                    return Double.valueOf(split[4]);
                }
            }
        }

        return null;
    }

    /**
     * Deletes regular files directly inside the directory, not subdirectories; a file that fails
     * to delete is ignored. A path that is not a directory makes listFiles return null, which ends
     * in the catch and returns false.
     */
    @Override
    public boolean rollBackProcess(String directory) {

        File dir = new File(directory);
        try {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Not implemented; any call throws.
     */
    @Override
    public void test() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
