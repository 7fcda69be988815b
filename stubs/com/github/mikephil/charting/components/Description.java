// Stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// Description, the chart's caption; the app only turns it off, so it carries no text here.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
