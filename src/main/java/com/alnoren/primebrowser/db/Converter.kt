/*
 * Lets Room store a List<String> as one JSON text value and read it back, using Gson.
 */
package com.alnoren.primebrowser.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converter {

    @TypeConverter
    fun stringListToString(stringList:List<String>):String{
        return Gson().toJson(stringList)
    }

    @TypeConverter
    fun stringToStringList(string: String):List<String>{
        // TypeToken keeps the List<String> element type, which erasure would otherwise hide from
        // Gson.
        val type = object : TypeToken<List<String>>() {}.type
        return Gson().fromJson(string,type)
    }
}
