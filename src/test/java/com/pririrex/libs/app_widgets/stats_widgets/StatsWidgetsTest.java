/*
 * Runs the stats widget library end to end under Robolectric. Shortcut rows go in through the
 * shortcuts content provider, widgets are placed on the shadowed AppWidgetManager, and the list's
 * remote-views factory is bound the way a host binds it, so item text, colour and typeface are
 * read from real inflated views. Widget clicks arrive as started-service intents on the
 * application shadow. The tests drain them with startedService and run the named service by hand.
 * The call log comes from a TestCallLog installed per test, and the main looper is idled after any
 * step that posts work.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.Fo4StatsAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsListAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.services.AppShortcutsUpdater;
import com.pririrex.libs.app_widgets.stats_widgets.services.CallsAndSmsesMonitorService;
import com.pririrex.libs.app_widgets.stats_widgets.services.StatsListAppWidgetsRemoteViewsService;
import com.pririrex.libs.app_widgets.stats_widgets.services.WidgetsActionService;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import haibison.android.simpleprovider.SimpleContract;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatsWidgetsTest {

    /**
     * The text colour of the first theme, which a widget gets when no theme is stored for it (see
     * widgetThemeIsTheStoredOneElseTheFirst, where widget 8 reads it).
     */
    static final int GREEN = 0xff1aff80;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every helper below reads widget views back through this shadow of the application's
     * AppWidgetManager.
     */
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Runs the main-looper tasks that are already due without moving the clock forward, so delayed
     * posts and alarms stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Inserts through the content resolver, so the provider's own insert runs. The activity class
     * is always the package plus ".Main", which tappingShortcutStartsItsActivity relies on. A null
     * display name is stored as SQL null, and the list then shows activity_display_name instead
     * ("B main" below).
     */
    void addShortcut(int appWidgetId, int groupId, String packageName, String displayName, String activityDisplayName) {
        final ContentValues values = new ContentValues();
        values.put("app_widget_id", appWidgetId);
        values.put("group_id", groupId);
        values.put("package_name", packageName);
        values.put("activity_class_name", packageName + ".Main");
        values.put("display_name", displayName);
        values.put("activity_display_name", activityDisplayName);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, AppShortcutsProvider.class,
                AppShortcutsProvider.AppShortcuts.class), values);
    }

    /**
     * Any provider other than the box or list one gets the fo4 layout. Widget IDs count up from 1,
     * so the first widget placed in a test is widget 1 and owns rows inserted earlier for ID 1.
     */
    int placeWidget(Class<? extends AppWidgetProvider> provider) {
        // A host that draws each update anew, as Robolectric's loses a list's adapter otherwise.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        return widgets.createWidget(provider, provider == StatsBoxAppWidgetProvider.class
                ? R.layout.nw__stats_widgets__stats_box_app_widget
                : provider == StatsListAppWidgetProvider.class
                ? R.layout.nw__stats_widgets__stats_list_app_widget
                : R.layout.nw__stats_widgets__fo4_stats_app_widget);
    }

    ListView list(int appWidgetId) {
        // Recreation is on, so the shadow inflates a new view on every update. Call this again
        // after a redraw instead of keeping an old ListView.
        return widgets.getViewFor(appWidgetId).findViewById(R.id.nw__stats_widgets__list);
    }

    /**
     * The list's remote-views factory, bound as the widget host binds it: made by the service that
     * the list's adapter intent names, created, then loaded.
     */
    IRemoteViewsFactory factory(int appWidgetId) throws RemoteException {
        // Reads the adapter intent out of AbsListView's private RemoteViewsAdapter by reflection.
        // That intent is what selects the service and the widget the factory serves.
        final Intent intent = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(list(appWidgetId), "mRemoteAdapter"), "getRemoteViewsServiceIntent");
        // Builds and creates a fresh service on every call, then wraps the binder from onBind in
        // process. Each call therefore sees the provider's rows as they are at that moment.
        final IRemoteViewsFactory result = IRemoteViewsFactory.Stub.asInterface(Robolectric.buildService(
                StatsListAppWidgetsRemoteViewsService.class, intent).create().get().onBind(intent));
        // The host calls onDataSetChanged before it reads any row, and the factory loads its rows
        // there.
        result.onDataSetChanged();
        return result;
    }

    TextView item(int appWidgetId, int position) throws RemoteException {
        // Inflates the RemoteViews for that row with the list as parent. Each call binds a new
        // factory, so three calls build three factories.
        return (TextView) factory(appWidgetId).getViewAt(position).apply(app, list(appWidgetId));
    }

    String missedCalls(int appWidgetId) {
        // The box and list layouts both use this view ID, so one helper serves both. The count
        // comes back as text, for example "2".
        return ((TextView) widgets.getViewFor(appWidgetId).findViewById(R.id.nw__stats_widgets__text_missed_calls))
                .getText().toString();
    }

    /**
     * The latest start of a service of this class; all starts so far are taken.
     */
    Intent startedService(Class<?> serviceClass) {
        // Drains the whole started-service queue and keeps the last match. Non-matching starts are
        // discarded too, so a later call only sees starts made after this one. Fails the test if
        // nothing matched.
        Intent result = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) result = intent;
        assertNotNull("not started: " + serviceClass, result);
        return result;
    }

    @Test
    public void listShowsActiveGroupShortcutsOfItsWidgetInThemeColour() throws RemoteException {
        // Four rows: two in widget 1's group 0, one in its group 1, one for widget 2. Only the
        // first two belong in the list.
        addShortcut(1, 0, "com.a", "Alpha", "A main");
        addShortcut(1, 0, "com.b", null, "B main");
        addShortcut(1, 1, "com.c", "Other group", null);
        addShortcut(2, 0, "com.d", "Other widget", null);
        final int appWidgetId = placeWidget(StatsListAppWidgetProvider.class);
        // The list widget is the first placed, so it gets ID 1 and owns the rows above.
        assertEquals(1, appWidgetId);

        // Group 0 is active when nothing is stored, so the other group and the other widget's row
        // are left out.
        assertEquals(2, factory(appWidgetId).getCount());
        assertEquals("Alpha", item(appWidgetId, 0).getText().toString());
        // The second row has no display name, so its activity display name is shown.
        assertEquals("B main", item(appWidgetId, 1).getText().toString());
        assertEquals(GREEN, item(appWidgetId, 0).getCurrentTextColor());
        assertNotEquals(Typeface.MONOSPACE, item(appWidgetId, 0).getTypeface());

        // The shortcut is added after placing the widget. It still shows because each bind reads
        // the provider afresh.
        final int fo4 = placeWidget(Fo4StatsAppWidgetProvider.class);
        addShortcut(fo4, 0, "com.e", "Retro", null);
        assertEquals("its own item layout", Typeface.MONOSPACE, item(fo4, 0).getTypeface());
    }

    @Test
    public void tappingShortcutStartsItsActivity() throws RemoteException {
        addShortcut(1, 0, "com.a", "Alpha", null);
        final int appWidgetId = placeWidget(StatsListAppWidgetProvider.class);
        final ListView list = list(appWidgetId);
        // The item is inflated on its own, outside the list. It is then added to the list through
        // ViewGroup's hidden addViewInLayout, so that performItemClick finds it as a child and
        // fills in the list's click template.
        final TextView item = item(appWidgetId, 0);
        // The host shows the item in the list, where a tap on it sends the list's click template.
        ReflectionHelpers.callInstanceMethod(ViewGroup.class, list, "addViewInLayout",
                ReflectionHelpers.ClassParameter.from(View.class, item),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(ViewGroup.LayoutParams.class, new AbsListView.LayoutParams(-1, -2)));
        // Arguments are the item view, position 0 and row ID 1. The filled template starts
        // WidgetsActionService, which is not run until the next lines do it.
        list.performItemClick(item, 0, 1);
        final Intent click = startedService(WidgetsActionService.class);
        // Running the service with start ID 1 makes it start the shortcut's activity, which the
        // application shadow records.
        Robolectric.buildService(WidgetsActionService.class, click).create().startCommand(0, 1);
        assertEquals(new ComponentName("com.a", "com.a.Main"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void choosingGroupStoresItAndRedrawsWithItsShortcuts() throws RemoteException {
        addShortcut(1, 0, "com.a", "Alpha", null);
        addShortcut(1, 2, "com.c", "Charlie", null);
        final int appWidgetId = placeWidget(StatsListAppWidgetProvider.class);
        // The tab click sends its pending intent, which queues a start of WidgetsActionService.
        widgets.getViewFor(appWidgetId).findViewById(R.id.nw__stats_widgets__tab_2).performClick();
        Robolectric.buildService(WidgetsActionService.class, startedService(WidgetsActionService.class))
                .create().startCommand(0, 1);
        // Idling runs whatever the service posted to the main thread before the stored group and
        // the list are read.
        idle();
        assertEquals(2, LibSettings.StatsListAppWidgets.i.getActiveGroupId(app, appWidgetId));
        // Group 2 holds only the "Charlie" row, so after the switch the list has one item.
        assertEquals(1, factory(appWidgetId).getCount());
        assertEquals("Charlie", item(appWidgetId, 0).getText().toString());

        // Built by hand with group 1 but without a widget ID extra. The assertion below expects
        // widget 0 to still read the default 0, not 1.
        Robolectric.buildService(WidgetsActionService.class, new Intent(app, WidgetsActionService.class)
                .setAction(WidgetsActionService.ACTION_UPDATE_APP_SHORTCUTS_ACTIVE_GROUP)
                .putExtra(WidgetsActionService.EXTRA_GROUP_ID, 1)).create().startCommand(0, 1);
        assertEquals("widget ID 0 stores nothing", 0, LibSettings.StatsListAppWidgets.i.getActiveGroupId(app, 0));
    }

    @Test
    public void widgetsShowMissedCallCount() {
        final TestCallLog calls = TestCallLog.install();
        // Two missed-and-new calls, one missed call already seen, and one new incoming call. Only
        // the first two count, so both widgets show "2". The calls are added quietly because the
        // widgets read the log when placed, not through an observer.
        calls.addQuietly(CallLog.Calls.MISSED_TYPE, true);
        calls.addQuietly(CallLog.Calls.MISSED_TYPE, true);
        calls.addQuietly(CallLog.Calls.MISSED_TYPE, false);
        calls.addQuietly(CallLog.Calls.INCOMING_TYPE, true);
        assertEquals("2", missedCalls(placeWidget(StatsBoxAppWidgetProvider.class)));
        assertEquals("2", missedCalls(placeWidget(StatsListAppWidgetProvider.class)));
    }

    @Test
    public void widgetThemeIsTheStoredOneElseTheFirst() {
        // Writes the raw key "stats_list_app_widgets.<widget ID>.theme_id" straight through
        // SimpleSettings, for widget 7 only.
        LibSettings.SimpleSettings.setValue(app, LibSettings.class, "stats_list_app_widgets.7.theme_id", 2);
        // Widget 7 reads the colour of its stored theme 2. Widget 8 has nothing stored and falls
        // back to the first theme's GREEN.
        assertEquals(0xffffb642, LibSettings.StatsListAppWidgets.i.getTheme(app, 7).colorScheme.color);
        assertEquals(GREEN, LibSettings.StatsListAppWidgets.i.getTheme(app, 8).colorScheme.color);
    }

    @Test
    public void getTypefaceLoadsFontsFromAssets() {
        for (String path : new String[] {Constants.ASSET_PATH_FONT_ROBOTO_BLACK,
                Constants.ASSET_PATH_FONT_ROBOTO_CONDENSED_REGULAR, Constants.ASSET_PATH_FONT_ROBOTO_MEDIUM})
            assertSame(Constants.getTypeface(app, path), Constants.getTypeface(app, path));
        // Differing from Typeface.DEFAULT shows the asset was actually loaded.
        assertNotEquals(Typeface.DEFAULT, Constants.getTypeface(app, Constants.ASSET_PATH_FONT_ROBOTO_BLACK));
    }

    @Test
    public void monitorRedrawsWidgetsWhileTheyExistThenStops() {
        final TestCallLog calls = TestCallLog.install();
        final int box = placeWidget(StatsBoxAppWidgetProvider.class);
        final int list = placeWidget(StatsListAppWidgetProvider.class);
        // The widgets scheduled the monitor, which the job scheduler started.
        final ServiceController<CallsAndSmsesMonitorService> monitor = Robolectric.buildService(
                CallsAndSmsesMonitorService.class, startedService(CallsAndSmsesMonitorService.class))
                .create().startCommand(0, 1);
        // Idling lets the monitor register its call-log observer before calls are added.
        idle();

        // add notifies observers of CallLog.Calls.CONTENT_URI, so the monitor redraws both widgets
        // with one missed call.
        calls.add(CallLog.Calls.MISSED_TYPE, true);
        idle();
        assertEquals("1", missedCalls(box));
        assertEquals("1", missedCalls(list));
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf());

        // After watching for 10 s, the job asks for the next one 30 s on, and ends. Task by task,
        // as the refresh loop times itself by the wall clock, which the looper's clock leaves.
        final long watchStart = SystemClock.elapsedRealtime();
        // Each runOneTask moves the clock to the next task's due time. The loop ends as soon as
        // the monitor stops itself, or once 10 s have passed.
        while (!shadowOf(monitor.get()).isStoppedBySelf() && SystemClock.elapsedRealtime() < watchStart + 10 * 1000)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        // The monitor stopped exactly 10 s after watching began, no earlier.
        assertEquals(watchStart + 10 * 1000, SystemClock.elapsedRealtime());
        // The next run is booked for 30 s after the stop.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 1000, shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().getTriggerAtMs());

        // Added quietly, so no observer fires. Only the 30 s alarm can bring the count to "2".
        calls.addQuietly(CallLog.Calls.MISSED_TYPE, true);
        // Moving the clock 30 s fires the alarm, which redraws the widgets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("redrawn on the beat", "2", missedCalls(list));
        // The finished job's service is destroyed before the redraw's new start is run.
        monitor.destroy();
        // Each redraw asks for the monitor again.
        final ServiceController<CallsAndSmsesMonitorService> next = Robolectric.buildService(
                CallsAndSmsesMonitorService.class, startedService(CallsAndSmsesMonitorService.class))
                .create().startCommand(0, 1);
        idle();

        // The host removes the widgets; the providers hear of it.
        ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).clear();
        // The provider is told about box only. The cleared map already leaves no widgets for any
        // provider.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, StatsBoxAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, box));
        idle();
        // The deletion broadcast alone does not stop the running monitor.
        assertFalse(shadowOf(next.get()).isStoppedBySelf());
        // Runs the start that followed the deletion, with start ID 2. With no widgets left, the
        // monitor stops itself.
        next.withIntent(startedService(CallsAndSmsesMonitorService.class)).startCommand(0, 2);
        idle();
        assertTrue(shadowOf(next.get()).isStoppedBySelf());
    }

    @Test
    public void removedAppLeavesTheWidgets() throws RemoteException {
        // "com.gone" has rows in widgets 1 and 2, and "com.kept" only in widget 1: three rows in
        // all.
        addShortcut(1, 0, "com.gone", "Gone", null);
        addShortcut(1, 0, "com.kept", "Kept", null);
        addShortcut(2, 0, "com.gone", "Gone too", null);
        final int appWidgetId = placeWidget(StatsListAppWidgetProvider.class);
        // The adapter object is kept so a redraw can be detected later as a different adapter.
        final Object before = ReflectionHelpers.getField(list(appWidgetId), "mRemoteAdapter");

        final Intent removed = new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.fromParts("package", "com.gone", null));
        // Robolectric keeps the action of the manifest's filter but not its data scheme, so the
        // broadcast is handed to the receivers that the manifest registers for the action.
        final List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(removed);
        assertEquals(1, receivers.size());
        // The receiver only queues AppShortcutsUpdater. The next line runs it so the rows are
        // removed and the widgets redrawn.
        receivers.get(0).onReceive(app, removed);
        Robolectric.buildService(AppShortcutsUpdater.class, startedService(AppShortcutsUpdater.class))
                .create().startCommand(0, 1);
        idle();
        assertEquals(1, factory(appWidgetId).getCount());
        assertEquals("Kept", item(appWidgetId, 0).getText().toString());
        assertNotSame("the widget was redrawn", before, ReflectionHelpers.getField(list(appWidgetId), "mRemoteAdapter"));
        try (Cursor rows = app.getContentResolver().query(SimpleContract.getContentUri(
                app, AppShortcutsProvider.class, AppShortcutsProvider.AppShortcuts.class), null, null, null, null)) {
            // The query spans every widget. Two of the three rows named the removed package, so
            // one row is left.
            assertEquals("the other widget's row went too", 1, rows.getCount());
        }
    }
}
