// Stands in for the QQ Connect SDK's IUiListener (com.tencent.tauth, obfuscated name).
package com.tencent.tauth;

public interface b_2 {
}
