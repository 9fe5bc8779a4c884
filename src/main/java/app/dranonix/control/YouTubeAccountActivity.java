/*
 * Hosts a Google sign-in page inside a WebView and, when asked, captures the signed-in YouTube
 * Music home page as JSON for the caller. onCreate builds the screen and checks the start URL and
 * the separate WebView profile. Only after both checks pass does it create the WebView, restricted
 * by configure, and load the page. capture runs one YouTubeCaptureEngine at a time, guarded by the
 * engine field, and finishes with its data. removeSession clears web data and finishes with its
 * own result code. Back walks the WebView history before closing, and onDestroy tears the WebView
 * down.
 */
package app.dranonix.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.dranonix.control.util.YouTubeHosts;
import app.dranonix.control.util.YouTubeSelection;

import org.json.JSONObject;

/**
 * Google sign-in for YouTube Music in a WebView whose data directory is kept apart from the
 * panel's. Returns the captured selection (RESULT_OK with "json" and "captured_at"), or code 2
 * after removing the Google session; any other close lets MainActivity reschedule the sync.
 */
public final class YouTubeAccountActivity extends Activity {
    /**
     * 2 differs from RESULT_OK (−1) and RESULT_CANCELED (0), so the caller can tell a removed
     * session from a capture or a plain close.
     */
    static final int RESULT_SESSION_REMOVED = 2;
    /**
     * Static, so it lasts for the process. WebView takes a data directory suffix only once per
     * process, and later calls in the same process return true without setting it again.
     */
    private static boolean profileReady;
    private WebView web;
    private TextView status;
    private YouTubeCaptureEngine engine;
    private OnBackInvokedCallback backCallback;

    /**
     * Gives this process's WebViews their own data directory, once and before any WebView exists.
     * False when that can't be done, e.g. in the main process, whose directory the panel uses.
     */
    static synchronized boolean ensureProfile() {
        if (profileReady) return true;
        // Application.getProcessName and WebView.setDataDirectorySuffix exist only from API 28, so
        // older devices never get the separate profile.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        String process = Application.getProcessName();
        // A process name containing ':' marks one of the app's secondary processes; the main
        // process name has none.
        if (process == null || !process.contains(":")) return false;
        try {
            // setDataDirectorySuffix throws IllegalStateException once a WebView has been
            // initialised in this process. That, or a rejected suffix, is reported as false and
            // leaves profileReady unset.
            WebView.setDataDirectorySuffix("youtube");
            profileReady = true;
        } catch (IllegalStateException | IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(this, 12);
        root.setPadding(pad, pad, pad, pad);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ the content draws under the system bars. The listener below pads the root
            // by the bars, cutout and keyboard plus the 12 dp margin, so buttons and WebView stay
            // clear of them.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left + pad, bars.top + pad, bars.right + pad, bars.bottom + pad);
                // Consuming the insets stops child views, including the WebView, from applying
                // them a second time.
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        root.addView(DranonixBrand.wordmark(this, false));
        root.addView(Ui.title(this, "Conta do YouTube Music", 22), Ui.lp(this, 8));
        status = Ui.text(this, "Entre na sua conta do Google para usar a sua biblioteca.", 14, Ui.MUTED);
        Ui.setLive(status);
        root.addView(status, Ui.lp(this, 6));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button login = Ui.button(this, "Entrar", Ui.SECONDARY);
        Button capture = Ui.button(this, "Carregar", Ui.PRIMARY);
        Button close = Ui.button(this, "Fechar", Ui.SECONDARY);
        for (Button button : new Button[] {login, capture, close})
            actions.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(actions, Ui.lp(this, 10));
        Button remove = Ui.button(this, "Remover sessão do Google deste app", Ui.DANGER);
        root.addView(remove, Ui.lp(this, 8));
        close.setOnClickListener(v -> finish());
        remove.setOnClickListener(v -> removeSession());

        // Either check below returns with web still null and no back callback registered. After
        // that only Close and the remove button act, so back, onDestroy and removeSession must
        // cope with no WebView.
        String url = getIntent().getStringExtra("url");
        if (!YouTubeHosts.isAllowedStart(url)) {
            status.setText("Endereço do YouTube inválido.");
            login.setEnabled(false);
            capture.setEnabled(false);
            return;
        }
        if (!ensureProfile()) {
            status.setText("A sessão do Google não pode ficar separada do painel neste aparelho.");
            login.setEnabled(false);
            capture.setEnabled(false);
            return;
        }
        // Created only after ensureProfile succeeds, because the suffix must be set before the
        // first WebView in the process.
        web = new WebView(this);
        web.setBackgroundColor(Ui.BG);
        // Zero height with weight 1 gives the WebView all vertical space the header and buttons
        // leave.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        configure(web);
        registerBack();
        login.setOnClickListener(v -> web.loadUrl(YouTubeHosts.LOGIN));
        capture.setOnClickListener(v -> capture(capture));
        web.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configure(WebView view) {
        WebSettings settings = view.getSettings();
        // JavaScript and DOM storage stay on for the sign-in and YouTube pages. File and content
        // URLs, mixed HTTP content, extra windows and geolocation are turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, so cookies set by other sites during
        // sign-in are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        // An empty download listener means a download link starts nothing.
        view.setDownloadListener((url, agent, disposition, mime, length) -> {});
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                String value = request.getUrl().toString();
                // Subframe loads are never filtered here. A main-frame page loads only when
                // YouTubeHosts allows it, and returning true cancels any other.
                if (!request.isForMainFrame() || YouTubeHosts.isAllowedPage(value)) return false;
                Log.i("YouTubeAccount", "blocked " + YouTubeHosts.describeBlocked(value));
                // A blocked https link the user tapped goes to an outside browser; blocked loads
                // without a gesture, such as redirects, are only logged.
                if (request.hasGesture() && YouTubeHosts.isExternalHttps(value)) openExternal(value);
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String loaded) {
                status.setText(YouTubeHosts.isAuthPage(loaded) ? "Entre na sua conta do Google."
                        : "Quando a sua página inicial aparecer, toque em Carregar.");
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
                // Cancelling makes the load fail instead of continuing past the certificate error.
                handler.cancel();
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the renderer crash was handled; with false the
                // system kills the app process. The activity closes instead, and onDestroy then
                // destroys the dead WebView.
                finish();
                return true;
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            // Camera, microphone and other page permission requests are refused, and geolocation
            // is refused without retaining the choice.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
        });
    }

