/*
 * Shows a two-button confirmation dialog. The caller sets the public title, message, label and
 * listener fields and then calls show(), and onCreate copies them into the common_dialog layout. A
 * button tap sets answered, calls that button's listener with the button constant, then dismisses.
 * onStop reports a negative answer when no button was tapped. The width is fitted to the screen in
 * dp at creation, and setDialogWidth can fit it again, for example after a configuration change.
 */
package app.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

public class ConfirmDialog extends Dialog {
	public final Activity activity;
	public String title;
	public String positiveText;
	public String negativeText;
	/**
	 * Both listeners receive null as their DialogInterface argument, so they must not use it.
	 */
	public OnClickListener positiveListener;
	public OnClickListener negativeListener;
	public String message;
	// Set by a button tap, so the dismiss that follows reports no second answer.
	public boolean answered;

	public ConfirmDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * Screens 450 dp or wider get a fixed 440 dp; narrower ones get the screen width minus 20 dp.
	 * For example, 400 dp gives 380 dp, converted to pixels by AppUtils.dpToPx.
	 */
	public void setDialogWidth(int windowWidthDp) {
		if (getWindow() != null) {
			int horizontalMargin = AppUtils.dpToPx(20);
			int dialogWidth = AppUtils.dpToPx(windowWidthDp) - horizontalMargin;
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = windowWidthDp >= 450 ? AppUtils.dpToPx(440) : dialogWidth;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(params);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_dialog);
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Screen width in dp, derived from the display's pixel width.
		int windowWidthDp = AppUtils.pxToDp(metrics.widthPixels);
		setDialogWidth(windowWidthDp);
		Button btn_positive = findViewById(R.id.btn_positive);
		btn_positive.setText(positiveText);
		btn_positive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answered = true;
				positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
				dismiss();
			}
		});
		Button btn_negative = findViewById(R.id.btn_negative);
		btn_negative.setText(negativeText);
		btn_negative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answered = true;
				negativeListener.onClick(null, BUTTON_NEGATIVE);
				dismiss();
			}
		});
		TextView dialogTitle = findViewById(R.id.dialog_title);
		// A null or empty title hides the title view.
		if (title == null || title.length() == 0) {
			dialogTitle.setVisibility(View.GONE);
		} else {
			dialogTitle.setVisibility(View.VISIBLE);
			dialogTitle.setText(title);
		}
		TextView dialogMessage = findViewById(R.id.dialog_text);
		dialogMessage.setText(message);
	}

	public void onStop() {
		super.onStop();
		// Stopping the dialog without a button tap reports a negative answer, so negativeListener
		// must be non-null even when no cancel action is wanted.
		if (!answered)
			negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		dismiss();
	}
}
