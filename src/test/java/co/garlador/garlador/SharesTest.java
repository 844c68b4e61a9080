/*
 * Robolectric tests for fetching shares and the user id through the bridge. The start helper waits
 * until the sharing manager has a user id from the server. getShares answers at once with the
 * stored shares, then calls back onShares once the server state has been fetched, and it also
 * updates the store. The tests also cover replacing the user id after resetIdentity, fetching in
 * batches, and a failed fetch.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zf3.GameActivity;
import com.zf3.GameView;
import com.zf3.garlador.AndroidGarlador;
import com.zf3.host.NativeGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharesTest {
    private GameActivity activity;
    private AndroidGarlador game;
    private SharingManager sharing;

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Returns the server-assigned user id, waiting until one exists.
     */
    private String start() {
        activity = TestHost.start();
        game = new AndroidGarlador(GameView.RenderApi.ES3.value(), 1f);
        sharing = DependencyManager.getInstance().getSharingManager();
        TestHost.waitFor(() -> sharing.getUserId() != null);
        return sharing.getUserId();
    }

    @SuppressWarnings("unchecked")
    private List<Share> lastShares() {
        List<Object> calls = NativeGame.get("onShares");
        return (List<Share>) (Object) calls.get(calls.size() - 1);
    }

    @Test
    public void getSharesGivesStoredSharesNowAndTheirServerStateLater() {
        String user = start();
        game.setDefaultShareConfig("", "", "", "https://game.example/level/1", null, false);
        game.share();
        TestHost.waitFor(() -> TestHost.server.shares().size() == 1);
        Share share = sharing.getStore().getShares().get(0);

        // Someone else opens the link.
        LinkEvent open = LinkEvent.build("other-session", share.buildShareUri("zf3.link.example", "/s"), null);
        open.userId = "Someone1";
        DependencyManager.getInstance().getApiClient().uploadEvents(Collections.singletonList(open), false);
        TestHost.waitFor(() -> "opened".equals(TestHost.server.shares().get(share.getShareId()).get("state").getAsString()));

        // The iterator returns the stored shares straight away; the server's "opened" state
        // arrives later through onShares.
        Iterator<?> now = game.getShares();
        assertEquals(share.getShareId(), ((Share) now.next()).getShareId());
        TestHost.waitFor(() -> !NativeGame.get("onShares").isEmpty());
        assertEquals(ShareState.OPENED, lastShares().get(0).getState());
        assertEquals(user, lastShares().get(0).getReferralCode().getUserId());
        assertEquals(ShareState.OPENED, sharing.getStore().getShares().get(0).getState());
    }

    @Test
    public void userIdComesFromTheServerAndChangesAfterReset() throws Exception {
        String first = start();
        // The id comes back through the onUserId callback rather than as a return value.
        game.getUserId();
        assertEquals(Collections.singletonList(first), NativeGame.get("onUserId"));
        assertTrue(TestHost.server.users().contains(first));

        // The share event made under the first id is still queued when the identity is reset.
        game.setDefaultShareConfig("", "", "", "https://game.example/level/1", null, false);
        game.share();
        TestHost.chooseTarget(activity, TestHost.waitForChooser(activity), false);
        TestHost.awaitUploads();
        // Resetting the identity fetches a new id from the server and calls onUserId a second
        // time.
        game.resetIdentity();
        TestHost.waitFor(() -> NativeGame.get("onUserId").size() == 2);
        assertNotEquals(first, NativeGame.get("onUserId").get(1));
        assertEquals(NativeGame.get("onUserId").get(1), sharing.getUserId());
    }

    @Test
    public void moreThan25SharesAreFetchedIn25IdBatches() {
        String user = start();
        // With 26 stored shares, more than 25, the fetch takes two GET /shares requests: 25 ids
        // and then 1.
        for (int i = 0; i < 26; i++) {
            sharing.getStore().add(new Share(Uri.parse("/"), null, new ReferralCode(user, SdkUtils.randomString(8))));
        }
        assertEquals(26, countOf(game.getShares()));
        TestHost.waitFor(() -> !NativeGame.get("onShares").isEmpty());
        assertEquals(2, TestHost.server.requests().stream().filter("GET /shares"::equals).count());
        assertEquals(26, lastShares().size());
    }

    @Test
    public void aFailedFetchIsReportedAndTheStoredSharesStillArrive() {
        String user = start();
        sharing.getStore().add(new Share(Uri.parse("/"), null, new ReferralCode(user, "abcdefgh")));
        // With the server stopped the fetch fails, but the stored share is still passed to
        // onShares and the failure is logged.
        TestHost.server.stop();
        game.getShares();
        TestHost.waitFor(() -> !NativeGame.get("onShares").isEmpty());
        assertEquals(1, lastShares().size());
        assertTrue(ShadowLog.getLogsForTag("Garlador").stream()
                .anyMatch(l -> l.msg.equals("Failed to update shares from the server")));
    }

    /**
     * Counts the items by exhausting the iterator.
     */
    private static int countOf(Iterator<?> it) {
        int n = 0;
        for (; it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }
}
