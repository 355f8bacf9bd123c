package app.chart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.channels.AppUtils;

import java.util.List;

// Task for loading field names in background
public class LampFieldListLoader implements Runnable {
    public final LampIndicatorFragment owner;

    public LampFieldListLoader(LampIndicatorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String dataType = owner.channelInfo.apiKey != null && !owner.channelInfo.apiKey.isEmpty() ? owner.channelInfo.apiKey : null;

        // The result of this first call is discarded; the list is fetched again on the next line.
        AppUtils.fetchFieldNames(owner.channelInfo.channelId, owner.channelInfo.baseUrl, dataType);

        final LampIndicatorFragment fragment = owner;
        List<String> fields = AppUtils.fetchFieldNames(fragment.channelInfo.channelId, fragment.channelInfo.baseUrl, dataType);

        Context context = fragment.getContext();
        // Posting is skipped when the fragment is detached or its load was cancelled, so a stale
        // result never reaches the UI.
        if (context == null || fragment.future == null || fragment.future.isCancelled()) return;

        new Handler(Looper.getMainLooper()).post(new LampFieldListUpdater(fragment, fields, context));
    }
}
