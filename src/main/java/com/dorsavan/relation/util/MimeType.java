package com.dorsavan.relation.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeType {

    /**
     * By the text after the last ".", so "Relation_release.apk" and "/Relation_release.apk" both give
     * the package installer's type.
     */
    public static String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
