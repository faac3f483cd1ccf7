package com.naver.glink.android.sdk.util;

import java.io.File;
import java.net.URLConnection;

public class FileUtil {

    /**
     * The MIME type that the file's name tells, or application/octet-stream.
     */
    public static String getMimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }
}
