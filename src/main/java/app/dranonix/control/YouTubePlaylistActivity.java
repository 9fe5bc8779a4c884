/*
 * Shows a progress screen while YouTubeCaptureEngine reads the given playlist page in playlist
 * mode. It turns the captured shelves into at most 100 unique tracks, returned as a JSON string in
 * the "tracks" extra with the title. On failure it stays open with a message; leaving the screen
 * cancels the engine.
 */
package app.dranonix.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dranonix.control.util.YouTubeHosts;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class YouTubePlaylistActivity extends Activity {
    private YouTubeCaptureEngine engine;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);LinearLayout root=Ui.column(this);root.setPadding(32,40,32,32);root.setGravity(Gravity.CENTER);root.setBackgroundColor(Ui.BG);setContentView(root);
        String url=getIntent().getStringExtra("url");String title=getIntent().getStringExtra("title");
        root.addView(DranonixBrand.wordmark(this,false));root.addView(Ui.title(this,title==null?"Sua playlist":title,27),Ui.lp(this,24));
        TextView status=Ui.text(this,"Carregando as faixas da sua conta…",15,Ui.MUTED);root.addView(status,Ui.lp(this,12));ProgressBar spinner=new ProgressBar(this);root.addView(spinner,Ui.lp(this,18));
        Button back=Ui.button(this,"Voltar à biblioteca",Ui.GHOST);back.setOnClickListener(view->finish());root.addView(back,Ui.lp(this,24));
        // An invalid URL leaves the screen open with only the message and back button, and no
        // engine is created.
        if(!YouTubeHosts.isAllowedStart(url)){status.setText("Playlist inválida.");spinner.setVisibility(View.GONE);return;}
        engine=new YouTubeCaptureEngine();engine.start(this,url,true,new YouTubeCaptureEngine.Callback(){
            // Keeps items of kind "video" with an 11-character id, deduplicated by id in shelf
            // order. Once 100 ids are held, each inner loop exits at once. Duration is set to -1
            // with metadataPending to mark details still unknown.
            @Override public void done(JSONObject data){LinkedHashSet<String> ids=new LinkedHashSet<>();JSONArray shelves=data.optJSONArray("shelves");JSONArray tracks=new JSONArray();if(shelves!=null)for(int s=0;s<shelves.length();s++){JSONArray items=shelves.optJSONObject(s)==null?null:shelves.optJSONObject(s).optJSONArray("items");if(items==null)continue;for(int i=0;i<items.length()&&ids.size()<100;i++){JSONObject item=items.optJSONObject(i);if(item!=null&&"video".equals(item.optString("kind"))&&item.optString("id").matches("[A-Za-z0-9_-]{11}")&&ids.add(item.optString("id")))try{tracks.put(new JSONObject().put("sourceId",item.optString("id")).put("title",item.optString("title")).put("channel",item.optString("subtitle")).put("thumbnailUrl",item.optString("thumb")).put("durationSeconds",-1).put("metadataPending",true));}catch(JSONException ignored){}}}
                // An empty result is routed to this callback's own failed, showing the generic
                // message.
                if(ids.isEmpty())failed("unavailable");else{setResult(RESULT_OK,new Intent().putExtra("tracks",tracks.toString()).putExtra("title",title));finish();}}
            // Only "signed-out" gets the sign-in prompt; every other reason shows the retry
            // message.
            @Override public void failed(String reason){spinner.setVisibility(View.GONE);status.setText(reason.equals("signed-out")?"Entre novamente na sua conta do YouTube Music para abrir esta playlist.":"A playlist não respondeu agora. Volte à biblioteca e tente novamente.");}
        });
    }
    /**
     * Cancelling destroys the WebView and sets ended, so no callback reaches the finished
     * activity.
     */
    @Override protected void onDestroy(){if(engine!=null)engine.cancel();super.onDestroy();}
}
