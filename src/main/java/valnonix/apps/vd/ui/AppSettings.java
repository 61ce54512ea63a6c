/*
 * Gives static typed access to the app's settings, which are stored in a PreferencesStore wrapping
 * the application's preferences. Each getter reads one key and falls back to a default loaded once
 * from app resources when the class is initialised. Enum-valued settings are parsed by name and
 * fall back to a fixed constant when the key is unset or unrecognised. Class initialisation also
 * stores a download root if none has been saved. Both the store and the defaults come from
 * MyApplication.getInstance(), so loading this class depends on that instance.
 */
package valnonix.apps.vd.ui;

import android.os.Build;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import valnonix.apps.common.file.FileUtils;
import valnonix.apps.common.prefs.PreferencesStore;
import valnonix.apps.common.url.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.storage.StorageRoot;

/**
 * Convenience class for accessing application settings.
 */
public class AppSettings {
    private static final String logTag = "e";
    /**
     * Declared before the defaults and the static block, so by textual initialisation order it
     * already exists when they run.
     */
    private static final PreferencesStore prefs = new PreferencesStore(MyApplication.getInstance().getPreferences());

    public enum PopupHandling {
        OPEN_IN_NEW_TAB,
        ASK,
        BLOCK_AND_SHOW_MSG,
        BLOCK
    }

    public enum GeolocationHandling {
        ALLOW,
        ASK,
        DENY
    }

    /**
     * Each default is read from resources once, when the class is initialised; a resource change
     * only shows up after the class is loaded again.
     */
    private static final String defaultStartPage = getStringResource(R.string.browserStartPageDialogDefaultValue);
    private static final String defaultHistorySize = getStringResource(R.string.browserHistorySizeDefaultValue);
    private static final String defaultUserAgent = getStringResource(R.string.browserUserAgentDefaultValue);
    private static final String desktopUserAgent = getStringResource(R.string.browserUserAgentDesktopValue);
    private static final boolean defaultShowDownloadDialog = getBooleanResource(R.bool.browserShowDownloadDialogDefaultValue);
    private static final boolean defaultClearDataOnExit = getBooleanResource(R.bool.browserClearDataOnExitDefaultValue);

    private static final boolean defaultConfirmDelete = getBooleanResource(R.bool.fileConfirmDeleteDefaultValue);
    private static final boolean defaultShowCurrentFilePath = getBooleanResource(R.bool.fileShowCurrentFilePathDefaultValue);
    private static final boolean defaultShowHiddenFiles = getBooleanResource(R.bool.fileShowHiddenFilesDefaultValue);
    private static final boolean defaultUpdateGallery = getBooleanResource(R.bool.fileUpdateGalleryDefaultValue);

    private static final String defaultMaxActiveDownloads = getStringResource(R.string.downloadMaxActiveDownloadsValue);
    private static final String defaultMaxConnections = getStringResource(R.string.downloadMaxConnectionsDefaultValue);
    private static final String defaultBatteryThreshold = getStringResource(R.string.downloadBatteryThresholdDefaultValue);

    private static final boolean defaultShowProgressNotification = getBooleanResource(R.bool.downloadShowProgressNotificationDefaultValue);
    private static final boolean defaultShowFinishNotification = getBooleanResource(R.bool.downloadShowFinishNotificationDefaultValue);
    private static final boolean defaultVibrateOnFinish = getBooleanResource(R.bool.downloadVibrateOnFinishDefaultValue);
    private static final boolean defaultShowErrorNotification = getBooleanResource(R.bool.downloadShowErrorNotificationDefaultValue);
    private static final boolean defaultVibrateOnError = getBooleanResource(R.bool.downloadVibrateOnErrorDefaultValue);

    private static final boolean defaultPersonalizeAds = getBooleanResource(R.bool.userConsentSettingsPersonalizeAdsDefaultValue);

    static {
        // Static initialisers run in textual order, so this runs after prefs and all defaults are
        // set; it writes the computed root only when the key is absent, so a user's saved choice
        // is never overwritten.
        if (!hasDownloadDirectoryRoot()) {
            setDownloadDirectoryRoot(getDefaultDownloadRoot());
        }
    }

