package com.garvaria.android.resureminder.utils

import android.content.Context

import java.util.Scanner

object DataUtils {
    fun getInitialData(ctx: Context): String {
        val input = ctx.assets.open("shows.json")
        // "\\A" as delimiter makes next() return the whole stream
        val s = Scanner(input).useDelimiter("\\A")
        // An empty asset gives no token, so an empty string is returned. Closing the scanner
        // closes the asset's stream.
        return s.use { if (s.hasNext()) s.next() else "" }
    }
}
