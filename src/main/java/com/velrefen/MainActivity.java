/*
 * Shows the event schedule of one of five conventions, fetched from a Google Calendar and filtered
 * to one day tab, Friday to Monday. onCreate builds the convention date windows, wires the tabs
 * and menu, attaches EventsListFragment and calls getResultsFromApi. getResultsFromApi walks the
 * Play Services, account permission and network checks before starting CalendarRequestTask, which
 * fetches events in the background, writes them as JSON to a per-convention cache file and hands
 * them to refreshEventsList; when offline, the cache file is read back instead.
 * refreshFilteredEvents copies the full list into mFilteredEvents, keeps events whose start falls
 * on the selected weekday in the convention's time zone, sorts them and asks the fragment to
 * redraw. mSelectedCalIndex indexes the parallel per-convention arrays and drives the title,
 * links, time zone, calendar id and cache name.
 */
package com.velrefen;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.IOUtils;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity also receives the EasyPermissions callbacks, so a GET_ACCOUNTS grant routed through
 * onRequestPermissionsResult can rerun chooseAccount.
 */
public class MainActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {
    /**
     * Prefix of the cache file name; getCacheFileName appends the convention label without spaces,
     * so each convention keeps its own file.
     */
    private static final String CACHE_FILENAME = "calendarData";
    private static final String TAG = MainActivity.class.toString();
    /**
     * Request codes that onActivityResult uses to tell which launched screen returned;
     * REQUEST_PERMISSION_GET_ACCOUNTS also ties the permission request to the
     * AfterPermissionGranted rerun of chooseAccount.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * Day keys are uppercase three-letter English weekday names, matching what dayOfWeekFormat
     * produces in Locale.US once uppercased or compared ignoring case.
     */
    public static final String FILTER_FRI = "FRI";
    public static final String FILTER_SAT = "SAT";
    public static final String FILTER_SUN = "SUN";
    public static final String FILTER_MON = "MON";
    public static final String PREFS_ALARMS = "ALARMS";
    public static final int TAB_COLOR_SELECTED = Color.rgb(0, 102, 51);
    /**
     * Used both to write the cache and to read it back in getObject, so both sides share one JSON
     * format.
     */
    private static final JsonFactory JSON_FACTORY = new AndroidJsonFactory();
    private static final int REPORT_ERROR_CODE = 100;
    private static final String HARASSMENT_POLICY = "https://convention-org.example/sexual-harassment-policy/";
    /**
     * Read-only calendar scope requested for the signed-in account's OAuth token.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/calendar.readonly"};
    /**
     * Labels shown in the convention chooser, each of the form year, space, season. getDataFromApi
     * parses them, so the year must be a key of calendarDatesHashMap, and any season other than
     * Winter selects the fall dates. Index i here matches index i in TITLES, TIMEZONES,
     * WEBSITE_URLS, FACEBOOK_URLS and GOOGLE_CALENDARS, which all have five entries.
     */
    private static final String[] CALENDAR_WHEN = {
            "2020 Winter",
            "2019 Fall",
            "2019 Winter",
            "2018 Fall",
            "2018 Winter"};
    private static final String[] TITLES = {
            "Example Society Winter Convention 2020",
            "Example Society Fall Convention 2019",
            "Example Society Winter Convention 2019",
            "Example Society Fall Convention 2018",
            "Example Society Winter Convention 2018"};
    /**
     * Zone used to name each event's weekday, so a late-evening event is filed under the day it
     * falls on in the convention's zone rather than in the device's zone.
     */
    private static final TimeZone[] TIMEZONES = {
            TimeZone.getTimeZone("America/New_York"),
            TimeZone.getTimeZone("America/Los_Angeles"),
            TimeZone.getTimeZone("America/Los_Angeles"),
            TimeZone.getTimeZone("America/New_York"),
            TimeZone.getTimeZone("America/Los_Angeles")};
    private static final String[] WEBSITE_URLS = {
            "https://chapter-one.example/convention/",
            "http://chapter-two.example/convention/",
            "http://chapter-three.example/convention/",
            "https://chapter-four.example/convention/",
            "https://chapter-five.example/convention/"};
    private static final String[] FACEBOOK_URLS = {
            "https://www.facebook.com/groups/example-group-1/",
            "https://www.facebook.com/groups/example-group-2/",
            "https://www.facebook.com/groups/example-group-3/",
            "https://www.facebook.com/groups/example-group-4/",
            "https://www.facebook.com/groups/example-group-5/"};
    /**
     * Calendar ids passed to the events list call; some entries repeat, so conventions sharing an
     * id differ only in the date window queried.
     */
    private static final String[] GOOGLE_CALENDARS = {
            "convention-calendar-1@group.calendar.google.com",
            "convention-calendar-1@group.calendar.google.com",
            "convention-calendar-2@group.calendar.google.com",
            "convention-calendar-3@group.calendar.google.com",
            "convention-calendar-3@group.calendar.google.com"};
    /**
     * Order of the day tabs; refreshFilteredEvents checks today's name against this list before
     * choosing it.
     */
    public static final String[] DAY_FILTERS = {FILTER_FRI, FILTER_SAT, FILTER_SUN, FILTER_MON};
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Index of the selected convention into the parallel arrays above; 0 is the first entry and
     * matches the winter 2020 window set in onCreate.
     */
    private int mSelectedCalIndex = 0;
    /**
     * The value of mSelectedDay should always be one of DAY_FILTERS
     */
    private String mSelectedDay;
    GoogleAccountCredential mCredential;
    ProgressDialog mProgress;
    TextView mFriText;
    TextView mSatText;
    TextView mSunText;
    TextView mMonText;
    /**
     * Current convention window. It is set in onCreate, reassigned by getDataFromApi before each
     * fetch, and read by refreshFilteredEvents to decide whether today lies inside it.
     */
    Calendar selectedCalStart;
    Calendar selectedCalEnd;
    EventsListFragment mEventsListFragment;
    private HashMap<String, List<Event>> mEventsMap = new HashMap<>();
    /**
     * Every event from the last fetch or cache read, unfiltered.
     */
    private ArrayList<Event> mAllEvents = new ArrayList<Event>();
    /**
     * Cleared and refilled in place rather than replaced, so the reference handed out by
     * getFilteredEvents stays current.
     */
    private ArrayList<Event> mFilteredEvents = new ArrayList<Event>();
    /**
     * EE in Locale.US gives abbreviations such as Fri or Sat; its zone is reset whenever the
     * convention changes.
     */
    SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EE", Locale.US);
    /**
     * Maps a year to four calendars in the order winter start, winter end, fall start, fall end,
     * which are the indexes getDataFromApi reads.
     */
    HashMap<Integer, Calendar[]> calendarDatesHashMap = new HashMap<>();
    /**
     * Create the main activity.
     *
     * @param savedInstanceState previously saved instance data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mProgress = new ProgressDialog(this);
        mProgress.setMessage("Loading Events Schedule ...");
        // Index 0 is selected at this point, so the formatter starts in the first convention's
        // zone.
        dayOfWeekFormat.setTimeZone(getSelectedTimeZone());

        // Each calendar starts at the current moment in the device zone; set(year, month, date)
        // below changes only those three fields, so the windows keep the launch time of day.
        final Calendar winter18StartCal = new GregorianCalendar();
        final Calendar winter18EndCal = new GregorianCalendar();
        final Calendar fall18StartCal = new GregorianCalendar();
        final Calendar fall18EndCal = new GregorianCalendar();
        final Calendar fall19StartCal = new GregorianCalendar();
        final Calendar winter19StartCal = new GregorianCalendar();
        final Calendar winter19EndCal = new GregorianCalendar();
        final Calendar fall19EndCal = new GregorianCalendar();
        final Calendar winter20StartCal = new GregorianCalendar();
        final Calendar winter20EndCal = new GregorianCalendar();
        final Calendar fall20StartCal = new GregorianCalendar();
        final Calendar fall20EndCal = new GregorianCalendar();

        winter18StartCal.set(2018, Calendar.JANUARY, 11);
        winter18EndCal.set(2018, Calendar.JANUARY, 16);
        fall18StartCal.set(2018, Calendar.AUGUST, 30);
        fall18EndCal.set(2018, Calendar.SEPTEMBER, 4);
        winter19StartCal.set(2019, Calendar.JANUARY, 17);
        winter19EndCal.set(2019, Calendar.JANUARY, 22);
        fall19StartCal.set(2019, Calendar.AUGUST, 29);
        fall19EndCal.set(2019, Calendar.SEPTEMBER, 3);
        winter20StartCal.set(2020, Calendar.JANUARY, 16);
        winter20EndCal.set(2020, Calendar.JANUARY, 21);
        fall20StartCal.set(2020, Calendar.AUGUST, 27);
        fall20EndCal.set(2020, Calendar.SEPTEMBER, 1);

        // Set conventions default on load
        selectedCalStart = winter20StartCal;
        selectedCalEnd = winter20EndCal;

        // Each array holds winter start, winter end, fall start and fall end in this order;
        // getDataFromApi relies on these positions.
        Calendar[] calendars18 = {winter18StartCal, winter18EndCal, fall18StartCal, fall18EndCal};
        calendarDatesHashMap.put(2018, calendars18);

        Calendar[] calendars19 = {winter19StartCal, winter19EndCal, fall19StartCal, fall19EndCal};
        calendarDatesHashMap.put(2019, calendars19);

        Calendar[] calendars20 = {winter20StartCal, winter20EndCal, fall20StartCal, fall20EndCal};
        calendarDatesHashMap.put(2020, calendars20);

        mFriText = (TextView) findViewById(R.id.text_fri);
        mSatText = (TextView) findViewById(R.id.text_sat);
        mSunText = (TextView) findViewById(R.id.text_sun);
        mMonText = (TextView) findViewById(R.id.text_mon);
        // Each tab selects its day and records the click; selectDayOfWeek ignores a click on the
        // day already shown, but the click is still recorded.
        mFriText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDayOfWeek(FILTER_FRI);
                ((TaclConApplication) getApplication()).trackEvent(TAG, "Tab Item Click", "FRI");
            }
        });
        mSatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDayOfWeek(FILTER_SAT);
                ((TaclConApplication) getApplication()).trackEvent(TAG, "Tab Item Click", "SAT");
            }
        });
        mSunText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDayOfWeek(FILTER_SUN);
                ((TaclConApplication) getApplication()).trackEvent(TAG, "Tab Item Click", "SUN");
            }
        });
        mMonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDayOfWeek(FILTER_MON);
                ((TaclConApplication) getApplication()).trackEvent(TAG, "Tab Item Click", "MON");
            }
        });
        // The credential starts with no account; chooseAccount or onActivityResult sets one before
        // getResultsFromApi lets a fetch start.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        // The fragment must exist before getResultsFromApi, because every path that delivers
        // events ends in refreshFilteredEvents calling refreshView on it.
        mEventsListFragment = new EventsListFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, mEventsListFragment);
        transaction.commit();
        getResultsFromApi();
        updateTitleBar();
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Removes the loading dialog so it does not stay shown while the activity is paused; a
        // running task's later hide call acts on this same dialog instance.
        mProgress.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Refresh starts a fetch directly and skips the Play Services, account and network checks
        // in getResultsFromApi; failures then arrive through CalendarRequestTask.onCancelled.
        menu.findItem(R.id.events_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                loadCalendars();
                ((TaclConApplication) getApplication()).trackEvent(TAG, "Menu Item Click", "Refresh Events");
                return true;
            }
        });
        menu.findItem(R.id.website).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Opens the site of the selected convention, so the link follows
                // mSelectedCalIndex; the group link below works the same way.
                Uri uri = Uri.parse(WEBSITE_URLS[mSelectedCalIndex]);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                ((TaclConApplication) getApplication()).trackEvent(TAG, "Menu Item Click", "Visit Website");
                return true;
            }
        });
        menu.findItem(R.id.facebook).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Uri uri = Uri.parse(FACEBOOK_URLS[mSelectedCalIndex]);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                ((TaclConApplication) getApplication()).trackEvent(TAG, "Menu Item Click", "Visit Facebook Group");
                return true;
            }
        });
        menu.findItem(R.id.policy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Uri uri = Uri.parse(HARASSMENT_POLICY);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                ((TaclConApplication) getApplication()).trackEvent(TAG, "Menu Item Click", "Visit Sexual Harassment Policy");
                return true;
            }
        });

        menu.findItem(R.id.choose_year).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showCalendarSelection("Menu Item Click");
                return true;
            }
        });
        return true;
    }

    /**
     * actionString is only the analytics label recorded after the choice.
     */
    private void showCalendarSelection(final String actionString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Calendar");
        builder.setItems(CALENDAR_WHEN, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position in CALENDAR_WHEN, so it indexes all the parallel
                // arrays. The formatter zone is updated before loading so day names match the new
                // convention, while mSelectedDay is left as it was and the same weekday tab stays
                // selected.
                mSelectedCalIndex = which;
                dayOfWeekFormat.setTimeZone(getSelectedTimeZone());
                updateTitleBar();
                loadCalendars();
                ((TaclConApplication) getApplication()).trackEvent(TAG, actionString, "Choose Calendar");
            }
        });
        builder.show();
    }

    private void updateTitleBar() {
        setTitle(TITLES[mSelectedCalIndex]);
    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private void getResultsFromApi() {
        // Checks run in order: Play Services, then account, then connectivity. Each recovery path
        // eventually calls back into this method, and an offline device shows the schedule saved by
        // the last fetch of this convention, if there is one.
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (isDeviceOnline()) {
            loadCalendars();
        } else {
            try {
                // The cache file name depends on the selected convention, so only that
                // convention's saved copy is shown. A missing file throws FileNotFoundException,
                // which is printed and leaves the list unchanged.
                ByteArrayOutputStream cached = new ByteArrayOutputStream();
                IOUtils.copy(openFileInput(getCacheFileName()), cached);
                refreshEventsList(getObject(Events.class, cached.toByteArray()).getItems());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attempts to set the account used with the API credentials. If an account
     * name was previously saved it will use that one; otherwise an account
     * picker dialog will be shown to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * GET_ACCOUNTS permission, which is requested here if it is not already
     * present. The AfterPermissionGranted annotation indicates that this
     * function will be rerun automatically whenever the GET_ACCOUNTS permission
     * is granted.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        // Without GET_ACCOUNTS only the request is made here; once the permission is granted,
        // EasyPermissions reruns this method through the annotation.
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            String accountName = getPreferences(Context.MODE_PRIVATE)
                    .getString(PREF_ACCOUNT_NAME, null);
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
                // Reading the name back catches a saved name the credential did not accept, and in
                // that case the picker is shown instead of looping back into getResultsFromApi.
                if (mCredential.getSelectedAccountName() == null) {
                    launchAccountChooser();
                } else {
                    // With an account now set, the account check in getResultsFromApi passes and
                    // the flow moves on to the network check.
                    getResultsFromApi();
                }
            } else {
                // Start a dialog from which the user can choose an account
                launchAccountChooser();
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            requestPermissions();
        }
    }

    /**
     * Also called by displayAndLogError when a fetch fails for lack of an account name.
     */
    private void requestPermissions() {
        EasyPermissions.requestPermissions(
                this,
                "This app needs you to log into any Google account to view the events. We won't mess with your calendar or contacts.",
                REQUEST_PERMISSION_GET_ACCOUNTS,
                Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * The chosen name comes back to onActivityResult under REQUEST_ACCOUNT_PICKER.
     */
    private void launchAccountChooser() {
        startActivityForResult(
                mCredential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Called when an activity launched here (specifically, AccountPicker
     * and authorization) exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode  code indicating the result of the incoming
     *                    activity result.
     * @param data        Intent (containing result data) returned by incoming
     *                    activity result.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK stops the chain, and nothing loads until the next
        // refresh or launch. REPORT_ERROR_CODE matches no case and is ignored.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings =
                                getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // The name is saved before retrying, so chooseAccount reuses it on later
                        // launches without showing the picker.
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                        mCredential.setSelectedAccountName(accountName);
                        getResultsFromApi();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }

    /**
     * Callback for when a permission is granted using the EasyPermissions
     * library.
     *
     * @param requestCode The request code associated with the requested
     *                    permission
     * @param list        The requested permission list. Never null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * Callback for when a permission is denied using the EasyPermissions
     * library.
     *
     * @param requestCode The request code associated with the requested
     *                    permission
     * @param list        The requested permission list. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * Callback for the result from requesting permissions; hands the result
     * on to EasyPermissions.
     *
     * @param requestCode  The request code passed in
     *                     requestPermissions(android.app.Activity, String, int, String[])
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or
     *                     PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // When no network is active, getActiveNetworkInfo returns null and the device counts as
        // offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Only errors the user can resolve get a dialog; otherwise nothing is shown and
        // getResultsFromApi stops at this step.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's outcome returns to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES,
        // which reruns getResultsFromApi on success.
        Dialog dialog = apiAvailability.getErrorDialog(
                MainActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();

    }

    /**
     * Getter that is meant to provide the data source for the list of Events.
     */
    public ArrayList<Event> getFilteredEvents() {
        // Returns the live list, not a copy; its contents change on every refreshFilteredEvents
        // call.
        return mFilteredEvents;
    }

    /**
     * Only a change of day repaints the tabs and refilters. All four tabs are first reset to black
     * on transparent, then the chosen one becomes white on the selection color; any other value
     * highlights Friday.
     */
    private void selectDayOfWeek(String day) {
        if (!day.equals(mSelectedDay)) {
            mSelectedDay = day;
            mMonText.setTextColor(Color.BLACK);
            mMonText.setBackgroundColor(Color.TRANSPARENT);
            mFriText.setTextColor(Color.BLACK);
            mFriText.setBackgroundColor(Color.TRANSPARENT);
            mSatText.setTextColor(Color.BLACK);
            mSatText.setBackgroundColor(Color.TRANSPARENT);
            mSunText.setTextColor(Color.BLACK);
            mSunText.setBackgroundColor(Color.TRANSPARENT);
            if (mSelectedDay.equals(FILTER_FRI)) {
                mFriText.setTextColor(Color.WHITE);
                mFriText.setBackgroundColor(TAB_COLOR_SELECTED);
            } else if (mSelectedDay.equals(FILTER_SAT)) {
                mSatText.setTextColor(Color.WHITE);
                mSatText.setBackgroundColor(TAB_COLOR_SELECTED);
            } else if (mSelectedDay.equals(FILTER_SUN)) {
                mSunText.setTextColor(Color.WHITE);
                mSunText.setBackgroundColor(TAB_COLOR_SELECTED);
            } else if (mSelectedDay.equals(FILTER_MON)) {
                mMonText.setTextColor(Color.WHITE);
                mMonText.setBackgroundColor(TAB_COLOR_SELECTED);
            } else {
                mFriText.setTextColor(Color.WHITE);
                mFriText.setBackgroundColor(TAB_COLOR_SELECTED);
            }
            // Because mSelectedDay is already set above, this nested call takes the filtering path
            // even when it is reached from the default-day choice in refreshFilteredEvents.
            refreshFilteredEvents(false);
        }
    }

    /**
     * updateOnly is passed unchanged to the fragment's refreshView.
     */
    private void refreshFilteredEvents(boolean updateOnly) {
        try {
            Date todaysDate = new Date();

            // On the first call no day is chosen yet. If now lies strictly between the window
            // start and end, today's name is used when it is a tab: on a Saturday EE gives Sat,
            // uppercased to SAT, which is picked; a Wednesday gives WED, not in DAY_FILTERS, so
            // Friday is used. Outside the window Friday is used. selectDayOfWeek already filters
            // and refreshes, and the steps below then repeat that work for the same day.
            if (mSelectedDay == null) {
                if (todaysDate.getTime() > selectedCalStart.getTime().getTime()
                        && todaysDate.getTime() < selectedCalEnd.getTime().getTime()) {
                    String dayStr = dayOfWeekFormat.format(todaysDate).toUpperCase(Locale.US);
                    if (Arrays.asList(DAY_FILTERS).contains(dayStr)) {
                        selectDayOfWeek(dayStr);
                    } else {
                        selectDayOfWeek(FILTER_FRI);
                    }
                } else {
                    selectDayOfWeek(FILTER_FRI);
                }
            }
            // Filtering starts from a fresh copy of all events, so removals for a previous day do
            // not carry over.
            mFilteredEvents.clear();
            mFilteredEvents.addAll(mAllEvents);
            // filter
            for (Iterator<Event> iterator = mFilteredEvents.iterator(); iterator.hasNext(); ) {
                Event event = iterator.next();
                // Only events with a timed start are kept; an event with only a start date, or
                // with no start, is removed.
                if ((event.getStart() != null) && (event.getStart().getDateTime() != null)) {
                    try {
                        // The instant is placed in the convention's zone before its weekday is
                        // named, and equalsIgnoreCase lets Fri match FRI.
                        GregorianCalendar calendar = new GregorianCalendar(getSelectedTimeZone());
                        calendar.setTimeInMillis(event.getStart().getDateTime().getValue());
                        Date eventDate = calendar.getTime();
                        String dayString = dayOfWeekFormat.format(eventDate);
                        if (!mSelectedDay.equalsIgnoreCase(dayString)) {
                            iterator.remove();
                        }
                    } catch (Exception e) {
                        // A failure on one event is printed, and that event stays in the list.
                        e.printStackTrace();
                    }
                } else {
                    // filter out bogus events
                    iterator.remove();
                }
            }
            // sort
            Collections.sort(mFilteredEvents, new Comparator<Event>() {
                @Override
                public int compare(Event e1, Event e2) {
                    DateTime date1 = (e1.getStart().getDateTime() == null) ?
                            e1.getStart().getDate() : e1.getStart().getDateTime();
                    DateTime date2 = (e2.getStart().getDateTime() == null) ?
                            e2.getStart().getDate() : e2.getStart().getDateTime();
                    if (date1.getValue() < date2.getValue()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
            // Any exception while choosing the day, filtering, sorting or refreshing reaches
            // displayAndLogError.
            mEventsListFragment.refreshView(updateOnly);
        } catch (Exception e) {
            displayAndLogError(TAG, e);
        }
    }

    /**
     * Returns true at the first entry found anywhere inside inputStr, so partial matches count:
     * Late SAT show with DAY_FILTERS returns true. An empty array returns false, and a null
     * inputStr or entry throws NullPointerException.
     */
    public static boolean stringContainsItemFromArray(String inputStr, String[] items) {

        for (int i = 0; i < items.length; i++) {
            if (inputStr.contains(items[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the full list and refilters with the current day; the day is not reset when the
     * convention changes.
     */
    private void refreshEventsList(List<Event> masterList) {
        mAllEvents.clear();
        mAllEvents.addAll(masterList);
        refreshFilteredEvents(false);
    }

    /**
     * An asynchronous task that handles the Google Calendar API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class CalendarRequestTask extends AsyncTask<Void, Void, List<Event>> {
        /**
         * Built in the constructor, which runs on the UI thread when loadCalendars creates the
         * task.
         */
        private com.google.api.services.calendar.Calendar mService = null;
        /**
         * Set by doInBackground on failure and read by onCancelled to choose the recovery.
         */
        private Exception mLastError = null;

        CalendarRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from the calendarRootUrl entry in the default shared preferences
            // when present, and otherwise is the library's standard Calendar endpoint.
            mService = new com.google.api.services.calendar.Calendar.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Example Society Convention")
                    .setRootUrl(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("calendarRootUrl", com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL))
                    .build();
        }

        /**
         * Background task to call Google Calendar API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<Event> doInBackground(Void... params) {
            // On failure the error is kept and the task cancelled, so AsyncTask calls onCancelled
            // instead of onPostExecute and the null return is never delivered.
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                e.printStackTrace();
                cancel(true);
                return null;
            }
        }

        /**
         * Fetch up to 60 events of the selected convention from its calendar.
         *
         * @return List of the returned events.
         * @throws IOException
         */
        private List<Event> getDataFromApi() throws IOException {
            // Example: 2019 Fall splits into 2019 and Fall. The season is not Winter, so indexes 2
            // and 3 of the 2019 entry give the window from August 29 to September 3. A year
            // missing from calendarDatesHashMap makes get return null, and the indexing throws,
            // which doInBackground catches.
            String[] values = CALENDAR_WHEN[mSelectedCalIndex].split(" ");
            Integer year = Integer.parseInt(values[0]);
            if ("Winter".equalsIgnoreCase(values[1])) {
                selectedCalStart = calendarDatesHashMap.get(year)[0];
                selectedCalEnd = calendarDatesHashMap.get(year)[1];
            } else {
                selectedCalStart = calendarDatesHashMap.get(year)[2];
                selectedCalEnd = calendarDatesHashMap.get(year)[3];
            }
            // Recurring events are expanded into single instances so the results can be ordered by
            // start time; only events within the window bounds are asked for, at most 60.
            String calendarId = GOOGLE_CALENDARS[mSelectedCalIndex];
            Events events = mService.events().list(calendarId)
                    .setMaxResults(60)
                    .setTimeMin(new DateTime(selectedCalStart.getTimeInMillis()))
                    .setTimeMax(new DateTime(selectedCalEnd.getTimeInMillis()))
                    .setOrderBy("startTime")
                    .setSingleEvents(true).execute();
            // The whole response is saved as JSON under the convention's cache name, replacing the
            // previous copy, for the offline path in getResultsFromApi. The file is written only
            // after a successful fetch, and a write failure fails the whole task.
            try (OutputStream cache = openFileOutput(getCacheFileName(), Context.MODE_PRIVATE)) {
                cache.write(JSON_FACTORY.toString(events).getBytes("UTF-8"));
            }
            return events.getItems();
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch; onPostExecute and onCancelled both hide the
            // dialog again.
            mProgress.show();
        }

        @Override
        protected void onPostExecute(List<Event> masterList) {
            mProgress.hide();
            // Delivered on the UI thread, so the lists and the fragment can be changed here.
            refreshEventsList(masterList);
        }

        @Override
        protected void onCancelled() {
            mProgress.hide();
            // Play Services problems reopen the availability dialog. An authorization problem
            // launches the consent screen, whose result reruns getResultsFromApi through
            // REQUEST_AUTHORIZATION. Anything else goes to displayAndLogError.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            MainActivity.REQUEST_AUTHORIZATION);
                } else {
                    displayAndLogError(TAG, mLastError);
                }
            }
        }
    }

    private void loadCalendars() {
        // A new task is built each time, since an AsyncTask instance can run only once.
        CalendarRequestTask task = new CalendarRequestTask(mCredential);
        task.execute();
    }

    private String getCacheFileName() {
        // Example: 2020 Winter gives calendarData2020Winter.
        return CACHE_FILENAME + CALENDAR_WHEN[mSelectedCalIndex].replace(" ", "");
    }

    private <T> T getObject(Class<T> clazz, byte[] bytes) throws Exception {
        // Bytes that start with an opening brace and quote and end with a closing brace are parsed
        // as JSON with JSON_FACTORY, the format getDataFromApi writes. Anything else is read as
        // one Java-serialized object and cast to clazz, which throws ClassCastException on a
        // mismatch. Fewer than two bytes make the index checks throw.
        if (bytes[0] == '{' && bytes[1] == '\"' && bytes[bytes.length - 1] == '}') {
            String json = new String(bytes, "UTF-8");
            return JSON_FACTORY.fromString(json, clazz);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object o = ois.readObject();
        ois.close();
        return clazz.cast(o);

    }
    /**
     * Returns the zone of the selected convention; callers see the new zone as soon as
     * mSelectedCalIndex changes.
     */
    public TimeZone getSelectedTimeZone() {
        return TIMEZONES[mSelectedCalIndex];
    }

 /**
     * Display an error dialog with the message and an option to report it by email.
     */
    protected void showErrorDialog(final String message, final boolean reportErrorIcon) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(
                "Something Happened").setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton("Go back",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }
                );
        // The report button sends a plain-text email, through a chooser, to the contact address
        // from resources, with the full message in the body; its result code is not handled in
        // onActivityResult.
        if (reportErrorIcon) {
            builder.setPositiveButton("Report error",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_EMAIL,
                                            new String[]{getResources().getString(
                                                    R.string.contact_email)});
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
                                    intent.putExtra(Intent.EXTRA_TEXT,
                                            "Error message: " + message);
                                    startActivityForResult(Intent.createChooser(intent, "Send Email"), REPORT_ERROR_CODE);
                                    ((TaclConApplication) getApplication()).trackEvent(TAG, "Other Action", "Report Error Intent");
                                }
                            }
                    );
        }
        builder.show();

    }

    public void displayAndLogError(String tag, Exception e) {
        // The stack trace is printed into a string, which becomes the dialog message. The phrase
        // is matched against the whole trace text, including causes; when it is found, the
        // permission request is shown instead of the dialog.
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        String msg = errors.toString();
        if (msg.contains("the name must not be empty")) {
            // Permissions were probably denied
            requestPermissions();
            ((TaclConApplication) getApplication()).trackEvent(TAG, "Other Event", "Refreshed Before Permissions Approved");

        } else {
            showErrorDialog(msg, true);
            ((TaclConApplication) getApplication()).trackEvent(TAG, "Other Event", "Error Displayed");
        }
    }

}
