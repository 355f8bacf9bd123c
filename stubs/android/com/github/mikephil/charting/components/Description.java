// Stand-in for MPAndroidChart 3.1.0 (no registry here serves it): keeps what the app gives it, draws nothing.
package com.github.mikephil.charting.components;

/**
 * This holds no text, while the library's Description shows "Description Label" until it is set.
 */
public class Description extends ComponentBase {
}
