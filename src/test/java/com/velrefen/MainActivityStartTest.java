package com.velrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startShowsDefaultConventionTabsAndEventsList() {
        MainActivity activity = ConventionPhone.launch();

        assertTrue(activity.getApplication() instanceof TaclConApplication);
        assertEquals("Example Society Winter Convention 2020", activity.getTitle().toString());
        assertEquals("FRI", ((TextView) activity.findViewById(R.id.text_fri)).getText().toString());
        assertEquals("SAT", ((TextView) activity.findViewById(R.id.text_sat)).getText().toString());
        assertEquals("SUN", ((TextView) activity.findViewById(R.id.text_sun)).getText().toString());
        assertEquals("MON", ((TextView) activity.findViewById(R.id.text_mon)).getText().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof EventsListFragment);
    }
}
