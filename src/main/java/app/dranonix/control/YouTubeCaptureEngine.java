/*
 * Opens the given URL in an offscreen WebView that uses the shared cookie store, then repeatedly
 * runs a bundled reader script to collect and merge music shelves while scrolling the page, and
 * reports the result through Callback. start validates input and configures the view,
 * onPageFinished schedules the first read, and read reschedules itself until seven passes have
 * run. fail, cancel and the success path in read all set ended, so the callback fires at most once
 * and pending work stops.
 */
package app.dranonix.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dranonix.control.util.YouTubeHosts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class YouTubeCaptureEngine {
    interface Callback { void done(JSONObject data); void failed(String reason); }
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * captured holds the last accepted merge result as JSON text, starting as the literal null. It
     * is spliced into the next script call so shelves seen before a scroll are kept.
     */
    private WebView web; private String script; private String captured = "null";
    /**
     * step counts read passes. reading stops later page-finished events from starting a second
     * read loop.
     */
    private Callback callback; private boolean ended; private boolean playlist; private boolean reading; private int step;

    @SuppressLint("SetJavaScriptEnabled")
    void start(Context context,String url,boolean playlist,Callback callback){this.callback=callback;this.playlist=playlist;
        // callback is already stored, so these early exits still deliver failed("unavailable").
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || !YouTubeAccountActivity.ensureProfile()
                || !YouTubeHosts.isAllowedStart(url)) {
            fail("unavailable");
            return;
        }
        try(InputStream in=context.getAssets().open("youtube-music-reader.js");ByteArrayOutputStream out=new ByteArrayOutputStream()){
            byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1) {
                // Caps the script at 24000 bytes. The thrown exception lands in the catch below
                // and becomes "unavailable".
                if (out.size() + n > 24000) {
                    throw new IllegalStateException();
                }
                out.write(b,0,n);
            }
            script=out.toString("UTF-8");
        }catch(Exception ignored){fail("unavailable");return;}
        try{
        // The view is never attached to a window, so it is given a fixed 1080x1800 size to lay out
        // with real scroll heights.
        web=new WebView(context);web.measure(View.MeasureSpec.makeMeasureSpec(1080,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(1800,View.MeasureSpec.EXACTLY));web.layout(0,0,1080,1800);
        WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setMediaPlaybackRequiresUserGesture(true);s.setGeolocationEnabled(false);s.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,true);
        web.setWebChromeClient(new WebChromeClient(){
            @Override public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback){callback.invoke(origin,false,false);}
            @Override public void onPermissionRequest(PermissionRequest request){request.deny();}
        });
        web.setWebViewClient(new WebViewClient(){
            // Subframe navigations are left alone. A main-frame move to a page YouTubeHosts
            // rejects aborts the whole capture.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){if(!request.isForMainFrame())return false;if(!YouTubeHosts.isAllowedPage(request.getUrl().toString())){fail("unavailable");return true;}return false;}
            @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();fail("unavailable");}
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())fail("unavailable");}
            @Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse response){if(r.isForMainFrame()&&response.getStatusCode()>=400)fail("unavailable");}
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){fail("unavailable");return true;}
            // A finished load that is not a music page is read as signed out. The first read waits
            // 1800 ms so the page can render.
            @Override public void onPageFinished(WebView v,String loaded){if(ended||reading)return;if(!YouTubeHosts.isMusicPage(loaded)){fail("signed-out");return;}reading=true;main.postDelayed(()->read(),1800);}
        });
        // Overall 45 s timeout. stopWeb clears it through removeCallbacksAndMessages once the
        // capture ends.
        main.postDelayed(()->fail("unavailable"),45_000);
        web.loadUrl(url);
        }catch(Exception ignored){fail("unavailable");}
    }
    /**
     * The wrapper turns any script exception into {error:'unavailable'}. That object carries no
     * shelves, so the pass only advances the step count.
     */
    private void read(){if(ended||web==null)return;web.evaluateJavascript("(function(){try{"+script+";return mergeDranonixMusicCaptures("+captured+",extractDranonixMusicSelection("+playlist+"),"+playlist+");}catch(e){return{error:'unavailable'};}})()",result->{
        // Only results under 260000 characters that contain a shelves array replace captured.
        // Larger results are still judged below but are not carried forward.
        if(ended)return;try{JSONObject data=new JSONObject(result);if(result.length()<260_000&&data.optJSONArray("shelves")!=null)captured=data.toString();
            if(data.has("loggedIn")&&!data.isNull("loggedIn")&&!data.optBoolean("loggedIn")){fail("signed-out");return;}
            JSONArray shelves=data.optJSONArray("shelves");boolean any=shelves!=null&&shelves.length()>0;
            // Passes with step 0 to 5 scroll and retry. The seventh pass ends the capture, with
            // success only if some shelf exists.
            if(step++>=6){if(any){ended=true;stopWeb();callback.done(data);}else fail("unavailable");return;}
            // Scrolls the first candidate taller than its view by more than 20 px, by at least 600
            // px or 80% of its height. For example, a 1800 px client height gives 1440 px.
            web.evaluateJavascript("(function(){var a=[document.scrollingElement,document.querySelector('ytmusic-app'),document.querySelector('#layout'),document.querySelector('ytmusic-browse-response')];for(var i=0;i<a.length;i++){var e=a[i];if(e&&e.scrollHeight>e.clientHeight+20){e.scrollBy(0,Math.max(600,e.clientHeight*.8));break;}}})()",null);main.postDelayed(()->read(),1200);
        }catch(Exception ignored){fail("unavailable");}
    });}
    void cancel(){ended=true;stopWeb();}
    private void fail(String reason){if(!ended){ended=true;stopWeb();if(callback!=null)callback.failed(reason);}}
    /**
     * web is cleared before destroy, so a read already queued sees null and returns.
     */
    private void stopWeb(){main.removeCallbacksAndMessages(null);WebView v=web;web=null;if(v!=null){v.stopLoading();v.destroy();}}
}
