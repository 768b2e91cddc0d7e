/*
 * Uploads one local file to a URL as a multipart/form-data POST and returns the whole reply body
 * as a string. Any exception along the way, from opening the file to reading the reply, is caught,
 * logged and turned into null.
 */
package com.dorsavan.relation.client;

import com.dorsavan.relation.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * Posts the file as the multipart/form-data part "file" and gives back the reply body, or null
     * when the upload fails.
     */
    public static String httpRequestPostForMultiPart(String url, String filePath) {
        // The current time is appended so each request gets its own boundary; the marker must not
        // occur inside the file bytes.
        String boundary = "RelationBoundary" + System.currentTimeMillis();
        File file = new File(filePath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // Part layout: boundary line, headers, blank line, raw file bytes, then the closing
            // boundary ending in "--".
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
            out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8192-byte chunks until read returns -1. Only the bytes actually read are
            // written, so a short final chunk is not padded.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.close();

            // The "\\A" delimiter matches only at the start of input, so next() returns the entire
            // stream as one token. An empty body makes it throw, and the catch then returns null.
            return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            Log.i(TAG, "Upload failed - url: " + url + ", " + e.toString());
            return null;
        }
    }
}
