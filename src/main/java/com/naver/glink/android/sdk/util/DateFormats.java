package com.naver.glink.android.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {
    private static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String DISPLAY_PATTERN = "yyyy.MM.dd. HH:mm";

    /**
     * A server time such as "2016-05-30T10:20:30+0000" in the device's time zone as
     * "2016.05.30. 19:20"; text that is no such time is returned as it is.
     */
    public static String format(String serverTime) {
        if (serverTime == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DISPLAY_PATTERN, Locale.US)
                    .format(new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(serverTime));
        } catch (ParseException e) {
            return serverTime;
        }
    }
}
