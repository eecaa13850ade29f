/*
 * Stand-in for Tencent's QQ Open SDK listener (com.tencent.tauth.IUiListener), as this program implements it.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
