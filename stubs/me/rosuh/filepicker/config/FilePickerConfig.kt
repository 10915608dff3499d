// Stand-in for the file picker library's config: only the settings the app makes.
package me.rosuh.filepicker.config

import android.app.Activity
import android.content.Intent
import me.rosuh.filepicker.FilePickerActivity

class FilePickerConfig(private val activity: Activity) {
    internal var rootPath: String? = null
    internal var fileFilter: AbstractFileFilter? = null
    internal var themeId: Int = 0

    // The picker always takes a single choice, and directories can always be chosen.
    fun enableSingleChoice(): FilePickerConfig = this
    fun skipDirWhenSelect(skip: Boolean): FilePickerConfig = this

    fun filter(fileFilter: AbstractFileFilter): FilePickerConfig = apply { this.fileFilter = fileFilter }
    fun setCustomRootPath(path: String): FilePickerConfig = apply { rootPath = path }
    fun setTheme(themeId: Int): FilePickerConfig = apply { this.themeId = themeId }

    fun forResult(requestCode: Int) {
        FilePickerManager.dataList = emptyList()
        activity.startActivityForResult(Intent(activity, FilePickerActivity::class.java), requestCode)
    }
}
