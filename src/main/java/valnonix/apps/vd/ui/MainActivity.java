/*
 * Sets up the main layout, hangs a MainToolbarPopup off its toolbar and opens it from the menu
 * button. The popup reports item clicks back through onItemClick, where only Exit is handled.
 */
package valnonix.apps.vd.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import valnonix.apps.vd.R;

/**
 * The launcher activity: a toolbar whose button shows the toolbar popup menu.
 */
public class MainActivity extends Activity implements ToolbarPopup.ItemCallback {
    private MainToolbarPopup popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        popup = new MainToolbarPopup(toolbar, this);
        // popup is assigned before this listener is set, so a click always finds it.
        findViewById(R.id.toolbarMenuButton).setOnClickListener(view -> popup.show());
    }

    @Override
    public boolean onItemClick(int itemId) {
        if (itemId == R.id.popupExit) {
            finish();
            return true;
        }
        return false;
    }
}
