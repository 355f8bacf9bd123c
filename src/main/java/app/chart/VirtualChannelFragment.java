/*
 * Edits one channel of type 2 (new or loaded by the "num" argument): its name, description and an
 * ordered list of widgets, each tied to a public or private source channel. onViewCreated loads
 * the channel, its widgets and the channels of type 0 or 1 offered by the pickers. To add or edit
 * a widget, the fragment posts a "channel_op" fragment result, hides its menu and shows a
 * touch-blocking overlay. The answer comes back as a broadcast, received between onStart and
 * onStop, which restores the menu and updates the list. Menu item 2 is shown while there are
 * unsaved changes, and saving rewrites the channel and all of its widgets.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

/**
 * Implements TextWatcher so that edits in either text field re-evaluate whether the menu item at
 * index 2 is visible.
 */
public class VirtualChannelFragment extends Fragment implements TextWatcher {
	/**
	 * Set from getContext() in onViewCreated and used for database access, inflation and toasts;
	 * it is null before then.
	 */
	public Context context;
	
	public RecyclerView widgetList;
	public TextInputEditText nameInput;
	public TextInputEditText descInput;
	public LinearLayout overlay;

	/**
	 * True when no "num" argument was given; it chooses insert or update on save and the header
	 * title.
	 */
	public boolean isNewChannel;
	/**
	 * Parsed to an int both when loading the channel and again before the update on save.
	 */
	public String channelNum;
	/**
	 * Set by reordering, adding and changing widgets; name and description edits are found by
	 * comparing the fields instead.
	 */
	public boolean hasChanges;
	/**
	 * Filled once in onViewCreated with only types 0 and 1 kept; pickers index it by dialog row,
	 * so row order must match list order.
	 */
	public final List<ChannelData> channels;
	/**
	 * Replaced by the loaded list when editing; each entry's order is expected to equal its index,
	 * which the move, add and change paths maintain.
	 */
	public List<WidgetConfig> widgets;
	public ChannelData channel;
	public WidgetAdapter widgetAdapter;
	public ListDialog pickerDialog;
	public ConfirmDialog confirmDialog;

	/**
	 * -1 means the next editor result is appended; otherwise it holds the adapter position of the
	 * row opened for editing.
	 */
	public int editingIndex;
	public BroadcastReceiver widgetReceiver;
	/**
	 * Kept from onCreateOptionsMenu, together with the inflater, so the broadcast receiver can
	 * rebuild the menu; both are null until that callback runs.
	 */
	public Menu menu;
	public MenuInflater menuInflater;

	/**
	 * The host activity cast in onAttach and cleared in onDetach; updateTitle does nothing while
	 * it is null.
	 */
	public WidgetHeaderListener listener;

	public VirtualChannelFragment() {
		// The layout id passed to super is inflated by Fragment itself; onViewCreated then looks
		// up views in it.
		super(R.layout.fragment_add_virtual);
		channels = new ArrayList<>();
		widgets = new ArrayList<>();
		hasChanges = false;
		editingIndex = -1;
	}

	/**
	 * Enables long-press vertical dragging and swiping to either side. The stored host is cast to
	 * WidgetAdapter, so any other host type throws ClassCastException.
	 */
	public static class WidgetTouchCallback extends ItemTouchHelper.Callback {
		/**
		 * A marker interface with no methods, used only to type the callback's host.
		 */
		public interface ItemMoveHost {}

		public final ItemMoveHost adapter;

