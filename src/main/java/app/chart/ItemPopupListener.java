/*
 * Opens a themed popup menu on a tapped widget list item. Edit passes the captured widget, its
 * type and position to WidgetListAdapter.openWidgetEditor, and delete hands the position to
 * FieldListFragment.confirmDelete; the menu listener returns false for either choice.
 */
package app.chart;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.view.ContextThemeWrapper;

import com.elsarel.thingshow.R;

public class ItemPopupListener implements View.OnClickListener {
	public final WidgetConfig widget;
	public final String widgetType;
	/**
	 * Captured when the listener is built, not read again at tap time.
	 */
	public final int position;
	public final FieldListFragment.WidgetListAdapter owner;

	public ItemPopupListener(FieldListFragment.WidgetListAdapter owner, WidgetConfig widget, String widgetType, int position) {
		this.owner = owner;
		this.widget = widget;
		this.widgetType = widgetType;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		ContextThemeWrapper wrapper = new ContextThemeWrapper(owner.context, R.style.AppTheme_PopupMenu);
		PopupMenu popup = new PopupMenu(wrapper, v);
		popup.inflate(R.menu.popup_menu);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_edit) {
					FieldListFragment.WidgetListAdapter.openWidgetEditor(owner, widget, widgetType, position);
				} else if (item.getItemId() == R.id.action_delete) {
					FieldListFragment.confirmDelete(owner.fragment, position);
				}
				return false;
			}
		});
		popup.show();
	}
}
