/*
 * Robolectric tests that run MainActivity through its real lifecycle and wipe Paper before each
 * test, so every test begins as a first start unless it stores shows itself. Reminder tests store
 * one show two hours ahead, press its row button and check the scheduled alarm, the toast, the
 * icon and the stored flag. Fired-alarm and boot tests then send the pending intent or a broadcast
 * and idle the main looper so that the receivers run before the asserts.
 */
package com.garvaria.android.resureminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.SearchView

import com.garvaria.android.resureminder.containers.Show
import com.garvaria.android.resureminder.utils.AlarmReceiver
import com.garvaria.android.resureminder.utils.BootReceiver
import com.garvaria.android.resureminder.utils.JsonUtils

import io.paperdb.Paper

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Rounding down to the whole minute keeps the HH:mm text and the trigger time exact, for
     * example 10:37:42 becomes 10:37:00 and then 12:37:00.
     */
    private val inTwoHours = Timestamp(System.currentTimeMillis() / 60_000 * 60_000 + 2 * 3_600_000)
    /**
     * The text that both the alarm intent and the notification are expected to carry.
     */
    private val msg = "Red Harbour starts at " +
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(inTwoHours) + " on the stage Tent"

    @Before
    fun clearPaper() {
        Paper.init(app)
        // With every key gone, the fragment takes the first-start path and reads shows.json.
        Paper.book().destroy()
    }

    private fun store(vararg shows: Show) = Paper.book().write("shows", shows.toMutableList())
    private fun stored(): List<Show> = Paper.book().read("shows")!!
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * The show is stored before the start, so the fragment reads it from Paper instead of the
     * asset.
     */
    private fun startWithAFutureShow() = store(Show(2, "Red Harbour", "11/07", inTwoHours,
            Timestamp(inTwoHours.time + 3_600_000), "Tent")).let { start() }
    /**
     * With a single stored show, row 0 is that show.
     */
    private fun MainActivity.button() = shownHolders(this)[0].mAddAlarmView
    /**
     * The intent that the alarm's PendingIntent delivers when it fires.
     */
    private fun ScheduledAlarm.intent() = shadowOf(operation).savedIntent

    @Test
    fun firstStartListsTheProgrammeAndLaterStartsReadPaper() {
        assertEquals(listOf(
                "show1 | Northern Lights | 11/07 | 20:00 - 21:15 | Main | ic_done_all_24dp",
                "show2 | Red Harbour | 11/07 | 22:00 - 23:30 | Tent | ic_done_all_24dp",
                "show3 | Blue Fields | 11/07 | 00:30 - 01:45 | Main | ic_done_all_24dp",
                "show4 | Quiet Storm | 12/07 | 18:30 - 19:30 | Tent | ic_done_all_24dp"),
                shownRows(start().get()))
        // If the second start lists Red Harbour first, it read Paper and not the asset.
        store(*stored().drop(1).toTypedArray())
        assertEquals("Red Harbour", shownHolders(start().get())[0].mNameView.text)
    }

    @Test
    fun showsBeforeFiveInTheMorningBelongToTheNightAfterTheirDate() {
        // Show 3 starts at 00:30 under date 11/07 and is expected at 12/07 00:30, while its date
        // text stays 11/07. Show 4 runs from 23:00 on 11/07 to 01:30 on 12/07.
        val shows = JsonUtils.getShowArrayDataFromJson("""[{"id": 3, "band": "B", "date": "11/07",
                "starting_time": "00:30", "end_time": "01:45", "stage": "S"}, {"id": 4, "band": "C",
                "date": "11/07", "starting_time": "23:00", "end_time": "01:30", "stage": "S"}]""")
        val parser = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        assertEquals(parser.parse("12/07/2019 00:30")!!.time, shows[0].startingTime!!.time)
        assertEquals("11/07", shows[0].date)
        assertEquals(parser.parse("12/07/2019 01:30")!!.time, shows[1].endTime!!.time)
        assertEquals(parser.parse("11/07/2019 23:00")!!.time, shows[1].startingTime!!.time)
    }

    @Test
    fun buttonSetsAReminderFifteenMinutesBeforeTheShow() {
        val controller = startWithAFutureShow()
        controller.get().button().performClick()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The trigger is 15 minutes before the start: 12:37 gives 12:22.
        assertEquals(inTwoHours.time - 15 * 60_000, alarm.triggerAtMs)
        val intent = alarm.intent()
        assertEquals(AlarmReceiver::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("id", -1))
        assertEquals("Red Harbour", intent.getStringExtra("band"))
        assertEquals(msg, intent.getStringExtra("msg"))
        assertEquals(app.getString(R.string.added_alarm), ShadowToast.getTextOfLatestToast())
        assertEquals("ic_check_circle_24dp", controller.get().button().drawableName())
        assertTrue(stored()[0].active)
        // The alarm id kept with the show must match the intent's, because the fired notification
        // is later found under that id.
        assertEquals(intent.getIntExtra("alarmId", -1), stored()[0].alarmId)
        // The set icon survives recreation because the state is read back from Paper.
        assertEquals("ic_check_circle_24dp", controller.recreate().get().button().drawableName())
    }

    @Test
    fun buttonOnASetReminderCancelsIt() {
        val activity = startWithAFutureShow().get()
        activity.button().performClick()
        // The second press on the same button cancels the reminder that the first one set.
        activity.button().performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(app.getString(R.string.removed_alarm), ShadowToast.getTextOfLatestToast())
        assertEquals("ic_alarm_add_24dp", activity.button().drawableName())
        assertFalse(stored()[0].active)
    }

    @Test
    fun searchShowsOnlyTheNamedBandAndAnEmptyQueryShowsAll() {
        val activity = start().get()
        val search = activity.window.decorView.find(SearchView::class.java)!!
        fun bands(query: String): List<CharSequence> {
            search.setQuery(query, false)
            return shownHolders(activity).map { it.mNameView.text }
        }
        assertEquals(listOf("Red Harbour"), bands("red harbour"))
        // An empty query brings back all four programme shows.
        assertEquals(4, bands("").size)
    }

    @Test
    fun tapOnARowTellsItsBandAndStage() {
        val activity = start().get()
        // Row 1 is Red Harbour in the programme order.
        shownHolders(activity)[1].mView.performClick()
        assertEquals("Red Harbour, Tent stage", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun firedReminderNotifiesAndTheListShowsItOff() {
        val controller = startWithAFutureShow()
        controller.get().button().performClick()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The query is set before the pause, so on resume the fresh data must be filtered again to
        // show the row.
        controller.get().window.decorView.find(SearchView::class.java)!!.setQuery("red harbour", false)
        controller.pause()
        // Sending the operation while paused stands for the reminder firing while the list is
        // away.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(alarm.intent().getIntExtra("alarmId", -1))
        assertNotNull(manager.getNotificationChannel(AlarmReceiver.mNotificationChannelID))
        assertEquals(AlarmReceiver.mNotificationChannelID, notification.channelId)
        assertEquals("Red Harbour", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(msg, notification.extras.getString(Notification.EXTRA_TEXT))
        // Firing clears the active flag in Paper, and the resumed list picks that up.
        assertFalse(stored()[0].active)
        controller.resume()
        assertEquals("ic_alarm_add_24dp", controller.get().button().drawableName())
    }

    @Test
    fun bootCompletedSetsTheActiveRemindersAgain() {
        startWithAFutureShow().get().button().performClick()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Cancelling stands for the alarm that a reboot loses.
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val again = alarms.peekNextScheduledAlarm()!!
        assertEquals(alarm.triggerAtMs, again.triggerAtMs)
        // The two different defaults keep a missing extra on both sides from passing as equal.
        assertEquals(alarm.intent().getIntExtra("alarmId", -1), again.intent().getIntExtra("alarmId", -2))
        assertEquals(msg, again.intent().getStringExtra("msg"))
    }

    @Test
    fun bootReceiverDoesNothingWithoutStoredShowsOrForAnotherAction() {
        // With nothing stored, the receiver must neither fail nor schedule.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        store(Show(2, "Red Harbour", "11/07", inTwoHours, inTwoHours, "Tent", true, 7))
        // An active stored show under another action must not be scheduled either.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
