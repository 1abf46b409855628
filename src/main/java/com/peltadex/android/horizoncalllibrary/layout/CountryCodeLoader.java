/*
 * Fills three parallel lists from a raw comma-separated country resource, each line holding a
 * code, a name and an ISO code, and keeps the lines whose name contains a filter. It then picks a
 * default index that callers read through getCountryIndex.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public final class CountryCodeLoader {

    private static final String TAG = CountryCodeLoader.class.getName();

    /**
     * Stays 0 until a load finishes. It indexes isoList, which also holds any entries the list had
     * before the call, because the lists are appended to and never cleared.
     */
    protected int countryIndex = 0;

    public int getCountryIndex() {
        return countryIndex;
    }

    /**
     * Reads the country list resource and adds every entry whose name
     * contains the filter to the given lists
     */
    public void loadCountries(Context activity,
                              List<String> ccList,
                              List<String> nameList,
                              List<String> isoList,
                              String filter)
    {

        try {
            InputStream inputStream = activity.getResources().openRawResource(ResourceIds.RawRes.country_list);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            try {
                while ((line = buffreader.readLine()) != null) {
                    // A line with fewer than three fields throws past the IOException catch: the
                    // stream is still closed and the error logged, entries already added stay, and
                    // countryIndex keeps its old value.
                    String[] fields = line.split(",");
                    String countryCode = fields[0];
                    String countryWithName = fields[1];
                    String countryIso = fields[2];

                    // A case-insensitive substring match in the default locale; an empty filter
                    // keeps every line, and a null filter ends the load in the outer catch.
                    if (countryWithName.toLowerCase().contains(filter.toLowerCase())) {
                        // add the entry as it's not filtered
                        ccList.add(countryCode);
                        nameList.add(countryWithName);
                        isoList.add(countryIso);
                    }

                }

                // set default index to match Setting or USA
                countryIndex = isoList.indexOf(Session.countryIso);
                if (countryIndex == -1) {
                    countryIndex = isoList.indexOf("US");
                }

                if (countryIndex == -1) {
                    countryIndex = 0;
                }
            } catch (IOException e) {
                // reading stops here; the stream is closed below
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Session.logError(TAG, "Exception reading country codes", e);
                }
            }
        }
        catch (Exception e) {
            Session.logError(TAG, "Exception reading country codes", e);
        }

    }

}
