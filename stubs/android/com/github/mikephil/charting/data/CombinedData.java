// Stand-in for MPAndroidChart 3.1.0 (no registry here serves it): keeps what the app gives it, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** Holds the line data of a combined chart; its data sets are those of the line data. */
public class CombinedData extends ChartData<IDataSet> {

    protected LineData mLineData;

    public void setData(LineData data) {
        mLineData = data;
        notifyDataChanged();
    }

    public LineData getLineData() {
        return mLineData;
    }

    @Override
    public void notifyDataChanged() {
        mDataSets.clear();
        if (mLineData != null) {
            mLineData.notifyDataChanged();
            mDataSets.addAll(mLineData.getDataSets());
        }
    }
}
