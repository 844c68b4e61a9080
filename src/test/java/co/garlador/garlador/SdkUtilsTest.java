/*
 * Robolectric tests for SdkUtils.resolveShareLink. A link on the base host resolves to its path
 * after the base path, with the _m share id taken out and the other query parameters and fragment
 * kept. A link on the custom scheme resolves the same way. Any other link gives null.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {
    /**
     * Provides the share host and the "/s" base path that links are matched against.
     */
    private final Uri base = Uri.parse("https://zf3.link.example/s");

    @Test
    public void resolvesShareLinks() {
        ShareLinkResult https = SdkUtils.resolveShareLink(base,
                Uri.parse("https://zf3.link.example/s/level/3?_m=AbCd1234xY_z-987&mode=hard#top"));
        // The path /s/level/3 loses its /s prefix, _m is removed, and "mode=hard" and "#top"
        // remain.
        assertEquals("/level/3?mode=hard#top", https.getSharePath());
        assertEquals("AbCd1234xY_z-987", https.getShareId());
        // Percent-encoding in the path and query is kept, not decoded.
        assertEquals("/a%20b?q=x%26y", SdkUtils.resolveShareLink(base,
                Uri.parse("https://zf3.link.example/s/a%20b?q=x%26y&_m=AbCd1234")).getSharePath());
        // A default-host link with no path, for a custom host with no base path.
        assertEquals("/", SdkUtils.resolveShareLink(Uri.parse("https://zf3.link.example"),
                Uri.parse("https://link.example?_m=AbCd1234")).getSharePath());

        // Here the host "open" is dropped, leaving "/level/3" as the path.
        ShareLinkResult scheme = SdkUtils.resolveShareLink(base, Uri.parse("zf3game://open/level/3?_m=AbCd1234"));
        assertEquals("/level/3", scheme.getSharePath());
        assertEquals("AbCd1234", scheme.getShareId());
    }

    @Test
    public void rejectsOtherLinks() {
        // A link without _m, a link on another host and a path outside "/s" all resolve to null.
        assertNull(SdkUtils.resolveShareLink(base, Uri.parse("zf3game://open/level/3")));
        assertNull(SdkUtils.resolveShareLink(base, Uri.parse("https://other.example/s/level?_m=AbCd1234")));
        assertNull(SdkUtils.resolveShareLink(base, Uri.parse("https://zf3.link.example/t/level?_m=AbCd1234")));
    }
}
