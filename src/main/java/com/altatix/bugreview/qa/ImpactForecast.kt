package com.altatix.bugreview.qa

/** What a change may reach, read from the folder's index. This build has no forecast. */
object ImpactForecast {

    /** The forecast items: their text for the prompt and their ids. */
    interface Forecast {
        fun text(): String

        fun ids(): List<String>
    }
}
