/*
 * Shows a drop-down menu anchored to a Toolbar, with the menu layout and the {item, icon} pairs
 * supplied by a subclass. On the first show the layout is inflated with the toolbar's popup theme
 * and wrapped in a PopupWindow, and every mapped item gets one shared click handler; later shows
 * reuse that window. Each show calls onPopupCreated before displaying the popup. A click first
 * reports the item's id to the ItemCallback, then runs any listener registered with
 * setClickListener for that id, and then dismisses the popup, which triggers onDismiss.
 */
package valnonix.apps.vd.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public abstract class ToolbarPopup {

    private Toolbar toolbar;
    private ItemCallback callback;

    private PopupWindow popupWindow;
    private ClickHandler clickHandler = new ClickHandler();
    /**
     * Keyed by view id; registering a second listener for the same id replaces the first.
     */
    private Map<Integer, View.OnClickListener> listeners = new HashMap<>();

    protected abstract int getLayoutResId();

    public interface ItemCallback {
        boolean onItemClick(int itemId);
    }

    public ToolbarPopup(Toolbar toolbar, ItemCallback callback) {
        this.callback = callback;
        this.toolbar = toolbar;
    }

    public void show() {
        inflate();
        // Runs on every show, not only after the first inflation, so subclasses can refresh item
        // state each time the popup opens.
        onPopupCreated(popupWindow.getContentView());
        // Shifts the drop-down from the toolbar's bottom-left corner by its measured width and up
        // by its measured height; for a 1080x168 toolbar the offsets are 1080 and -168.
        popupWindow.showAsDropDown(toolbar, toolbar.getMeasuredWidth(), -toolbar.getMeasuredHeight());
    }

    protected void setClickListener(int itemResId, View.OnClickListener listener) {
        listeners.put(itemResId, listener);
    }

    private void inflate() {
        // The view and its bindings are built only once, so item mappings and layout are read on
        // the first show only.
        if (popupWindow != null) return;

        View view = createInflater().inflate(getLayoutResId(), null);
        popupWindow = createPopupWindow(view);

        bindItems(view);
    }

    private void bindItems(View view) {
        for (int[] item : getItemMappings()) {
            bindItem(view, item[0], item[1]);
        }
    }

    private void bindItem(View view, int itemResId, int iconResId) {
        View item = view.findViewById(itemResId);

        // The icon is replaced only when one is given (not -1) and the item is a TextView; other
        // views just get the click handler.
        if (iconResId != -1 && item instanceof TextView)
            setIcon((TextView)item, iconResId);

        // Every mapped id must exist in the layout, because findViewById gives null for a missing
        // one and this call would then throw.
        item.setOnClickListener(clickHandler);
    }

    private void setIcon(TextView textView, int iconResId) {
        Drawable[] drawables = textView.getCompoundDrawables();
        // Only the left (start) drawable is replaced; the other three are passed back unchanged.
        drawables[0] = AppCompatResources.getDrawable(textView.getContext(), iconResId);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private LayoutInflater createInflater() {
        // Inflating through the toolbar's popup theme makes the menu styled like the toolbar's own
        // overflow popups.
        return LayoutInflater.from(new ContextThemeWrapper(toolbar.getContext(), toolbar.getPopupTheme()));
    }

    private PopupWindow createPopupWindow(View view) {
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Together with focusable, this lets a touch outside the popup close it; the transparent
        // background leaves the layout's own appearance visible.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(this::onDismiss);
        return popupWindow;
    }

    // Each entry is {itemResId, iconResId}; an icon of -1 leaves the item's icon unchanged.
    protected abstract int[][] getItemMappings();

    protected void onPopupCreated(View view) {
        // do nothing by default
    }

    public void onDismiss() {
        // do nothing by default
    }

    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The callback's boolean result is ignored; the per-item listener and the dismiss
            // happen whatever it returns.
            callback.onItemClick(view.getId());
            dispatchClick(view);
            // Dismissing last means both handlers run while the popup is still showing; dismissal
            // then triggers onDismiss through the listener set in createPopupWindow.
            popupWindow.dismiss();
        }

        private void dispatchClick(View view) {
            View.OnClickListener listener = listeners.get(view.getId());
            if (listener != null) {
                listener.onClick(view);
            }
        }
    }

}
