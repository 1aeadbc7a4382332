/*
 * Static helpers that convert between Date and the API's UTC timestamp text, check for a connected
 * active network, clear Picasso's cache and convert dp to pixels.
 */
package com.fenvetro.livit.LivitPlatform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversion for the REST API (UTC, one format both ways), a connectivity check, a memory
 * clean-up and a dp to px helper.
 */
public class LivitUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A new formatter is built per call because SimpleDateFormat isn't thread-safe. The zone must
     * be UTC because the trailing Z in the pattern is a literal, not a zone field.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date ResponseStringToDate(String value) {
        // Null, or text that doesn't match DATE_FORMAT, gives null instead of an exception.
        if (value == null) return null;
        try {
            return utcFormat().parse(value);
        } catch (ParseException ex) {
            return null;
        }
    }

    public static String DateToRequestString(Date date) {
        return utcFormat().format(date);
    }

    public static Date GetCurrentUTCTime() {
        return new Date();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void runClean(Context context) {
        PicassoTools.clearCache(Picasso.with(context));
        Runtime.getRuntime().gc();
    }

    public static int dpToPixels(Context context, float dp) {
        // For example, 3 dp at density 1.5 is 4.5, which rounds to 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
