package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's result listener (see {@link Tencent}): told how a sign-in ended.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
