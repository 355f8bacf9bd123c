/*
 * Dialog that shows a caller-filled list of views under an optional title, sized to the screen
 * width. Callers set the title, listener and items before the dialog is first shown, because
 * onCreate reads them once to build the layout. A tap on any item reports its index to the
 * listener and then dismisses the dialog.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

import java.util.ArrayList;
import java.util.List;

// Custom dialog with a list of items
public class ListDialog extends Dialog {
    public final Activity activity;
    public final List<View> items = new ArrayList<>();

    public String title;
    public DialogInterface.OnClickListener listener;

    public ListDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The width is in dp (AppUtils.pxToDp); wide screens (450 or more) get a fixed 440-unit
     * dialog, narrower ones the screen width minus a 20-unit margin, both passed through AppUtils.dpToPx.
     */
    public void setDialogWidth(final int width) {
        if (getWindow() == null) return;
        // Example: a 360-unit screen gives dpToPx(360) minus dpToPx(20), while a 600-unit screen
        // ignores this value and gets dpToPx(440).
        int narrowWidth = AppUtils.dpToPx(width) - AppUtils.dpToPx(20);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width >= 450 ? AppUtils.dpToPx(440) : narrowWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window title is dropped because the layout has its own title view; the feature must
        // be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_dialog_list);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // The pixel width is converted to dp because setDialogWidth compares it against dp
        // thresholds.
        setDialogWidth(AppUtils.pxToDp(displayMetrics.widthPixels));

        TextView titleView = findViewById(R.id.dialog_title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        if (title != null) {
            titleView.setText(title);
        }

        LinearLayout itemsLayout = findViewById(R.id.layout_view);
        for (int i = 0; i < items.size(); i++) {
            // A final copy of the index is captured so each item's click reports its own position.
            final int position = i;
            View item = items.get(i);
            itemsLayout.addView(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The DialogInterface argument is null, so a listener can rely only on the
                        // position.
                        listener.onClick(null, position);
                    }
                    dismiss();
                }
            });
        }
    }
}
