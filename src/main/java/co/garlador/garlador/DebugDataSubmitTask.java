/*
 * Runnable that sends one prepared debug-data request through the owner's HTTP client, blocking
 * the thread that runs it, and logs either success or the blob for manual submission.
 */
package co.garlador.garlador;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

class DebugDataSubmitTask implements Runnable {
	final ApiClient owner;
	final String blob;
	final long timestamp;
	final Request request;

	DebugDataSubmitTask(ApiClient owner, long timestamp, Request request, String blob) {
		this.owner = owner;
		this.timestamp = timestamp;
		this.request = request;
		this.blob = blob;
	}

	@Override
	public void run() {
		Log.beginSection("http");
		Response response = null;
		try {
			Log.setStartTime(this.timestamp);
			response = this.owner.client.newCall(this.request).execute();
			if (response.isSuccessful()) {
				Log.info("Debug data submitted successfully");
				return;
			}
		} catch (IOException e) {
			Log.error(e);
		} finally {
			SdkUtils.closeQuietly(response);
			Log.endSection();
		}
		// Reached after an IOException or any non-2xx response; the success path returns before
		// this line, once finally has closed the response.
		Log.error("Failed to submit debug data to Sharely, you can submit the following blob manually: %s",
				this.blob);
	}
}
