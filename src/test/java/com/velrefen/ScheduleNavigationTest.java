package com.velrefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrefen.stubs.CalendarEventsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleNavigationTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private CalendarEventsServer server;
    private MainActivity activity;

    @Before
    public void startOnDefaultConvention() throws Exception {
        server = ConventionPhone.startStandIn(data.getRoot());
        ConventionPhone.prepare();
        activity = ConventionPhone.firstStart();
    }

    @After
    public void stopStandIn() {
        server.close();
    }

    @Test
    public void dayTabShowsThatDaysEventsAndHighlightsOnlyItself() {
        activity.findViewById(R.id.text_sat).performClick();

        assertEquals(Arrays.asList("Census Workshop", "TAP Training"), names());
        for (int id : new int[]{R.id.text_fri, R.id.text_sat, R.id.text_sun, R.id.text_mon}) {
            TextView tab = (TextView) activity.findViewById(id);
            boolean selected = id == R.id.text_sat;
            assertEquals(selected ? Color.WHITE : Color.BLACK, tab.getCurrentTextColor());
            assertEquals(selected ? MainActivity.TAB_COLOR_SELECTED : Color.TRANSPARENT,
                    ((ColorDrawable) tab.getBackground()).getColor());
        }
    }

    @Test
    public void chooseCalendarLoadsThatConventionByItsOwnTimeZone() throws Exception {
        chooseCalendar("2019 Fall");

        assertEquals("Example Society Fall Convention 2019", activity.getTitle().toString());
        // 10 PM Friday in Los Angeles is already Saturday in New York, the default convention's zone.
        assertEquals(Arrays.asList("Fall Kickoff", "Night Social"), names());
        activity.findViewById(R.id.text_sat).performClick();
        assertEquals(Arrays.asList("Fall Census Review"), names());

        activity.findViewById(R.id.text_sun).performClick();
        assertEquals(View.GONE, ConventionPhone.eventsList(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void refreshShowsTheCalendarsChangedEvents() throws Exception {
        Path file = new File(data.getRoot(), "convention-calendar-1@group.calendar.google.com.json").toPath();
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("\"Registration\"", "\"Late Registration\"").getBytes(StandardCharsets.UTF_8));

        ConventionPhone.clickMenu(activity, R.id.events_refresh);
        ConventionPhone.awaitFetch(activity);

        assertEquals(Arrays.asList("Late Registration", "Opening Ceremony", "Camp Directors Meetup"), names());
    }

    @Test
    public void linksAndLocationOpenTheirPages() throws Exception {
        ListView list = ConventionPhone.eventsList(activity);
        list.getAdapter().getView(0, null, list).findViewById(R.id.location).performClick();
        assertEquals("geo:0,0?q=Main%20Lobby", nextView().getData().toString());

        chooseCalendar("2019 Fall");
        ConventionPhone.clickMenu(activity, R.id.website);
        assertEquals("http://chapter-two.example/convention/", nextView().getDataString());
        ConventionPhone.clickMenu(activity, R.id.facebook);
        assertEquals("https://www.facebook.com/groups/example-group-2/", nextView().getDataString());
        ConventionPhone.clickMenu(activity, R.id.policy);
        assertEquals("https://convention-org.example/sexual-harassment-policy/", nextView().getDataString());
    }

    private void chooseCalendar(String when) throws InterruptedException {
        ConventionPhone.clickMenu(activity, R.id.choose_year);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        assertEquals(Arrays.asList("2020 Winter", "2019 Fall", "2019 Winter", "2018 Fall", "2018 Winter"), items);
        shadowOf(dialog).clickOnItem(items.indexOf(when));
        ConventionPhone.awaitFetch(activity);
    }

    private Intent nextView() {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String row : ConventionPhone.rows(activity)) {
            names.add(row.substring(0, row.indexOf(" | ")));
        }
        return names;
    }
}
