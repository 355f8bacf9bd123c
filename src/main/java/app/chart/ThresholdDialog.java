/*
 * Lets the user set an upper and a lower value together with notification options. The caller
 * fills the public fields (button texts, listeners, starting values, flags, soundUri) before the
 * dialog is shown, and onCreate builds the views from them and then sets ready. The two inputs
 * check each other on every edit and hide the positive button while they are invalid. A positive
 * click normalizes both values into upperValue and lowerValue, calls positiveListener and
 * dismisses the dialog. The insist, once and vibrate checkboxes write back to their fields as they
 * change, and setSoundUri updates the sound icon once ready is set.
 */
package app.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

import java.util.concurrent.CancellationException;

public class ThresholdDialog extends Dialog{

    /**
     * Each listener is called with a null dialog. After positive and negative the dialog dismisses
     * itself, but after sound it does not.
     */
    public DialogInterface.OnClickListener positiveListener, negativeListener, soundListener;
    public EditText upperInput, lowerInput;
    public CheckBox notificationCheckbox;
    public ImageView soundIcon;
    /**
     * upperValue and lowerValue are the starting text and, after a positive click, the normalized
     * result. A null soundUri shows the sound-off icon.
     */
    public String positiveText, negativeText, upperValue, lowerValue, soundUri;
    public final Activity activity;
    /**
     * ready stays false until onCreate has found every view. notifyChecked is only read to set the
     * checkbox's starting state.
     */
    public boolean notifyChecked, ready, notifyInsist, vibrateChecked, notifyOnce;

    public ThresholdDialog(Activity activity) {
        super(activity);
        ready = false;
        this.activity = activity;
    }

    public void applyWidth(int widthDp) {
        if (getWindow() != null) {
            // At 450 or more, a fixed 440 is used. Below that, the width is widthDp less 20, both
            // passed through AppUtils.dpToPx.
            int margin = AppUtils.dpToPx(20);
            int narrowWidth = AppUtils.dpToPx(widthDp) - margin;

            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            // For widthDp 360 the width is dpToPx(360) minus dpToPx(20). For widthDp 500 it is
            // dpToPx(440).
            wlp.width = widthDp >= 450 ? AppUtils.dpToPx(440) : narrowWidth;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(wlp);
        }
    }

