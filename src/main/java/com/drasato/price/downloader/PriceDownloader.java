/*
 * Command-line entry point that checks the four arguments, parses the date and looks up the
 * country's extension, then hands the USA file, save directory, date and the first two
 * slash-separated parts of the extension to the WSJ service. If processing throws, it asks the
 * service to roll back the save directory. run reports the outcome as a boolean so callers such as
 * tests can use it without the process exiting.
 */
package com.drasato.price.downloader;

import com.drasato.price.downloader.cache.CountryCache;
import com.drasato.price.downloader.service.WsjService;
import com.drasato.price.downloader.service.impl.WsjServiceImpl;
import com.drasato.price.downloader.utils.DateUtilities;
import com.drasato.price.downloader.wrapper.ParamWrapper;

import java.text.ParseException;

public class PriceDownloader {

    public static void main(String[] args) throws ParseException {
        // Exit status 0 on success, 1 on failure
        System.exit(run(args) ? 0 : 1);
    }

    /**
     * Returns true only when process completes; argument, country and processing failures print a
     * message and return false, but a date that doesn't match MM/dd/yyyy escapes as ParseException
     * before any download starts.
     */
    public static boolean run(String[] args) throws ParseException {
        if (args.length != 4) {
            System.out.println("Usage: java -cp stubs:target/price-downloader.jar com.drasato.price.downloader.PriceDownloader <usa-file.xlsx> <save-directory> <MM/dd/yyyy> <country>");
            return false;
        }

        ParamWrapper paramWrapper = new ParamWrapper();
        paramWrapper.setUsaFilePath(args[0]);
        paramWrapper.setHistoricalDownloadDirectory(args[1]);
        paramWrapper.setSelectedDate(DateUtilities.parseToDate(DateUtilities.FORMAT_TYPE.MM_DD_YYYY_FORWARD_SLASH, args[2]));

        // An empty extension is taken as an unknown country and ends the run before anything is
        // downloaded.
        String countryExtension = CountryCache.getCountryExtension(args[3]);
        if (countryExtension.isEmpty()) {
            System.out.println("Unknown country: " + args[3]);
            return false;
        }
        // The extension needs at least one slash, because parts 0 and 1 become the service's last
        // two arguments; with fewer parts, settings[1] throws outside the try below.
        String[] settings = countryExtension.split("/");

        WsjService wsjService = new WsjServiceImpl();
        try {
            wsjService.process(paramWrapper.getUsaFilePath(), paramWrapper.getHistoricalDownloadDirectory(), paramWrapper.getSelectedDate(), settings[0], settings[1]);
            System.out.println("Prices saved in " + paramWrapper.getHistoricalDownloadDirectory());
            return true;
        } catch (Exception e) {
            System.out.println("ERROR: " + e);
            // Rollback runs on any exception from process, and its result is only printed; the run
            // returns false either way.
            boolean rolledBack = wsjService.rollBackProcess(paramWrapper.getHistoricalDownloadDirectory());
            System.out.println(rolledBack ? "Roll back succeeded" : "Roll back failed");
            return false;
        }
    }

}
