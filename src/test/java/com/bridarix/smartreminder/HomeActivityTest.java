/*
 * Robolectric tests of HomeActivity's start and its four tabs. A first start writes KEY_VERSION 1
 * and empty lists; a later start reads the lists saved in SharedPreferences into each tab's
 * ListView; the add dialog appends a task both to the stored JSON list and to the tab's list.
 */
package com.bridarix.smartreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

public class HomeActivityTest extends AppTest {

    @Test
    public void firstStartWritesDefaultsThenTabsShowTheSavedLists() throws Exception {
        start();
        assertEquals(1, settings.getInt(HomeActivity.KEY_VERSION, 0));
        assertEquals("[]", settings.getString(HomeActivity.KEY_DONE_LIST_PRIVATE, null));

        // Written after the first start, so the second start only reads it; the task has no
        // reminderTime.
        settings.edit().putString(HomeActivity.KEY_YELLOW_LIST, "[{\"title\":\"Saved\",\"description\":\"d\",\"alarmID\":-1,\"alarmRepeat\":false}]").commit();
        HomeActivity activity = start();

        for (int tab : new int[]{R.id.redTab, R.id.yellowTab, R.id.greenTab, R.id.blueTab})
            assertShowsWhole(activity.findViewById(tab));
        assertEquals("Important, urgent", ((TextView) activity.findViewById(R.id.redTab).findViewById(R.id.tabHead)).getText().toString());
        assertEquals("Not important, urgent", ((TextView) activity.findViewById(R.id.yellowTab).findViewById(R.id.tabHead)).getText().toString());
        ListView yellow = tabList(activity, R.id.yellowTab);
        assertEquals(1, yellow.getCount());
        assertEquals("Saved", row(yellow, 0));
        assertEquals(0, tabList(activity, R.id.redTab).getCount());
    }

    @Test
    public void addDialogAppendsToTheTabsList() throws Exception {
        HomeActivity activity = start();

        addTask(activity, R.id.redTab, "Pay rent");
        addTask(activity, R.id.redTab, "Call mum");

        JSONArray red = list(HomeActivity.KEY_RED_LIST);
        assertEquals(2, red.length());
        assertEquals("Pay rent", red.getJSONObject(0).getString("title"));
        assertEquals("Call mum details", red.getJSONObject(1).getString("description"));
        // A task added without a reminder is stored with alarmID -1.
        assertEquals(-1, red.getJSONObject(1).getInt("alarmID"));
        // Saving closes the add dialog.
        assertFalse(dialog().isShowing());
        ListView redList = tabList(activity, R.id.redTab);
        assertEquals(2, redList.getCount());
        assertEquals("Call mum", row(redList, 1));
    }
}
