/*
 * Gives each widget list request a new WidgetListProvider built from the application context and
 * the request intent, which carries the widget id.
 */
package com.jalvitix.app.ui;

import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WidgetListService extends RemoteViewsService {

	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListProvider(this.getApplicationContext(), intent);
	}
}