    public void setSoundUri(String uri) {
        soundUri = uri;
        // Before onCreate, soundIcon does not exist yet. Only the URI is stored then, and
        // onCreate applies it to the icon.
        if (ready) {
            soundIcon.setImageResource(soundUri != null ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_widget_notification_dialog);

        // The width is taken in pixels from the activity's default display and turned back into dp
        // for applyWidth.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthDp = AppUtils.pxToDp(outMetrics.widthPixels);
        applyWidth(widthDp);

        TextView titleView = findViewById(R.id.dialog_title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title toggles the checkbox, which also fires its toast listener.
                notificationCheckbox.setChecked(!notificationCheckbox.isChecked());
            }
        });
        notificationCheckbox = findViewById(R.id.notification_checkbox);
        // Changes are not copied back to notifyChecked; the current state is read from
        // notificationCheckbox.
        notificationCheckbox.setChecked(notifyChecked);
        notificationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) Toast.makeText(getContext(), R.string.notification_enabled, Toast.LENGTH_SHORT).show();
                else Toast.makeText(getContext(), R.string.notification_disabled, Toast.LENGTH_SHORT).show();
            }
        });

        Button positive = findViewById(R.id.btn_positive);
        positive.setText(positiveText);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsing and printing as a float normalizes the text, and a trailing ".0" is then
                // stripped. "5" becomes "5.0" and then "5", "2.50" becomes "2.5", and an empty
                // field stays empty.
                upperValue = upperInput.getText().toString();
                if(!upperValue.isEmpty())
                    upperValue = String.valueOf(Float.parseFloat(upperValue));
                if(upperValue.endsWith(".0"))
                    upperValue = upperValue.replaceAll("\\.0","");
                lowerValue = lowerInput.getText().toString();
                if(!lowerValue.isEmpty())
                    lowerValue = String.valueOf(Float.parseFloat(lowerValue));
                if(lowerValue.endsWith(".0"))
                    lowerValue = lowerValue.replaceAll("\\.0","");
                // The listener can read upperValue and lowerValue, which are set just above.
                positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        });
        Button negative = findViewById(R.id.btn_negative);
        negative.setText(negativeText);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            }
        });

        upperInput = findViewById(R.id.upper_value);
        // The starting text is set before the watcher is added, so validation does not run on it
        // and does not touch lowerInput, which is still null here.
        upperInput.setText(upperValue);
        // Allows digits, a sign and a decimal point. Text such as "-" or "." still fails to parse
        // and counts as faulty.
        upperInput.setKeyListener(DigitsKeyListener.getInstance(true,true));
        upperInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields turn red and the positive button is hidden when the text does not
                // parse or upper is below lower. Equal values are accepted. Emptying a field
                // clears the error unless the other field does not parse.
                boolean faulty = false;
                if (!s.toString().isEmpty()) {
                    try {
                        float upper =  Float.parseFloat(s.toString());
                        // Upper below lower is signalled by throwing, so it lands in the same red
                        // branch as a parse error. With lower "5", typing upper "3" gives 3 < 5,
                        // which hides the positive button.
                        if (!lowerInput.getText().toString().isEmpty() && upper < Float.parseFloat(lowerInput.getText().toString()))
                            throw new CancellationException();
                    } catch (Exception e) {
                        faulty = true;
                        upperInput.setTextColor(Color.RED);
                        lowerInput.setTextColor(Color.RED);
                    }
                } else if (!lowerInput.getText().toString().isEmpty()) {
                    try {
                        Float.parseFloat(lowerInput.getText().toString());
                    } catch (Exception e) {
                        faulty = true;
                    }
                }
                if (!faulty) {
                    // Valid input restores the theme's edit text color on both fields, not just on
                    // the edited one.
                    upperInput.setTextColor(AppUtils.resolveThemeAttribute(getContext(), R.attr.editTextColor));
                    lowerInput.setTextColor(AppUtils.resolveThemeAttribute(getContext(), R.attr.editTextColor));
                    positive.setVisibility(View.VISIBLE);
                } else positive.setVisibility(View.GONE);
            }
        });
        lowerInput = findViewById(R.id.lower_value);
        lowerInput.setText(lowerValue);
        lowerInput.setKeyListener(DigitsKeyListener.getInstance(true,true));
        lowerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the upper watcher with the roles swapped. With upper "10", typing lower
                // "12" gives 10 < 12, so both fields turn red and the positive button is hidden.
                boolean faulty = false;
                if (!s.toString().isEmpty()) {
                    try {
                        float lower =  Float.parseFloat(s.toString());
                        if (!upperInput.getText().toString().isEmpty() && Float.parseFloat(upperInput.getText().toString()) < lower)
                            throw new CancellationException();
                    } catch (Exception e) {
                        faulty = true;
                        upperInput.setTextColor(Color.RED);
                        lowerInput.setTextColor(Color.RED);
                    }
                } else if (!upperInput.getText().toString().isEmpty()) {
                    try {
                        Float.parseFloat(upperInput.getText().toString());
                    } catch (Exception e) {
                        faulty = true;
                    }
                }
                if (!faulty) {
                    upperInput.setTextColor(AppUtils.resolveThemeAttribute(getContext(), R.attr.editTextColor));
                    lowerInput.setTextColor(AppUtils.resolveThemeAttribute(getContext(), R.attr.editTextColor));
                    positive.setVisibility(View.VISIBLE);
                } else {
                    positive.setVisibility(View.GONE);
                }
            }
        });
        ImageView upperClear = findViewById(R.id.upper_clear);
        upperClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires the field's watcher, which checks both fields again.
                upperInput.setText("");
            }
        });
        ImageView lowerClear = findViewById(R.id.lower_clear);
        lowerClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lowerInput.setText("");
            }
        });
        soundIcon = findViewById(R.id.sound);
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is forwarded with which = 0. The icon is only updated when the
                // listener later calls setSoundUri.
                if (soundListener != null) soundListener.onClick(null, 0);
            }
        });
        // Sets the starting icon from whatever soundUri setSoundUri stored before onCreate.
        soundIcon.setImageResource(soundUri != null ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);

        CheckBox insistCheckBox = findViewById(R.id.notify_insist);
        // These three checkboxes start from their fields and write every change straight back to
        // them.
        insistCheckBox.setChecked(notifyInsist);
        insistCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                notifyInsist = isChecked;
            }
        });

        CheckBox notifyOnceBox = findViewById(R.id.notify_once);
        notifyOnceBox.setChecked(notifyOnce);
        notifyOnceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                notifyOnce = isChecked;
            }
        });

        CheckBox vibrateBox = findViewById(R.id.vibrate);
        vibrateBox.setChecked(vibrateChecked);
        vibrateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                vibrateChecked = isChecked;
            }
        });

        // From here on setSoundUri can update the icon directly.
        ready = true;
    }
}
