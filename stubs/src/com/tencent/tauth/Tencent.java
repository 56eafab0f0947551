// Stands in for the QQ Connect SDK's Tencent (com.tencent.tauth): QQ is not on this device, so sharing does nothing.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * appId and context are ignored, unlike the QQ Connect SDK, which ties the instance to the app id.
 */
public class Tencent {

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
    }
}
