/*
 * Shows one page of the stored server inside a WebView, signed in by a session cookie taken from
 * SecureStore. onCreate refuses to open unless the origin, cookie and allowed path are all present
 * and time is left on the session. It then builds a toolbar over the WebView, clears every cookie
 * and installs only the session cookie, and loads the page only after that cookie is accepted.
 * configure() keeps navigation on the origin, sends gesture-driven http(s) links to an outside
 * app, answers non-https requests with a 403 and denies page permissions. onDestroy clears cookies
 * and tears down the WebView once.
 */
package app.dranonix.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.dranonix.control.security.SecureStore;
import app.dranonix.control.util.ServerUrl;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.regex.Pattern;

public class WebPanelActivity extends Activity {
  static final String EXTRA_PATH = "path";
  /**
   * Matches only these three paths, with an optional query of up to 200 letters, digits, =, &, _
   * or -. "/dashboard?tab=1" passes, but "/dashboard/" and "/musica#x" do not.
   */
  private static final Pattern ALLOWED_PATH =
      Pattern.compile("^/(dashboard|assinantes|musica)(\\?[A-Za-z0-9=&_-]{0,200})?$");

  /**
   * Used as the URL prefix, as the cookie URL and as the reference for same-origin checks.
   */
  private String origin;
  private WebView web;
  private OnBackInvokedCallback backCallback;
  /**
   * Guards the teardown in onDestroy so it runs at most once.
   */
  private boolean cleaned;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    SecureStore store = new SecureStore(this);
    origin = store.getServer();
    String cookie = store.loadCookie();
    String path = getIntent().getStringExtra(EXTRA_PATH);
    // Member sessions may open only "/assinatura", and other sessions only paths that match
    // ALLOWED_PATH. The screen also closes when any stored value is missing or ServerUrl.normalize
    // rejects the origin.
    if (origin == null || ServerUrl.normalize(origin) == null || cookie == null || path == null
        || (store.isMemberSession()
            ? !"/assinatura".equals(path)
            : !ALLOWED_PATH.matcher(path).matches())) {
      finish();
      return;
    }
    // The remaining seconds also become the cookie's Max-Age, so 900 seconds left gives
    // Max-Age=900 and the cookie ends with the session.
    long remaining = store.remainingSeconds();
    if (remaining <= 0) {
      finish();
      return;
    }

