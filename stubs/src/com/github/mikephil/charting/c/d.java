// Stands in for MPAndroidChart's DataSet<T> (data package c, obfuscated d), as the type SelectionDetail holds.
package com.github.mikephil.charting.c;

public abstract class d<T> {
}
