/*
 * Callback receiving a finished image's data packet and integer progress updates.
 */
package com.dorvetix;

interface FinishedCallBack {
	
	public void imageCompleted( String imageDataPacket );
	public void progessUpdate( int progress );
	
}
