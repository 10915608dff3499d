// Stand-in for the file picker library's FilePickerManager: holds the current config and the chosen path.
package me.rosuh.filepicker.config

import android.app.Activity

object FilePickerManager {
    internal var config: FilePickerConfig? = null
    internal var dataList: List<String> = emptyList()

    fun from(activity: Activity): FilePickerConfig {
        val newConfig = FilePickerConfig(activity)
        config = newConfig
        return newConfig
    }

    fun obtainData(): List<String> = dataList
}
