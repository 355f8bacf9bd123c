/*
 * Loads the stored channels from ChannelDatabase into one shared list and shows them in a
 * RecyclerView whose rows can be dragged to reorder. The floating button opens a type picker, and
 * each row has an options menu (ChannelOptionsListener) to edit or delete that channel. Edits and
 * deletions reach the parent fragment manager as "channel_op" fragment results whose "opcode" is
 * "edit" or "deleted". selectedChannelNum is shared state: the edit action writes it and the
 * delete dialog reads and clears it. The two dialogs are held in fields so lifecycle callbacks can
 * dismiss or resize whichever one is open.
 */
package app.chart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarel.thingshow.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.channels.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing stored channels; a floating button opens a type picker and each row has options
 * to edit or delete.
 */
public class ChannelListFragment extends Fragment {

    public RecyclerView channelList;
    public ChannelAdapter channelAdapter;
    /**
     * The same final list object is handed to the adapter and to loadChannels, so reloading it and
     * then notifying the adapter refreshes the rows without building a new adapter.
     */
    public final List<ChannelData> channels = new ArrayList<>();

    /**
     * Holds the num of the channel last opened for edit, or -1 when none is open; deleting
     * that channel resets it and sends the "deleted" opcode.
     */
    public int selectedChannelNum = -1;

    /**
     * Both dialog fields stay null until the user first opens a dialog, and each later click
     * replaces the reference with a new dialog.
     */
    public ListDialog typeDialog;
    public ConfirmDialog deleteDialog;

    public ChannelListFragment() {
        super(R.layout.fragment_channel_list);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks are needed because onPause can run before either dialog has ever been
        // created.
        if(typeDialog != null && typeDialog.isShowing()) {
            typeDialog.dismiss();
        }
        if(deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(typeDialog != null && typeDialog.isShowing()) {
            // Only a dialog that is showing is resized, to the new screen width in dp.
            typeDialog.setDialogWidth(newConfig.screenWidthDp);
        }
        if(deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.setDialogWidth(newConfig.screenWidthDp);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        ChannelDatabase db = ChannelDatabase.getInstance(getContext());
        // The list is filled before the adapter is created, so the first layout already has rows.
        db.loadChannels(channels, false);

        channelAdapter = new ChannelAdapter(channels);

        FloatingActionButton fab = v.findViewById(R.id.fab);
        channelList = v.findViewById(R.id.channel_view);
        channelList.setHasFixedSize(true);
        channelList.setLayoutManager(
                new LinearLayoutManager(getContext())
        );
        channelList.setAdapter(channelAdapter);
        // The adapter never overrides the view type, so every row is type 0; a pool size of 0
        // means rows that scroll away are discarded rather than reused from the pool, and rows
        // created later are inflated again through onCreateViewHolder.
        channelList.getRecycledViewPool().setMaxRecycledViews(0, 0);
        channelList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down (positive dy) hides the button; scrolling up or a zero delta
                // shows it again.
                if (dy > 0) {
                    fab.hide();
                } else {
                    fab.show();
                }
            }
        });

