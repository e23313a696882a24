package ai.ixritra.aibooks.util;

import java.util.Locale;

public class LocaleUtils {
    /** The language code of the current locale, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
