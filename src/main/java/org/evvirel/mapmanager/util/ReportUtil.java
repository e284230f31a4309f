/*
 * Builds plain-text diagnostic reports and offers small string helpers. buildReport joins
 * localized lines for the device maker and model, the serial number and the hard-coded release
 * version. It then appends the stack trace of the given throwable, if any; the other methods are
 * independent array and string utilities.
 */
package org.evvirel.mapmanager.util;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.evvirel.mapmanager.R;

public class ReportUtil {

    public static String getReleaseInfo(Context context) {
        String version = "1.2.2";
        int versionCode = 1220;
        return context.getString(R.string.report_release_version, version, versionCode);
    }

    public static String buildReport(Context context, Throwable throwable) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceInfo = context.getString(R.string.report_device, manufacturer + " " + model);
        String serial  = Build.SERIAL;
        deviceInfo += "\n" + context.getString(R.string.report_serial, serial);
        String report = deviceInfo + "\n" + getReleaseInfo(context);
        if (throwable != null) {
            report += "\n" + context.getString(R.string.report_stack);
            report += "\n" + stackTraceToString(throwable);
        }
        return report;
    }

    public static String join(String separator, String... inputs) {
        StringBuilder builder = new StringBuilder();
        // The separator goes only between elements, e.g. join(", ", "a", "b") gives "a, b"; with
        // no inputs the result is an empty string.
        int lastIndex = inputs.length - 1;
        for (int i = 0; i < inputs.length; i++) {
            String input = inputs[i];
            builder.append(input);
            if (i != lastIndex) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    private static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Captures the full trace, including causes, into a string instead of printing it to
        // stderr.
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    public static CharSequence[] toCharSequences(String[] strings) {
        CharSequence[] sequences = new CharSequence[strings.length];
        for (int i = 0; i < strings.length; i++) {
            sequences[i] = strings[i];
        }
        return sequences;
    }

    public static String trimAffixes(String origin, String... affixes) {
        String result = origin;
        for (String affix : affixes) {
            // Each affix is stripped repeatedly from both ends, one affix at a time in the given
            // order, and earlier affixes are not revisited. For example, trimAffixes("/x/ ", "/",
            // " ") strips the leading "/" to get "x/ ", then the trailing space, leaving "x/".
            while (result.startsWith(affix)) {
                result = result.substring(affix.length());
            }
            while (result.endsWith(affix)) {
                result = result.substring(0, result.length() - affix.length());
            }
        }
        return result;
    }

}
