package com.alnotra.alnotra.Util;

import android.content.Context;

import java.util.Locale;

/**
 * アプリの言語ID（User.SUPPORTED_LANGUAGE）とLocaleの変換
 */
public class LocaleUtils {

    /**
     * Turns a language id such as "ja" or "zh-tw" into a Locale. The part after "-" or "_" is the
     * region, so "zh-tw" gives zh_TW and "zh-cn" gives zh_CN.
     *
     * @param languageId 言語ID
     * @return Locale
     */
    public static Locale getLocale(String languageId) {
        String[] codes = languageId.split("[-_]");
        if (codes.length > 1) {
            return new Locale(codes[0], codes[1].toUpperCase(Locale.US));
        }
        return new Locale(languageId);
    }

    /**
     * The language's name written in that language, with its first letter in upper case: "日本語",
     * "English", "Français", "中文 (台灣)". Each language in a list can then be found by a speaker of
     * it, whatever the app language is, so the context does not change the name.
     *
     * @param locale  表示するLocale
     * @param context コンテキスト
     * @return 言語の表示名
     */
    public static String getLocaleDisplayName(Locale locale, Context context) {
        String name = locale.getDisplayName(locale);
        if (name.isEmpty()) {
            return name;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
