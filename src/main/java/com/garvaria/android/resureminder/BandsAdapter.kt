/*
 * Shows a list of festival shows, each row with band, date, stage, a time range, an icon and a
 * button that sets or cancels a reminder alarm. Rows are read from mShowListFiltered, which the
 * Filter replaces either with mValues or with a new list of exact band matches. The alarm button
 * writes active and alarmId back onto the Show itself and then rebinds every row, so the button's
 * state follows the item's fields. scheduleAlarm and removeScheduledAlarm are matched by the
 * random alarm ID, which is used as the PendingIntent request code.
 */
package com.garvaria.android.resureminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.garvaria.android.resureminder.containers.Show
import com.garvaria.android.resureminder.utils.AlarmReceiver

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random

/**
 * [RecyclerView.Adapter] that can display a [Show] and makes a call to the
 * specified [BandsFragment.OnListFragmentInteractionListener].
 */
class BandsAdapter(
        private val mValues: MutableList<Show>,
        private val mListener: BandsFragment.OnListFragmentInteractionListener?,
        private var mShowListFiltered: MutableList<Show>
) : RecyclerView.Adapter<BandsAdapter.ViewHolder>(), Filterable {

    /**
     * Replaces the contents of mValues in place. Rows read mShowListFiltered, so they show the new
     * data only when that list is mValues, as after an empty filter query.
     */
    fun update(newData: MutableList<Show>) {
        with(mValues) {
            clear()
            addAll(newData)
        }
        notifyDataSetChanged()
    }

    /**
     * One listener is shared by all rows; it finds the clicked Show through the view tag set in
     * onBindViewHolder.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Show
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_shows_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes the filtered list, matching getItemCount.
        val item = mShowListFiltered[position]
        holder.mNameView.text = item.band
        holder.mDateView.text = item.date
        holder.mStageView.text = item.stage
        // Formats as 24-hour time, so a 21:30 start and a 22:45 end give "21:30 - 22:45".
        val startT = SimpleDateFormat("HH:mm", Locale.getDefault()).format(item.startingTime)
        val endT = SimpleDateFormat("HH:mm", Locale.getDefault()).format(item.endTime)
        holder.mTimeView.text = "$startT - $endT"

        // Looks up a drawable by name, so a show with id 7 uses drawable show7.
        val id: Int = holder.itemView.context.resources.getIdentifier(
                "com.garvaria.android.resureminder:drawable/show${item.id}",
                null, null)
        holder.mIconView.setImageResource(id)

        val ctx = holder.itemView.context
        val now = Timestamp(System.currentTimeMillis())

        // Three button states. A show that has already started gets a no-op listener, which clears
        // any listener left on a recycled holder. An inactive show gets an add action. An active
        // show gets a remove action.
        if (item.startingTime!!.before(now)) {
            holder.mAddAlarmView.setImageResource(R.drawable.ic_done_all_24dp)
            holder.mAddAlarmView.setOnClickListener {  }
        } else if (!item.active){
            holder.mAddAlarmView.setImageResource(R.drawable.ic_alarm_add_24dp)
            holder.mAddAlarmView.setOnClickListener {
                item.active = true
                val notification1 = ctx.resources.getString(R.string.notification_1)
                val notification2 = ctx.resources.getString(R.string.notification_2)
                // Builds the notification text from two string resources, for example band,
                // notification_1, "21:30", notification_2 and then the stage.
                val msg = "${item.band} $notification1 $startT $notification2 ${item.stage}"
                item.alarmId = scheduleAlarm(ctx, item, msg)
                // Rebinding makes this row switch to the check icon and the remove action.
                notifyDataSetChanged()
                Toast.makeText(holder.itemView.context, R.string.added_alarm, Toast.LENGTH_LONG).show()
            }
        } else {
            holder.mAddAlarmView.setImageResource(R.drawable.ic_check_circle_24dp)
            holder.mAddAlarmView.setOnClickListener {
                item.active = false
                // Relies on the alarmId saved when the alarm was scheduled.
                removeScheduledAlarm(ctx, item.alarmId)
                notifyDataSetChanged()
                Toast.makeText(holder.itemView.context, R.string.removed_alarm, Toast.LENGTH_SHORT).show()

            }
        }
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm 15 minutes before the show starts and returns its random
     * ID. For a 21:30 start, it fires at 21:15 device time.
     */
    private fun scheduleAlarm(ctx: Context, show: Show, msg: String): Int {
        // Set the alarm to start a few minutes before the show
        val cal = Calendar.getInstance()
        cal.timeInMillis = show.startingTime!!.time
        // Remove 15 mins to start time
        cal.add(Calendar.MINUTE, -15)
        val millis = cal.time.time
        // This ID is both the PendingIntent request code and an extra, so it identifies this alarm
        // when it is cancelled.
        val alarmId = Math.abs(Random().nextInt())

        val alarmIntent = Intent(ctx, AlarmReceiver::class.java).let { intent ->
            intent.putExtra("id", show.id)
            intent.putExtra("band", show.band)
            intent.putExtra("msg", msg)
            intent.putExtra("alarmId", alarmId)
            PendingIntent.getBroadcast(ctx, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.set(AlarmManager.RTC_WAKEUP, millis, alarmIntent)

        // enable receiver
        val receiver = ComponentName(ctx, AlarmReceiver::class.java)
        val pm = ctx.packageManager
        // Enables AlarmReceiver at runtime so the broadcast can be delivered; DONT_KILL_APP keeps
        // the app running during the change.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)
        return alarmId
    }

    /**
     * PendingIntent matching ignores extras, so a bare intent to the same receiver with the same
     * request code finds the alarm set by scheduleAlarm. Cancelling both the PendingIntent and the
     * AlarmManager entry stops delivery.
     */
    private fun removeScheduledAlarm(ctx: Context, alarmId: Int) {
        val intent = Intent(ctx, AlarmReceiver::class.java)
        val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = PendingIntent.getBroadcast(ctx, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        pendingIntent.cancel()
        alarmMgr.cancel(pendingIntent)
    }

    override fun getItemCount(): Int = mShowListFiltered.size


    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIconView: ImageView = mView.findViewById(R.id.band_icon_iv)
        val mNameView: TextView = mView.findViewById(R.id.bandname_tv)
        val mDateView: TextView = mView.findViewById(R.id.date_tv)
        val mTimeView: TextView = mView.findViewById(R.id.time_tv)
        val mStageView: TextView = mView.findViewById(R.id.stage_tv)
        val mAddAlarmView: ImageButton = mView.findViewById(R.id.add_alarm_button)

        override fun toString(): String {
            return super.toString() + " '" + mNameView.text + "'"
        }
    }

    override fun getFilter(): Filter {
        val filter = object : Filter() {
            // An empty query restores the full list. Otherwise it keeps shows whose lowercased
            // band name equals the entire query; a band named "Muse" matches "muse" but not "mus"
            // or "Muse".
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                if (charString.isEmpty()) {
                    mShowListFiltered = mValues
                } else {
                    val filteredList: ArrayList<Show> = arrayListOf()
                    for (s in mValues) {
                        if (s.band!!.toLowerCase() == charString) {
                            filteredList.add(s)
                        }
                    }
                    mShowListFiltered = filteredList
                }
                val filterResults = Filter.FilterResults()
                filterResults.values = mShowListFiltered
                return filterResults
            }
            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Assigns the list again from the results and redraws; performFiltering has
                // already set the same list.
                mShowListFiltered = filterResults.values as ArrayList<Show>
                notifyDataSetChanged()
            }
        }
        return filter
    }
}
