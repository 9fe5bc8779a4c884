/*
 * Immutable result of one shared item: a video, a playlist, or an invalid marker carrying its
 * message. Every instance has a non-null title.
 */
package app.dranonix.control.util;

/** The single shared YouTube/YouTube Music target, with an item title only. */
public final class SharedLink {

  public enum Kind { VIDEO, PLAYLIST, INVALID }

  public final Kind kind;
  /** 11-character video id for Kind.VIDEO, otherwise null. */
  public final String videoId;
  /** Playlist id (list=) for Kind.PLAYLIST, or the list= a video link carried for
   *  Kind.VIDEO. Null when absent. */
  public final String listId;
  /** HTTPS URL of a video; null for Kind.PLAYLIST and Kind.INVALID. */
  public final String canonicalUrl;
  /** Optional item title ("" when not supplied). */
  public final String title;
  /** Localized reason for Kind.INVALID; null otherwise. */
  public final String error;
  /** True when a video link also carried a valid list=. */
  public final boolean alsoHasPlaylist;

  /**
   * Package-private, so instances come only from this package's factories. A null title is stored
   * as "".
   */
  SharedLink(Kind kind, String videoId, String listId, String canonicalUrl,
      String title, String error, boolean alsoHasPlaylist) {
    this.kind = kind;
    this.videoId = videoId;
    this.listId = listId;
    this.canonicalUrl = canonicalUrl;
    this.title = title == null ? "" : title;
    this.error = error;
    this.alsoHasPlaylist = alsoHasPlaylist;
  }

  /**
   * An invalid result has no id, list or URL and never reports a playlist.
   */
  static SharedLink invalid(String error, String title) {
    return new SharedLink(Kind.INVALID, null, null, null, title, error, false);
  }

  /** Same target, fresh (optional) title. */
  SharedLink withTitle(String newTitle) {
    // Every other field is passed unchanged, so kind, ids and error stay the same.
    return new SharedLink(kind, videoId, listId, canonicalUrl, newTitle,
        error, alsoHasPlaylist);
  }
}
