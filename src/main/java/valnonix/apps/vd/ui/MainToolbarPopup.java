/*
 * Gives ToolbarPopup its layout and item table, and wires Desktop site straight to AppSettings,
 * whose state also drives that item's check mark.
 */
package valnonix.apps.vd.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckedTextView;

import valnonix.apps.vd.R;

/**
 * The launcher activity's toolbar menu: "Desktop site" switches the user agent, "Exit" is left to
 * the activity's callback.
 */
public class MainToolbarPopup extends ToolbarPopup {
    /**
     * Each row pairs a menu item id with the drawable shown for it.
     */
    private static final int[][] itemMappings = {
            {R.id.popupDesktopSite, R.drawable.ic_desktop_site},
            {R.id.popupExit, R.drawable.ic_exit}
    };

    public MainToolbarPopup(Toolbar toolbar, ItemCallback callback) {
        super(toolbar, callback);
        // The listener only flips the stored setting; nothing here redraws the mark until
        // onPopupCreated runs.
        setClickListener(R.id.popupDesktopSite, view -> AppSettings.toggleUserAgent());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.toolbar_popup;
    }

    @Override
    protected int[][] getItemMappings() {
        return itemMappings;
    }

    @Override
    protected void onPopupCreated(View view) {
        // The popup is reused, so the check mark is set anew on each show.
        ((CheckedTextView) view.findViewById(R.id.popupDesktopSite)).setChecked(AppSettings.isDesktopUserAgent());
    }
}
