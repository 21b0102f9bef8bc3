/*
 * Sets up Paper storage, creates the reminder notification channel on Android 8 and later, and
 * places the list fragment as the whole screen. Paper.init has to come before the fragment is
 * added, because the fragment reads and writes "shows" while its view is built. Row taps come back
 * here through the fragment's listener and are answered with a toast.
 */
package com.garvaria.android.resureminder

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import com.garvaria.android.resureminder.containers.Show
import com.garvaria.android.resureminder.utils.AlarmReceiver

import io.paperdb.Paper

class MainActivity : Activity(), BandsFragment.OnListFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Paper.init(this)
        // Android 8 and later drop notifications posted on a channel that does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(AlarmReceiver.mNotificationChannelID,
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        // A recreated activity gets its fragment back from the fragment manager, so adding one
        // here again would stack a second list.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, BandsFragment()).commit()
        }
    }

    override fun onListFragmentInteraction(item: Show?) {
        Toast.makeText(this, getString(R.string.picked_show, item?.band, item?.stage),
                Toast.LENGTH_SHORT).show()
    }
}
