package com.garvaria.android.resureminder

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start: creates and shows MainActivity as the phone does, then prints the rows it shows.
 * Its name keeps it out of the default test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shownRows(activity).forEach(::println)
    }
}

/** The first view of the given type in this view's tree. */
fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this) else
    (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** The row holders that the list shows, once the loopers (the filter's too) have run what they were handed. */
fun shownHolders(activity: Activity): List<BandsAdapter.ViewHolder> {
    ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    val list = activity.window.decorView.find(RecyclerView::class.java)!!
    return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as BandsAdapter.ViewHolder }
}

/** The name of the drawable that this view shows. */
fun ImageView.drawableName(): String = resources.getResourceEntryName(shadowOf(drawable).createdFromResId)

/** Each row as image | band | date | time | stage | the button's icon, which tells its state. */
fun shownRows(activity: Activity): List<String> = shownHolders(activity).map {
    "${it.mIconView.drawableName()} | ${it.mNameView.text} | ${it.mDateView.text} | ${it.mTimeView.text} | " +
            "${it.mStageView.text} | ${it.mAddAlarmView.drawableName()}"
}
