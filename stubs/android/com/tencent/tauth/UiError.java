// A stand-in for the library Tencent QQ SDK (com.tencent.tauth), the QQ share service, which no registry serves.
package com.tencent.tauth;

/**
 * Why a share could not be made.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