    LinearLayout shell = new LinearLayout(this);
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setBackgroundColor(Ui.BG);
    // From API 30 the window draws edge to edge. The shell is padded by the system bar, cutout and
    // keyboard insets, so the toolbar and page stay clear of them. Returning CONSUMED stops the
    // insets from being passed on to child views.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      shell.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
      });
    }

    LinearLayout toolbar = new LinearLayout(this);
    toolbar.setOrientation(LinearLayout.HORIZONTAL);
    toolbar.setGravity(android.view.Gravity.CENTER_VERTICAL);
    int pad = Ui.dp(this, 8);
    toolbar.setPadding(pad, pad, pad, pad);
    toolbar.setBackgroundColor(Ui.SURFACE);
    Button close = Ui.button(this, "Fechar", Ui.SECONDARY);
    close.setOnClickListener(v -> finish());
    TextView title = Ui.text(this, "Painel", 15, Ui.TEXT);
    title.setGravity(android.view.Gravity.CENTER);
    title.setMaxLines(1);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setPadding(pad, 0, pad, 0);
    Button reload = Ui.button(this, "Atualizar", Ui.SECONDARY);
    reload.setOnClickListener(v -> {
      if (web != null) web.reload();
    });
    toolbar.addView(close);
    toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    toolbar.addView(reload);
    shell.addView(toolbar, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    web = new WebView(this);
    web.setBackgroundColor(Ui.BG);
    // A height of 0 with weight 1 lets the WebView take all the space below the toolbar.
    shell.addView(web, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(shell);
    configure(web);
    registerBack();

    String url = origin + path;
    // The cookie name depends on whether the stored session is a member session.
    String name = store.isMemberSession() ? "dranonix_member" : "cacaubot_session";
    String header = name + "=" + cookie + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age="
        + remaining;
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(web, false);
    // All cookies are removed first, so the only cookie left is this one. The page loads inside
    // the setCookie callback, because loading any earlier could send the request without the
    // cookie. If the cookie is refused, or onDestroy has already nulled web, the screen closes.
    cookies.removeAllCookies(removed -> cookies.setCookie(origin, header, accepted -> {
      cookies.flush();
      if (Boolean.TRUE.equals(accepted) && web != null) web.loadUrl(url);
      else finish();
    }));
  }

  private void configure(WebView view) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    settings.setSafeBrowsingEnabled(true);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setGeolocationEnabled(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    // Appends an app marker to the default user agent string.
    settings.setUserAgentString(settings.getUserAgentString() + " DranonixControl/1.1.5");
    WebView.setWebContentsDebuggingEnabled(false);

    // The listener does nothing, so download requests from the page are ignored.
    view.setDownloadListener((url, agent, disposition, mime, length) -> {});
    view.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String value = uri.toString();
        // Returning false lets the WebView follow same-origin links itself. Any other target
        // returns true and stays out of the WebView; it opens in an outside app only if it is an
        // http(s) main-frame navigation started by a user gesture.
        if (ServerUrl.isSameOrigin(origin, value)) return false;
        String scheme = uri.getScheme();
        if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
            && request.isForMainFrame() && request.hasGesture()) openExternal(value);
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
        // Any request that is not https, including plain http subresources, gets an empty 403
        // response. Returning null lets the WebView fetch https requests normally.
        if (!"https".equalsIgnoreCase(request.getUrl().getScheme())) {
          return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
              Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        return null;
      }

      @Override
      public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
        handler.cancel(); // TLS inválido nunca passa.
      }

      @Override
      public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
        // Closing the screen and returning true tells the system the app handled the lost
        // renderer, so the process is not killed.
        finish();
        return true;
      }
    });
    view.setWebChromeClient(new WebChromeClient() {
      // Camera, microphone and geolocation requests are refused. The file chooser gets a null
      // result, so the page receives no files, and returning false from onCreateWindow means no
      // popup window is made.
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
      @Override public void onGeolocationPermissionsShowPrompt(
          String ignored, GeolocationPermissions.Callback callback) { callback.invoke(ignored, false, false); }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
          FileChooserParams params) { callback.onReceiveValue(null); return true; }
      @Override public boolean onCreateWindow(
          WebView v, boolean dialog, boolean userGesture, Message message) { return false; }
    });
  }

  private void openExternal(String url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // BROWSABLE limits the targets to apps that accept links opened from a browser.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      // Nenhum app externo disponível para abrir o link.
    }
  }

  private void registerBack() {
    // From API 33 back gestures go to this dispatcher callback. Older versions reach handleBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      backCallback = this::handleBack;
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }
  }

  @Override
  public void onBackPressed() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) super.onBackPressed();
    else handleBack();
  }

  private void handleBack() {
    // Steps back through the WebView's history first and closes the screen only when there is no
    // earlier page.
    if (web != null && web.canGoBack()) web.goBack();
    else finish();
  }

  @Override
  protected void onDestroy() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
    }
    // Cookies are cleared so the session cookie does not outlast this screen. The WebView is
    // stopped, blanked and detached from its parent before destroy(). Setting web to null makes
    // the reload button and the cookie callback skip it afterward.
    if (!cleaned) {
      cleaned = true;
      WebCleanup.clearCookies();
      if (web != null) {
        web.stopLoading();
        web.loadUrl("about:blank");
        ViewGroup parent = (ViewGroup) web.getParent();
        if (parent != null) parent.removeView(web);
        web.destroy();
        web = null;
      }
    }
    super.onDestroy();
  }
}