        // The adapter is passed as the ReorderTouchCallback.Reorderable that the drag gestures act
        // on.
        ReorderTouchCallback touchCallback = new ReorderTouchCallback(channelAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(channelList);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps a picker row index to a channel type code; there is no code 3, so picking
                // the fourth row (which = 3) sends type 4.
                final int[] types = {0, 1, 2, 4};
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChannelDatabase db = ChannelDatabase.getInstance(getContext());
                        // The same deleteWidgets(-1) call runs before the "edit" result here and
                        // in the row menu's edit action.
                        db.deleteWidgets(-1);

                        Bundle result = new Bundle();
                        // A new channel is requested with only a type and no "num", and
                        // selectedChannelNum is left unchanged.
                        result.putString("opcode", "edit");
                        result.putInt("type", types[which]);
                        getParentFragmentManager().setFragmentResult("channel_op", result);

                        channelAdapter.notifyDataSetChanged();
                    }
                };

                // The fragment's context is cast to Activity, so the fragment must be hosted by an
                // Activity.
                typeDialog = new ListDialog((Activity) getContext());
                typeDialog.title = getString(R.string.select_type);
                // iconRes and typeRes are parallel to typeNames and to types; the loop runs over
                // typeNames.length, so the channel_type string array may hold at most four
                // entries, in the same order.
                int[] iconRes = new int[]{
                        R.drawable.ic_public,
                        R.drawable.ic_private,
                        R.drawable.ic_virtual,
                        R.drawable.ic_multiple
                };
                int[] typeRes = new int[] {
                        R.string.public_channel,
                        R.string.private_channel,
                        R.string.virtual_channel,
                        R.string.multiple_chart
                };

                String[] typeNames = getResources().getStringArray(R.array.channel_type);
                for(int i = 0; i < typeNames.length; i ++) {
                    View item = LayoutInflater.from(getContext()).inflate(R.layout.channel_dialog_item, null);
                    ImageView icon = item.findViewById(R.id.add_dialog_img);
                    icon.setContentDescription(getString(typeRes[i]));
                    icon.setImageResource(iconRes[i]);

                    CardView imgHolder = item.findViewById(R.id.img_holder);
                    // The badge color is chosen by matching the icon resource, so each icon keeps
                    // its own color whatever order the arrays are in.
                    if(iconRes[i] == R.drawable.ic_public) {
                        imgHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_public));
                    } else if(iconRes[i] == R.drawable.ic_private) {
                        imgHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_private));
                    } else if(iconRes[i] == R.drawable.ic_virtual) {
                        imgHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_virtual));
                    } else if(iconRes[i] == R.drawable.ic_multiple) {
                        imgHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_multiple));
                    }

                    ((TextView) item.findViewById(R.id.add_dialog_text)).setText(typeNames[i]);
                    // Every row gets the same listener, which tells the rows apart only by the
                    // index it receives.
                    typeDialog.listener = listener;
                    typeDialog.items.add(item);
                }

                // The dialog is built fresh on every click, with its rows added in array order.
                typeDialog.show();
            }
        });
    }

    /**
     * Binds each ChannelData to a row, opens the delete confirmation, and acts as the Reorderable
     * target for drag gestures.
     */
    public class ChannelAdapter extends RecyclerView.Adapter implements
            ReorderTouchCallback.Reorderable {
        public final List<ChannelData> channels;
        /**
         * Set in onCreateViewHolder, so it stays null until the first row is created;
         * showDeleteDialog and ChannelOptionsListener depend on it.
         */
        public Context context;

        // enclosing fragment, reachable from listeners outside this class
        final ChannelListFragment fragment = ChannelListFragment.this;

        public class ChannelViewHolder extends RecyclerView.ViewHolder {
            public TextView idView;
            public TextView nameView;
            public TextView descView;
            public TextView optionsButton;
            public ImageView iconView;
            public FrameLayout layoutFrame;
            public MaterialCardView itemCard;
            public CardView imageHolder;

            public ChannelViewHolder(View v) {
                super(v);
                idView = v.findViewById(R.id.channel_item_id);
                nameView = v.findViewById(R.id.channel_item_name);
                descView = v.findViewById(R.id.channel_item_desc);
                optionsButton = v.findViewById(R.id.channel_options);
                iconView = v.findViewById(R.id.channel_item_image);
                layoutFrame = v.findViewById(R.id.channel_layout);
                LinearLayout layoutBg = v.findViewById(R.id.channel_bg_layout);
                itemCard = v.findViewById(R.id.item_card);
                imageHolder = v.findViewById(R.id.image_holder);
            }
        }

        public ChannelAdapter(List<ChannelData> channels) {
            this.channels = channels;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            // The inflating parent's context is captured here and used later for strings and
            // dialogs.
            context = parent.getContext();

            View v;
            // The check on AppUtils.isRegularChannelList picks between the full and the short row layout.
            if(AppUtils.isRegularChannelList(getContext())) {
                v = LayoutInflater
                        .from(context)
                        .inflate(R.layout.channel_item, parent, false);
            } else  {
                v = LayoutInflater
                        .from(context)
                        .inflate(R.layout.channel_item_short, parent, false);
            }
            return new ChannelViewHolder(v);
        }

        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder viewHolder, int position) {
            final ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
            final ChannelData channel = channels.get(position);
            // An empty channelId hides the id view entirely rather than leaving a blank line.
            holder.idView.setText(channel.channelId);
            holder.idView.setVisibility(channel.channelId.isEmpty() ? View.GONE : View.VISIBLE);
            holder.nameView.setText(channel.name);
            holder.descView.setText(channel.description);
            // type holds the type code (0, 1, 2 or 4), matching the codes offered by the type
            // picker; any other value leaves the icon from whatever the recycled row last showed.
            if(channel.type == 0) {
                holder.iconView.setImageResource(R.drawable.ic_public);
                holder.iconView.setContentDescription(context.getString(R.string.public_channel));
                holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_public));
            } else if(channel.type == 1) {
                holder.iconView.setImageResource(R.drawable.ic_private);
                holder.iconView.setContentDescription(context.getString(R.string.private_channel));
                holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_private));
            } else if(channel.type == 2) {
                holder.iconView.setImageResource(R.drawable.ic_virtual);
                holder.iconView.setContentDescription(context.getString(R.string.virtual_channel));
                holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_virtual));
            } else if(channel.type == 4) {
                holder.iconView.setImageResource(R.drawable.ic_multiple);
                holder.iconView.setContentDescription(context.getString(R.string.multiple_chart));
                holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_multiple));
            }
            // New listeners are created on every bind, each capturing the channel at this position
            // at bind time.
            holder.optionsButton.setOnClickListener(new ChannelOptionsListener(this, channel));
            holder.layoutFrame.setOnClickListener(new ViewChannelClickListener(this, channel));

            // Only the last row gets extra bottom space, 30 dp passed through AppUtils.dpToPx, so
            // it can scroll clear of the floating button; every other row is reset to 0 because
            // holders are reused.
            final int lastPosition = getItemCount() - 1;
            if(position == lastPosition) {
                applyBottomPadding(holder.layoutFrame, AppUtils.dpToPx(30));
            } else {
                applyBottomPadding(holder.layoutFrame, 0);
            }
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        /**
         * pos is an index into channels, and the single listener below handles both dialog
         * buttons.
         */
        public final void showDeleteDialog(final int pos) {
            final ChannelData channel = channels.get(pos);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel changes no data; it only rebinds the row at pos.
                            ChannelAdapter.this.notifyItemChanged(pos);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // channel.num is compared with selectedChannelNum, the same value
                            // the edit action stores there.
                            if(selectedChannelNum == channel.num) {
                                selectedChannelNum = -1;
                                Bundle result = new Bundle();
                                result.putString("opcode", "deleted");
                                getParentFragmentManager().setFragmentResult("channel_op", result);
                            }
                            // The channel is removed from the database, the shared list is
                            // reloaded in place, and the whole list is redrawn because positions
                            // after pos shift.
                            ChannelDatabase db = ChannelDatabase.getInstance(getContext());
                            db.deleteChannel(channel.num);
                            db.loadChannels(channels, false);
                            channelAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            };

            // The context cast to Activity is the one captured in onCreateViewHolder.
            deleteDialog = new ConfirmDialog((Activity) context);
            // The dialog's message is the channel name, so the user sees which row will be
            // removed.
            deleteDialog.title = context.getResources().getString(R.string.confirm_delete);
            deleteDialog.message = channel.name;
            deleteDialog.positiveText = getResources().getString(R.string.delete);
            deleteDialog.positiveListener = listener;
            deleteDialog.negativeText = getResources().getString(R.string.cancel);
            deleteDialog.negativeListener = listener;
            deleteDialog.show();
        }

        /**
         * Applies one value to both the bottom padding and, when the layout params carry margins,
         * the bottom margin; for example 30 dp converted to px lands in both, and 0 clears both.
         */
        public void applyBottomPadding(View view, int bottomPadding) {
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    bottomPadding
            );

            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.setMargins(
                        params.leftMargin,
                        params.topMargin,
                        params.rightMargin,
                        bottomPadding
                );
                view.requestLayout();
            }
        }
    }
}
