/*
 * Fetches the app's store details page and pulls the listed version out of its HTML, allowing five
 * seconds each to connect and to read. The address comes from StreamUtils.getMarketUrl, so the
 * relation.server.host property redirects this lookup too.
 */
package com.dorsavan.relation.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketVersionChecker {
    private static final String TAG = "MarketVersionChecker";

    /**
     * The group captures the first run of non-space, non-"<" characters after the attribute's
     * closing bracket, so ">  2.1.0 <" yields "2.1.0".
     */
    private static final Pattern SOFTWARE_VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([^<\\s]+)");

    /**
     * The version the store page shows; null when it can't be read.
     */
    public static String getMarketVersionFast(String packageName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(StreamUtils.getMarketUrl(packageName)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // The "\A" delimiter makes next() return the whole body as one token; an empty body
            // throws, is caught below, and null is returned.
            Matcher matcher = SOFTWARE_VERSION.matcher(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            Log.i(TAG, "Market version not read: " + e.toString());
        }
        return null;
    }
}
