/*
 * Shows one room's chat messages for a chosen day and optional search text, fetched in pages from
 * AgentApi on a single background thread and listed in a ListView. onCreate checks the session and
 * room key, builds the views and starts the first load. The date picker, search field, refresh
 * button and older-messages button all call load, which hands each reply back to the UI thread
 * through renderPage. These paths share the messages list (oldest first), the hasMore flag and a
 * generation counter that marks which request's reply is still wanted. Day and applied search
 * survive recreation through the saved instance state.
 */
package app.dranonix.control;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.dranonix.control.net.AgentApi;
import app.dranonix.control.net.ApiClient;
import app.dranonix.control.net.ApiException;
import app.dranonix.control.security.SecureStore;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only browser for a room's chat messages, loaded page by page through the authenticated
 * agent API.
 */
public final class RoomMessagesActivity extends Activity {
    /**
     * Both the default day and every displayed message time use this zone, so "today" follows this
     * zone's clock rather than the device's.
     */
    private static final ZoneId BRASILIA = ZoneId.of("America/Sao_Paulo");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * A single worker thread runs page requests in submission order; replies from superseded
     * requests are not cancelled but dropped by the generation check.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Kept oldest first: older pages are inserted at index 0, and element 0's id is the cursor for
     * the next older page.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    private AgentApi api;
    private String room;
    private LocalDate day = LocalDate.now(BRASILIA);
    /**
     * Search text last submitted, not the live field contents; edits in the field take effect only
     * through applySearch.
     */
    private String appliedSearch = "";
    /**
     * Incremented by each load and by onDestroy; a reply whose captured value no longer matches is
     * ignored.
     */
    private int generation;
    private boolean hasMore;
    private ListView list;
    private BaseAdapter adapter;
    private Button date;
    private Button refresh;
    private Button older;
    private EditText search;
    private TextView status;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        SecureStore store = new SecureStore(this);
        String cookie = store.loadCookie();
        String server = store.getServer();
        room = getIntent().getStringExtra("radio");
        String roomName = getIntent().getStringExtra("radioName");
        // Without a stored cookie, a server, or a room key accepted by AgentApi.isValidRoomKey,
        // the screen closes before any views are built.
        if (cookie == null || server == null || !AgentApi.isValidRoomKey(room)) {
            finish();
            return;
        }
        api = new AgentApi(new ApiClient(server, cookie, store.isMemberSession()));
        if (instance != null) {
            // LocalDate.toString writes ISO yyyy-MM-dd, which LocalDate.parse reads back
            // unchanged.
            day = LocalDate.parse(instance.getString("day", day.toString()));
            appliedSearch = instance.getString("search", "");
        }

        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Ui.BG);
        // On API 30 and above the window draws behind the system bars, so the listener adds the
        // bar, cutout and keyboard insets to the base padding and consumes them.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(pad + bars.left, pad + bars.top, pad + bars.right,
                        pad + bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = Ui.button(this, "Voltar", Ui.SECONDARY);
        back.setOnClickListener(view -> finish());
        top.addView(back);
        TextView title = Ui.title(this, roomName == null || roomName.isEmpty()
                ? "Mensagens da sala" : "Mensagens · " + roomName, 20);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);

        LinearLayout controls = new LinearLayout(this);
        date = Ui.button(this, DAY.format(day), Ui.SECONDARY);
        date.setContentDescription("Dia do registro, " + DAY.format(day));
        date.setOnClickListener(view -> pickDate());
        refresh = Ui.button(this, "Atualizar", Ui.SECONDARY);
        refresh.setOnClickListener(view -> load(false));
        controls.addView(date, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams freshParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        freshParams.setMarginStart(Ui.dp(this, 8));
        controls.addView(refresh, freshParams);
        root.addView(controls, Ui.lp(this, 10));

        search = Ui.input(this, "Buscar nas mensagens", InputType.TYPE_CLASS_TEXT);
        search.setSingleLine();
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setText(appliedSearch);
        search.setOnEditorActionListener((view, action, event) -> {
            // Only the keyboard's search action submits; returning false for other actions leaves
            // them to default handling.
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            applySearch();
            return true;
        });
        LinearLayout query = new LinearLayout(this);
        query.setGravity(Gravity.CENTER_VERTICAL);
        query.addView(search, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button find = Ui.button(this, "Buscar", Ui.PRIMARY);
        find.setOnClickListener(view -> applySearch());
        LinearLayout.LayoutParams findParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findParams.setMarginStart(Ui.dp(this, 8));
        query.addView(find, findParams);
        root.addView(query, Ui.lp(this, 10));

        status = Ui.text(this, "", 13, Ui.MUTED);
        status.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status, Ui.lp(this, 10));
        older = Ui.button(this, "Carregar anteriores", Ui.GHOST);
        older.setVisibility(View.GONE);
        older.setOnClickListener(view -> load(true));
        root.addView(older, Ui.lp(this, 4));

        list = new ListView(this);
        list.setDivider(null);
        adapter = new MessageAdapter();
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The first page loads as soon as the layout is set, using the restored or current day and
        // search.
        load(false);
    }

    private void pickDate() {
        // DatePickerDialog months are zero-based, so one is added here and subtracted in the
        // initial value; picking March reports 2, which becomes LocalDate month 3.
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            day = LocalDate.of(year, month + 1, dayOfMonth);
            date.setText(DAY.format(day));
            date.setContentDescription("Dia do registro, " + DAY.format(day));
            load(false);
        }, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Days after the current moment cannot be picked.
        picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        picker.show();
    }

    private void applySearch() {
        // Trimmed so leading or trailing spaces don't change the query.
        appliedSearch = search.getText().toString().trim();
        load(false);
    }

    /**
     * With previous true, fetches the page before the oldest shown message; with false, discards
     * the list and fetches the first page for the current day and search.
     */
    private void load(boolean previous) {
        // An older page needs a cursor, so the request is skipped when the list is empty or the
        // last page reported no more.
        if (previous && (!hasMore || messages.isEmpty())) return;
        // Day and search are captured now so a later change cannot alter this request, and the
        // generation value identifies its reply.
        final int request = ++generation;
        final String selected = day.toString();
        final String query = appliedSearch;
        // The id of the first (oldest) message is the cursor; 0 is sent for a fresh load.
        final long before = previous ? messages.get(0).optLong("id") : 0L;
        if (!previous) {
            messages.clear();
            adapter.notifyDataSetChanged();
        }
        // Both buttons stay disabled until renderPage or the error branch enables them again.
        refresh.setEnabled(false);
        older.setEnabled(false);
        status.setText("Consultando mensagens…");
        network.execute(() -> {
            try {
                JSONObject page = api.chatMessages(room, selected, query, before);
                runOnUiThread(() -> renderPage(request, page, previous));
            } catch (ApiException err) {
                runOnUiThread(() -> {
                    // A newer load or a finishing screen makes this error stale, so it is not
                    // shown.
                    if (request != generation || isFinishing()) return;
                    status.setText(err.getMessage());
                    refresh.setEnabled(true);
                    // A failed older-page request leaves the button enabled for a retry while more
                    // pages were reported.
                    older.setEnabled(previous && hasMore);
                });
            }
        });
    }

    private void renderPage(int request, JSONObject page, boolean previous) {
        // Same staleness check as the error path: only the reply to the latest request may change
        // the list.
        if (request != generation || isFinishing()) return;
        JSONArray array = page.optJSONArray("entries");
        List<JSONObject> loaded = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Entries that aren't objects or lack a positive id are dropped, because ids serve
                // both as paging cursor and as row id.
                if (item != null && item.optLong("id") > 0) loaded.add(item);
            }
        }
        // Prepending keeps the order: with 50 shown and 30 older loaded, the new ones take
        // positions 0–29 and the former first message moves to 30.
        messages.addAll(0, loaded);
        // An empty page ends paging even if the server reports hasMore, since the cursor would not
        // change and the same request would repeat.
        hasMore = page.optBoolean("hasMore") && !loaded.isEmpty();
        older.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        older.setEnabled(hasMore);
        refresh.setEnabled(true);
        status.setText(messages.isEmpty()
                ? "Nenhuma mensagem encontrada."
                : messages.size() + " exibidas · horário de Brasília");
        adapter.notifyDataSetChanged();
        // Fresh loads scroll to the newest message at the bottom; older pages jump to the top,
        // where they were inserted.
        if (!messages.isEmpty()) list.setSelection(previous ? 0 : messages.size() - 1);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("day", day.toString());
        outState.putString("search", appliedSearch);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onDestroy() {
        // Bumping the generation makes any reply already queued for the UI thread return without
        // touching views; shutdownNow then tries to interrupt the running request.
        generation++;
        network.shutdownNow();
        super.onDestroy();
    }

    private final class MessageAdapter extends BaseAdapter {
        @Override public int getCount() { return messages.size(); }
        @Override public JSONObject getItem(int position) { return messages.get(position); }
        /**
         * Server message ids double as stable row ids.
         */
        @Override public long getItemId(int position) { return getItem(position).optLong("id"); }

        @Override public View getView(int position, View reuse, ViewGroup parent) {
            // Recycled rows already hold their two text views; new rows get them built once below.
            LinearLayout row = reuse instanceof LinearLayout ? (LinearLayout) reuse : Ui.column(RoomMessagesActivity.this);
            if (row.getChildCount() == 0) {
                int pad = Ui.dp(RoomMessagesActivity.this, 10);
                row.setPadding(pad, pad, pad, pad);
                row.addView(Ui.bold(RoomMessagesActivity.this, "", 13, Ui.ACCENT));
                row.addView(Ui.text(RoomMessagesActivity.this, "", 15, Ui.TEXT), Ui.lp(RoomMessagesActivity.this, 4));
            }
            JSONObject item = getItem(position);
            // Own messages are labelled "Dranonix"; a blank display name falls back to a placeholder.
            String speaker = item.optBoolean("isSelf") ? "Dranonix" : item.optString("displayName").trim();
            if (speaker.isEmpty()) speaker = "Pessoa da sala";
            String time = "—";
            try {
                // A missing or malformed timestamp makes Instant.parse throw a
                // DateTimeParseException, a kind of DateTimeException, which leaves the dash in
                // place.
                time = Instant.parse(item.optString("observedAt")).atZone(BRASILIA).format(TIME);
            } catch (DateTimeException ignored) {}
            // The whisper flag wins over the command flag when both are set.
            String mode = item.optBoolean("isWhisper") ? " · Sussurro"
                    : item.optBoolean("isCommand") ? " · Comando" : "";
            ((TextView) row.getChildAt(0)).setText(speaker + " · " + time + mode);
            ((TextView) row.getChildAt(1)).setText(item.optString("content"));
            return row;
        }
    }
}
