// Stand-in for android.support.v7.widget.SwitchCompat (the framework android.widget.Switch)
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the framework Switch; AppCompat's extends CompoundButton.
 */
public class SwitchCompat extends android.widget.Switch {

    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
