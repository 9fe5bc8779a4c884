/*
 * Checks the pure rule helpers by calling their static entry points with fixed inputs and
 * asserting on the returned values. It covers ServerUrl address normalizing and origin comparison,
 * SharedLinkParser turning shared text into a SharedLink, the MusicSyncRules token and account
 * checks, and YouTubeSelection building a bounded selection from a parsed JSON tree. The class has
 * no runner annotation and its tests share no state.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.dranonix.control.util.MusicSyncRules;
import app.dranonix.control.util.ServerUrl;
import app.dranonix.control.util.SharedLink;
import app.dranonix.control.util.SharedLinkParser;
import app.dranonix.control.util.YouTubeSelection;

import org.junit.Test;

/** The pure rules the jobs rest on: server addresses, shared links, sync tokens, parsers. */
public class RulesTest {
    @Test public void serverAddressesAreHttpsOriginsOnly() {
        // Surrounding spaces and one trailing slash are dropped from an https origin that carries
        // a port.
        assertEquals("https://127.0.0.1:8443", ServerUrl.normalize("  https://127.0.0.1:8443/ "));
        // Each refused address here breaks exactly one requirement: plain http, a path, user info
        // or a query. Any one of them makes normalize return null rather than trimming the part
        // away.
        assertNull(ServerUrl.normalize("http://127.0.0.1"));
        assertNull(ServerUrl.normalize("https://host/painel"));
        assertNull(ServerUrl.normalize("https://user@host"));
        assertNull(ServerUrl.normalize("https://host?x=1"));
        // The path and query of the second address are ignored in the comparison, but a different
        // host is not, as the next assertion shows.
        assertTrue(ServerUrl.isSameOrigin("https://host:8443", "https://host:8443/dashboard?x"));
        assertFalse(ServerUrl.isSameOrigin("https://host:8443", "https://other:8443/"));
    }

    @Test public void sharedTextBecomesOneVideoOrPlaylist() {
        // Neither the words around the link nor its list parameter stop the video from winning.
        // The result is a VIDEO with the 11-character id, and alsoHasPlaylist records that a list
        // was present.
        SharedLink video = SharedLinkParser.parse("ouça https://youtu.be/dQw4w9WgXcQ?list=RDdQw4w9WgXcQ", "Rick");
        assertEquals(SharedLink.Kind.VIDEO, video.kind);
        assertEquals("dQw4w9WgXcQ", video.videoId);
        assertTrue(video.alsoHasPlaylist);
        SharedLink playlist = SharedLinkParser.parse("https://music.youtube.com/playlist?list=PLrAXtmErZgOeiKm4sgNOknGvNjby9efdf", null);
        assertEquals(SharedLink.Kind.PLAYLIST, playlist.kind);
        // A playlist result carries no canonicalUrl, so code that handles PLAYLIST results cannot
        // rely on that field.
        assertNull(playlist.canonicalUrl);
        // Two links to the same video id in one text still give one VIDEO, not an error.
        assertEquals(SharedLink.Kind.VIDEO, SharedLinkParser.parse(
                "https://www.youtube.com/watch?v=dQw4w9WgXcQ e https://youtu.be/dQw4w9WgXcQ", null).kind);
        // The http scheme is refused even for the short-link host, giving INVALID.
        assertEquals(SharedLink.Kind.INVALID, SharedLinkParser.parse("http://youtu.be/dQw4w9WgXcQ", null).kind);
        // Blank text yields a result with an error message rather than a null result.
        assertEquals("O compartilhamento não trouxe nenhum texto.", SharedLinkParser.parse(" ", null).error);
    }

    @Test public void syncTokensAndAccountProblems() {
        assertTrue(MusicSyncRules.validToken("CACAUSYNC1.0123456789abcdef01234567.abcdefghijABCDEFGHIJ0123456789_-abcdefghijk"));
        // The two tokens differ only in the case of the hex middle part. Uppercase there makes the
        // token invalid, so the check is case-sensitive.
        assertFalse(MusicSyncRules.validToken("CACAUSYNC1.0123456789ABCDEF01234567.abcdefghijABCDEFGHIJ0123456789_-abcdefghijk"));
        // The cases show the outcomes. A false first argument gives "signed-out". A third argument
        // that is not a hex digest gives "unavailable". A non-empty second argument that differs
        // from the third gives "account-changed". An empty second argument with a valid digest
        // gives null, meaning no problem.
        assertEquals("signed-out", MusicSyncRules.accountProblem(false, "", "0123456789abcdef"));
        assertEquals("unavailable", MusicSyncRules.accountProblem(true, "", "not-a-digest"));
        assertEquals("account-changed", MusicSyncRules.accountProblem(true, "0123456789abcdef", "fedcba9876543210"));
        assertNull(MusicSyncRules.accountProblem(true, "", "fedcba9876543210"));
    }

    @Test public void capturedSelectionsAreCheckedAndBounded() {
        // The first shelf has three items. The video whose id is too short is dropped, while the
        // valid video and the artist stay, so itemCount is 2. An http thumbnail does not
        // disqualify its item. The shelf with no items is dropped, leaving one shelf.
        YouTubeSelection selection = YouTubeSelection.fromTree(YouTubeJson.parse("{\"loggedIn\":true,\"shelves\":["
                + "{\"title\":\"A\",\"items\":[{\"kind\":\"video\",\"id\":\"dQw4w9WgXcQ\",\"title\":\"Ok\",\"thumb\":\"http://x/y.jpg\"},"
                + "{\"kind\":\"video\",\"id\":\"short\",\"title\":\"Bad id\"},{\"kind\":\"artist\",\"id\":\"UCabcdefghijkl\",\"title\":\"Art\"}]},"
                + "{\"title\":\"Empty\",\"items\":[]}]}"), 0, System.currentTimeMillis());
        assertEquals(1, selection.shelves.size());
        assertEquals(2, selection.itemCount());
        // A tree with no shelves and no loggedIn flag gives null instead of an empty selection.
        assertNull(YouTubeSelection.fromTree(YouTubeJson.parse("{\"shelves\":[]}"), 0, System.currentTimeMillis()));
    }
}
