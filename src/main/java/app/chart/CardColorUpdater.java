/*
 * Sets a widget card's background to the theme's colorSurface color when run; it keeps the
 * fragment and the row holder it was built with.
 */
package app.chart;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

public class CardColorUpdater implements Runnable {

    public final VirtualChannelFragment.WidgetAdapter.WidgetViewHolder holder;
    public final VirtualChannelFragment owner;

    @Override
    public void run() {
        // The color is resolved from the fragment's context each time the task runs, not once when
        // it is built.
        holder.widgetCard.setCardBackgroundColor(
            AppUtils.resolveThemeAttribute(owner.context, R.attr.colorSurface));
    }

    public CardColorUpdater(VirtualChannelFragment owner, VirtualChannelFragment.WidgetAdapter.WidgetViewHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }
}
