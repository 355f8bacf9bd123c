package app.chart;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

/**
 * Posted task that resets a widget card's background to the theme surface colour.
 */
public class CardColorUpdater implements Runnable {

    public final ChannelFragment3.WidgetAdapter.WidgetViewHolder holder;
    public final ChannelFragment3 owner;

    @Override
    public void run() {
        holder.widgetCard.setCardBackgroundColor(
            AppUtils.resolveThemeAttribute(owner.context, R.attr.colorSurface));
    }

    public CardColorUpdater(ChannelFragment3 owner, ChannelFragment3.WidgetAdapter.WidgetViewHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }
}
