/*
 * Each click builds a new PopupMenu anchored to the clicked view, styled by wrapping the outer
 * fragment's context in AppTheme_PopupMenu. The edit item forwards the captured widget, type and
 * position to openWidgetEditor. The delete item passes only the position to confirmDeleteWidget.
 */
package app.chart;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.view.ContextThemeWrapper;

import com.elsarel.thingshow.R;

/**
 * Options button of a row in VirtualChannelFragment's widget list: a popup menu whose edit action opens
 * the widget's editor and whose delete action asks to delete the row.
 */
public class PopupMenuClickListener implements View.OnClickListener {
    public final VirtualChannelFragment.WidgetAdapter adapter;
    public final WidgetConfig widget;
    public final String type;
    public final int position;

    public PopupMenuClickListener(VirtualChannelFragment.WidgetAdapter adapter, WidgetConfig widget, String type, int position) {
        this.adapter = adapter;
        this.widget = widget;
        this.type = type;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(adapter.outer().context, R.style.AppTheme_PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, v);
        popup.inflate(R.menu.popup_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_edit) {
                    VirtualChannelFragment.WidgetAdapter.openWidgetEditor(adapter, widget, type, position);
                } else if (item.getItemId() == R.id.action_delete) {
                    VirtualChannelFragment.confirmDeleteWidget(adapter.outer(), position);
                }
                // Returns false for every item, which reports the click to PopupMenu as not
                // consumed.
                return false;
            }
        });
        popup.show();
    }
}
