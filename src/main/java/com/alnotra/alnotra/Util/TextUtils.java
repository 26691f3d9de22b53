/*
 * Text helpers for HTML-backed strings and small formatting jobs. Each of the three create methods
 * converts line breaks to <br>, collects distinct URLs or anchor tags with the shared patterns,
 * escapes existing anchor tags through escapeTag where needed, wraps URLs in new anchors and
 * parses the result with Html.fromHtml. The other methods stand alone: resource lookup, a device
 * report, language codes, URL query building, null checks, speed formatting, underlining and
 * Base64 decoding.
 */
package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Base64;

import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {

    private static final String URL_SCHEME_REGEX = "(nativecamp?):\\/\\/[a-zA-Z0-9;&=!_~%#,\\-\\.\\*\\'\\(\\)\\/\\?:\\@\\+\\$]+";
    private static final String URL_PARAM_TOP = "?";
    private static final String URL_PARAM_ADD = "&";

    /**
     * Double quotes, spaces and angle brackets are outside the character class, so a URL inside
     * href="..." ends at the closing quote.
     */
    public static final Pattern URL_MATCH_PATTERN = Pattern.compile("(https?):\\/\\/[a-zA-Z0-9;&=!_~%#,\\-\\.\\*\\'\\(\\)\\/\\?:\\@\\+\\$]+", Pattern.CASE_INSENSITIVE);
    /**
     * The match is non-greedy, so each <a ...>...</a> pair matches separately instead of one match
     * spanning from the first tag to the last </a>.
     */
    public static final Pattern HREF_TAG_MATCH_PATTERN = Pattern.compile("<a[^>]*>(.*?)</a>");
    public static final Pattern URL_SCHEME_MATCH_PATTERN = Pattern.compile(URL_SCHEME_REGEX, Pattern.CASE_INSENSITIVE);


    public static Spanned createUrlLinkString( Context context, String formatted_string) {
        return createUrlLinkString(context, formatted_string, false);
    }

    public static Spanned createUrlLinkString( Context context, String formatted_string, boolean escapeTag) {

        String converted_string = formatted_string.replace("\n", "<br>");
        ArrayList<String> uriList = new ArrayList<String>();

        // URLs are deduplicated because replaceAll below rewrites every occurrence at once;
        // wrapping the same URL twice would nest anchors.
        Matcher m = URL_MATCH_PATTERN.matcher(formatted_string);

        while (m.find()) {
            if(!uriList.contains(m.group())) {
                uriList.add(m.group());
            }
        }

        String in_url_message = context.getString(R.string.open_in_long_touch);

        // Escaping starts from the raw text, not converted_string, because escaping after the <br>
        // insertion would turn those tags into visible text.
        if(escapeTag) {
            // The whole text is escaped once; its line breaks then become <br>.
            converted_string = Html.escapeHtml(formatted_string).replace("&#10;", "<br>");
        } else {
            // Only anchor tags are escaped here, so other markup in the text still renders but an
            // existing link shows as plain text.
            converted_string = escapeTag(converted_string, HREF_TAG_MATCH_PATTERN);
        }

        for(String uri:uriList) {
            // In escaped text a URL holding & reads &amp;, so its escaped form is searched for,
            // while href and label use the raw URL. A small hint string from resources follows
            // each link.
            converted_string  = converted_string.replaceAll(Pattern.quote(escapeTag ? Html.escapeHtml(uri) : uri), Matcher.quoteReplacement("<a href=\"" + uri +"\">" + uri + "</a>" + "<small><font color=#094575>" + in_url_message + "</font></small>"));
        }

        return Html.fromHtml(converted_string);
    }

    public static Spanned createUrlFromString(Context context, String formatted_string, boolean escapeTag) {

        String converted_string = formatted_string.replace("\n", "<br>");

        // Without escapeTag only line breaks change; URLs stay plain and any HTML in the input
        // renders as is.
        if(escapeTag) {
            ArrayList<String> uriList = new ArrayList<String>();
            Matcher m = URL_MATCH_PATTERN.matcher(formatted_string);

            while (m.find()) {
                if (!uriList.contains(m.group())) {
                    uriList.add(m.group());
                }
            }

            if (!uriList.isEmpty() && uriList.get(0) != null) {
                // Anchor tags are escaped only when at least one URL exists, so text with no URLs
                // keeps its tags rendered.
                converted_string = escapeTag(converted_string, HREF_TAG_MATCH_PATTERN);

                for (String uri : uriList) {
                    converted_string = converted_string.replaceAll(Pattern.quote(uri), Matcher.quoteReplacement("<a href=\"" + uri + "\">" + uri + "</a>"));
                }
            }
        }

        return Html.fromHtml(converted_string);
    }

    public static Spanned createUrlFromTag( Context context, String formatted_string) {

        String converted_string = formatted_string.replace("\n", "<br>");
        ArrayList<String> uriList = new ArrayList<String>();

        Matcher m = HREF_TAG_MATCH_PATTERN.matcher(formatted_string);

        while (m.find()) {
            if(!uriList.contains(m.group())) {
                uriList.add(m.group());
            }
        }

        if(uriList.isEmpty() || uriList.get(0) == null) {
            return Html.fromHtml(converted_string);
        }

        for(String uri:uriList) {
            Matcher m2 = URL_MATCH_PATTERN.matcher(uri);
            if(m2.find()) {
                converted_string  = converted_string.replaceAll(Pattern.quote(uri), Matcher.quoteReplacement("<a href=\"" + m2.group() +"\">" + removeLinkFromString(uri) + "</a>"));
            }
        }

        return Html.fromHtml(converted_string);
    }

    /**
     * Deletes from the first "<a href=" through the first ">", then every "</a>"; text with no "<a
     * href=" is returned unchanged.
     */
    public static String removeLinkFromString(String formatted_string) {
        int start = formatted_string.indexOf("<a href=");
        int end = formatted_string.indexOf(">") + 1;

        if(start == -1) {
            return formatted_string;
        }

        StringBuilder sb = new StringBuilder(formatted_string);
        sb.delete(start, end);

        return sb.toString().replace("</a>", "");
    }

    /**
     * Replaces each distinct match of the pattern with its HTML-escaped form, so "<a href=x>"
     * becomes "&lt;a href=x&gt;".
     */
    public static String escapeTag(String formatted_string, Pattern pattern) {

        ArrayList<String> uriList = new ArrayList<String>();
        Matcher m3 = pattern.matcher(formatted_string);

        while (m3.find()) {
            if(!uriList.contains(m3.group())) {
                uriList.add(m3.group());
            }
        }

        for(String uri:uriList) {
            formatted_string  = formatted_string.replaceAll(Pattern.quote(uri), Matcher.quoteReplacement(Html.escapeHtml(uri)));
        }

        return formatted_string;
    }

    /**
     * getIdentifier returns 0 for an unknown name; that case, like a null context or name, is
     * reported as -1.
     */
    public static int getStringResourceIdFromString(Context context, String resource_name) {
        int resource_id = -1;

        if(context == null || resource_name == null) {
            return resource_id;
        }

        int hasResource = context.getResources().getIdentifier(resource_name, "string", context.getPackageName());
        if(hasResource != 0) {
            resource_id = hasResource;
        }

        return resource_id;
    }

    public static String getDeviceInfo(Activity activity) {
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String android_version = Build.VERSION.RELEASE;
        String country = Locale.getDefault().getCountry();
        String simcard;
        String connectivity_type;
        String app_version = AlnoTraApplication.getVersion();

        TelephonyManager _TelephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is read only when the SIM state is neither absent nor unknown;
        // otherwise a localized placeholder is used, as for a missing network below.
        if(_TelephonyManager != null && _TelephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT && _TelephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
            simcard = _TelephonyManager.getSimOperatorName();
        } else {
            simcard = activity.getString(R.string.other_contact_template_no_sim);
        }

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if(info != null) {
            connectivity_type = info.getTypeName();
        } else {
            connectivity_type = activity.getString(R.string.other_contact_template_no_network);
        }

        // The seven values are passed by position, so their order must match the placeholders of
        // the common_device_info resource.
        return activity.getString(R.string.common_device_info, model, brand, android_version, country, simcard, connectivity_type, app_version);
    }

    public static String getLanguageCode(Locale locale) {

        // Locale.getLanguage can report the legacy codes iw, in and ji; these become he, id and
        // yi, and any other code is returned lower-cased.
        final String language = locale.getLanguage().toLowerCase();
        if(language.equals("iw")) {
            return "he";
        } else if(language.equals("in")) {
            return  "id";
        } else if(language.equals("ji")) {
            return "yi";
        } else {
            return language;
        }
    }

    /**
     * A '?' anywhere in the URL makes the separator '&': "a" plus "x=1" gives "a?x=1", then adding
     * "y=2" gives "a?x=1&y=2". Parameters are appended unencoded.
     */
    public static String addParameterToUrl(String url, String param) {
        if(url.contains(URL_PARAM_TOP)) {
            url += URL_PARAM_ADD + param;
        } else {
            url += URL_PARAM_TOP + param;
        }

        return url;
    }

    public static String addParamsToUrl(String url, String [] params) {

        for(String param: params) {
            url = addParameterToUrl(url, param);
        }

        return url;
    }

    public static boolean isValid(String data) {
        return isValid(data, true);
    }

    /**
     * Rejects null and the literal text "null"; an empty string passes unless isAllowEmpty is
     * false.
     */
    public static boolean isValid(String data, boolean isAllowEmpty) {
        return data != null && !data.equals("null") && (isAllowEmpty || !data.isEmpty());
    }

    public static String parseSpeed(double speed, boolean isBiteCountType) {

        // Bit units first multiply the byte rate by 8. Steps are powers of 1024: 2048 bytes/s
        // gives "2.0 KB/s", or in bits 16384 gives "16.0 Kb/s"; gigabyte values keep two decimals.
        if (isBiteCountType) {
            speed *= 8d;
        }
        if (speed < 1024d) {
            return String.format(Locale.getDefault(), "%.1f " + (isBiteCountType ? "b" : "B") + "/s", speed);
        } else if (speed < 1048576d) {
            return String.format(Locale.getDefault(), "%.1f K" + (isBiteCountType ? "b" : "B") + "/s", speed / 1024d);
        } else if (speed < 1073741824d) {
            return String.format(Locale.getDefault(), "%.1f M" + (isBiteCountType ? "b" : "B") + "/s", speed / 1048576d);
        } else {
            return String.format(Locale.getDefault(), "%.2f G" + (isBiteCountType ? "b" : "B") + "/s", speed / 1073741824d);
        }
    }

    public static SpannableString addUnderLine(String text) {
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    public static String decodeBase64(String before_text) {
        byte[] data = Base64.decode(before_text, Base64.DEFAULT);
        String after_text = new String(data, StandardCharsets.UTF_8);
        return after_text;
    }
}
