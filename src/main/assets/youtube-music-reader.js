// Reads the YouTube Music page shown in the WebView: the signed-in state, a digest of the
// account and the shelves of songs, playlists, albums and artists. YouTubeCaptureEngine runs this
// inside a function body on every pass, then calls mergeDranonixMusicCaptures on the result.
function dranonixText(node, max) {
  var text = node ? String(node.textContent || '').replace(/\s+/g, ' ').trim() : '';
  return text.length > max ? text.slice(0, max) : text;
}
function dranonixDigest(text) {
  var a = 0x811c9dc5, b = 0x5bd1e995;
  for (var i = 0; i < text.length; i++) {
    var c = text.charCodeAt(i);
    a = Math.imul(a ^ c, 0x01000193);
    b = Math.imul(b ^ c, 0x5bd1e995) ^ (b >>> 15);
  }
  var hex = function (n) { return ('00000000' + (n >>> 0).toString(16)).slice(-8); };
  return hex(a) + hex(b);
}
function dranonixAccount() {
  var config = window.ytcfg && typeof window.ytcfg.get === 'function' ? window.ytcfg : null;
  var signedIn = config ? config.get('LOGGED_IN') : null;
  var id = config ? (config.get('DATASYNC_ID') || config.get('DELEGATED_SESSION_ID') || '') : '';
  if (!id) {
    var avatar = document.querySelector('ytmusic-settings-button img, #avatar img, img#img[alt]');
    if (avatar && avatar.src) id = String(avatar.src).split('=')[0];
  }
  var signInLink = document.querySelector('a[href*="ServiceLogin"], ytmusic-nav-bar a.sign-in-link');
  if (signedIn === null || signedIn === undefined) signedIn = id ? true : signInLink ? false : null;
  return { loggedIn: signedIn === true ? true : signedIn === false ? false : null, identity: signedIn === true && id ? dranonixDigest(String(id)) : null };
}
function dranonixItem(node) {
  var links = node.querySelectorAll('a[href]');
  var kind = '', id = '', seed = '';
  for (var i = 0; i < links.length && !id; i++) {
    var href = String(links[i].getAttribute('href') || '');
    var video = /[?&]v=([A-Za-z0-9_-]{11})/.exec(href);
    var list = /[?&]list=([A-Za-z0-9_-]{10,64})/.exec(href);
    var browse = /(?:^|\/)(?:browse|channel)\/([A-Za-z0-9_-]{4,80})/.exec(href);
    if (video && !/^\/?playlist/.test(href)) { kind = 'video'; id = video[1]; }
    else if (list) { kind = 'playlist'; id = list[1]; seed = video ? video[1] : ''; }
    else if (browse) {
      id = browse[1];
      kind = /^MPRE/.test(id) ? 'album' : /^UC/.test(id) ? 'artist' : /^VL/.test(id) ? 'playlist' : 'browse';
    }
  }
  if (!id) return null;
  var title = dranonixText(node.querySelector('.title, #title, yt-formatted-string.title'), 120)
    || dranonixText(links[0], 120);
  if (!title) return null;
  var subtitle = dranonixText(node.querySelector('.subtitle, .secondary-flex-columns, .byline'), 160);
  var image = node.querySelector('img[src]');
  var thumb = image ? String(image.getAttribute('src') || '') : '';
  if (!/^https:\/\/(i\.ytimg\.com|lh3\.googleusercontent\.com|yt3\.googleusercontent\.com)\//.test(thumb) || thumb.length > 2048) thumb = '';
  var item = { kind: kind, id: id, title: title, subtitle: subtitle, thumb: thumb };
  if (seed) item.seed = seed;
  return item;
}
function extractDranonixMusicSelection(playlist) {
  var account = dranonixAccount();
  var result = { v: 1, loggedIn: account.loggedIn, identity: account.identity, shelves: [] };
  var shelves = document.querySelectorAll(playlist
    ? 'ytmusic-playlist-shelf-renderer, ytmusic-shelf-renderer, ytmusic-section-list-renderer'
    : 'ytmusic-carousel-shelf-renderer, ytmusic-shelf-renderer, ytmusic-grid-renderer');
  var maxShelves = playlist ? 1 : 10, maxItems = playlist ? 100 : 18;
  for (var s = 0; s < shelves.length && result.shelves.length < maxShelves; s++) {
    var rows = shelves[s].querySelectorAll('ytmusic-two-row-item-renderer, ytmusic-responsive-list-item-renderer');
    var items = [], seen = {};
    for (var r = 0; r < rows.length && items.length < maxItems; r++) {
      var item = dranonixItem(rows[r]);
      if (!item || (playlist && item.kind !== 'video') || seen[item.kind + ':' + item.id]) continue;
      seen[item.kind + ':' + item.id] = true;
      items.push(item);
    }
    if (!items.length) continue;
    var title = dranonixText(shelves[s].querySelector('h2, ytmusic-carousel-shelf-basic-header-renderer .title, #header .title'), 80);
    result.shelves.push({ title: playlist ? (title || document.title || 'Playlist') : title, items: items });
  }
  return result;
}
function mergeDranonixMusicCaptures(previous, current, playlist) {
  try {
    if (!previous || !previous.shelves) return current;
    if (!current || !current.shelves) return previous;
    var maxShelves = playlist ? 1 : 10, maxItems = playlist ? 100 : 18;
    var merged = {
      v: 1,
      loggedIn: current.loggedIn !== null && current.loggedIn !== undefined ? current.loggedIn : previous.loggedIn,
      identity: current.identity || previous.identity || null,
      shelves: []
    };
    var all = previous.shelves.concat(current.shelves);
    for (var s = 0; s < all.length; s++) {
      var shelf = null;
      for (var m = 0; m < merged.shelves.length; m++)
        if (playlist || merged.shelves[m].title === all[s].title) shelf = merged.shelves[m];
      if (!shelf) {
        if (merged.shelves.length >= maxShelves) continue;
        shelf = { title: all[s].title, items: [] };
        merged.shelves.push(shelf);
      }
      for (var i = 0; i < all[s].items.length && shelf.items.length < maxItems; i++) {
        var item = all[s].items[i], known = false;
        for (var k = 0; k < shelf.items.length; k++)
          if (shelf.items[k].kind === item.kind && shelf.items[k].id === item.id) known = true;
        if (!known) shelf.items.push(item);
      }
    }
    return merged;
  } catch (e) {
    return previous || current;
  }
}