		public WidgetTouchCallback(ItemMoveHost adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// drag: up | down
			int moveFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
			// swipe: start | end
			int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
			return makeMovementFlags(moveFlags, swipeFlags);
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return true;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			// swapping the two adjacent items (and replacing one)
			int fromPosition = viewHolder.getAdapterPosition();
			int toPosition = target.getAdapterPosition();

			WidgetAdapter widgetAdapter = (WidgetAdapter)adapter;
			// Moves one item by successive adjacent swaps. For example, from 1 to 3 swaps (1,2)
			// then (2,3): the dragged item lands at 3 and the old items 2 and 3 each shift up one.
			if (fromPosition < toPosition) {
				for (int i = fromPosition; i < toPosition; i++) {
					Collections.swap(widgetAdapter.outer().widgets, i, i + 1);
				}
			} else {
				for (int i = fromPosition; i > toPosition; i--) {
					Collections.swap(widgetAdapter.outer().widgets, i, i - 1);
				}
			}
			// Every item between the two positions gets its new list index as order. The edit
			// handler relies on order being the list index.
			for (int i = Math.min(fromPosition, toPosition); i <= Math.max(fromPosition, toPosition); i++) {
				widgetAdapter.outer().widgets.get(i).order = i;
			}
			widgetAdapter.outer().hasChanges = true;
			widgetAdapter.outer().updateSaveButton();
			// Returning true tells ItemTouchHelper the move was applied; notifyItemMoved animates
			// the row without rebinding it.
			widgetAdapter.notifyItemMoved(fromPosition, toPosition);
			return true;
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			// The list is not changed here. Only the position is passed on to the delete
			// confirmation.
			int pos = viewHolder.getAdapterPosition();
			confirmDeleteWidget(((WidgetAdapter) adapter).outer(), pos);
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			// A non-zero state means a drag or swipe is active, so the card is raised. The
			// elevation is restored in clearView().
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
				WidgetAdapter.WidgetViewHolder holder = (WidgetAdapter.WidgetViewHolder)viewHolder;
				// setElevation exists from API 21, so older devices keep the layout's elevation.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// The raised state uses 4 dp and 5 dp against the resting 2 dp and 3 dp in
					// clearView, keeping the icon holder one dp above its card.
					holder.widgetCard.setElevation(AppUtils.dpToPx(4));
					holder.iconHolder.setElevation(AppUtils.dpToPx(5));
				}
			}
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			WidgetAdapter.WidgetViewHolder holder = (WidgetAdapter.WidgetViewHolder)viewHolder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				holder.widgetCard.setElevation(AppUtils.dpToPx(2));
				holder.iconHolder.setElevation(AppUtils.dpToPx(3));
			}
		}
	}

	/**
	 * An inner class, so it reads the fragment's widgets list directly. It extends the raw
	 * Adapter, so holders are cast to WidgetViewHolder.
	 */
	public class WidgetAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter implements WidgetTouchCallback.ItemMoveHost {
		@Override
		public int getItemCount() {
			return widgets.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			WidgetViewHolder holder = (WidgetViewHolder) viewHolder;
			WidgetConfig widget = widgets.get(position);

			// The widget_type query parameter decides the row. With no parameter, the row shows
			// the source channel's public or private icon by sourceType; otherwise the number
			// picks a display icon.
			String type = AppUtils.parseQueryParams(widget.url).get("widget_type");

			// Listeners are rebuilt on every bind so that they capture the current widget and
			// position.
			holder.widgetLayout.setOnClickListener(new ItemClickListener(this, widget, type, position));
			holder.optionsButton.setOnClickListener(new PopupMenuClickListener(this, widget, type, position));

			if (type == null) {
				holder.icon.setPadding(AppUtils.dpToPx(1), AppUtils.dpToPx(1), AppUtils.dpToPx(1), AppUtils.dpToPx(1));
				if (widget.sourceType == 0) {
					holder.icon.setImageResource(R.drawable.ic_public);
					holder.icon.setContentDescription(VirtualChannelFragment.this.getString(R.string.public_channel));
					holder.iconHolder.setCardBackgroundColor(VirtualChannelFragment.this.getResources().getColor(R.color.ic_public));
				} else {
					holder.icon.setImageResource(R.drawable.ic_private);
					holder.icon.setContentDescription(VirtualChannelFragment.this.getString(R.string.private_channel));
					holder.iconHolder.setCardBackgroundColor(VirtualChannelFragment.this.getResources().getColor(R.color.ic_private));
				}
			} else {
				// Throws NumberFormatException for a non-numeric value. Ids 1 to 4 match those
				// offered by the add-widget type dialog.
				int widgetType = Integer.parseInt(type);
				holder.icon.setPadding(AppUtils.dpToPx(5), AppUtils.dpToPx(5), AppUtils.dpToPx(5), AppUtils.dpToPx(5));

				if (widgetType == 3) {
					holder.icon.setImageResource(R.drawable.ic_lamp);
					holder.icon.setContentDescription(VirtualChannelFragment.this.getString(R.string.lamp_indicator));
					holder.iconHolder.setCardBackgroundColor(VirtualChannelFragment.this.getResources().getColor(R.color.ic_lamp));
				} else if (widgetType == 1) {
					holder.icon.setImageResource(R.drawable.ic_gauge);
					holder.icon.setContentDescription(VirtualChannelFragment.this.getString(R.string.gauge));
					holder.iconHolder.setCardBackgroundColor(VirtualChannelFragment.this.getResources().getColor(R.color.ic_gauge));
				} else if (widgetType == 2) {
					holder.icon.setImageResource(R.drawable.ic_numeric);
					holder.icon.setContentDescription(VirtualChannelFragment.this.getString(R.string.numeric_display));
					holder.iconHolder.setCardBackgroundColor(VirtualChannelFragment.this.getResources().getColor(R.color.ic_numeric));
				} else if (widgetType == 4) {
					holder.icon.setImageResource(R.drawable.ic_status);
					holder.icon.setContentDescription(VirtualChannelFragment.this.getString(R.string.status_updates));
					holder.iconHolder.setCardBackgroundColor(VirtualChannelFragment.this.getResources().getColor(R.color.ic_status));
				}
			}

			// title is shown as the secondary line and hidden when empty, while channelLabel is
			// the main line.
			holder.subtitleText.setVisibility(widget.title.isEmpty() ? View.GONE : View.VISIBLE);
			holder.subtitleText.setText(widget.title);
			holder.titleText.setText(widget.channelLabel);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The row layout, full or short, follows AppUtils.isRegularChannelList for the current
			// context.
			View view = LayoutInflater.from(context)
					.inflate(AppUtils.isRegularChannelList(VirtualChannelFragment.this.getContext()) ?
							R.layout.item_virtual_channel :
							R.layout.item_virtual_channel_short, parent, false);
			return new WidgetViewHolder(view);
		}

		public class WidgetViewHolder extends RecyclerView.ViewHolder {
			public ImageView icon;
			public TextView titleText;
			public TextView subtitleText;
			public CardView widgetCard;
			public CardView iconHolder;
			public TextView optionsButton;
			public FrameLayout widgetLayout;

			public WidgetViewHolder(View view) {
				super(view);
				icon = view.findViewById(R.id.widget_image);
				titleText = view.findViewById(R.id.widget_title);
				subtitleText = view.findViewById(R.id.short_title);
				widgetCard = view.findViewById(R.id.widget_card);
				iconHolder = view.findViewById(R.id.image_holder);
				optionsButton = view.findViewById(R.id.options);
				widgetLayout = view.findViewById(R.id.widget_layout);
			}
		}

		/**
		 * Gives static helpers and the touch callback access to the enclosing fragment.
		 */
		VirtualChannelFragment outer() {
			return VirtualChannelFragment.this;
		}

		/**
		 * Asks the parent to open the editor for an existing row. For example, type "2" sends
		 * opcode add_widget with type 2 and this channel's num, while a null type sends
		 * change_widget. Both carry the widget itself.
		 */
		public static void openWidgetEditor(WidgetAdapter adapter,
											WidgetConfig widget,
											String type,
											int position) {
			Bundle result = new Bundle();
			if (type == null) {
				result.putString("opcode", "change_widget");
			} else {
				result.putString("opcode", "add_widget");
				result.putInt("type", Integer.parseInt(type));
				result.putInt("channel_num", adapter.outer().channel.num);
			}
			result.putSerializable("widget", widget);

			// Stored before the result is posted, so the widget_changed broadcast is treated as an
			// edit rather than an append.
			adapter.outer().editingIndex = position;
			// The menu stays hidden and the overlay blocks touches until the receiver in onStart
			// gets the editor's answer.
			adapter.outer().setHasOptionsMenu(false);
			adapter.outer().overlay.setVisibility(View.VISIBLE);
			adapter.outer().getParentFragmentManager().setFragmentResult("channel_op", result);
		}
	}

	@SuppressLint("SetTextI18n")
	public final void showChannelPicker(final int type) {
		DialogInterface.OnClickListener channelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				Bundle result = new Bundle();
				if (type == 0) {
					result.putString("opcode", "view_channel");
					result.putBoolean("choose_mode", true);
					// This branch sends num as a String, while the add branch sends channel_num as
					// an int.
					result.putString("num", String.valueOf(channels.get(item).num));
				} else {
					result.putString("opcode", "add_widget");
					result.putInt("type", type);
					result.putInt("channel_num", channels.get(item).num);
				}

				// Reset to -1 so that the editor's answer from this flow is appended, not used as
				// a replacement.
				editingIndex = -1;
				setHasOptionsMenu(false);
				overlay.setVisibility(View.VISIBLE);
				getParentFragmentManager().setFragmentResult("channel_op", result);
			}
		};

		ListDialog dialog = new ListDialog(getActivity());
		dialog.title = getString(R.string.select_channel);
		for (ChannelData channel: channels) {
			// Inflated with a null parent, so the dialog decides each row's layout parameters.
			View iconView = LayoutInflater.from(context).inflate(R.layout.channel_dialog_item, null);
			ImageView imageView = iconView.findViewById(R.id.add_dialog_img);
			CardView holder = iconView.findViewById(R.id.img_holder);
			TextView textView = iconView.findViewById(R.id.add_dialog_text);
			int iconRes;
			if (channel.type == 0) {
				holder.setCardBackgroundColor(getResources().getColor(R.color.ic_public));
				imageView.setContentDescription(getString(R.string.public_channel));
				iconRes = R.drawable.ic_public;
			} else {
				holder.setCardBackgroundColor(getResources().getColor(R.color.ic_private));
				imageView.setContentDescription(getString(R.string.private_channel));
				iconRes = R.drawable.ic_private;
			}
			imageView.setImageResource(iconRes);

			// Uses the "[channelId] name" format that the receiver also builds for a new widget's
			// channelLabel.
			textView.setText("[" + channel.channelId + "] " + channel.name);
			// The same listener is assigned on each pass; the clicked row index selects the entry
			// in channels.
			dialog.listener = channelListener;
			dialog.items.add(iconView);
		}

		pickerDialog = dialog;
		dialog.show();
	}

	/**
	 * Returns true and shows a dialog when the menu item at index 2 is visible, meaning there are
	 * unsaved changes. Returns false, with no dialog, when there is nothing to discard or the menu
	 * does not exist yet. The opcode is handed to the dialog listener.
	 */
	public boolean confirmDiscard(String opcode) {
		if (menu != null && menu.getItem(2).isVisible()) {
			OpcodeDialogListener listener = new OpcodeDialogListener(this, opcode);

			ConfirmDialog dialog = new ConfirmDialog(getActivity());
			dialog.title = getResources().getString(R.string.confirm_discard);
			dialog.message = getResources().getString(R.string.changes_lost);
			dialog.positiveText = getResources().getString(R.string.discard);
			dialog.positiveListener = listener;
			dialog.negativeText = getResources().getString(R.string.cancel);
			dialog.negativeListener = listener;
			confirmDialog = dialog;
			dialog.show();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Static so that the touch callback can call it with the fragment it reaches through the
	 * adapter. pos is the swiped row's adapter position, and the message joins the widget's title
	 * and label.
	 */
	public static void confirmDeleteWidget(VirtualChannelFragment fragment, int pos) {
		WidgetConfig widget = fragment.widgets.get(pos);

		ChannelDeleteListener listener = new ChannelDeleteListener(fragment, pos);
		// Needs the fragment's context to be an Activity, or the cast throws.
		ConfirmDialog dialog = new ConfirmDialog((Activity)fragment.context);
		dialog.title = fragment.context.getResources().getString(R.string.confirm_delete);
		dialog.message = widget.title + " " + widget.channelLabel;
		dialog.positiveText = fragment.getResources().getString(R.string.delete);
		dialog.positiveListener = listener;
		dialog.negativeText = fragment.getResources().getString(R.string.cancel);
		dialog.negativeListener = listener;
		fragment.confirmDialog = dialog;
		dialog.show();
	}
	
	/*
	 * set the status of save menu
	 */
	public void updateSaveButton() {
		// Called from the text watchers and list changes before the menu exists, so a null menu is
		// skipped.
		if (menu == null) {
			return;
		}

		Editable nameStr = nameInput.getText();
		Editable descStr = descInput.getText();
		boolean on = isNewChannel;
		// Example: stored name "A" with field "A", equal descriptions, hasChanges false and an
		// existing channel keep the item hidden; typing "AB" shows it.
		on = !channel.name.equals(nameStr.toString()) || on;
		on = !channel.description.equals(descStr.toString()) || on;
		on = hasChanges || on;
		menu.getItem(2).setVisible(on);
	}

	@Override
	public void onCreateOptionsMenu(Menu _menu, MenuInflater inflater) {
		menu = _menu;
		menuInflater = inflater;
		// Cleared before inflating so that repeated calls, including from the receiver, do not
		// duplicate the items.
		menu.clear();
		menuInflater.inflate(R.menu.menu_add_virtual, menu);

		updateSaveButton();
		updateMenuItems();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			String name = nameInput.getText().toString();

			// An empty name stops the save with a toast, and the event still counts as handled.
			if (name.isEmpty()) {
				Toast.makeText(getContext(),
						R.string.enter_name,
						Toast.LENGTH_LONG).show();
				return true;
			}

			if (nameInput.getText() != null) {
				channel.name = nameInput.getText().toString();
			}

			if (descInput.getText() != null) {
				channel.description = descInput.getText().toString();
			}

			Bundle result = new Bundle();
			if (isNewChannel) {
				ChannelDatabase.getInstance(context).insertChannel(channel);
				result.putString("opcode", "added");
			} else {
				// For an existing channel the num comes from the argument before the update.
				channel.num = Integer.parseInt(channelNum);
				ChannelDatabase.getInstance(context).updateChannel(channel);
				result.putString("opcode", "edited");
			}

			// Widgets are rewritten wholesale: all rows for this num are deleted, then the list is
			// inserted in its current order.
			ChannelDatabase.getInstance(context).deleteWidgets(channel.num);
			for (WidgetConfig widget: widgets) {
				ChannelDatabase.getInstance(context).insertWidget(channel.num, widget);
			}

			menu.getItem(2).setVisible(false);
			getParentFragmentManager().setFragmentResult("channel_op", result);
			return true;
		}

		if (item.getItemId() == R.id.action_add) {
			// With no public or private channel to choose from, a toast replaces the picker.
			if (channels.size() == 0) {
				Toast.makeText(context,
						R.string.create_public_private_channel,
						Toast.LENGTH_LONG).show();
			} else {
				showChannelPicker(0);
			}
			return true;
		}

		if (item.getItemId() == R.id.action_add_widget) {
			if (channels.size() == 0) {
				Toast.makeText(context,
						R.string.create_public_private_channel,
						Toast.LENGTH_LONG).show();
				return true;
			}

			// widget type ids in the order of the items below
			ItemSelectListener listener =
					new ItemSelectListener(this, new int[]{1, 3, 2, 4});
			ListDialog dialog = new ListDialog(getActivity());
			dialog.title = getString(R.string.select_type);

			int iconRes[] = new int[]{
					R.drawable.ic_gauge,
					R.drawable.ic_lamp,
					R.drawable.ic_numeric,
					R.drawable.ic_status};
			int textRes[] = new int[] {
					R.string.gauge,
					R.string.lamp_indicator,
					R.string.numeric_display,
					R.string.status_updates};

			// The loop runs over this array's length while iconRes and textRes have four entries,
			// so the resource must not hold more than four.
			String typeText[] = getResources().getStringArray(R.array.widget_type);

			for (int i = 0; i < typeText.length; i++) {
				View iconView = LayoutInflater.from(context)
						.inflate(R.layout.channel_dialog_item, null);
				ImageView imageView = iconView.findViewById(R.id.add_dialog_img);
				CardView holder = iconView.findViewById(R.id.img_holder);
				TextView textView = iconView.findViewById(R.id.add_dialog_text);
				// The background colour is chosen by comparing drawable ids, pairing each icon
				// with its matching colour.
				if (iconRes[i] == R.drawable.ic_gauge) {
					holder.setCardBackgroundColor(getResources().getColor(R.color.ic_gauge));
				} else if (iconRes[i] == R.drawable.ic_lamp) {
					holder.setCardBackgroundColor(getResources().getColor(R.color.ic_lamp));
				} else if (iconRes[i] == R.drawable.ic_numeric) {
					holder.setCardBackgroundColor(getResources().getColor(R.color.ic_numeric));
				} else if (iconRes[i] == R.drawable.ic_status) {
					holder.setCardBackgroundColor(getResources().getColor(R.color.ic_status));
				}
				imageView.setContentDescription(getString(textRes[i]));
				imageView.setImageResource(iconRes[i]);
				textView.setText(typeText[i]);

				dialog.listener = listener;
				dialog.items.add(iconView);
			}

			pickerDialog = dialog;
			dialog.show();
			return true;
		}

		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new receiver is created on each start and unregistered in onStop.
		widgetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				// Broadcasts without extras or an action are ignored and leave the overlay in
				// place.
				if (extras == null || intent.getAction() == null) {
					return;
				}
				// Every accepted broadcast, a cancel included, restores the menu and removes the
				// overlay first. This needs menu and menuInflater to be set already by
				// onCreateOptionsMenu.
				setHasOptionsMenu(true);
				menu.clear();
				menuInflater.inflate(R.menu.menu_add_virtual, menu);
				updateSaveButton();
				updateMenuItems();
				updateTitle();
				overlay.setVisibility(View.GONE);

				switch (intent.getAction()) {
					case "com.elsarel.thingshow.widget_added":
						if (extras.getBoolean("cancel", false)) {
							break;
						}

						WidgetConfig widget = (WidgetConfig)extras.getSerializable("widget");
						ChannelData origin = ChannelDatabase.
								getInstance(VirtualChannelFragment.this.context).
								getChannelByNum(extras.getInt("num"));
						if (origin == null || widget == null) {
							Toast.makeText(VirtualChannelFragment.this.context,
									VirtualChannelFragment.this.getResources().
											getString(R.string.internal_error),
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (widgets.size() > 0) {
							Uri uri = Uri.parse(widget.url);
							String key = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
							for (int i = 0; i < widgets.size(); i++) {
								uri = Uri.parse(widgets.get(i).url);
								if ((uri.getScheme() + "://" + uri.getAuthority() + uri.getPath()).equals(key)) {
									Toast.makeText(VirtualChannelFragment.this.context,
											VirtualChannelFragment.this.getResources().
													getString(R.string.widget_already_exists),
											Toast.LENGTH_SHORT).show();
									// The matching row is tinted with colorPrimary, and
									// CardColorUpdater is posted 2000 ms later on the current
									// thread's looper.
									WidgetAdapter.WidgetViewHolder holder =
											(WidgetAdapter.WidgetViewHolder) widgetList.getChildViewHolder(widgetList.getChildAt(i));
									holder.widgetCard.setCardBackgroundColor(
											AppUtils.resolveThemeAttribute(VirtualChannelFragment.this.context, R.attr.colorPrimary));
									new Handler().postDelayed(new CardColorUpdater(VirtualChannelFragment.this, holder), 2000);
									return;
								}
							}
						}

						// The label the editor returned becomes the subtitle. The label is rebuilt
						// as "[channelId] name" from the source channel, in the same format
						// as the picker rows.
						widget.title = widget.channelLabel;
						widget.channelLabel = "[" +
								origin.channelId +
								"] " +
								origin.name;
						widget.sourceType = origin.type;
						// order holds the widget's index in the list, so an appended widget gets
						// the old size. For example, a list of 3 gives index 3.
						widget.order = widgets.size();
						widgets.add(widget);
						hasChanges = true;
						updateSaveButton();
						widgetAdapter.notifyDataSetChanged();
						updateMenuItems();
						break;

					case "com.elsarel.thingshow.widget_changed":
						if (extras.getBoolean("cancel", false)) {
							break;
						}

						WidgetConfig editingWidget = (WidgetConfig)extras.getSerializable("widget");
						if (editingWidget != null) {
							// With -1, an edit result is appended at the end with order set to the
							// old size.
							if (editingIndex == -1) {
								editingWidget.order = widgets.size();
								widgets.add(editingWidget);
							} else {
								// order is used as the list index to replace. A value outside
								// 0..size-1 is rejected with an error toast instead of throwing
								// from set().
								if (editingWidget.order < 0 || editingWidget.order >= widgets.size()) {
									Toast.makeText(VirtualChannelFragment.this.context,
											VirtualChannelFragment.this.getResources().
													getString(R.string.internal_error),
											Toast.LENGTH_SHORT).show();
									break;
								}
								widgets.set(editingWidget.order, editingWidget);
							}
							// After a successful append or replacement the list is marked changed,
							// and the save item and add items are re-evaluated.
							hasChanges = true;
							updateSaveButton();
							widgetAdapter.notifyDataSetChanged();
							updateMenuItems();
						} else {
							Toast.makeText(VirtualChannelFragment.this.context,
									VirtualChannelFragment.this.getResources().
											getString(R.string.internal_error),
									Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		};

		// Only the two editor actions are accepted. On API 33 and above the receiver is registered
		// as not exported.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elsarel.thingshow.widget_added");
		intentFilter.addAction("com.elsarel.thingshow.widget_changed");
		if (getActivity() != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(widgetReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(widgetReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with the registration in onStart. A failure to unregister, such as a receiver
		// never registered because there was no activity, is printed and otherwise ignored.
		if (widgetReceiver != null && getActivity() != null) {
			try {
				getActivity().unregisterReceiver(widgetReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		context = getContext();

		Bundle arguments = getArguments();
		if (arguments != null) {
			channelNum = arguments.getString("num");
		}

		// An existing channel is loaded with its widgets. A new one starts as type 2, which the
		// channel filter below leaves out of the pickers.
		if (channelNum != null) {
			channel = ChannelDatabase.getInstance(context).getChannelByNum(Integer.parseInt(channelNum));
			widgets = ChannelDatabase.getInstance(context).getWidgets(channel.num, null);
			isNewChannel = false;
		} else {
			channel = new ChannelData();
			channel.type = 2;
			isNewChannel = true;
		}
		
		updateTitle();

		// Text is set before the watcher is added, so the initial fill does not call
		// updateSaveButton.
		nameInput = root.findViewById(R.id.channel_name);
		nameInput.setText(channel.name);
		
		nameInput.addTextChangedListener(this);

		descInput = root.findViewById(R.id.channel_desc);
		descInput.setText(channel.description);
		descInput.addTextChangedListener(this);

		widgetAdapter = new WidgetAdapter();
		widgetList = root.findViewById(R.id.widget_view);

		// Nested scrolling is turned off so the list scrolls with its parent rather than on its
		// own.
		widgetList.setHasFixedSize(true);
		widgetList.setLayoutManager(new LinearLayoutManager(context));
		widgetList.setNestedScrollingEnabled(false);
		widgetList.setAdapter(widgetAdapter);

		ItemTouchHelper.Callback itemTouchHelperCallback = new WidgetTouchCallback(widgetAdapter);
		new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(widgetList);

		// keep only public and private channels
		ChannelDatabase.getInstance(context).loadChannels(channels, false);
		// remove(i--) steps back so the element shifted into slot i is also checked. Only channels
		// of type 0 or 1 are kept.
		for (int i = 0; i < channels.size(); i++) {
			if (channels.get(i).type == 0 || channels.get(i).type == 1) {
				continue;
			}
			channels.remove(i--);
		}

		// Hidden until an editor request is sent. While visible it consumes every touch, blocking
		// the form underneath.
		overlay = root.findViewById(R.id.overlay);
		overlay.setVisibility(View.GONE);
		overlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Requests onCreateOptionsMenu, which sets menu and runs the first updates of the save and
		// add items.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Open dialogs are resized to the new screen width in dp.
		if (pickerDialog != null && pickerDialog.isShowing()) {
			pickerDialog.setDialogWidth(newConfig.screenWidthDp);
		}

		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.setDialogWidth(newConfig.screenWidthDp);
		}
	}

	/**
	 * Items 0 and 1 are both hidden once the list holds 20 widgets, which caps additions at 20.
	 */
	public final void updateMenuItems() {
		if (menu != null) {
			menu.getItem(0).setVisible(widgets.size() < 20);
			menu.getItem(1).setVisible(widgets.size() < 20);
		}
	}

	public final void updateTitle() {
		String title;
		if (isNewChannel) {
			title = getString(R.string.adding_channel);
		} else {
			title = getString(R.string.editing_channel);
		}

		if (listener != null) {
			// Sets the header text with an empty second argument and -1.
			listener.setHeader(title, "", -1);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A host that does not implement WidgetHeaderListener throws ClassCastException here. The
		// toast reports it, and listener stays null.
		try {
			listener = (WidgetHeaderListener)context;
		} catch (Exception e) {
			Toast.makeText(context,
					R.string.internal_error,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	
	/**
	 * Runs after each change in either field, so the save item tracks the typed text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		updateSaveButton();
	}
}
