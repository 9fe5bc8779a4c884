/*
 * Base tab bound to its host activity, with a view and optional no-op event hooks.
 */
package app.dranonix.control;

import android.view.View;

abstract class Tab {
    final MainActivity host; Tab(MainActivity host) { this.host = host; } abstract View view();
    void onBusy(){} void onState(){} void onRoomChanged(){} void onLoggedOut(){} void onShown(){} void onHidden(){}
}
