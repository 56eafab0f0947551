// Stands in for MPAndroidChart's Transformer (utils package, obfuscated f), as the type e.i takes.
package com.github.mikephil.charting.f;

public class Transformer {
}
