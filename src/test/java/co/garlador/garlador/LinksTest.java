/*
 * Robolectric tests that follow share links and share-opened notifications from an incoming Intent
 * to the test server's event list and to the native game. Each test boots the host with
 * TestHost.start, optionally with a launch Intent. Constructing an AndroidGarlador is the moment
 * the native side becomes reachable, and events raised earlier are only delivered then.
 * NativeGame.get returns what the native side received under a given name. The last test checks
 * how Gson turns a config response's notification list into typed events.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zf3.GameView;
import com.zf3.garlador.AndroidGarlador;
import com.zf3.host.NativeGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @After
    public void tearDown() {
        // Runs after each test so the next test's TestHost.start begins from a fresh host and
        // server.
        TestHost.stop();
    }

    /**
     * Searches the server's events afresh on every call, so it can be polled inside waitFor; it
     * returns null until a "link-opened" event has arrived.
     */
    private static JsonObject linkEvent() {
        return TestHost.server.events().stream().filter(e -> e.get("name").getAsString().equals("link-opened"))
                .findFirst().orElse(null);
    }

    @Test
    public void aShareLinkThatOpensTheGameReachesTheGameAndTheServer() {
        // The custom-scheme link carries the share id in its _m query parameter; the "open" host
        // is not part of the resolved path.
        TestHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("zf3game://open/level/2?_m=AbCdEfGh12345678")));
        TestHost.waitFor(() -> linkEvent() != null);
        assertEquals("AbCdEfGh12345678", linkEvent().getAsJsonObject("details").get("shareId").getAsString());
        // The server already has the link event, but the native game has none yet, because no
        // bridge has been constructed.
        assertTrue(NativeGame.get("linkClicked").isEmpty());

        // Creating the bridge delivers the held link event, with "/level/2" as its path.
        new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        LinkClickedEvent clicked = (LinkClickedEvent) NativeGame.get("linkClicked").get(0);
        assertEquals("/level/2", clicked.getPath());
        assertEquals("AbCdEfGh12345678", clicked.getShareId());
    }

    @Test
    public void linksThatResolveToNothingAreIgnored() {
        // The host differs from the share host, so the link resolves to nothing.
        TestHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/s/level/2?_m=AbCdEfGh12345678")));
        new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        // Waiting for any event, such as the session start, ensures uploads have run before the
        // test asserts that no link event exists.
        TestHost.waitFor(() -> !TestHost.server.events().isEmpty());
        assertNull(linkEvent());
        assertTrue(NativeGame.get("linkClicked").isEmpty());
    }

    @Test
    public void theOpenerAndThenTheSharerHearThatTheShareWasOpened() throws Exception {
        TestHost.start();
        AndroidGarlador game = new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        game.setDefaultShareConfig("", "", "", "https://game.example/level/5", "{\"level\":5}", false);
        game.share();
        TestHost.waitFor(() -> TestHost.server.shares().size() == 1);
        SharingManager sharing = DependencyManager.getInstance().getSharingManager();
        String sharer = sharing.getUserId();
        // Builds the link that the second device will open, using the host and base path that
        // share-link resolution accepts.
        Uri link = sharing.getStore().getShares().get(0).buildShareUri("zf3.link.example", "/s");

        // Restarts the host as another device, with the link as its launch Intent.
        TestHost.switchDevice(new Intent(Intent.ACTION_VIEW, link), null);
        new AndroidGarlador(GameView.RenderApi.ES2.value(), 1f);
        TestHost.waitFor(() -> !NativeGame.get("receivedShareOpened").isEmpty());
        ReceivedShareOpenedEvent received = (ReceivedShareOpenedEvent) NativeGame.get("receivedShareOpened").get(0);
        assertEquals("/level/5", received.getPath());
        // The data comes back as 5.0 rather than 5 because it passes through Gson as an untyped
        // JSON value, and Gson reads such numbers as doubles.
        assertEquals("{\"level\":5.0}", received.getData());

        // Returns to the sharer's identity with a plain launch, so the sharer is told that its
        // share was opened.
        TestHost.switchDevice(new Intent(Intent.ACTION_MAIN), sharer);
        new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        TestHost.waitFor(() -> !NativeGame.get("sentShareOpened").isEmpty());
        assertEquals(received.getShareId(), ((SentShareOpenedEvent) NativeGame.get("sentShareOpened").get(0)).getShareId());
    }

    @Test
    public void eventsBeforeTheBridgeAreReplayedOnceAndEqualOnesKeptOnce() {
        TestHost.start();
        Garlador sdk = Garlador.getInstance();
        // Two equal events raised before any bridge exists are expected to be delivered only once.
        sdk.onReceivedShareOpened(new ReceivedShareOpenedEvent("AbCdEfGh12345678", "/a", "{}"));
        sdk.onReceivedShareOpened(new ReceivedShareOpenedEvent("AbCdEfGh12345678", "/a", "{}"));
        sdk.onSentShareOpened(new SentShareOpenedEvent("AbCdEfGh87654321", "/b", "{}"));
        new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        // A second bridge does not replay the events again: each count stays at 1.
        new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        assertEquals(1, NativeGame.get("receivedShareOpened").size());
        assertEquals(1, NativeGame.get("sentShareOpened").size());
        // Once a bridge exists, events are passed straight through, even one equal to an event
        // already delivered, so the count becomes 2.
        sdk.onSentShareOpened(new SentShareOpenedEvent("AbCdEfGh87654321", "/b", "{}"));
        assertEquals(2, NativeGame.get("sentShareOpened").size());
    }

    @Test
    public void notificationsDeserializeToTheirTypes() {
        TestHost.start();
        Gson gson = DependencyManager.getInstance().getGson();
        // Data arrives as a string in the first entry and as a JSON object in the second, and both
        // become a string. The unknown type "other" deserializes to null.
        List<NotificationEvent> events = gson.fromJson("{\"notifications\":["
                + "{\"type\":\"receivedShareOpened\",\"shareId\":\"a\",\"path\":\"/p\",\"data\":\"{}\"},"
                + "{\"type\":\"sentShareOpened\",\"shareId\":\"b\",\"path\":\"/q\",\"data\":{\"k\":1}},"
                + "{\"type\":\"other\"}]}", ConfigResponse.class).notifications;
        assertEquals(new ReceivedShareOpenedEvent("a", "/p", "{}"), events.get(0));
        assertEquals(new SentShareOpenedEvent("b", "/q", "{\"k\":1}"), events.get(1));
        assertNull(events.get(2));
    }
}
