/*
 * Lets the user add a channel or edit a stored one, then load and save its settings. onViewCreated
 * picks the channel from the "num" argument, or makes a new one, and fills the id, key and server
 * fields; any edit hides the loaded details and resets the menu. The open action checks the fields
 * and runs LoadChannelTask on a worker thread, whose result comes back through notifyUpdate on the
 * main looper. The ok action writes the channel to ChannelDatabase and reports "added" or "edited"
 * as the "channel_op" fragment result, and onPause cancels a load that is still running.
 */
package app.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ChannelFragment extends Fragment {

    /**
     * Set in onAttach only when the context implements WidgetHeaderListener, and cleared in
     * onDetach, so it may be null.
     */
    public WidgetHeaderListener host;
    public boolean isNewChannel;

    public ProgressBar progressBar;

    public TextInputEditText idInput;
    public TextInputEditText serverInput;
    public TextInputEditText keyInput;

    public int defaultTextColor;

    public LinearLayout channelLayout;
    public LinearLayout widgetLayout;

    public TextView nameView;
    public TextView descriptionView;

    public Menu menu;

    /**
     * The running load, if any; onPause cancels it and notifyUpdate drops results once it is
     * cancelled.
     */
    public Future<?> pendingTask;

    public List<String> fieldNames = new ArrayList<>();

    public ChannelData channel;

    public ConfirmDialog discardDialog;

    /**
     * The "num" argument as text; null means a new channel, otherwise it is parsed as an int both
     * when loading and when saving.
     */
    public String channelNum;

    public ChannelFragment() {
        super(R.layout.fragment_add_private);
    }

    /**
     * Called from the worker thread. Results are posted to the main looper only while the fragment
     * is attached and the task has not been cancelled, so a late result after onPause is dropped.
     */
    public static void notifyUpdate(ChannelFragment channelFragment, final boolean success) {
        Context context = channelFragment.getContext();
        if (context != null && channelFragment.pendingTask != null && !channelFragment.pendingTask.isCancelled()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ShowFieldsRunnable(channelFragment, success, context));
        }
    }

    /**
     * Returns true when a discard dialog was shown, so the caller should leave the close to the
     * dialog; returns false when nothing needs confirming and the close can go ahead at once.
     */
    public boolean confirmDiscardChanges(String closeOp) {
        // A visible menu item 0 is taken to mean there is something to lose; the text watchers,
        // the save path and the dialog's discard button all hide it.
        if (menu != null && menu.getItem(0).isVisible()) {
            // One listener serves both buttons; it acts only on the positive one, sending closeOp
            // as the result opcode, or "closed" when closeOp is null.
            ConfirmSaveListener listener = new ConfirmSaveListener(this, closeOp);
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.title = getResources().getString(R.string.confirm_discard);
            dialog.message = getResources().getString(R.string.changes_lost);
            dialog.positiveText = getResources().getString(R.string.discard);
            dialog.positiveListener = listener;
            dialog.negativeText = getResources().getString(R.string.cancel);
            dialog.negativeListener = listener;
            // Kept so onConfigurationChanged can resize it while it is showing.
            discardDialog = dialog;
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a dialog that is showing is resized, using the new screen width in dp.
        if (discardDialog != null && discardDialog.isShowing()) {
            discardDialog.setDialogWidth(newConfig.screenWidthDp);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        host = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            // A context that does not implement WidgetHeaderListener throws ClassCastException
            // here; it is caught, a toast is shown and host stays null, which onViewCreated checks
            // before using it.
            host = (WidgetHeaderListener) context;
        }
        catch (Exception e)
        {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        inflater.inflate(R.menu.menu_open_ok, menu);

        // After inflation item 0 starts hidden and item 1 shown; the text watchers restore this
        // same state on every edit.
        this.menu.getItem(0).setVisible(false);

        this.menu.getItem(1).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String op;
        if (item.getItemId() == R.id.action_ok) {
            Bundle result = new Bundle();
            // The key field is stored in apiKey, which is also copied to every widget as its
            // apiKey.
            String apiKey = keyInput.getEditableText().toString();
            channel.apiKey=apiKey;
            if (isNewChannel) {
                ChannelDatabase.getInstance(getContext()).insertChannel(channel);
                op = "added";
            } else {
                // Editing keeps the row number the fragment was opened with; parseInt throws if
                // the "num" argument is not numeric.
                channel.num=Integer.parseInt(channelNum);
                ChannelDatabase.getInstance(getContext()).updateChannel(channel);
                // The widgets are read before the delete on the next line, since reading after it
                // would return none; each is then reinserted with the new key. A channel with
                // three widgets costs one read, one delete and three inserts.
                List<WidgetConfig> widgetList =ChannelDatabase.getInstance(getContext()).getWidgets(channel.num, null);
                ChannelDatabase.getInstance(getContext()).deleteWidgets(channel.num);
                for (WidgetConfig widget : widgetList) {
                    widget.apiKey=channel.apiKey;
                    ChannelDatabase.getInstance(getContext()).insertWidget(channel.num,widget);
                }
                op = "edited";
            }

            // Hiding item 0 before posting means a later confirmDiscardChanges finds nothing
            // unsaved; the parent fragment manager hands the bundle to the "channel_op" listener.
            result.putString("opcode", op);
            menu.getItem(0).setVisible(false);
            getParentFragmentManager().setFragmentResult("channel_op", result);
        }

        // Load flow: validate, hide the keyboard, lock the inputs, show progress, then hand the
        // fetch to a worker.
        if (item.getItemId() == R.id.action_open) {
            String message = "";
            channelLayout.setVisibility(View.GONE);
            // Checks run in the order id, key, server, so only the first failing field's message
            // is shown.
            if (idInput.getEditableText().toString().isEmpty()) {
                message = getResources().getString(R.string.enter_valid_id);
            } else if (keyInput.getEditableText().toString().isEmpty()) {
                message = getResources().getString(R.string.enter_valid_key);
            } else if (!serverInput.getEditableText().toString().matches("^(http(s)?:\\/\\/)((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|([a-z0-9]+\\.[a-z0-9]+(\\.[a-z0-9]+)?))(:\\d{1,5})?$")) {
                message = getResources().getString(R.string.enter_valid_server);
            }
            if (message.isEmpty()) {
                if (getContext() != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(serverInput.getWindowToken(), 0);
                    }
                }

                String id=idInput.getEditableText().toString();
                String key=keyInput.getEditableText().toString();
                String server=serverInput.getEditableText().toString();
                // The inputs stay disabled while the load runs, so what is on screen matches the
                // values passed to the worker.
                idInput.setEnabled(false);
                keyInput.setEnabled(false);
                serverInput.setEnabled(false);
                channelLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                if (menu != null) {
                    menu.getItem(1).setVisible(false);
                }
                // fieldNames is emptied here, on the main thread, before the worker is started.
                fieldNames.clear();
                // A new single-thread pool is created for each load and shut down once the load is
                // submitted.
                ExecutorService executor = Executors.newFixedThreadPool(1);
                // shutdown right after submit still lets the submitted task run to the end; it
                // only stops the pool from taking more work, and its thread ends when the task
                // does.
                pendingTask = executor.submit(new LoadChannelTask(this, id, server, key));
                executor.shutdown();
            } else {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
        // Returns false for both actions, so the menu event is not marked as consumed here.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the worker if it is running; a cancelled Future also makes
        // notifyUpdate skip posting the result.
        if (pendingTask != null && !pendingTask.isCancelled()) {
            pendingTask.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Absent arguments or a missing "num" leave channelNum null, which selects add mode
            // below.
            channelNum = args.getString("num");
        }
        int titleRes=0;
        if (channelNum != null) {

            channel = ChannelDatabase.getInstance(getContext()).getChannelByNum(Integer.parseInt(channelNum));

            isNewChannel = false;
            titleRes=R.string.editing_channel;
        } else {
            channel = new ChannelData();
            // New channels get type 1 before any field is filled.
            channel.type=1;
            isNewChannel = true;
            titleRes=R.string.adding_channel;
        }
        String title=getString(titleRes);
        if (host != null) {
            host.setHeader(title, "", -1);
        }

        nameView = view.findViewById(R.id.name_id);
        descriptionView = view.findViewById(R.id.description_id);
        idInput = view.findViewById(R.id.text_id);
        // All three watchers reset the same state on any edit: details hidden, item 0 hidden and
        // item 1 shown. The menu null check covers edits made before the options menu exists.
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                channelLayout.setVisibility(View.GONE);
                if (menu != null) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(true);
                }
            }
        });
        keyInput = view.findViewById(R.id.api_key);
        keyInput.setEnabled(true);
        // AllCaps upper-cases the key as it enters the field, including the stored key set below.
        keyInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        keyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                channelLayout.setVisibility(View.GONE);
                if (menu != null) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(true);
                }
            }
        });
        serverInput = view.findViewById(R.id.text_server);
        // Captured before any text is set, so the red error color can later be put back to the
        // original color.
        defaultTextColor = serverInput.getCurrentTextColor();
        serverInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                channelLayout.setVisibility(View.GONE);
                if (menu != null) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(true);
                }
                // The same pattern as the open check, applied on every edit: a matching URL gets
                // the default color back, anything else turns red.
                if (editable.toString().matches("^(http(s)?:\\/\\/)((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|([a-z0-9]+\\.[a-z0-9]+(\\.[a-z0-9]+)?))(:\\d{1,5})?$")) {
                    serverInput.setTextColor(defaultTextColor);
                } else {
                    serverInput.setTextColor(getResources().getColor(R.color.colorRed));
                }
            }
        });
        progressBar = view.findViewById(R.id.progress_id);

        // channelLayout must be looked up before the setText calls below, because those calls fire
        // the watchers, which hide it.
        channelLayout = view.findViewById(R.id.channel_layout_id);
        widgetLayout = view.findViewById(R.id.widget_layout_id);

        idInput.setText(channel.channelId);
        // The id can be typed only for a new channel; an existing channel's id stays fixed.
        idInput.setEnabled(isNewChannel);
        keyInput.setText(channel.apiKey);
        // Assumes apiKey is not null; focus goes to whichever field still needs input.
        if (channel.apiKey.isEmpty()) {
            idInput.requestFocus();
        } else {
            keyInput.requestFocus();
        }
        serverInput.setText(channel.baseUrl);

        // Progress and details start hidden once the fields are filled.
        progressBar.setVisibility(View.GONE);
        channelLayout.setVisibility(View.GONE);
        // Requests the options menu, which arrives later in onCreateOptionsMenu and sets menu;
        // until then menu is null and the watchers skip it.
        setHasOptionsMenu(true);
    }
}
