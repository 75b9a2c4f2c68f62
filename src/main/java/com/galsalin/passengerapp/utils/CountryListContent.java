/*
 * Ten fixed country entries, each pairing a flag drawable id with a dialling prefix and a display
 * name, in the order the picker lists them. Canada and the United States share "+1", so the prefix
 * alone does not identify a row.
 */
package com.galsalin.passengerapp.utils;

import com.galsalin.passengerapp.R;

import java.util.Arrays;
import java.util.List;

/**
 * The countries the sign-up screen's country code picker offers.
 */
public class CountryListContent {

    /**
     * Arrays.asList gives a fixed-size list: set can replace an entry, but add or remove throws
     * UnsupportedOperationException, so a new country goes into this literal.
     */
    public static final List<CountryListItem> ITEMS = Arrays.asList(
            new CountryListItem(R.drawable.flag_ca, "+1", "Canada"),
            new CountryListItem(R.drawable.flag_us, "+1", "United States"),
            new CountryListItem(R.drawable.flag_gb, "+44", "United Kingdom"),
            new CountryListItem(R.drawable.flag_ie, "+353", "Ireland"),
            new CountryListItem(R.drawable.flag_fr, "+33", "France"),
            new CountryListItem(R.drawable.flag_de, "+49", "Germany"),
            new CountryListItem(R.drawable.flag_es, "+34", "Spain"),
            new CountryListItem(R.drawable.flag_au, "+61", "Australia"),
            new CountryListItem(R.drawable.flag_in, "+91", "India"),
            new CountryListItem(R.drawable.flag_lk, "+94", "Sri Lanka"));

    /**
     * countryFlag is a drawable resource id; countryCode is the dialling prefix such as "+1".
     */
    public static class CountryListItem {
        public final int countryFlag;
        public final String countryCode;
        public final String countryName;

        public CountryListItem(int countryFlag, String countryCode, String countryName) {
            this.countryFlag = countryFlag;
            this.countryCode = countryCode;
            this.countryName = countryName;
        }
    }
}
