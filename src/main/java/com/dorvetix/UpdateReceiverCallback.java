/*
 * Callback through which UpdateReceiver hands each broadcast's message text onward.
 */
package com.dorvetix;

interface UpdateReceiverCallback {
    public void lastImageUpdate(final String message);	
}