    public static String getStartPage() {
        String startPage = prefs.getString("browserStartPage", defaultStartPage);

        // On API level 28 and above, an http start page is rewritten with UrlUtils.toHttpsUrl
        // before it is normalised; older devices get only the normalisation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && UrlUtils.isHttpUrl(startPage)) {
            startPage = UrlUtils.toHttpsUrl(startPage);
        }

        return UrlUtils.normalizeUrl(startPage);
    }

    public static boolean isHistoryEnabled() {
        // A history size of 0 or below counts as disabled, so the size setting alone controls
        // whether history is on.
        return getHistorySize() > 0;
    }

    public static int getHistorySize() {
        // The value is stored as a string and parsed by getIntFromString, with a string default to
        // match.
        return prefs.getIntFromString("browserHistorySize", defaultHistorySize);
    }

    public static PopupHandling getPopupHandling() {
        try {
            // An unset key gives "", which matches no constant, so valueOf throws and ASK is
            // returned; any unrecognised stored name falls back the same way.
            return PopupHandling.valueOf(prefs.getString("browserPopupHandling", ""));
        } catch (Exception ex) {
            return PopupHandling.ASK;
        }
    }

    public static GeolocationHandling getGeolocationHandling() {
        try {
            // Same parse-or-fallback pattern as popup handling; an unset or unknown value gives
            // ASK.
            return GeolocationHandling.valueOf(prefs.getString("browserGeolocationRequestHandling", ""));
        } catch (Exception ex) {
            return GeolocationHandling.ASK;
        }
    }

    public static String getUserAgent() {
        return prefs.getString("browserUserAgent", defaultUserAgent);
    }

    public static void setUserAgent(String userAgent) {
        prefs.putString("browserUserAgent", userAgent);
    }

    public static boolean isDefaultUserAgent() {
        // This is an exact string match, so a custom agent is neither the default nor the desktop
        // one.
        return getUserAgent().equals(defaultUserAgent);
    }

    public static boolean isDesktopUserAgent() {
        return getUserAgent().equals(desktopUserAgent);
    }

    public static void toggleUserAgent() {
        // Only the exact desktop string switches back to the default; any other value, custom ones
        // included, switches to desktop.
        if (isDesktopUserAgent()) {
            setUserAgent(defaultUserAgent);
        } else {
            setUserAgent(desktopUserAgent);
        }
    }

    public static boolean isShowDownloadDialog() {
        return prefs.getBoolean("browserShowDownloadDialog", defaultShowDownloadDialog);
    }

    public static boolean isClearDataOnExit() {
        return prefs.getBoolean("browserClearDataOnExit", defaultClearDataOnExit);
    }

    public static boolean isConfirmDelete() {
        return prefs.getBoolean("fileConfirmDelete", defaultConfirmDelete);
    }

    public static boolean isShowCurrentFilePath() {
        return prefs.getBoolean("fileShowCurrentFilePath", defaultShowCurrentFilePath);
    }

    public static boolean isShowHiddenFiles() {
        return prefs.getBoolean("fileShowHiddenFiles", defaultShowHiddenFiles);
    }

    public static boolean isUpdateGallery() {
        return prefs.getBoolean("fileUpdateGallery", defaultUpdateGallery);
    }

    public static int getMaxActiveDownloads() {
        return prefs.getIntFromString("downloadMaxActiveDownloads", defaultMaxActiveDownloads);
    }

    public static void setMaxActiveDownloads(int value) {
        prefs.putInt("downloadMaxActiveDownloads", value);
    }

    public static int getMaxConnections() {
        return prefs.getIntFromString("downloadMaxConnections", defaultMaxConnections);
    }

    public static void setMaxConnections(int value) {
        prefs.putInt("downloadMaxConnections", value);
    }

    public static int getBatteryThreshold() {
        return prefs.getIntFromString("downloadBatteryThreshold", defaultBatteryThreshold);
    }

    public static void setDownloadDirectoryRoot(String value) {
        prefs.putString("downloadDirectoryRoot", value);
    }

    public static boolean isShowProgressNotification() {
        return prefs.getBoolean("downloadShowProgressNotification", defaultShowProgressNotification);
    }

    public static boolean isShowFinishNotification() {
        return prefs.getBoolean("downloadShowFinishNotification", defaultShowFinishNotification);
    }

    public static boolean isVibrateOnFinish() {
        return prefs.getBoolean("downloadVibrateOnFinish", defaultVibrateOnFinish);
    }

    public static boolean isShowErrorNotification() {
        return prefs.getBoolean("downloadShowErrorNotification", defaultShowErrorNotification);
    }

    public static boolean isVibrateOnError() {
        return prefs.getBoolean("downloadVibrateOnError", defaultVibrateOnError);
    }

    public static boolean isPersonalizeAds() {
        return prefs.getBoolean("userConsentSettingsPersonalizeAds", defaultPersonalizeAds);
    }

    public enum DownloadInterface {
        ONLY_WIFI,
        ANY
    }

    public static String getDownloadDirectoryRoot() {
        // A null default lets a missing key be detected; the fallback root is computed each time
        // and is not written back here.
        String dir = prefs.getString("downloadDirectoryRoot", null);

        if (dir == null)
            dir = getDefaultDownloadRoot();

        return dir;
    }

    public static boolean hasDownloadDirectoryRoot() {
        // This checks only whether the key is present, not its value; the static initialiser
        // relies on it to decide whether to store a root.
        return prefs.contains("downloadDirectoryRoot");
    }

    public static DownloadInterface getDownloadInterface() {
        try {
            return DownloadInterface.valueOf(prefs.getString("downloadInterface", ""));
        } catch (Exception ex) {
            // An unset or unrecognised interface falls back to ONLY_WIFI.
            return DownloadInterface.ONLY_WIFI;
        }
    }

    public static boolean isFirstLaunch() {
        // Returns true until markApplicationLaunched has stored true under this key.
        return !prefs.getBoolean("wasApplicationLaunched", false);
    }

    public static void markApplicationLaunched() {
        prefs.putBoolean("wasApplicationLaunched", true);
    }

    public static boolean isShowPowerSavingOnMsg() {
        // Returns true until disablePowerSavingOnMsg stores false.
        return prefs.getBoolean("showPowerSavingOnMsg", true);
    }

    public static void disablePowerSavingOnMsg() {
        prefs.putBoolean("showPowerSavingOnMsg", false);
    }

    public static boolean isCancelledStorageNotMountedMsg() {
        return prefs.getBoolean("cancelledStorageNotMountedMsg", false);
    }

    public static void markCancelledStorageNotMountedMsg() {
        prefs.putBoolean("cancelledStorageNotMountedMsg", true);
    }

    public static boolean isCancelledSdCardNeedsRootMsg() {
        return prefs.getBoolean("cancelledSdCardNeedsRootMsg", false);
    }

    public static void markCancelledSdCardNeedsRootMsg() {
        prefs.putBoolean("cancelledSdCardNeedsRootMsg", true);
    }

    public static boolean isCancelledStoragePermissionMsg() {
        return prefs.getBoolean("cancelledStoragePermissionMsg", false);
    }

    public static void markCancelledStoragePermissionMsg() {
        prefs.putBoolean("cancelledStoragePermissionMsg", true);
    }

    public static boolean isCancelledDeleteFilesLocation(String location) {
        File deleteFileLocation = new File(location);
        // Returns true as soon as FileUtils.isWithin reports the location against any saved
        // location; with nothing saved, the loop is skipped and the result is false.
        for (String savedLocation : getCancelledDeleteFilesLocations()) {
            if (FileUtils.isWithin(deleteFileLocation, new File(savedLocation)))
                return true;
        }
        return false;
    }

    public static void addCancelledDeleteFilesLocation(String location) {
        // The whole set is read, extended and written back; since it is a Set, adding a location
        // twice leaves one entry.
        Set<String> locations = getCancelledDeleteFilesLocations();
        locations.add(location);
        prefs.putStringSet("cancelledDeleteFilesMsgLocations", locations);
    }

    private static String getDefaultDownloadRoot() {
        return StorageRoot.getDownloadRoot();
    }

    private static Set<String> getCancelledDeleteFilesLocations() {
        // An empty HashSet is the default, so callers always get a set, never a missing value.
        return prefs.getStringSet("cancelledDeleteFilesMsgLocations", new HashSet<>());
    }

    /**
     * Used while static fields are initialised, so it needs MyApplication.getInstance() during
     * class loading.
     */
    private static String getStringResource(int id) {
        return MyApplication.getInstance().getString(id);
    }

    private static boolean getBooleanResource(int id) {
        return MyApplication.getInstance().getResources().getBoolean(id);
    }
}
