package co.garlador.garlador;

import i5.f0_2;
import i5.h0_2;

import java.io.IOException;

class DebugDataSubmitTask implements Runnable {
	final ApiClient owner;
	final String blob;
	final long timestamp;
	final f0_2 request;

	DebugDataSubmitTask(ApiClient owner, long timestamp, f0_2 request, String blob) {
		this.owner = owner;
		this.timestamp = timestamp;
		this.request = request;
		this.blob = blob;
	}

	@Override
	public void run() {
		Log.beginSection("http");
		h0_2 response = null;
		try {
			Log.setTimestamp(this.timestamp);
			response = this.owner.client.a(this.request).execute();
			// Only this early return skips the message below. Any other outcome, including an
			// IOException, logs the blob after finally has closed the response.
			if (response.k0()) {
				Log.info("Debug data submitted successfully", new Object[0]);
				return;
			}
		} catch (IOException e) {
			Log.error(e);
		} finally {
			SdkUtils.closeQuietly(response);
			Log.endSection();
		}
		Log.error("Failed to submit debug data to Sharely, you can submit the following blob manually: %s",
				new Object[]{this.blob});
	}
}
