// Stand-in for MPAndroidChart 3.1.0 (no registry here serves it): keeps what the app gives it, draws nothing.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    protected final AxisDependency mAxisDependency;
    protected float mSpacePercentTop = 10f;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public void setSpaceTop(float percent) {
        mSpacePercentTop = percent;
    }
}
