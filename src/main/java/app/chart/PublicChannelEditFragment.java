/*
 * Adds a new channel or edits a stored one from a channel ID and a server URL, then saves it
 * through ChannelDatabase. onViewCreated picks the mode from the "num" argument and fills the two
 * inputs. The Open action checks them and runs a LoadTask on a background thread, and notifyUpdate
 * brings its outcome back to the main thread through WidgetUpdater. The OK action inserts or
 * updates the channel and reports "added" or "edited" under the "channel_op" fragment result. The
 * visibility of menu items 0 and 1 carries state: editing either input hides item 0 and shows item
 * 1, and confirmDiscard only prompts while item 0 is visible.
 */
package app.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elsarel.thingshow.R;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PublicChannelEditFragment extends Fragment {

    public ProgressBar progress;
    public LinearLayout channelLayout, widgetLayout;
    public TextView nameView, descriptionView;
    public TextInputEditText idInput, serverInput;
    public Menu menu;
    /**
     * Holds the "num" argument as text, and null means a new channel is being added. When set it
     * must be a decimal integer, since onViewCreated and the OK action both pass it to
     * Integer.parseInt.
     */
    public String channelNum;
    public ChannelData channel;
    public boolean adding;
    public WidgetHeaderListener listener;
    /**
     * Future of the latest load only. onPause cancels it, and notifyUpdate does nothing once it is
     * cancelled.
     */
    public Future<?> task;
    /**
     * Cleared just before each load is submitted, so a new load starts from an empty list.
     */
    public final ArrayList<WidgetConfig> results = new ArrayList<>();
    /**
     * Text color of serverInput captured before any red is applied, and restored whenever the URL
     * matches the pattern again.
     */
    public int defaultTextColor;
    /**
     * The last discard dialog shown, kept so onConfigurationChanged can resize it while it is
     * showing.
     */
    public ConfirmDialog discardDialog;

    public PublicChannelEditFragment() {
        super(R.layout.fragment_add_public);
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement WidgetHeaderListener the cast fails, a toast is shown and
        // listener stays null. onViewCreated checks for null before using it.
        try {
            listener = (WidgetHeaderListener) context;
        } catch (Exception ignored) {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detaching.
        listener=null;
    }

    @Override
    public void onCreateOptionsMenu(Menu mMenu, MenuInflater inflater) {
        menu = mMenu;
        inflater.inflate(R.menu.menu_open_ok, menu);
        // Item 0 starts hidden and item 1 shown. confirmDiscard treats a visible item 0 as the
        // sign that a dialog is needed.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(true);

    }

    @Override
    public void onViewCreated(View v, Bundle state){
        Bundle args = getArguments();
        if(args != null){
            channelNum = args.getString("num");
        }

        String header;
        if(channelNum != null){
            // Loads the stored channel by its number. A "num" that is not a decimal integer throws
            // NumberFormatException here.
            channel = ChannelDatabase.getInstance(getContext()).getChannelByNum(Integer.parseInt(channelNum));
            adding = false;
            header = getString(R.string.editing_channel);
        } else {
            channel = new ChannelData();
            // A new channel starts with type 0 until it is saved.
            channel.type = 0;
            adding = true;
            header = getString(R.string.adding_channel);
        }

        if(listener != null){
            listener.setHeader(header, "", -1);
        }

        nameView = v.findViewById(R.id.name_id);
        descriptionView = v.findViewById(R.id.description_id);
        idInput = v.findViewById(R.id.text_id);
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change to the ID hides the loaded channel details, hides item 0 so
                // confirmDiscard no longer prompts, and offers item 1 again. menu is null until
                // the options menu has been created, hence the check.
                channelLayout.setVisibility(View.GONE);
                if (menu != null) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(true);
                }
            }
        });
        serverInput = v.findViewById(R.id.text_server);
        defaultTextColor = serverInput.getCurrentTextColor();
        serverInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                channelLayout.setVisibility(View.GONE);
                if (menu != null) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(true);
                }
                if(editable.toString().matches("^(http(s)?:\\/\\/)((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|([a-z0-9]+\\.[a-z0-9]+(\\.[a-z0-9]+)?))(:\\d{1,5})?$")) {
                    serverInput.setTextColor(defaultTextColor);
                } else {
                    serverInput.setTextColor(getResources().getColor(R.color.colorRed));
                }
            }
        });
        progress = v.findViewById(R.id.progress_id);
        // Must be looked up before the setText calls below, because setText fires both watchers
        // and each of them hides channelLayout.
        channelLayout = v.findViewById(R.id.channel_layout_id);
        widgetLayout = v.findViewById(R.id.widget_layout_id);
        idInput.setText(channel.channelId);
        // The ID can only be typed when adding. When editing it is disabled, so focus goes to the
        // server field instead.
        idInput.setEnabled(adding);
        (adding ? idInput : serverInput).requestFocus();
        // This setText runs the server watcher, so a stored URL that fails the pattern shows in
        // red at once. menu is still null at this point, which is why the watchers check it.
        serverInput.setText(channel.baseUrl);
        progress.setVisibility(View.GONE);
        channelLayout.setVisibility(View.GONE);
        // Registers this fragment's menu so that onCreateOptionsMenu inflates the open/OK items.
        setHasOptionsMenu(true);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the discard dialog sized to the new screen width in dp.
        if (discardDialog != null && discardDialog.isShowing())
            discardDialog.setDialogWidth(newConfig.screenWidthDp);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops a load still running when onPause is called, so it does not report back afterwards.
        if(task != null && !task.isCancelled()){
            task.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            Bundle bundle = new Bundle();
            // A new channel is inserted as it was built in onViewCreated, with type 0 and the
            // current field values held in channel.
            if(adding){
                ChannelDatabase.getInstance(getContext()).insertChannel(channel);
                bundle.putString("opcode", "added");
            } else {
                // When editing, the row key is taken from the "num" argument, so the channel
                // keeps its row.
                channel.num = Integer.parseInt(channelNum);
                ChannelDatabase.getInstance(getContext()).updateChannel(channel);
                bundle.putString("opcode", "edited");
            }
            // Hiding item 0 makes confirmDiscard return false, so leaving after a save does not
            // ask to discard.
            menu.getItem(0).setVisible(false);
            // The parent fragment manager delivers the opcode to the listener registered for the
            // "channel_op" key.
            getParentFragmentManager().setFragmentResult("channel_op", bundle);
        }
        if (item.getItemId() == R.id.action_open) {
            channelLayout.setVisibility(View.GONE);
            // The ID only has to be non-empty. The server text has to match the same pattern the
            // server watcher uses.
            if (idInput.getEditableText().toString().isEmpty()) {
                Toast.makeText(getContext(), getResources().getString(R.string.enter_valid_id), Toast.LENGTH_SHORT).show();
                return false;
            }
            if(!serverInput.getEditableText().toString().matches("^(http(s)?:\\/\\/)((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|([a-z0-9]+\\.[a-z0-9]+(\\.[a-z0-9]+)?))(:\\d{1,5})?$")) {
                Toast.makeText(getContext(), getResources().getString(R.string.enter_valid_server), Toast.LENGTH_SHORT).show();
                return false;
            }
            if(getContext() != null) {
                // Hides the keyboard for both inputs before the load starts.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(serverInput.getWindowToken(), 0);
                }
            }
            // The load works on copies of the text taken at this moment.
            String channelId = idInput.getEditableText().toString();
            String baseUrl = serverInput.getEditableText().toString();
            // Both inputs stay disabled and item 1 stays hidden while the load runs. Nothing in
            // this method enables them again.
            idInput.setEnabled(false);
            serverInput.setEnabled(false);
            channelLayout.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            if(menu != null) menu.getItem(1).setVisible(false);
            results.clear();
            // Each open uses a new single-thread executor, shut down once the load is submitted.
            // Only the latest Future is kept in task.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            task = executor.submit(new LoadTask(this, channelId, baseUrl));
            // shutdown lets the submitted load finish, then releases the thread, and the executor
            // accepts no further tasks.
            executor.shutdown();
        }

        // Every path through this method returns false, so the event is never marked as consumed.
        return false;
    }

    /**
     * Static, so the fragment can be handed in from any thread. It returns without effect once the
     * fragment has no context or the latest task was cancelled in onPause. Otherwise WidgetUpdater
     * runs on the main thread with the result.
     */
    public static void notifyUpdate(PublicChannelEditFragment fragment, boolean result){
        Context context = fragment.getContext();
        if(context == null) return;
        if (fragment.task != null && !fragment.task.isCancelled()) {
            new Handler(Looper.getMainLooper()).post(new WidgetUpdater(fragment, result, context));
        }
    }

    public boolean confirmDiscard(String opcode) {
        // Returns false without a dialog when the menu does not exist yet or item 0 is hidden, as
        // it is after a save or any edit of the inputs.
        if (menu == null || !menu.getItem(0).isVisible()) return false;
        // One ChannelCloseListener handles both buttons and receives the opcode.
        ChannelCloseListener listener = new ChannelCloseListener(this, opcode);
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.title = getResources().getString(R.string.confirm_discard);
        dialog.message = getResources().getString(R.string.changes_lost);
        dialog.positiveText = getResources().getString(R.string.discard);
        dialog.positiveListener = listener;
        dialog.negativeText = getResources().getString(R.string.cancel);
        dialog.negativeListener = listener;
        // Kept so onConfigurationChanged can resize it. Returning true tells the caller that a
        // dialog was shown.
        discardDialog = dialog;
        dialog.show();
        return true;
    }
}
