package com.ralretra.florence.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViewsService;

/**
 * The widgets' list service: every list row comes from a TransparentWidgetFactory.
 */
public class TransparentWidgetService extends RemoteViewsService {

    /**
     * The adapter intent of one list of one widget; its data keeps the factories of different
     * widgets and lists apart.
     */
    public static Intent createIntent(Context context, int appWidgetId, int listViewId) {
        Intent intent = new Intent(context, TransparentWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse("widget://" + context.getPackageName() + "/" + appWidgetId + "/" + listViewId));
        return intent;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory for each adapter intent; the application context is passed to it, not the
        // service.
        return new TransparentWidgetFactory(getApplicationContext(), intent);
    }
}
