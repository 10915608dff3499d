/*
 * Maps every element of a JSONArray to a list, in index order.
 */
package com.alnoren.primebrowser.extenstions

import org.json.JSONArray
import org.json.JSONException

@Throws(JSONException::class)
fun <T> JSONArray.map(map: (item: Any) -> T): List<T> =
    (0 until length()).map {
        // An empty array yields an empty list, and mapper exceptions propagate.
        map(get(it))
    }
