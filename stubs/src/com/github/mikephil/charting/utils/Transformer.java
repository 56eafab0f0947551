// Stands in for MPAndroidChart's Transformer (com.github.mikephil.charting.utils), as the type YAxisRenderer takes.
package com.github.mikephil.charting.utils;

public class Transformer {
}
