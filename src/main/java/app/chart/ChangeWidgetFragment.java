/*
 * Edits one widget's title, its API key for private sources, and the units query parameter in its
 * URL, all read from the "widget" and "show_units" arguments. onViewCreated parses the URL's query
 * parameters into params, fills the fields and hides rows that do not apply. Each text edit runs
 * updateMenuState, which shows the second menu item only while a field differs from the stored
 * value. The OK item copies the fields back into the widget, and closeWithWidget broadcasts the
 * outcome inside the app's own package and posts a "closed" result under "channel_op".
 */
package app.chart;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

import java.util.HashMap;

public class ChangeWidgetFragment extends Fragment implements TextWatcher {

    /**
     * Held so updateMenuState and closeWithWidget can toggle items; it stays null until the
     * options menu is created, and both methods check for that.
     */
    public Menu menu;
    public WidgetHeaderListener listener;
    public WidgetConfig widget;
    /**
     * Query parameters of widget.url; they supply the stored key and units, and on OK the whole
     * map is written back into the URL.
     */
    public HashMap<String, String> params;
    public EditText nameField, apiKeyField, unitsField;
    public LinearLayout apiKeyLayout, unitsLayout;
    public ConfirmDialog dialog;

    public ChangeWidgetFragment() {
        super(R.layout.fragment_change_widget);
    }

    // attached to the activity, which shows the header
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // If the host does not implement WidgetHeaderListener the cast throws, listener stays
        // null, and the header update below is skipped.
        try {
            listener = (WidgetHeaderListener)context;
        }
        catch (Exception e)
        {
            Toast.makeText(getContext(),R.string.internal_error,Toast.LENGTH_LONG).show();
        }
    }

    // detached from the activity
    @Override public void onDetach(){
        super.onDetach();
        listener=null;
    }

    // the view was created
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if(args!=null) {
            widget = (WidgetConfig) args.getSerializable("widget");
            if (widget != null)
                params = AppUtils.parseQueryParams(widget.url);
        }
        // Without arguments or a widget there is nothing to edit, so the editor closes at once as
        // a cancel.
        if (args == null || widget == null) {
            Toast.makeText(getContext(), getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            closeWithWidget(null);
            return;
        }
        // source type 0 is a public channel, 1 a private one
        if(listener != null)
            listener.setHeader(widget.channelLabel,"",(widget.sourceType==0)?R.drawable.ic_public_40dp:R.drawable.ic_private_40dp);
        nameField = v.findViewById(R.id.name);
        apiKeyField = v.findViewById(R.id.api_key);
        unitsField = v.findViewById(R.id.units);
        apiKeyLayout=v.findViewById(R.id.apikey_layout);
        unitsLayout=v.findViewById(R.id.units_layout);
        nameField.setText(widget.title);
        nameField.requestFocus();
        if (widget.sourceType == 1) {
            apiKeyField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            // A key stored on the widget takes precedence over the api_key parameter in its URL;
            // updateMenuState compares against the same choice.
            if(widget.apiKey == null)
                apiKeyField.setText(params.get("api_key"));
            else
                apiKeyField.setText(widget.apiKey);
        }
        else
            apiKeyLayout.setVisibility(View.GONE);
        // A missing or empty units parameter leaves the field as the layout sets it.
        if(args.getBoolean("show_units"))
        {
            String unitsValue = params.get("units");
            if(!(unitsValue==null||unitsValue.isEmpty()))
                unitsField.setText(unitsValue);
        }
        else
            unitsLayout.setVisibility(View.GONE);
        // Listeners are added only after the fields are filled, so the initial setText calls do
        // not run updateMenuState.
        nameField.addTextChangedListener(this);
        apiKeyField.addTextChangedListener(this);
        unitsField.addTextChangedListener(this);
        // Turns the options menu on so onCreateOptionsMenu and onOptionsItemSelected are called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizes any open confirmation dialog to the new screen width.
        super.onConfigurationChanged(newConfig);
        if(dialog!=null&&dialog.isShowing())
            dialog.setDialogWidth(newConfig.screenWidthDp);
    }

    // creates the options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        this.menu=menu;
        menu.clear();
        inflater.inflate(R.menu.menu_ok_discard, menu);
        // Both items start hidden; updateMenuState then shows the second one if the fields already
        // differ.
        this.menu.getItem(0).setVisible(false);
        this.menu.getItem(1).setVisible(false);
        updateMenuState();
    }

    // an options menu item was selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_ok:
                // An empty name keeps the old title.
                if(!nameField.getText().toString().isEmpty())
                    widget.title=nameField.getText().toString();
                if(apiKeyLayout.getVisibility()==View.VISIBLE)
                    widget.apiKey=apiKeyField.getText().toString();
                // The units value goes into params first, and the URL is rebuilt from the whole
                // map, so the other parameters keep their values.
                if(unitsLayout.getVisibility()==View.VISIBLE) {
                    params.put("units", unitsField.getText().toString());
                    widget.url = AppUtils.buildQueryUrl(widget.url,params);
                }
                closeWithWidget(widget);
                return true;
            default:
                return false;
        }
    }

    /**
     * A null widget means cancel and is sent as the "cancel" extra; otherwise the edited widget
     * travels as a serializable extra.
     */
    public final void closeWithWidget(WidgetConfig widget) {
        if (menu != null)
            menu.getItem(1).setVisible(false);
        Intent broadcast = new Intent("com.elsarel.thingshow.widget_changed");
        if(widget==null)
            broadcast.putExtra("cancel",true);
        else
            broadcast.putExtra("widget",widget);
        // The broadcast is skipped when the fragment has no activity; setPackage limits delivery
        // to this app.
        if(getActivity() != null)
            getActivity().sendBroadcast(broadcast.setPackage(getActivity().getPackageName()));
        Bundle result = new Bundle();
        result.putString("opcode", "closed");
        getParentFragmentManager().setFragmentResult("channel_op",result);
    }

    public final void updateMenuState() {
        if (menu == null) return;
        // Example: apiKey is null, the URL holds api_key=ABC and the field shows "ABC", so the key
        // does not count as a change. Units are compared only when the key check has not already
        // set change.
        boolean change = !widget.title.equals(nameField.getText().toString());
        // the key shown in the field comes from the url when none is stored
        String apiKeyValue = widget.apiKey == null ? params.get("api_key") : widget.apiKey;
        if(apiKeyValue==null)
            apiKeyValue="";
        if (apiKeyLayout.getVisibility()==View.VISIBLE && ! apiKeyValue.equals(apiKeyField.getText().toString()))
            change = true;
        else if (unitsLayout.getVisibility()==View.VISIBLE)
        {
            String unitsValue = params.get("units");
            if(unitsValue==null)
                unitsValue="";
            if(!unitsValue.equals(unitsField.getText().toString()))
                change=true;
        }
        menu.getItem(1).setVisible(change);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateMenuState();
    }
}
