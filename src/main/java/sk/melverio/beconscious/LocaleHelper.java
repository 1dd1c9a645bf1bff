/*
 * Turns AppSettings.language into a language code and a Locale, falling back to the system
 * locale's language when the setting is "XX" or unknown. applyLocale pushes the chosen locale into
 * the app resources and the JVM default, and records it in currentLocale for getCurrentLocale.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Derived from the system configuration when the class loads. Only applyLocale replaces it.
     */
    private static Locale currentLocale = getDefaultLocale();


    public static String getLanguageCode() {

        // "XX" means follow the system; any other value is returned unchanged, even one that
        // matches none of the codes below.
        if (!AppSettings.language.equals("XX")) {
            return AppSettings.language;
        }

        Configuration configuration = Resources.getSystem().getConfiguration();
        // Matches substrings of the uppercased locale string in order, so "sk_SK" gives "SK". Any
        // language not matched falls back to "EN".
        String lang = configuration.locale.toString().toUpperCase();

        if (lang.indexOf("SK") > -1) {
            return "SK";
        }
        if (lang.indexOf("CZ") > -1) {
            return "CZ";
        }
        if (lang.indexOf("EN") > -1) {
            return "EN";
        }

        return "EN";

    }

    public static void applyLocale(Context context) {

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());

        Locale locale;

        switch (AppSettings.language) {
            case "SK":
                locale = new Locale("sk");
                break;
            case "CZ":
                // The app code "CZ" maps to the ISO language code "cs".
                locale = new Locale("cs");
                break;
            case "EN":
                locale = Locale.ENGLISH;
                break;
            default:
                locale = getDefaultLocale();
                break;
        }

        currentLocale = locale;

        configuration.locale = locale;

        // Replacing the JVM default also changes default-locale formatting elsewhere, such as
        // String.format.
        Locale.setDefault(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

    }

    public static Locale getDefaultLocale() {

        Configuration configuration = Resources.getSystem().getConfiguration();
        String lang = configuration.locale.toString().toUpperCase();

        if (lang.indexOf("SK") > -1) {
            return new Locale("sk");
        }
        if (lang.indexOf("CZ") > -1) {
            return new Locale("cs");
        }
        if (lang.indexOf("EN") > -1) {
            return Locale.ENGLISH;
        }

        // German is recognized here but not in getLanguageCode, so a German system yields
        // Locale.GERMAN while the language code is "EN".
        if (lang.indexOf("DE") > -1) {
            return Locale.GERMAN;
        }

        return Locale.ENGLISH;

    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

}
