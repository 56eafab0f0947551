// Stands in for the QQ Connect SDK's Tencent (com.tencent.tauth, obfuscated name): QQ is not on this device, so sharing does nothing.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class c_2 {

    private c_2() {
    }

    /**
     * createInstance(String, Context)
     */
    public static c_2 a(String appId, Context context) {
        return new c_2();
    }

    /**
     * shareToQQ(Activity, Bundle, IUiListener)
     */
    public void a(Activity activity, Bundle params, b_2 listener) {
    }
}
