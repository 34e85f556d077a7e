/*
 * Shows calendar events as a list of rows and lets the user set or clear a reminder alarm on each
 * row. The events and the chosen time zone come from the hosting MainActivity, and refreshView
 * rebuilds the adapter whenever that list is replaced. Each row's alarm toggle calls setAlarm or
 * cancelAlarm. These hand the scheduling to ReminderManager and keep a comma-separated record of
 * "eventId|alarmId" entries in default SharedPreferences under MainActivity.PREFS_ALARMS. The
 * adapter reads that record to draw each toggle, and ReminderBroadcastReceiver removes an entry
 * once its alarm fires.
 */
package com.velrefen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class EventsListFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Class.toString() prefixes the name with "class ", so this holds "class
     * com.velrefen.EventsListFragment". It is the screen name sent to analytics and the tag for
     * tracked alarm clicks.
     */
    private static final String TAG = EventsListFragment.class.toString();
    /**
     * Set in onAttach and read from then on for the filtered event list and the selected time
     * zone, so view creation must come after attachment.
     */
    private MainActivity parentActivity;
    /**
     * First visible row captured just before each adapter swap, so refreshView(true) can return
     * the list to it; it starts at 0.
     */
    private int mScrollIndex = 0;
    private TextView mEmptyView;


    /* The Strings below are the different event categories */
    public static final String CATEGORY_ALL = "ALL";
    /**
     * The adapter below matches only ALUMNI, CAMPS, CENSUS and TAP against a description's label.
     * Any other label, CONVENTION included, gets the grey "All" badge.
     */
    public static final String CATEGORY_ALUMNI = "ALUMNI";
    public static final String CATEGORY_CAMPS = "CAMPS";
    public static final String CATEGORY_CENSUS = "CENSUS";
    public static final String CATEGORY_TAP = "TAP";
    public static final String CATEGORY_CONVENTION="CONVENTION";

    /**
     * The fragment's ListView/GridView.
     */
    protected AbsListView mListView;
    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    protected ListAdapter mAdapter;
    /*
	 * Bitmap cache, sized in kilobytes.
	 */
    protected LruCache<String, Bitmap> mMemoryCache;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        parentActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        // Capacity is in kilobytes, because sizeOf reports each bitmap's byte count divided by
        // 1024. For example, a 256 MB heap gives maxMemory 262144 and a cache of 32768 KB, so a 1
        // MB bitmap uses 1024 of that.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_list, container,
                false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // mAdapter is still null on first creation, so the list starts empty until refreshView
        // builds an EventsAdapter.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mEmptyView = (TextView) view.findViewById(android.R.id.empty);

        // A null list means nothing has been loaded yet, so the spinner is shown. An existing
        // list, even an empty one, is drawn at once without restoring scroll.
        if (parentActivity.getFilteredEvents() == null)
            loadEvents();
        else {
            refreshView(false);
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        ((TaclConApplication) getActivity().getApplication()).trackScreenOpen(TAG);
    }

    /**
     * Only switches the screen into its loading state. The rows appear later, when refreshView is
     * called with the filtered events.
     */
    public void loadEvents() {
        showProgress(true); //Show a loading spinner before loading events

    }

    /**
     * Builds a new EventsAdapter over the activity's current filtered events. It then chooses
     * between the list and the empty message, and can optionally put the scroll position back.
     */
    public void refreshView(boolean restoreScroll) {
        // Skipped while the fragment is detached, since the adapter needs an activity context.
        if (getActivity() != null) {

            ArrayList<Event> events = parentActivity.getFilteredEvents();
            mAdapter = new EventsAdapter(getActivity(), events);

            // Must run before setAdapter: setting a new adapter resets the list to its top, so
            // reading afterwards would always store 0.
            saveScrollIndex();
            mListView.setAdapter(mAdapter);

            // Null and empty lists are handled alike, with the empty message shown in place of the
            // list.
            if (events == null || events.isEmpty()) {
                mListView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }

            // The saved index points into the old list. If the new list is shorter, setSelection
            // lands on whatever row now sits at that position.
            if (restoreScroll) {
                mListView.setSelection(mScrollIndex);
            }

        }
    }

    /**
     * The spinner is looked up through the list's parent view. Showing it hides both the list and
     * the empty message. Hiding it leaves both hidden, and refreshView is what makes one of them
     * visible again.
     */
    protected void showProgress(boolean show) {
        if (getActivity() != null) {
            // A NullPointerException, raised when the list or the loading view does not exist yet,
            // is swallowed, so the call then has no effect.
            try {

                if (show) {
                    ((View) mListView.getParent()).findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    ((View) mListView.getParent()).findViewById(R.id.loading).setVisibility(View.GONE);
                }

            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * This method creates a string containing the start date only, formatted in GMT.
     *
     * @param firstDate
     * @param lastDate
     * @return String of the start date
     */
    public static String getDateRangeString(Date firstDate, Date lastDate) {
        // Only firstDate is formatted; lastDate is not read. GMT is used so a value stored as
        // midnight GMT shows its own day; in a zone west of GMT it would show the previous day.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(firstDate);
    }

    /**
     * This method creates a string containing the start - end time range in the given time zone.
     * The start date is only included when it differs from the end date.
     *
     * @param firstDate
     * @param lastDate
     * @return String of start - end date
     */
    public static String getDateTimeRangeString(Date firstDate, Date lastDate, TimeZone tz) {
        // The calendars only carry the instants; the zone actually applied to the text comes from
        // each formatter's setTimeZone below.
        GregorianCalendar firstDateCal = new GregorianCalendar(tz);
        GregorianCalendar lastDateCal = new GregorianCalendar(tz);
        firstDateCal.setTimeInMillis(firstDate.getTime());
        lastDateCal.setTimeInMillis(lastDate.getTime());

        SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a");
        // The quoted comma is printed literally after the end time, for example "5:00 PM,".
        SimpleDateFormat sdfTimeComma = new SimpleDateFormat("h:mm a','");
        SimpleDateFormat sdfDate = new SimpleDateFormat("M/d/yy");

        sdfTime.setTimeZone(tz);
        sdfTimeComma.setTimeZone(tz);
        sdfDate.setTimeZone(tz);

        String sTime = sdfTime.format(firstDateCal.getTime());
        String sDate = sdfDate.format(firstDateCal.getTime());
        String eTime = sdfTimeComma.format(lastDateCal.getTime());
        String eDate = sdfDate.format(lastDateCal.getTime());


        // For a 9:00 AM to 5:00 PM event on one day this gives "9:00 AM - 5:00 PM, " followed by
        // the end date. If the end falls on a later day, the start date is also added after the
        // start time.
        String start = (sDate.equals(eDate)) ? sTime : sTime + " " + sDate;

        String end = eTime + " " + eDate;

        return start + " - " + end;
    }

    /**
     * A raw ArrayAdapter over Event objects. It replaces the stock simple_list_item_1 row with a
     * custom layout built in getView.
     */
    public class EventsAdapter extends ArrayAdapter {
        public EventsAdapter(Context context, List<Event> arrayList) {
            super(context, android.R.layout.simple_list_item_1, arrayList);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is never reused. Every
            // listener and visibility setting below therefore starts from the layout's defaults.
            View view = mInflater.inflate(R.layout.item_event, null);

            final Event event = (Event) getItem(position);
            final String eventId = event.getId();

            SharedPreferences mySharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

            /* Alarm toggle: full opacity when an alarm is stored for this event, faded otherwise */
            final ImageView alarmView = ((ImageView) view.findViewById(R.id.icon_alarm));

            // The stored record is checked with a substring test for this event's id. The tag
            // mirrors the state ("fill" or "grey") so the click handler can toggle it without
            // reading preferences again. An alpha of 85 is about one third opacity.
            if (mySharedPref.getString(MainActivity.PREFS_ALARMS, "").contains(eventId)) {
                alarmView.setImageAlpha(255);
                alarmView.setTag("fill");
            } else {
                alarmView.setImageAlpha(85);
                alarmView.setTag("grey");
            }
            alarmView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A missing tag counts as unset. The icon changes before setAlarm runs, so it
                    // shows as set even when scheduling returns a negative id.
                    if (alarmView.getTag() == null || !alarmView.getTag().toString().equals("fill")) {

                        alarmView.setImageAlpha(255);
                        alarmView.setTag("fill");
                        setAlarm(event);

                        ((TaclConApplication) getActivity().getApplication()).trackEvent(TAG, "Event Item Click", "Set Alarm");

                    } else {

                        alarmView.setImageAlpha(85);
                        alarmView.setTag("grey");
                        cancelAlarm(eventId);

                        ((TaclConApplication) getActivity().getApplication()).trackEvent(TAG, "Event Item Click", "Remove Alarm");

                    }

                }
            });

            ((TextView) view.findViewById(R.id.event_name)).setText(event.getSummary());
            TextView description = (TextView) view.findViewById(R.id.event_description);

            ImageView iconCircle = (ImageView) view.findViewById(R.id.icon_circle);
            TextView iconText = (TextView) view.findViewById(R.id.icon_text);

            // With no description, both the text and the category badge are left at their layout
            // defaults.
            if (event.getDescription() != null) {
                String descriptionString = event.getDescription();

                String category = "All";
                if (descriptionString.contains("]")) {
                    // The label is everything before the first "]", upper-cased. For "[Camps]
                    // Bring water", categoryName is "[CAMPS" and the remainder "] Bring water"
                    // loses every "]" and is trimmed to "Bring water". Any later "]" in the body
                    // is removed too.
                    String categoryName = descriptionString.substring(0, descriptionString.indexOf("]")).toUpperCase();
                    descriptionString = descriptionString.substring(descriptionString.indexOf("]")).replaceAll("]", "").trim();


                    // The checks run in order and use contains, so the first matching word wins. A
                    // label holding both ALUMNI and TAP is drawn as Alumni.
                    if (categoryName.contains(CATEGORY_ALUMNI)) {
                        iconCircle.setImageResource(R.drawable.ellipse_purple);
                        category = "Alumni";
                    } else if (categoryName.contains(CATEGORY_CAMPS)) {
                        iconCircle.setImageResource(R.drawable.ellipse_orange);
                        category = "Camps";
                    } else if (categoryName.contains(CATEGORY_CENSUS)) {
                        iconCircle.setImageResource(R.drawable.ellipse_blue);
                        category = "Census";
                    } else if (categoryName.contains(CATEGORY_TAP)) {
                        iconCircle.setImageResource(R.drawable.ellipse_teal);
                        category = "TAP";
                    } else {
                        iconCircle.setImageResource(R.drawable.ellipse_grey);
                        category = "All";
                    }


                } else {
                    iconCircle.setImageResource(R.drawable.ellipse_grey);
                }
                iconText.setText(category);


                // A description that held only a label is empty after stripping, so its view is
                // hidden.
                if (descriptionString.equals("")) {
                    description.setVisibility(View.GONE);
                } else {
                    // Newlines become <br /> because HTML parsing collapses raw line breaks. API
                    // 24 and up needs the flag argument, while older versions only have the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        description.setText(Html.fromHtml(descriptionString.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        description.setText(Html.fromHtml(descriptionString.replace("\n", "<br />")));
                    }
                    // Makes any links inside the parsed HTML respond to taps.
                    description.setMovementMethod(LinkMovementMethod.getInstance());
                    description.setMaxLines(Integer.MAX_VALUE);
                }
            } else {
                description.setVisibility(View.GONE);
            }


            // Each bound is either a timed instant or a date-only value, depending on which field
            // the event fills in.
            DateTime startTime, endTime;

            // Use date for all day events and for events lasting multiple days
            startTime = (event.getStart().getDateTime() == null) ? event.getStart().getDate() : event.getStart().getDateTime();
            endTime = (event.getEnd().getDateTime() == null) ? event.getEnd().getDate() : event.getEnd().getDateTime();

            Date currentDate = new Date();
            alarmView.setVisibility(View.GONE);//The alarm button is hidden for every event.
            // An event whose end is before the current time gets the light green background.
            if (endTime.getValue() < currentDate.getTime()) {
                alarmView.setVisibility(View.GONE);
                view.setBackgroundColor(Color.parseColor("#EEFFEE"));

            }

            Date convertStartTime = new Date();
            convertStartTime.setTime(startTime.getValue());

            Date convertEndTime = new Date();
            convertEndTime.setTime(endTime.getValue());

            // All-day events show only the start date. Timed events show a start and end range in
            // the time zone chosen in MainActivity.
            String range = (event.getStart().getDateTime() == null) ?
                    getDateRangeString(convertStartTime, convertEndTime) :
                    getDateTimeRangeString(convertStartTime, convertEndTime, parentActivity.getSelectedTimeZone());

            TextView tv = (TextView) view.findViewById(R.id.event_time_range);

            tv.setText(range);

            final TextView locationText = (TextView) view.findViewById(R.id.location);
            String location = "";

            // A missing location becomes an empty string, so the row gets no underline and no
            // click handler.
            if (event.getLocation() == null) {
                location = "";
            } else
                location = event.getLocation();


            if (!location.isEmpty()) {
                SpannableString spanString = new SpannableString(location);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                locationText.setText(spanString);

                locationText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The displayed text is URL-encoded into a geo: query. A maps app then
                        // searches for that text rather than for a fixed coordinate.
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(locationText.getText().toString())));
                        startActivity(mapIntent);

                    }
                });
            }

            return view;
        }

    }


    /**
     * Tapping a row itself does nothing; the only actions are the alarm icon and the location
     * text.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }


    /**
     * Asks ReminderManager to schedule the alarm. On success it stores an "eventId|alarmId" entry,
     * replacing any earlier entry for the same event, and then shows a toast with the result.
     */
    public void setAlarm(Event event) {
        String eventId = event.getId();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A record containing "|," or ",|" has an entry with an empty half. In that case the whole
        // record is dropped and cancelAllAlarms is called before scheduling.
        String sCurrentlySetAlarms = sharedPref.getString(MainActivity.PREFS_ALARMS, "");

        /*Check if any of the alarms are incorrectly formatted, these cause a crash, so permanently remove from cache*/
        if (sCurrentlySetAlarms.contains("|,") || sCurrentlySetAlarms.contains(",|")) {
            sCurrentlySetAlarms = "";
            ReminderManager.getInstance((TaclConApplication) getActivity().getApplication())
                    .cancelAllAlarms();
        }

        // A negative result means the reminder time has already passed, so nothing is stored.
        int created = ReminderManager.getInstance((TaclConApplication) getActivity().getApplication()).scheduleAlarm(event);


        if (created >= 0) {
            if (!sCurrentlySetAlarms.equals("")) {
                // Example: with "a|5,b|7" stored, setting id 9 for event a blanks the first entry.
                // This gives ",b|7", then ",b|7," after the appended comma, and finally
                // ",b|7,a|9".
                String sAlarms[] = sCurrentlySetAlarms.split(",");

                for (int i = 0; i < sAlarms.length; i++) {
                    String sAlarm = sAlarms[i];
                    if (sAlarm.contains(eventId)) {
                        sAlarms[i] = "";
                        sCurrentlySetAlarms = TextUtils.join(",", sAlarms);
                        break;
                    }
                }
                // Collapses the gap left by a blanked middle entry. Leading or trailing commas can
                // remain, and they only yield empty parts on the next split.
                sCurrentlySetAlarms = sCurrentlySetAlarms.replace(",,", ",");
                sCurrentlySetAlarms += ",";

            } else {
                //No alarms are stored, so cancel any alarm left scheduled.
                ReminderManager.getInstance((TaclConApplication) getActivity().getApplication())
                        .cancelAllAlarms();
            }
            String sCreatedAlarm = eventId + "|" + created;
            sCurrentlySetAlarms += sCreatedAlarm;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(MainActivity.PREFS_ALARMS, sCurrentlySetAlarms);
            editor.commit();

            Toast toast = Toast.makeText(getActivity(), "Reminder Alarm set for event", Toast.LENGTH_LONG);
            toast.show();

        } else {
            Toast toast = Toast.makeText(getActivity(), "Event has either passed or is happening VERY soon", Toast.LENGTH_LONG);
            toast.show();
        }

    }


    /**
     * Finds the first well-formed entry whose text contains eventId and cancels the alarm id
     * stored after the "|". It then writes the record back with that entry blanked and shows a
     * toast.
     */
    public void cancelAlarm(String eventId) {

        SharedPreferences mySharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        String sCurrentlySetAlarms = mySharedPref.getString(MainActivity.PREFS_ALARMS, "");
        String sAlarms[] = sCurrentlySetAlarms.split(",");

        for (int i = 0; i < sAlarms.length; i++) {
            String sAlarm = sAlarms[i];
            // The pipe is escaped because split takes a regex. Entries without a second part, such
            // as the empty ones left by earlier removals, are skipped.
            String sSeparateEventAlarmInfo[] = sAlarm.split("\\|");
            if (sSeparateEventAlarmInfo.length > 1) {
                //Meaning alarm format was correct
                if (sAlarm.contains(eventId)) {
                    //Found alarm for this event, will cancel.
                    int createdAlarmIndex = Integer.parseInt(sSeparateEventAlarmInfo[1]);
                    ReminderManager.getInstance((TaclConApplication) getActivity().getApplication()).cancelAlarm(createdAlarmIndex);

                    sAlarms[i] = "";
                    sCurrentlySetAlarms = TextUtils.join(",", sAlarms);
                    Toast toast = Toast.makeText(getActivity(), "Alarm canceled", Toast.LENGTH_LONG);
                    toast.show();

                    break;
                }
            }
        }

        // Runs even when nothing matched, so the record is still rewritten with any double commas
        // collapsed.
        sCurrentlySetAlarms = sCurrentlySetAlarms.replace(",,", ",");
        //Write to preference manager

        SharedPreferences.Editor editor = mySharedPref.edit();
        editor.putString(MainActivity.PREFS_ALARMS, sCurrentlySetAlarms);
        editor.commit();


    }

    /**
     * This is a helper method to save the first visible item of the list view.
     */
    private void saveScrollIndex() {
        // The position is relative to whichever adapter the list holds at the time of the call.
        mScrollIndex = mListView.getFirstVisiblePosition();
    }
}
