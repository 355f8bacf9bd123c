/*
 * Creates or edits the settings of a status-updates widget for one channel. The arguments give a
 * channel number and, when editing, a serialized widget, whose URL query parameters are parsed
 * into widgetSettings. Those settings fill the name, update interval and API key fields. Each edit
 * re-checks the fields against the stored settings to show or hide the save menu item. On OK the
 * settings are written back into the widget URL, and the result is sent as a package-local
 * broadcast plus a fragment result to the parent manager.
 */
package app.chart;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elsarel.thingshow.R;

import java.util.HashMap;
import java.util.UUID;

import app.channels.AppUtils;

public class ChangeFragment extends Fragment implements TextWatcher {
    /**
     * True only when the arguments carried no widget; a new widget keeps the save item visible
     * even before any edit.
     */
    public boolean isNewWidget;
    public ChannelData channel;
    public WidgetConfig widget;
    /**
     * Query parameters of widget.url by name, used to fill the fields on entry and rewritten in
     * full on OK.
     */
    public HashMap<String, String> widgetSettings;
    public String uuid;
    public int channelNum;
    public ConfirmDialog dialog;
    public Menu menu;
    public EditText apiKeyEditText;
    public LinearLayout apiKeyLayout;
    public EditText updateIntervalEditText;
    public EditText nameEditText;
    public WidgetHeaderListener listener;

    public ChangeFragment() {
        super(R.layout.fragment_add_status_update);
    }

