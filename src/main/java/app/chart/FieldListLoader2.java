package app.chart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.channels.AppUtils;

import java.util.List;

// Task for loading field names in background
public class FieldListLoader2 implements Runnable {
    public final LampIndicatorFragment owner;

    public FieldListLoader2(LampIndicatorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String dataType = owner.channelInfo.dataType != null && !owner.channelInfo.dataType.isEmpty() ? owner.channelInfo.dataType : null;

        // The result of this first call is discarded; the list is fetched again on the next line.
        AppUtils.fetchFieldNames(owner.channelInfo.channelName, owner.channelInfo.baseUrl, dataType);

        final LampIndicatorFragment fragment = owner;
        List<String> fields = AppUtils.fetchFieldNames(fragment.channelInfo.channelName, fragment.channelInfo.baseUrl, dataType);

        Context context = fragment.getContext();
        // Posting is skipped when the fragment is detached or its load was cancelled, so a stale
        // result never reaches the UI.
        if (context == null || fragment.future == null || fragment.future.isCancelled()) return;

        new Handler(Looper.getMainLooper()).post(new FieldListUpdater3(fragment, fields, context));
    }
}
