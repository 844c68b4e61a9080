package co.garlador.garlador;

import i5.f0_2;
import i5.h0_2;

import java.io.IOException;
import java.util.List;

class EventSendTask implements Runnable {
	final ApiClient owner;
	final long timestamp;
	final f0_2 request;
	final List events;

	EventSendTask(ApiClient owner, long timestamp, f0_2 request, List events) {
		this.owner = owner;
		this.timestamp = timestamp;
		this.request = request;
		this.events = events;
	}

	@Override
	public void run() {
		Log.beginSection("http");
		h0_2 response = null;
		try {
			Log.setTimestamp(this.timestamp);
			response = this.owner.client.a(this.request).execute();

			// N() of 500 or more keeps the events for retry, and below 300 the body is read.
			// Values from 300 to 499 drop the events.
			if (response.N() >= 500) {
				this.owner.saveEventsForRetry(events);
			} else if (response.N() < 300) {
				ConfigResponse cfg = null;
				try {
					cfg = this.owner.gson.h(response.f().charStream(), ConfigResponse.class);
				} catch (y3.p_2 e) {
					Log.error(e);
				}
				if (cfg != null) {
					this.owner.handleEventsResponse(cfg);
				}
			}
		} catch (IOException e) {
			Log.error(e);
			this.owner.saveEventsForRetry(events);
			Log.info("Failed to send events: %s", new Object[]{e.getMessage()});
		} finally {
			SdkUtils.closeQuietly(response);
			Log.endSection();
		}
	}
}
