package com.garvaria.android.resureminder

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SearchView

import com.garvaria.android.resureminder.containers.Show
import com.garvaria.android.resureminder.utils.DataUtils
import com.garvaria.android.resureminder.utils.JsonUtils

import io.paperdb.Paper

/**
 * Lists the shows kept in Paper under "shows", with a search field above the list. On the first
 * start the programme is read from the asset shows.json.
 */
class BandsFragment : Fragment() {

    private val mShows: MutableList<Show> = ArrayList()
    private var mListener: OnListFragmentInteractionListener? = null
    private lateinit var mAdapter: BandsAdapter
    private lateinit var mSearch: SearchView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = context as? OnListFragmentInteractionListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        // Loaded before any view can notify the adapter, as each notification writes the list.
        // On the first start the programme comes from shows.json; later starts read Paper.
        val stored: MutableList<Show>? = Paper.book().read("shows")
        mShows.addAll(stored ?: JsonUtils.getShowArrayDataFromJson(DataUtils.getInitialData(ctx)).asList())
        if (stored == null) Paper.book().write("shows", mShows)
        // The same list is the full and the filtered one until a query is made.
        mAdapter = BandsAdapter(mShows, mListener, mShows)
        // Each set or cancelled reminder ends in notifyDataSetChanged: Paper keeps it for the
        // receivers.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                Paper.book().write("shows", mShows)
            }
        })

        mSearch = SearchView(ctx)
        mSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) = false
            override fun onQueryTextChange(newText: String): Boolean {
                mAdapter.filter.filter(newText)
                return true
            }
        })
        val list = RecyclerView(ctx)
        list.layoutManager = LinearLayoutManager(ctx)
        list.adapter = mAdapter

        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(mSearch)
        layout.addView(list)
        return layout
    }

    override fun onResume() {
        super.onResume()
        // A reminder may have fired, or the device rebooted, while the list was away.
        mAdapter.update(Paper.book().read<MutableList<Show>>("shows")!!)
        // A query's rows still hold the shows from before; they are filtered again from these.
        mAdapter.filter.filter(mSearch.query)
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Show?)
    }
}
