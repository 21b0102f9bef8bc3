/*
 * Turns a JSON array of show objects into an array of Show, in the same order. Each day/month date
 * gets a fixed year before start and end times are parsed into timestamps. A time before 05:00 is
 * moved one day ahead, and the stored date keeps only day and month.
 */
package com.garvaria.android.resureminder.utils

import android.text.format.DateUtils

import com.garvaria.android.resureminder.containers.Show

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray

object JsonUtils {
    fun getShowArrayDataFromJson(showsJsonStr: String?): Array<Show> {
        val showsJsonArray = JSONArray(
            showsJsonStr
        )

        val shows = Array(showsJsonArray.length()) { Show() }

        val dateParser = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        for (i in 0 until showsJsonArray.length()) {
            val showObj = showsJsonArray.getJSONObject(i)
            val date = showObj.getString("date") + "/2019"

            val startingTimeStr = showObj.getString("starting_time")
            val startingTime = dateParser.parse("$date $startingTimeStr")
            val st = Timestamp(startingTime!!.time)
            // The hour comes from the first two characters, so times must be zero-padded as HH:mm.
            val hour = Integer.parseInt(startingTimeStr.substring(0, 2))

            // Times before 05:00 belong to the night after the listed date
            if (hour < 5) {
                st.time = st.time + DateUtils.DAY_IN_MILLIS
            }

            val endTimeStr = showObj.getString("end_time")
            val endTime = dateParser.parse("$date $endTimeStr")
            val et = Timestamp(endTime!!.time)
            val etHour = Integer.parseInt(endTimeStr.substring(0, 2))

            // End times follow the same rule, so a show from 23:30 to 01:00 ends on the day after
            // its start.
            if (etHour < 5) {
                et.time = et.time + DateUtils.DAY_IN_MILLIS
            }

            val id = showObj.getInt("id")
            val band = showObj.getString("band")
            val stage = showObj.getString("stage")

            shows[i] = Show(
                id,
                band,
                date.dropLast(5),
                st,
                et,
                stage,
                false
            )
        }

        return shows
    }
}
