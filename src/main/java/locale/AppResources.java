/*
 * Lazily loads the locale.messages bundle once; synchronized so concurrent first calls share one
 * instance.
 */
package locale;

import java.util.ResourceBundle;

public final class AppResources {
    private static ResourceBundle bundle;

    private AppResources() {

    }

    public static synchronized ResourceBundle getBundle() {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("locale.messages");
        }
        return bundle;
    }
}
