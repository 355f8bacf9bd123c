/*
 * Runs after a layout pass of the fragment's refresh layout. It records the new size and reloads
 * the chart only when width or height changed.
 */
package app.chart;

import android.view.ViewTreeObserver;

    public class ResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public final ListFragment fragment;

        public ResizeListener(ListFragment fragment)
        {
            this.fragment=fragment;
        }

        @Override public void onGlobalLayout() {
            ViewTreeObserver obs = fragment.refreshLayout.getViewTreeObserver();
            // Removing itself first makes each registration fire once.
            obs.removeOnGlobalLayoutListener(this);
            int width=fragment.refreshLayout.getWidth();
            int height=fragment.refreshLayout.getHeight();
            // Comparing with the stored size avoids a reload when a layout pass leaves the size
            // unchanged.
            boolean resized = (fragment.width!=width||fragment.height!=height);
            fragment.width=width;
            fragment.height=height;
            if(resized) {
                // The refresh spinner is shown before loadChart starts the reload.
                fragment.refreshLayout.setRefreshing(true);
                fragment.loadChart();
            }
        }
    }
