/*
 * Robolectric tests that build MainActivity and drive its toolbar menu popup. One test checks the
 * toolbar views and app setup, one opens the popup with the menu button and clicks its items, and
 * one subclasses ToolbarPopup to count dismiss callbacks. Each test builds its own activity, and
 * popups are read back as the latest window recorded by the application shadow.
 */
package valnonix.apps.vd.ui;

import android.support.v7.widget.Toolbar;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void hostStartsTheAppWithItsToolbar() {
        // Checks that MyApplication.getInstance returns the very application object Robolectric
        // created for this test.
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertNotNull(activity.findViewById(R.id.toolbarMenuButton));
        assertNotNull(AppSettings.getUserAgent());
    }

    @Test
    public void toolbarButtonShowsThePopupAndItsItemsAct() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopupWindow popup = show(activity);
        CheckedTextView desktopSite = popup.getContentView().findViewById(R.id.popupDesktopSite);
        TextView exit = popup.getContentView().findViewById(R.id.popupExit);
        assertEquals("Desktop site", desktopSite.getText().toString());
        assertEquals("Exit", exit.getText().toString());
        assertNotNull(desktopSite.getCompoundDrawables()[0]);
        assertNotNull(exit.getCompoundDrawables()[0]);

        // The starting mode is read rather than assumed, so the test holds whichever mode the
        // settings begin in; each click flips it, and two clicks restore it.
        boolean desktop = AppSettings.isDesktopUserAgent();
        assertEquals(desktop, desktopSite.isChecked());
        desktopSite.performClick();
        assertEquals(!desktop, AppSettings.isDesktopUserAgent());
        // Choosing an item also closes the popup.
        assertFalse(popup.isShowing());

        // The popup is reused, and onPopupCreated marks the item anew.
        assertSame(popup, show(activity));
        assertEquals(!desktop, desktopSite.isChecked());
        desktopSite.performClick();
        assertEquals(desktop, AppSettings.isDesktopUserAgent());

        // The exit item both closes the popup and finishes the activity.
        show(activity);
        exit.performClick();
        assertFalse(popup.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dismissingThePopupRunsItsDismissHook() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] dismissed = {0};
        // The listener accepts every item id, and the only mapping pairs popupExit with -1.
        ToolbarPopup popup = new ToolbarPopup(activity.findViewById(R.id.toolbar), itemId -> true) {
            protected int getLayoutResId() { return R.layout.toolbar_popup; }
            protected int[][] getItemMappings() { return new int[][] {{R.id.popupExit, -1}}; }
            public void onDismiss() { dismissed[0]++; }
        };
        popup.show();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        window.getContentView().findViewById(R.id.popupExit).performClick();
        popup.show();
        window.dismiss();
        // Two dismissals are counted, one from the item click and one from dismissing the window
        // directly.
        assertEquals(2, dismissed[0]);
    }

    /**
     * Clicks the menu button, then returns the window Robolectric last recorded, after asserting
     * that it is showing.
     */
    private static PopupWindow show(MainActivity activity) {
        activity.findViewById(R.id.toolbarMenuButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }
}
