/*
 * Stand-in for the flight's GPU scenery renderer, which is not rebuilt here. It is a plain View
 * with the members FlightView calls; it draws no scenery and reports itself unusable, so
 * FlightView clears its canvas and draws the ship and enemy meshes itself.
 */
package ru.zennoto.skybreak.patrol;

import android.content.Context;
import android.view.View;

import java.util.List;

final class BattleBackdrop extends View {
    BattleBackdrop(Context context, Runnable redraw) {
        super(context);
    }

    void onResume() {
    }

    void onPause() {
    }

    void show(Frame frame) {
    }

    boolean usable() {
        return false;
    }

    record Frame(long sector, double backdrop, float terrainTravel, List<Actor> actors) {
    }

    record Actor(String mesh, float x, float y, float roll, float bank, float scale, int color,
                 int exhaust, float mobility, String livery, boolean player) {
    }
}
