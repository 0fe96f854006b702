package lol.vibeoverflow.jitters

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** The pocket face, drawn from what is already stored on the phone. */
class PocketWidget : AppWidgetProvider() {
    /**
     * Every placed widget gets the same face, built from stored steps and the current time.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        mgr.updateAppWidget(ids, Pocket.views(ctx, Pocket.now(ctx)))
    }
}
