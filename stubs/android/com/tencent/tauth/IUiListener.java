// A stand-in for the library Tencent QQ SDK (com.tencent.tauth), the QQ share service, which no registry serves.
package com.tencent.tauth;

/**
 * Told how a share ended.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
