package app.dranonix.control;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.BotServer;

/** Runs the app from MainActivity against an in-process stand-in server, as a user would. */
public abstract class AppTest {
    protected BotServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity app;

    @Before public void startServer() throws Exception {
        AndroidKeyStoreProvider.install();
        // The manifest's android:enableOnBackInvokedCallback, which Robolectric's parser skips.
        org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        server = BotServer.start(0);
    }

    @After public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        if (radio != null) radio.destroy();
        server.close();
    }

    protected org.robolectric.android.controller.ServiceController<LiveRadioService> radio;

    /**
     * What Android does when the app binds LiveRadioService in its own process: creates the service
     * and hands its binder to the connection. Robolectric leaves that to the host.
     */
    protected void hostLiveRadioService() {
        android.content.Intent bind = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                LiveRadioService.class).setAction(LiveRadioService.LOCAL_BIND);
        radio = Robolectric.buildService(LiveRadioService.class, bind).create();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), radio.get().onBind(bind));
    }

    protected MainActivity launch() {
        if (radio == null) hostLiveRadioService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        return app;
    }

    /** Types the stand-in's URL and the credentials into the login card and presses Entrar. */
    protected void login(String user, String password, boolean admin) {
        click(app, "Conexão · alterar servidor");
        EditText serverField = field(app, "https://servidor[:porta]");
        serverField.setText(server.url());
        if (admin) ((CheckBox) find(app, "Acesso de administrador")).setChecked(true);
        field(app, admin ? "Usuário administrativo" : "E-mail da conta Dranonix").setText(user);
        field(app, "Senha").setText(password);
        click(app, "Entrar");
    }

    protected void loginAdmin() {
        launch();
        login("admin", "dranonix-admin", true);
        waitFor(() -> textShown(app, "Sala: Rádio Principal  ▾") && app.botState != null);
    }

    // Views.

    protected static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    protected static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** The shown view whose text or content description is exactly this. */
    protected static View find(Activity activity, String text) { return find(root(activity), text); }

    protected static View find(View root, String text) {
        View found = findOrNull(root, text);
        assertNotNull("no view shows “" + text + "”", found);
        return found;
    }

    protected static View findOrNull(View root, String text) {
        for (View view : all(root))
            if (shown(view) && (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())
                    || text.equals(String.valueOf(view.getContentDescription())))) return view;
        return null;
    }

    protected static boolean shown(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    protected static EditText field(Activity activity, String hint) { return field(root(activity), hint); }

    protected static EditText field(View root, String hint) {
        for (View view : all(root))
            if (view instanceof EditText && shown(view) && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        for (View view : all(root))
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        fail("no field hinted “" + hint + "”");
        return null;
    }

    protected static void click(Activity activity, String text) { click(root(activity), text); }

    protected static void click(View root, String text) {
        View view = find(root, text);
        if (!view.isEnabled()) fail("“" + text + "” is disabled");
        view.performClick();
        idle();
    }

    /** True when a shown text view contains this text. */
    protected static boolean textShown(Activity activity, String text) { return textShown(root(activity), text); }

    protected static boolean textShown(View root, String text) {
        for (View view : all(root))
            if (view instanceof TextView && shown(view) && ((TextView) view).getText().toString().contains(text)) return true;
        return false;
    }

    /** Clicks the nearest clickable view holding the text (a list row, a card). */
    protected static void clickRow(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Clicks the button with this text in the nearest enclosing group of the view showing anchor. */
    protected static void clickNear(Activity activity, String anchor, String button) {
        View group = null;
        for (View view : all(root(activity)))
            if (group == null && view instanceof TextView && !(view instanceof EditText) && shown(view)
                    && ((TextView) view).getText().toString().contains(anchor)) group = view;
        if (group == null) fail("no view shows “" + anchor + "”");
        while (group.getParent() instanceof View) {
            group = (View) group.getParent();
            View target = findOrNull(group, button);
            if (target != null) { target.performClick(); idle(); return; }
        }
        fail("no “" + button + "” near “" + anchor + "”");
    }

    /** Clicks the shown view whose text starts with this. */
    protected static void clickStarting(Activity activity, String prefix) {
        for (View view : all(root(activity)))
            if (view instanceof TextView && shown(view) && ((TextView) view).getText().toString().startsWith(prefix)) {
                view.performClick();
                idle();
                return;
            }
        fail("no view starts with “" + prefix + "”");
    }

    /** Picks an item of the popup menu on screen. */
    protected static void popupItem(String title) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (title.equals(String.valueOf(menu.getMenu().getItem(i).getTitle()))) {
                org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                idle();
                return;
            }
        fail("no menu item “" + title + "”");
    }

    protected static int queueCount(org.json.JSONObject room, String title) {
        org.json.JSONArray queue = room.optJSONArray("queue");
        int count = 0;
        for (int i = 0; queue != null && i < queue.length(); i++) if (title.equals(queue.optJSONObject(i).optString("title"))) count++;
        return count;
    }

    /** Presses a button of the dialog on screen. */
    protected static void dialogButton(int which) {
        if (dialog() == null || !dialog().isShowing()) waitFor(() -> dialog() != null && dialog().isShowing());
        android.app.AlertDialog dialog = dialog();
        dialog.getButton(which).performClick();
        idle();
    }

    protected static void confirmDialog() { dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); }

    protected static android.app.AlertDialog dialog() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The view tree of the dialog on screen. */
    protected static View dialogView() { return dialog().getWindow().getDecorView(); }

    protected org.json.JSONObject room(String key) { return server.api.findRoom(key); }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the app's background requests finish and their results land on the main thread. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("condition not met in time");
    }

    protected void waitForText(String text) { waitFor(() -> textShown(app, text)); }

    /** Like waitFor, letting the app's timers (polls every few seconds) run as time passes. */
    protected static void waitPolling(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            return condition.getAsBoolean();
        });
    }
}
