package app.dranonix.control;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * Clears process-wide WebView state shared by every WebView in the app.
 */
final class WebCleanup {
  private WebCleanup() {}

  static void clearCookies() {
    CookieManager cookies = CookieManager.getInstance();
    cookies.removeAllCookies(null);
    cookies.flush();
  }

  /**
   * Limpa o estado web: cookies, LocalStorage/IndexedDB (WebStorage), cache,
   * histórico e dados de formulário de um WebView temporário.
   */
  static void clearAll(Context context) {
    clearCookies();
    // Local Storage / IndexedDB / Web SQL.
    WebStorage.getInstance().deleteAllData();
    // Cache + histórico residual: instancia WebView temporário só para limpar o
    // http cache compartilhado, depois o descarta.
    try {
      // Application context so the throwaway view holds no activity. Construction can throw when
      // no WebView provider is available.
      WebView temp = new WebView(context.getApplicationContext());
      temp.clearCache(true);
      temp.clearHistory();
      temp.clearFormData();
      temp.destroy();
    } catch (RuntimeException ignored) {
      // Storage e cookies já foram limpos acima; cache residual é best-effort.
    }
  }
}
