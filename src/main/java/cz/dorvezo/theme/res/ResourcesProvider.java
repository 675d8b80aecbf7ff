/*
 * Wraps Resources so string and plural text come from a StringsLoader, looked up by resource entry
 * name, with the wrapped resources as fallback. getString and getQuantityString go through getText
 * and getQuantityText, so every string read is checked against the loader. Formatted variants use
 * the first current locale. Names accepted by isSystemValue skip the loader and are always read
 * from the base resources. If the loader returns null or throws, the base value is used:
 * UnsatisfiedLinkError is ignored, and other throwables are logged.
 */
package cz.dorvezo.theme.res;

import android.content.res.Resources;
import android.content.res.ThemedResourcesWrapper;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.collections.LazyMap;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.translations.StringsLoader;
import cz.dorvezo.util.WhitelabelUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * This class complements the resources with strings coming from the {@link StringsLoader}.
 */
public final class ResourcesProvider extends ThemedResourcesWrapper {

    private static final Log LOG = new Log(ResourcesProvider.class);

    private final StringsLoader mStringsLoader;
    /**
     * Maps resource ids to entry names, computed with getResourceEntryName when an id is
     * requested. An unknown id makes that lookup throw NotFoundException.
     */
    private final Map<Integer, String> mResIdCache = LazyMap.empty(this::getResourceEntryName);

    /**
     * Package-private. Outside callers use create, which rejects null arguments.
     */
    ResourcesProvider(Resources resources, StringsLoader stringsLoader) {
        super(resources);
        mStringsLoader = stringsLoader;
    }

    /**
     * Create a new ResourcesProvider that delivers the strings from the provided stringsLoader
     * but uses all the other provided resources.
     * @param resources the base resource provider
     * @param stringsLoader the customized/translated strings
     * @return new ResourcesProvider
     */
    public static ResourcesProvider create(Resources resources, StringsLoader stringsLoader) {
        Objects.requireNonNull(resources, "resources are null");
        Objects.requireNonNull(stringsLoader, "stringsLoader is null");
        return new ResourcesProvider(resources, stringsLoader);
    }

    @NotNull
    @Override
    public String getString(int id) throws NotFoundException {
        // Goes through getText, so loader overrides and system-name exclusions also apply to
        // getString.
        return getText(id).toString();
    }

    @NotNull
    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        String raw = getString(id);
        // Formats with the first current locale, so there must be at least one. For example, a raw
        // "%d calls" with 3 gives "3 calls", with digits written for that locale.
        final List<Locale> currentLocales = ResourcesCompat.getInstance().getCurrentLocales(getBaseResources());
        return String.format(currentLocales.get(0), raw, formatArgs);
    }

    @NotNull
    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        // The plural form is chosen from quantity by getQuantityText. The same quantity is usually
        // also passed in formatArgs to fill the number.
        final String text = getQuantityText(id, quantity).toString();
        final List<Locale> currentLocales = ResourcesCompat.getInstance().getCurrentLocales(getBaseResources());
        return String.format(currentLocales.get(0), text, formatArgs);
    }

    @NotNull
    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        return getQuantityText(id, quantity).toString();
    }


    @NonNull
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        // The entry name decides both the system-name check and the loader lookup key.
        final String resourceName = getResName(id);
        if (isSystemValue(resourceName)) {
            return super.getText(id);
        }
        try {
            String value = mStringsLoader.getText(resourceName);
            // A null result means the loader has no override for this name.
            return value == null ? super.getText(id) : value;
        } catch (UnsatisfiedLinkError ignored /* native strings not available, fall back to base resources */) {
        } catch (Throwable throwable) {
            // Loader errors other than UnsatisfiedLinkError are logged. Both catch paths fall
            // through to the base text below.
            LOG.error(throwable);
        }
        return super.getText(id);
    }

    @NonNull
    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        final String resourceName = getResName(id);
        if (isSystemValue(resourceName)) {
            return super.getQuantityText(id, quantity);
        }
        try {
            String text = mStringsLoader.getQuantityText(resourceName, quantity);
            // A null result means the loader has no plural override for this name and quantity.
            return text == null ? super.getQuantityText(id, quantity) : text;
        } catch (UnsatisfiedLinkError ignored /* native strings not available, fall back to base resources */) {
        } catch (Throwable throwable) {
            LOG.error(throwable);
        }
        return super.getQuantityText(id, quantity);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        try {
            // getText already handles loader errors itself. What reaches these catches comes from
            // the name lookup or the base resources.
            return getText(id);
        } catch (NotFoundException e) {
            // A missing resource returns the caller's default instead of throwing.
            return def;
        } catch (UnsatisfiedLinkError ignored /* native strings not available, fall back to base resources */) {
        } catch (Throwable throwable) {
            LOG.error(throwable);
        }
        // Reached only after an Error or other Throwable from getText. It retries on the base
        // resources with the default.
        return super.getText(id, def);
    }

    /**
     * Matches library and configuration resource names, either exactly or by prefix, that must
     * keep their built-in values. For example, "abc_action_bar_home_description" matches the
     * "abc_" prefix and is read from the base resources. Names returned by WhitelabelUtil are
     * checked first.
     */
    public static boolean isSystemValue(String resourceName) {
        if (WhitelabelUtil.getAllAndroidResourceNames().contains(resourceName)) {
            return true;
        }

        return ("safety_net_api_key".equals(resourceName)
                || "cloud_cred_placeholder".equals(resourceName)
                || "file_uploads".equals(resourceName)
                || "place_holder_previews".equals(resourceName)
                || "place_holder_files".equals(resourceName)
                || "dir_download".equals(resourceName)
                || "dir_camera".equals(resourceName)
                || resourceName.startsWith("font_")

                || "google_app_id".equals(resourceName)
                || "google_api_key".equals(resourceName)
                || "firebase_database_url".equals(resourceName)
                || "gcm_defaultSenderId".equals(resourceName)
                || "google_storage_bucket".equals(resourceName)
                || "project_id".equals(resourceName)
                || "com.crashlytics.android.build_id".equals(resourceName)
                || "search_menu_title".equals(resourceName)

                || resourceName.startsWith("abc_")
                || "chip_text".equals(resourceName)

                || resourceName.startsWith("common_google_play_services_")

                || resourceName.startsWith("com.google.firebase.")
                || resourceName.startsWith("androidx_")
                || resourceName.startsWith("mtrl_")

                || resourceName.startsWith("material_")
                || resourceName.startsWith("path_password_")
                || "appbar_scrolling_view_behavior".equals(resourceName)
                || "bottomsheet_action_expand_halfway".equals(resourceName)
                || "bottom_sheet_behavior".equals(resourceName)
                || "character_counter_pattern".equals(resourceName)
                || "character_counter_content_description".equals(resourceName)
                || "character_counter_overflowed_content_description".equals(resourceName)
                || "clear_text_end_icon_content_description".equals(resourceName)
                || "error_icon_content_description".equals(resourceName)
                || "exposed_dropdown_menu_content_description".equals(resourceName)
                || "icon_content_description".equals(resourceName)
                || "item_view_role_description".equals(resourceName)
                || "password_toggle_content_description".equals(resourceName)

                || "common_signin_button_text".equals(resourceName)
                || "common_signin_button_text_long".equals(resourceName)
                || "common_open_on_phone".equals(resourceName)

                || "status_bar_notification_info_overflow".equals(resourceName)

                || resourceName.startsWith("config_")
        );
    }

    /**
     * Ids are resolved to entry names through the map, not through a fresh lookup on each call.
     */
    private String getResName(int id) {
        return mResIdCache.get(id);
    }
}
