/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and calls downloadFile, which resolves the target file,
 * holds a Wi-Fi lock and hands a ProgressCallback to DownloadHelper. A CANCEL intent is acted on
 * in onStartCommand on the main thread, before it is queued, by setting the volatile cancelled
 * flags on both the service and the current callback. The fields fromUri and timestamp describe
 * the running download, so a cancel can be matched against them.
 */
package com.mivorio.dev540689.app537644;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Cleared at the start of each download and set by a matching cancel or by onDestroy;
	 * onHandleIntent checks it after downloadFile returns to choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every broadcast method depends on it being set.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Listener for one download; the outer service sets its cancelled flag, after which it stops
	 * sending PROGRESS broadcasts.
	 */
	final class ProgressCallback implements DownloadHelper.ProgressListener {
		private String fromUri;
		private Intent intent;
		volatile boolean cancelled;
		private long totalBytes;

		ProgressCallback(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

		@Override
		public final int getProgressStep() {
			// The step is 5% of the total size but at least 2 MiB: a 100 MiB file gives 5 MiB
			// steps, while a 10 MiB file gives 0.5 MiB, which is raised to 2 MiB. If setTotalBytes
			// was never called, totalBytes is 0 and the step is 2 MiB.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long bytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, bytes, totalBytes, intent);
			}
			// The return value hands the cancel back to DownloadHelper.
			return cancelled;
		}
	}
	volatile ProgressCallback progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or without downloading when it exists and overwrite is
	 * false. Returns null for null arguments or after an IOException, which is broadcast as ERROR.
	 * The IllegalArgumentException for an unguessable filename is not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null)
			return null;
		File toFile = null;
		File outFile = new File(toPath);
		// A directory target gets a filename guessed from the URI and placed inside it.
		if (outFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(outFile, filename);
		} else {
			toFile = outFile;
		}
		// This early return skips the DOWNLOADING broadcast, yet onHandleIntent still sends
		// DOWNLOADED for the existing file.
		if (!overwrite && toFile.exists())
			return toFile;
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Full Wi-Fi mode keeps the radio active for the length of the transfer; the lock is
		// released in the finally block.
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// not reference counted, so a single release() frees the lock
				wifiLock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged, and the download goes ahead without the
					// lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			final String toPathName = toFile.getAbsolutePath();
			{
				Intent bIntent = new Intent();
				bIntent.setAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.DOWNLOADING");
				bIntent.addCategory("android.intent.category.DEFAULT");
				if (intent != null)
					bIntent.putExtras(intent.getExtras());
				bIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
				bIntent.putExtra("com.mivorio.dev540689.app537644.extra.TO_PATH", toPathName);
				broadcastManager.sendBroadcast(bIntent);
			}
			// A new callback for each download, given a copy of the intent and stored in the
			// volatile field so onStartCommand and onDestroy can flag it.
			progressListener = new ProgressCallback(fromUri, new Intent(intent));
			DownloadHelper.downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;
		} catch (IOException ex) {
			ex.printStackTrace();
			broadcastError(fromUri, ex.getMessage(), intent);
		} finally {
			// Releases only when held, which covers the case where acquire threw.
			if (wifiLock != null && wifiLock.isHeld() )
				wifiLock.release();
		}
		return null;
	}

	/**
	 * Like the other broadcast helpers, this copies the request intent's extras first so receivers
	 * can match the broadcast to their request, then adds its own extras, which replace keys of
	 * the same name.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.PROGRESS");
		bIntent.addCategory("android.intent.category.DEFAULT");
		if (intent != null)
			bIntent.putExtras(intent.getExtras());
		bIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
		bIntent.putExtra("com.mivorio.dev540689.app537644.extra.PROGRESS_BYTES", progressBytes);
		bIntent.putExtra("com.mivorio.dev540689.app537644.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(bIntent);
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.CANCELLED");
		bIntent.addCategory("android.intent.category.DEFAULT");
		if (intent != null)
			bIntent.putExtras(intent.getExtras());
		bIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(bIntent);
	}

	private void broadcastError(String fromUri, String message, Intent intent) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.ERROR");
		bIntent.addCategory("android.intent.category.DEFAULT");
		if (intent != null)
			bIntent.putExtras(intent.getExtras());
		bIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
		bIntent.putExtra("com.mivorio.dev540689.app537644.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(bIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running download so its next onProgress call returns true, and onHandleIntent
		// then reports CANCELLED.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; the running download reports CANCELLED itself.
		if ("com.mivorio.dev540689.app537644.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Reset for each intent, so a cancel aimed at an earlier download does not carry over.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev540689.app537644.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev540689.app537644.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.OVERWRITE", true);
		// A missing source or target is reported as ERROR; fromUri may be null in that broadcast.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before toFile, so a cancelled download reports only CANCELLED even when a file
		// was returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null result sends nothing here; any IOException was already reported as ERROR.
		if (toFile != null) {
			Intent bIntent = new Intent();
			bIntent.setAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.DOWNLOADED");
			bIntent.addCategory("android.intent.category.DEFAULT");
			if (intent != null)
				bIntent.putExtras(intent.getExtras());
			bIntent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
			bIntent.putExtra("com.mivorio.dev540689.app537644.extra.TO_PATH", toFile.getAbsolutePath());
			broadcastManager.sendBroadcast(bIntent);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect while the
		// worker is busy. The intent is still passed to super and queued, and onHandleIntent then
		// skips it.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev540689.app537644.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev540689.app537644.extra.TIMESTAMP", 0);
				// a cancel request older than the current download is ignored
				boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null FROM_URI cancels whatever is running. Otherwise the URI must be non-empty
				// and equal the current one, and the timestamp check must pass. For example, with
				// a current timestamp of 2000, a cancel carrying 1500 is ignored, while 0 on
				// either side always passes.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
