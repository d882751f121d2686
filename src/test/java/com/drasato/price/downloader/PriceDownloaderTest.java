/*
 * End-to-end tests that call PriceDownloader.run against a local HTTP server started once for the
 * class from the stubs/history files. Each test builds a one-sheet USA workbook in a temporary
 * folder, runs the downloader with a save directory, date and country, then inspects that
 * directory: the per-security CSV files, the workbook copy written there with prices in its third
 * column, or that nothing is left after a failure.
 */
package com.drasato.price.downloader;

import com.sun.net.httpserver.HttpServer;
import stubs.WsjStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PriceDownloaderTest {

    // the port that src/test/resources/application.properties names
    private static final int STUB_PORT = 18089;

    /**
     * Shared by every test: started before the first and stopped with no delay after the last.
     */
    private static HttpServer wsjStub;

    /**
     * A fresh folder per test, so the fixed names out and usa.xlsx never collide between tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @BeforeClass
    public static void startWsjStub() throws Exception {
        wsjStub = WsjStub.start(STUB_PORT, Paths.get("stubs", "history"));
    }

    @AfterClass
    public static void stopWsjStub() {
        wsjStub.stop(0);
    }

    @Test
    public void priceUpdateFillsEachClosePrice() throws Exception {
        // 7203 goes in as a numeric cell and 6758 as text, so both cell kinds must be read as
        // codes.
        File usaFile = usaFile(7203, "6758");
        File saveDirectory = temporaryFolder.newFolder("out");

        assertTrue(PriceDownloader.run(new String[]{usaFile.getPath(), saveDirectory.getPath(), "10/18/2019", "Japan"}));

        // The name Security 7203 S/A appears here with its slash turned into an underscore, since
        // a file name can't hold one.
        assertTrue(new File(saveDirectory, "Security 7203 S_A.csv").isFile());
        assertTrue(new File(saveDirectory, "Security 6758 S_A.csv").isFile());
        // The updated workbook is saved under the input file's name; rows 1 and 2 hold 7203 and
        // 6758, and column 2 the price the stub history holds for 10/18/2019.
        XSSFSheet sheet = new XSSFWorkbook(new FileInputStream(new File(saveDirectory, usaFile.getName()))).getSheetAt(0);
        assertEquals(7445.0, sheet.getRow(1).getCell(2).getNumericCellValue(), 0);
        assertEquals(6540.0, sheet.getRow(2).getCell(2).getNumericCellValue(), 0);
    }

    @Test
    public void dateWithoutPriceLeavesPriceEmpty() throws Exception {
        File usaFile = usaFile(7203);
        File saveDirectory = temporaryFolder.newFolder("out");

        // The run still succeeds for a date the stub returns no price row for, leaving the price
        // cell missing or blank.
        assertTrue(PriceDownloader.run(new String[]{usaFile.getPath(), saveDirectory.getPath(), "10/19/2019", "Japan"}));

        XSSFSheet sheet = new XSSFWorkbook(new FileInputStream(new File(saveDirectory, usaFile.getName()))).getSheetAt(0);
        Cell price = sheet.getRow(1).getCell(2);
        assertTrue(price == null || price.getCellType() == CellType.BLANK);
    }

    @Test
    public void failedDownloadRollsBackSaveDirectory() throws Exception {
        // The stub holds no history for 9999 and answers 404, so the run fails partway and rolls
        // back.
        File usaFile = usaFile(7203, 9999);
        File saveDirectory = temporaryFolder.newFolder("out");

        assertFalse(PriceDownloader.run(new String[]{usaFile.getPath(), saveDirectory.getPath(), "10/18/2019", "Japan"}));

        // Rollback leaves nothing behind, including any file written for 7203 before the failure.
        assertArrayEquals(new String[0], saveDirectory.list());

        // a CSV left there by an earlier run doesn't hide the failed download
        Files.write(new File(saveDirectory, "Security 9999 S_A.csv").toPath(), "Date, Open, High, Low, Close, Volume\n".getBytes());
        assertFalse(PriceDownloader.run(new String[]{usaFile.getPath(), saveDirectory.getPath(), "10/18/2019", "Japan"}));

        // The rollback also removes the CSV that existed before this run.
        assertArrayEquals(new String[0], saveDirectory.list());
    }

    @Test
    public void unknownCountryOrWrongArgumentsDownloadNothing() throws Exception {
        File usaFile = usaFile(7203);
        File saveDirectory = temporaryFolder.newFolder("out");

        // Atlantis fails the country lookup and three arguments fail the count check; both return
        // before the service runs, so nothing is written.
        assertFalse(PriceDownloader.run(new String[]{usaFile.getPath(), saveDirectory.getPath(), "10/18/2019", "Atlantis"}));
        assertFalse(PriceDownloader.run(new String[]{usaFile.getPath(), saveDirectory.getPath(), "10/18/2019"}));

        assertArrayEquals(new String[0], saveDirectory.list());
    }

    // A USA file: one header row, then a row per code (a Number as a numeric cell, a String as a text cell),
    // named with a slash as many company names are
    private File usaFile(Object... wsjCodes) throws Exception {
        // Column 2 holds only its header, leaving each row's price cell for the downloader to
        // fill.
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        XSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("WSJ Code");
        header.createCell(1).setCellValue("Security Name");
        header.createCell(2).setCellValue("WSJ Price");
        for (int i = 0; i < wsjCodes.length; i++) {
            XSSFRow row = sheet.createRow(i + 1);
            if (wsjCodes[i] instanceof Number) {
                row.createCell(0).setCellValue(((Number) wsjCodes[i]).doubleValue());
            } else {
                row.createCell(0).setCellValue((String) wsjCodes[i]);
            }
            // String concatenation prints an Integer without a decimal point, so 7203 gives
            // Security 7203 S/A.
            row.createCell(1).setCellValue("Security " + wsjCodes[i] + " S/A");
        }
        // The fixed name means the helper can be called only once per test.
        File file = temporaryFolder.newFile("usa.xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

}
