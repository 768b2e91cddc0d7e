/*
 * Builds the API, hub, store, content, APK-download and upload URLs by appending Constants paths
 * to a base address, and turns a picked image uri into a local file path. Every base goes through
 * getServerUrl, so one system property moves all servers at once while the appended paths stay the
 * same. The upload URL builders take the member or group identifiers as plain strings and
 * concatenate them unencoded.
 */
package com.dorsavan.relation.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.dorsavan.relation.content.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds every server address. With the system property relation.server.host set, the servers are
 * on that host (API 60010, hub 60020, content 60030, store 60040); unset, the Constants addresses.
 */
public class StreamUtils {

    private static String getServerUrl(String defaultUrl, int port, String path) {
        String host = System.getProperty("relation.server.host");
        return host == null ? defaultUrl : "http://" + host + ":" + port + "/" + path;
    }

    private static String getHostUrl() {
        return getServerUrl(Constants.HOST_URL, 60010, "PersonalConnections/");
    }

    private static String getContentHostUrl() {
        return getServerUrl(Constants.CONTENT_HOST_ADDRESS, 60030, "");
    }

    public static String getRequestUrl() {
        return getHostUrl() + Constants.OPERATION_REQUEST_DATA;
    }

    public static String getHubUrl() {
        return getServerUrl(Constants.MESSENGER_HOST_URL, 60020, "signalr/");
    }

    /**
     * Only the base changes with the property; "store/apps/details?id=" is appended either way, so
     * a test host must serve that path on port 60040.
     */
    public static String getMarketUrl(String packageName) {
        return getServerUrl("https://play.google.com/", 60040, "") + "store/apps/details?id=" + packageName;
    }

    /**
     * A thumbnail differs from the full file only by PREFIX_THUMBNAIL before the file name, inside
     * the same code folder.
     */
    public static String getContentUrl(String code, String fileName, boolean thumbnail) {
        return getContentHostUrl() + Constants.DOWNLOAD_CONTENT + code + "/"
                + (thumbnail ? Constants.PREFIX_THUMBNAIL : "") + fileName;
    }

    public static String getDownloadApkUrl() {
        return getContentHostUrl() + Constants.DOWNLOAD_APK;
    }

    public static String getProfileImageUploadUrl(String code) {
        return getHostUrl() + Constants.OPERATION_UPLOAD_PROFILE + code;
    }

    public static String getGroupImageUploadUrl(String manCode, String groupSeq) {
        // The two PARAM constants sit between the values, so manCode comes first and groupSeq
        // last; swapping the arguments swaps them in the query.
        return getHostUrl() + Constants.OPERATION_UPLOAD_GROUP_IMAGE
                + Constants.OPERATION_UPLOAD_GROUP_IMAGE_PARAM_MAN_CODE + manCode
                + Constants.OPERATION_UPLOAD_GROUP_IMAGE_PARAM_GROUP_SEQ + groupSeq;
    }

    /**
     * A file path for the image: a file:// uri's own path, otherwise a copy of the content in the
     * app's Pictures folder (emptied after each upload).
     */
    public static String uriToFileDataStream(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = Common.createImageFile(context);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of stream; only the bytes read each round are written, since
            // the last chunk is usually shorter than the buffer.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