    /**
     * A missing stored value counts as unchanged only while the new text is empty, so with no
     * "name" stored, "" gives false and "x" gives true; a stored "60" against "60" gives false.
     */
    public final boolean isFieldChanged(String key, String value) {
        String currentValue = widgetSettings.get(key);
        boolean changed = false;
        if (currentValue == null && !value.isEmpty() || currentValue != null && !currentValue.equals(value)) {
            changed = true;
        }
        return changed;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Ensure that the hosting Activity has implemented the callback interface.
        try {
            // If the host does not implement the interface, listener stays null and the header
            // update in onViewCreated is skipped.
            listener = (WidgetHeaderListener) context;
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            channelNum = args.getInt("channel_num");
            widget = (WidgetConfig) args.getSerializable("widget");
            if (widget != null) {
                widgetSettings = AppUtils.parseQueryParams(widget.url);
                uuid = widgetSettings.get("uuid");
                String channelNumValue = widgetSettings.get("channel_num");
                // A stored widget with no channel_num gives -1, which the check below rejects.
                channelNum = channelNumValue != null ? Integer.parseInt(channelNumValue) : -1;
            }
            isNewWidget = widget == null;
        }

        // With no arguments channelNum is still its default 0, so a lookup runs, but the args
        // check below ends editing anyway.
        channel = ChannelDatabase.getInstance(getContext()).getChannelByNum(channelNum);
        // The channel is no longer stored: rebuild it from the widget's data
        if (channel == null && widgetSettings != null) {
            channel = new ChannelData();
            if (widget.apiKey == null || widget.apiKey.isEmpty()) {
                channel.type = 0;
            } else {
                channel.type = 1;
                channel.apiKey = widget.apiKey;
            }
            // The label has the form "[id] name": for "[42] Weather" this yields "42" and the next
            // line yields "Weather".
            channel.channelId = widget.channelLabel.substring(1).replaceAll("].*", "");
            channel.name = widget.channelLabel.replaceAll(".*] ", "");
            Uri uri = Uri.parse(widgetSettings.get("url"));
            // Keeps only the scheme and authority of the stored status URL, so OK can rebuild the
            // status path on the same host.
            channel.baseUrl = uri.getScheme() + "://" + uri.getAuthority();
        }

        if (args == null || channelNum < 0 || channel == null) {
            Toast.makeText(getContext(), getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            finishEditing(null);
            return;
        }

        if (listener != null) {
            listener.setHeader(
                    getString(R.string.status_updates),
                    '[' + channel.channelId + "] " + channel.name,
                    channel.type == 0 ? R.drawable.ic_public_40dp : R.drawable.ic_private_40dp
            );
        }

        nameEditText = view.findViewById(R.id.name);
        nameEditText.addTextChangedListener(this);

        apiKeyEditText = view.findViewById(R.id.api_key);
        apiKeyEditText.addTextChangedListener(this);
        // Letters typed into the API key are upper-cased as they are entered.
        apiKeyEditText.setFilters(new InputFilter[]{ new InputFilter.AllCaps() });
        apiKeyLayout = view.findViewById(R.id.apikey_layout);
        if (channel.type != 1) {
            apiKeyLayout.setVisibility(View.GONE);
        }

        updateIntervalEditText = view.findViewById(R.id.update_interval);
        // Limits the interval text to the range 1 to 3600 as it is typed.
        updateIntervalEditText.setFilters(new InputFilter[]{ new ChartOptionsFragment.RangeInputFilter("1", "3600") });
        updateIntervalEditText.addTextChangedListener(this);

        // A new widget gets fixed size, the local status page as base URL, and default settings,
        // with the interval at 60.
        if (widget == null) {
            uuid = UUID.randomUUID().toString();
            widget = new WidgetConfig();
            int sourceType = widget.sourceType = channel.type;
            widget.width = 450;
            widget.height = 260;
            widget.url = "file:///android_asset/status.html";
            if (sourceType == 1) {
                widget.apiKey = channel.apiKey;
            }
            widgetSettings = AppUtils.parseQueryParams(widget.url);
            widgetSettings.put("channel_num", String.valueOf(channelNum));
            widgetSettings.put("widget_type", String.valueOf(4));
            widgetSettings.put("update_interval", "60");
            widgetSettings.put("name", getString(R.string.status_updates));
        }
        // These setText calls fire afterTextChanged, but menu is still null then, so they do not
        // change the menu.
        nameEditText.setText(widgetSettings.get("name"));
        updateIntervalEditText.setText(widgetSettings.get("update_interval"));
        if (widget.sourceType == 1) {
            apiKeyEditText.setText(widget.apiKey);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        menu.clear();
        inflater.inflate(R.menu.menu_add_ok_gauge, menu);
        // The first menu item is always hidden; the second shows at once only for a new widget.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(isNewWidget);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            widget.sourceType = channel.type;
            widgetSettings.put("uuid", uuid);
            // An empty interval or name falls back to 60 or the default title, so neither is ever
            // saved empty.
            widgetSettings.put("update_interval", updateIntervalEditText.getText().toString().isEmpty() ? "60" : updateIntervalEditText.getText().toString());
            widgetSettings.put("url", channel.baseUrl + "/channels/" + channel.channelId + "/status");
            widgetSettings.put("name", nameEditText.getText().toString().isEmpty() ? getString(R.string.status_updates) : nameEditText.getText().toString());
            widget.title = widgetSettings.get("name");
            widget.channelLabel = '[' + channel.channelId + "] " + channel.name;
            // Builds the new URL from the current widget.url plus every entry of widgetSettings,
            // including uuid, url and channel_num.
            widget.url = AppUtils.buildQueryUrl(widget.url, widgetSettings);
            if (widget.sourceType == 1) {
                widget.apiKey = apiKeyEditText.getText().toString();
            }
            finishEditing(widget);
        }
        return false;
    }

    /**
     * A null widget marks a cancel; otherwise the edited widget is sent back.
     */
    public final void finishEditing(WidgetConfig widget) {
        if (menu != null)
            menu.getItem(1).setVisible(false);

        Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
        if (widget == null) {
            intent.putExtra("cancel", true);
        } else {
            intent.putExtra("widget", widget);
        }

        if (getActivity() != null) {
            // setPackage limits delivery to receivers in this app's own package.
            getActivity().sendBroadcast(intent.setPackage(getActivity().getPackageName()));
        }

        Bundle bundle = new Bundle();
        bundle.putString("opcode", "closed");
        // Tells the parent fragment manager, under key "channel_op", that this editor has closed.
        getParentFragmentManager().setFragmentResult("channel_op", bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dialog != null && dialog.isShowing()) dialog.setDialogWidth(newConfig.screenWidthDp);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Does nothing until the options menu exists; afterwards the second item shows if the
        // widget is new or any field differs.
        boolean changed = false;
        if (menu != null) {
            changed = isNewWidget;
            if (isFieldChanged("name", nameEditText.getText().toString())) changed = true;
            if (isFieldChanged("update_interval", updateIntervalEditText.getText().toString())) changed = true;
            // The API key is compared with widget.apiKey, not with widgetSettings, and only for
            // sourceType 1 channels.
            if (widget.sourceType == 1 && !apiKeyEditText.getText().toString().equals(widget.apiKey)) changed = true;
            menu.getItem(1).setVisible(changed);
        }
    }
}
