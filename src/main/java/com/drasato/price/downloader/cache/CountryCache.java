/*
 * Maps a country name to a path fragment made of a two-letter code, a second segment and a
 * trailing slash, through the static getCountryExtension lookup. The map is static but filled by
 * the constructor. The COUNTRY_CACHE field runs that constructor when the class loads, so the
 * lookup works without building an instance.
 */
package com.drasato.price.downloader.cache;

import java.util.HashMap;
import java.util.Map;

public class CountryCache {

    public static CountryCache COUNTRY_CACHE = new CountryCache();
    
    /**
     * Replaced by each new instance, since every constructor call assigns a fresh map.
     */
    private static Map<String, String> countryMap;

    public CountryCache() {
        countryMap = new HashMap<>();
        countryMap.put("Australia",    "AU/XASX/");
        countryMap.put("Austria",      "AT/XWBO/");
        countryMap.put("Belgium",      "BE/XBRU/");
        countryMap.put("Canada",       "CA/XTSE/");
        countryMap.put("Denmark",      "DK/XCSE/");
        countryMap.put("Finland",      "FI/XHEL/");
        countryMap.put("France",       "FR/XPAR/");
        countryMap.put("Germany",      "XE/XETR/");
        countryMap.put("HK",           "HK/XHKG/");
        countryMap.put("Ireland",      "IE/XDUB/");
        countryMap.put("Italy",        "IT/MTAA/");
        countryMap.put("Japan",        "JP/XTKS/");
        countryMap.put("Netherlands",  "NL/XAMS/");
        countryMap.put("New Zealand",  "NZ/XNZE/");
        countryMap.put("Norway",       "NO/XOSL/");
        countryMap.put("Portugal",     "PT/XLIS/");
        countryMap.put("Singapore",    "SG/XSES/");
        countryMap.put("Spain",        "ES/XMCE/");
        countryMap.put("Sweden",       "SE/XSTO/");
        countryMap.put("Switzerland",  "CH/XVTX/");
        countryMap.put("Switzerland",  "CH/XSWX/");
        countryMap.put("UK",           "UK/XLON/");        
    }

    /**
     * Exact, case-sensitive match, e.g. "Japan" gives "JP/XTKS/" while "japan" gives "". Empty or
     * unknown names give "", and country must not be null.
     */
    public static String getCountryExtension(String country) {
        if (country.isEmpty()) {
            return "";
        }

        if (countryMap.containsKey(country)) {
            return countryMap.get(country);
        }

        return "";
    }

}
