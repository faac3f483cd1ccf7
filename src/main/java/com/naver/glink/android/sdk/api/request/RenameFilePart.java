package com.naver.glink.android.sdk.api.request;

import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A file part sent under its URL-encoded (UTF-8) name, so that names outside ASCII reach the
 * upload server intact.
 */
public class RenameFilePart extends FilePart {
    private final String filename;

    public RenameFilePart(String name, File file, ContentType contentType) {
        super(name, file, contentType);
        try {
            filename = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    protected byte[] getExtraHeader() {
        return ("filename=\"" + filename + "\"").getBytes();
    }
}
