/*
 * Single-method callback that hands a message string to its implementer.
 */
package com.dorvetix;

interface ToastCallBack {

	void postToastMessage(String pSDcardMsg);

}
