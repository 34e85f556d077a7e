package com.velrefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.velrefen.stubs.CalendarEventsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFetchTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private CalendarEventsServer server;

    @Before
    public void startStandIn() throws Exception {
        server = ConventionPhone.startStandIn(data.getRoot());
    }

    @After
    public void stopStandIn() {
        server.close();
    }

    @Test
    public void firstStartAsksPermissionPicksAccountAndShowsFridaySortedThenSecondStartSkipsPicker() throws Exception {
        ConventionPhone.prepare();
        MainActivity activity = ConventionPhone.launch();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        ConventionPhone.grantAccountsPermission(activity);
        ConventionPhone.answerAccountPicker(activity, ConventionPhone.ACCOUNT);
        assertEquals(ConventionPhone.ACCOUNT, activity.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
        ConventionPhone.awaitFetch(activity);

        assertEquals(Arrays.asList(
                "Registration | All | Pick up your badge and program at the front desk. | 3:00 PM - 5:00 PM, 1/17/20 | Main Lobby",
                "Opening Ceremony | Alumni | Welcome back! Read the program before you come. | 6:00 PM - 7:00 PM, 1/17/20 | Grand Ballroom",
                "Camp Directors Meetup | Camps | Share your plans for the summer camps. | 8:00 PM - 9:30 PM, 1/17/20 | Room 101"),
                ConventionPhone.rows(activity));

        MainActivity second = ConventionPhone.launch();
        ConventionPhone.awaitFetch(second);
        assertNull(ConventionPhone.startedForResult(second, MainActivity.REQUEST_ACCOUNT_PICKER));
        assertEquals(3, ConventionPhone.rows(second).size());
    }

    @Test
    public void offlineStartShowsTheScheduleSavedByTheLastFetch() throws Exception {
        ConventionPhone.prepare();
        List<String> fetched = ConventionPhone.rows(ConventionPhone.firstStart());
        server.close();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity offline = ConventionPhone.launch();

        assertFalse(offline.mProgress.isShowing());
        assertEquals(3, fetched.size());
        assertEquals(fetched, ConventionPhone.rows(offline));
    }

    @Test
    public void failedFetchShowsErrorDialogWhoseReportButtonMailsContact() throws Exception {
        new File(data.getRoot(), "convention-calendar-1@group.calendar.google.com.json").delete();
        ConventionPhone.prepare();
        MainActivity activity = ConventionPhone.firstStart();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Something Happened", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("404"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = ConventionPhone.startedForResult(activity, 100);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{activity.getString(R.string.contact_email)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void refreshWithNoAccountAsksForThePermissionAgain() throws Exception {
        ConventionPhone.prepare();
        MainActivity activity = ConventionPhone.launch();
        ConventionPhone.grantAccountsPermission(activity);
        ConventionPhone.answerAccountPicker(activity, null);

        ConventionPhone.clickMenu(activity, R.id.events_refresh);
        ConventionPhone.awaitFetch(activity);

        assertNotNull(ConventionPhone.startedForResult(activity, MainActivity.REQUEST_ACCOUNT_PICKER));
    }

    @Test
    public void playServicesNeedingUpdateShowsItsDialogAndFetchesNothing() {
        ShadowGoogleApiAvailability playServices =
                ConventionPhone.playServices(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        playServices.setIsUserResolvableError(true);
        Dialog updateDialog = new Dialog(RuntimeEnvironment.getApplication());
        playServices.setErrorDialog(updateDialog);

        MainActivity activity = ConventionPhone.launch();

        assertTrue(updateDialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ConventionPhone.startedForResult(activity, MainActivity.REQUEST_ACCOUNT_PICKER));
        assertFalse(activity.mProgress.isShowing());
    }
}
