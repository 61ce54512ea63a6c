/*
 * Checks AppSettings' getters, setters and fallbacks by writing raw text straight into its
 * preference store, fetched through reflection, and reading it back through the typed accessors.
 * The expected results match what UrlUtils, FileUtils.isWithin and
 * PreferencesStore.getIntFromString give for the same input.
 */
package valnonix.apps.vd.ui;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import valnonix.apps.common.prefs.PreferencesStore;

import static org.junit.Assert.*;

/**
 * AppSettings binds its store once per process, while the host makes a new application for each
 * test: values with no setter are written to the store that AppSettings holds, and no test counts
 * on a value that another test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * Reads the static field prefs with get(null); if AppSettings has no such field,
     * getDeclaredField throws and the calling test fails.
     */
    private static PreferencesStore store() throws Exception {
        Field prefs = AppSettings.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        return (PreferencesStore) prefs.get(null);
    }

    @Test
    public void browserSettings() throws Exception {
        store().putString("browserStartPage", "HTTP://Example.com/Path");
        assertEquals("https://Example.com/Path", AppSettings.getStartPage());
        store().putString("browserStartPage", " example.com ");
        assertEquals("https://example.com", AppSettings.getStartPage());

        store().putString("browserHistorySize", "0");
        // A history size of 0 turns history off.
        assertFalse(AppSettings.isHistoryEnabled());
        store().putString("browserHistorySize", "50");
        assertEquals(50, AppSettings.getHistorySize());
        assertTrue(AppSettings.isHistoryEnabled());

        // Choices are stored as the enum constant's name.
        store().putString("browserPopupHandling", "BLOCK");
        assertEquals(AppSettings.PopupHandling.BLOCK, AppSettings.getPopupHandling());
        store().putString("browserGeolocationRequestHandling", "DENY");
        assertEquals(AppSettings.GeolocationHandling.DENY, AppSettings.getGeolocationHandling());

        AppSettings.setUserAgent("custom");
        // A custom agent is neither default nor desktop; one toggle gives desktop and the next
        // gives default again.
        assertFalse(AppSettings.isDefaultUserAgent() || AppSettings.isDesktopUserAgent());
        AppSettings.toggleUserAgent();
        assertTrue(AppSettings.isDesktopUserAgent());
        AppSettings.toggleUserAgent();
        assertTrue(AppSettings.isDefaultUserAgent());

        // No test writes these keys, so these are the defaults.
        assertTrue(AppSettings.isShowDownloadDialog());
        assertFalse(AppSettings.isClearDataOnExit());
    }

    @Test
    public void unknownOrMissingChoicesFallBack() throws Exception {
        store().putString("browserPopupHandling", "NOPE");
        // An unknown name or empty text gives ASK.
        assertEquals(AppSettings.PopupHandling.ASK, AppSettings.getPopupHandling());
        store().putString("browserGeolocationRequestHandling", "");
        assertEquals(AppSettings.GeolocationHandling.ASK, AppSettings.getGeolocationHandling());
        store().putString("downloadInterface", "any");
        // "any" in lower case gives the ONLY_WIFI fallback, while downloadSettings shows that
        // "ANY" gives ANY, so names are matched with their case.
        assertEquals(AppSettings.DownloadInterface.ONLY_WIFI, AppSettings.getDownloadInterface());
    }

    @Test
    public void textThatIsNoNumberGivesTheDefault() throws Exception {
        store().putString("downloadMaxConnections", "many");
        // This is the same fallback getIntFromString gives for text that is no number.
        assertEquals(4, AppSettings.getMaxConnections());
    }

    @Test
    public void fileSettings() {
        assertTrue(AppSettings.isConfirmDelete());
        assertTrue(AppSettings.isShowCurrentFilePath());
        assertFalse(AppSettings.isShowHiddenFiles());
        assertTrue(AppSettings.isUpdateGallery());

        AppSettings.addCancelledDeleteFilesLocation("/sdcard/A");
        AppSettings.addCancelledDeleteFilesLocation("/sdcard/B");
        // Matched by whole path names, like FileUtils.isWithin: /sdcard/A/x lies within /sdcard/A
        // and /sdcard/B is itself a location, while /sdcard/AB and the parent /sdcard are neither.
        assertTrue(AppSettings.isCancelledDeleteFilesLocation("/sdcard/A/x"));
        assertTrue(AppSettings.isCancelledDeleteFilesLocation("/sdcard/B"));
        assertFalse(AppSettings.isCancelledDeleteFilesLocation("/sdcard/AB"));
        assertFalse(AppSettings.isCancelledDeleteFilesLocation("/sdcard"));
    }

    @Test
    public void downloadSettings() throws Exception {
        AppSettings.setMaxActiveDownloads(5);
        assertEquals(5, AppSettings.getMaxActiveDownloads());
        AppSettings.setMaxConnections(2);
        assertEquals(2, AppSettings.getMaxConnections());
        // The battery threshold is never written, so 15 is its default.
        assertEquals(15, AppSettings.getBatteryThreshold());

        // The default root was stored when AppSettings was first used, in whichever test that was.
        assertTrue(AppSettings.hasDownloadDirectoryRoot());
        // Compares only the folder's own name, not the full external storage path before it.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, new File(AppSettings.getDownloadDirectoryRoot()).getName());
        AppSettings.setDownloadDirectoryRoot("/sdcard/Mine");
        assertEquals("/sdcard/Mine", AppSettings.getDownloadDirectoryRoot());

        assertTrue(AppSettings.isShowProgressNotification() && AppSettings.isShowFinishNotification()
                && AppSettings.isShowErrorNotification());
        assertFalse(AppSettings.isVibrateOnFinish() || AppSettings.isVibrateOnError());
        store().putString("downloadInterface", "ANY");
        assertEquals(AppSettings.DownloadInterface.ANY, AppSettings.getDownloadInterface());
    }

    @Test
    public void appStateFlags() {
        // Each flag starts at its default and flips once its mark or disable method runs; no other
        // test writes them.
        assertTrue(AppSettings.isFirstLaunch());
        AppSettings.markApplicationLaunched();
        assertFalse(AppSettings.isFirstLaunch());

        assertTrue(AppSettings.isShowPowerSavingOnMsg());
        AppSettings.disablePowerSavingOnMsg();
        assertFalse(AppSettings.isShowPowerSavingOnMsg());

        assertFalse(AppSettings.isCancelledStorageNotMountedMsg() || AppSettings.isCancelledSdCardNeedsRootMsg()
                || AppSettings.isCancelledStoragePermissionMsg());
        AppSettings.markCancelledStorageNotMountedMsg();
        AppSettings.markCancelledSdCardNeedsRootMsg();
        AppSettings.markCancelledStoragePermissionMsg();
        assertTrue(AppSettings.isCancelledStorageNotMountedMsg() && AppSettings.isCancelledSdCardNeedsRootMsg()
                && AppSettings.isCancelledStoragePermissionMsg());

        assertFalse(AppSettings.isPersonalizeAds());
    }
}