    private void capture(Button button) {
        // engine is non-null while a capture runs, so taps during it are ignored; both callbacks
        // reset it first.
        if (engine != null) return;
        button.setEnabled(false);
        status.setText("Lendo a sua página inicial do YouTube Music…");
        engine = new YouTubeCaptureEngine();
        engine.start(this, YouTubeHosts.HOME, false, new YouTubeCaptureEngine.Callback() {
            @Override public void done(JSONObject data) {
                engine = null;
                String json = data.toString();
                // A result over YouTubeSelection.MAX_JSON_CHARS goes through failed. That
                // re-enables the button and, since the reason is not "signed-out", shows the
                // generic retry message.
                if (json.length() > YouTubeSelection.MAX_JSON_CHARS) { failed("unavailable"); return; }
                // captured_at is wall-clock milliseconds when the result is set, not when the page
                // was read.
                setResult(RESULT_OK, new Intent().putExtra("json", json)
                        .putExtra("captured_at", System.currentTimeMillis()));
                finish();
            }

            @Override public void failed(String reason) {
                engine = null;
                button.setEnabled(true);
                status.setText("signed-out".equals(reason) ? "Entre na sua conta do Google e tente de novo."
                        : "A página do YouTube Music não respondeu agora. Tente novamente.");
            }
        });
    }

    private void removeSession() {
        // Cancels a running capture before the web data is cleared and the activity closes.
        if (engine != null) engine.cancel();
        engine = null;
        WebCleanup.clearAll(this);
        setResult(RESULT_SESSION_REMOVED);
        finish();
    }

    private void openExternal(String url) {
        try {
            // CATEGORY_BROWSABLE limits matches to activities that accept links from a browser.
            // When none exists the exception is swallowed and the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            // Nenhum navegador disponível.
        }
    }

    private void registerBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ this callback handles back: it steps back through WebView history and
            // closes only at its start or when there is no WebView.
            backCallback = () -> { if (web != null && web.canGoBack()) web.goBack(); else finish(); };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Below API 33 the same history step happens here. From 33 on this method always defers to
        // the default and leaves history to the callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (engine != null) engine.cancel();
        // Removes the dispatcher's reference to this activity's callback.
        if (backCallback != null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        if (web != null) {
            web.stopLoading();
            // Stops the page and swaps it for a blank one, then removes the WebView from the
            // layout, which must happen before destroy is called.
            web.loadUrl("about:blank");
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
