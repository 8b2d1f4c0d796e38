// Stand-in for the host platform: the language of the current user (system property ssc.lang, default zh_CN).
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        return valueOf(System.getProperty("ssc.lang", "zh_CN").trim());
    }

    public Locale getLocale() {
        return locale;
    }
}
