/*
 * Sends one batch of events through the owner's client on the running thread and reports the
 * outcome back to the owner. Server errors and I/O failures pass the same list to
 * rescheduleEvents. A 2xx body is parsed into a ConfigResponse and given to handleEventsResponse.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

class EventSendTask implements Runnable {
	final ApiClient owner;
	final long timestamp;
	final Request request;
	final List events;

	EventSendTask(ApiClient owner, long timestamp, Request request, List events) {
		this.owner = owner;
		this.timestamp = timestamp;
		this.request = request;
		this.events = events;
	}

	@Override
	public void run() {
		Log.beginSection("http");
		Response response = null;
		try {
			Log.setStartTime(this.timestamp);
			response = this.owner.client.newCall(this.request).execute();

			// code() of 500 or more keeps the events for retry, and below 300 the body is read.
			// Values from 300 to 499 drop the events.
			if (response.code() >= 500) {
				this.owner.rescheduleEvents(events);
			} else if (response.code() < 300) {
				ConfigResponse cfg = null;
				try {
					cfg = this.owner.gson.fromJson(response.body().charStream(), ConfigResponse.class);
				} catch (JsonParseException e) {
					// A malformed body is only logged: the events are not rescheduled and
					// handleEventsResponse is skipped.
					Log.error(e);
				}
				// Gson also returns null for an empty body.
				if (cfg != null) {
					this.owner.handleEventsResponse(cfg);
				}
			}
		} catch (IOException e) {
			Log.error(e);
			this.owner.rescheduleEvents(events);
			Log.info("Failed to send events: %s", e.getMessage());
		} finally {
			// response is still null if execute threw, which closeQuietly ignores.
			SdkUtils.closeQuietly(response);
			Log.endSection();
		}
	}
}
