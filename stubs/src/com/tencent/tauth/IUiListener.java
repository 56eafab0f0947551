// Stands in for the QQ Connect SDK's IUiListener (com.tencent.tauth).
package com.tencent.tauth;

/**
 * Declares none of the QQ Connect SDK's callbacks (onComplete, onError, onCancel).
 */
public interface IUiListener {
}
