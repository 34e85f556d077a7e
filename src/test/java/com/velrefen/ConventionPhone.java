package com.velrefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velrefen.stubs.CalendarEventsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What a phone and its user do around the app under Robolectric: the Calendar stand-in on a copy of
 * the sample data, Play services, a Google account, the permission grant and the account picker.
 */
class ConventionPhone {
    static final String ACCOUNT = "member@example.com";

    /** Copies stubs/calendars into folder and serves it; the app's calendarRootUrl points at it. */
    static CalendarEventsServer startStandIn(File folder) throws IOException {
        for (File file : new File("stubs/calendars").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        CalendarEventsServer server = new CalendarEventsServer(folder);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("calendarRootUrl", server.getRootUrl()).commit();
        return server;
    }

    static ShadowGoogleApiAvailability playServices(int status) {
        ShadowGoogleApiAvailability availability = Shadow.extract(GoogleApiAvailability.getInstance());
        availability.setIsGooglePlayServicesAvailable(status);
        return availability;
    }

    /** Play services present and one Google account on the device. */
    static void prepare() {
        playServices(ConnectionResult.SUCCESS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.google"));
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Grants GET_ACCOUNTS as the user would at the system prompt the app opened. */
    static void grantAccountsPermission(MainActivity activity) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION_GET_ACCOUNTS,
                new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Answers the account picker that the app opened; a null name cancels it. */
    static void answerAccountPicker(MainActivity activity, String accountName) {
        Intent picker = startedForResult(activity, MainActivity.REQUEST_ACCOUNT_PICKER);
        Intent result = accountName == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        shadowOf(activity).receiveResult(picker, accountName == null ? MainActivity.RESULT_CANCELED : MainActivity.RESULT_OK, result);
    }

    /** The next activity that the app started for this request code, or null. */
    static Intent startedForResult(MainActivity activity, int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != requestCode);
        return started == null ? null : started.intent;
    }

    /** Idles the main looper, bounded, until the running fetch has finished. */
    static void awaitFetch(MainActivity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.mProgress.isShowing() && System.currentTimeMillis() < deadline);
    }

    /** First start as a user: grant the permission, pick the account, wait for the events. */
    static MainActivity firstStart() throws InterruptedException {
        MainActivity activity = launch();
        grantAccountsPermission(activity);
        answerAccountPicker(activity, ACCOUNT);
        awaitFetch(activity);
        return activity;
    }

    /** Taps a menu item of the app's own options menu. */
    static void clickMenu(MainActivity activity, int itemId) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(itemId, 0);
    }

    static ListView eventsList(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Each row the list shows: name | category label | description | time range | location. */
    static List<String> rows(MainActivity activity) {
        ListView list = eventsList(activity);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(text(row, R.id.event_name) + " | " + text(row, R.id.icon_text) + " | "
                    + text(row, R.id.event_description) + " | " + text(row, R.id.event_time_range)
                    + " | " + text(row, R.id.location));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
