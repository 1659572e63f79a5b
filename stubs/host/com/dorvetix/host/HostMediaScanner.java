// Host stand-in (Robolectric shadow) for the phone's media store scanner, which is the host's and
// not the app's: connect() connects at once, and scanFile answers each file with a content URI of
// the media store's images, numbered in scan order. Robolectric has no media provider to answer.
package com.dorvetix.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaScannerConnection.class)
public class HostMediaScanner {
	private static final AtomicLong nextId = new AtomicLong(1);
	private MediaScannerConnection.MediaScannerConnectionClient client;
	private boolean connected = false;

	@Implementation
	protected void __constructor__(Context context, MediaScannerConnection.MediaScannerConnectionClient client) {
		this.client = client;
	}

	@Implementation
	protected void connect() {
		connected = true;
		if (client != null) client.onMediaScannerConnected();
	}

	@Implementation
	protected void disconnect() {
		connected = false;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Implementation
	protected void scanFile(String path, String mimeType) {
		if (!connected) throw new IllegalStateException("not connected to MediaScannerService");
		Uri uri = Uri.parse("content://media/external/images/media/" + nextId.getAndIncrement());
		if (client != null) client.onScanCompleted(path, uri);
	}
}
