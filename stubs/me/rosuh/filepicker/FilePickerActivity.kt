// Stand-in for the file picker library's picker screen: lists the root folder's entries through
// the filter; tapping one returns its path with RESULT_OK.
package me.rosuh.filepicker

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File
import me.rosuh.filepicker.bean.FileItemBeanImpl
import me.rosuh.filepicker.config.FilePickerManager

class FilePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val config = FilePickerManager.config
        if (config != null && config.themeId != 0) setTheme(config.themeId)
        super.onCreate(savedInstanceState)

        val root = config?.rootPath ?: Environment.getExternalStorageDirectory().absolutePath
        title = root
        val entries = ArrayList<FileItemBeanImpl>()
        File(root).listFiles()?.sortedBy { it.name.lowercase() }?.forEach {
            entries.add(FileItemBeanImpl(it.name, it.absolutePath, it.isDirectory))
        }
        val items = config?.fileFilter?.doFilter(entries) ?: entries

        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { it.fileName })
        // A tap on a folder returns that folder instead of opening it as the library's picker
        // does, so nothing below root can be chosen.
        listView.setOnItemClickListener { _, _, position, _ ->
            FilePickerManager.dataList = listOf(items[position].filePath)
            setResult(RESULT_OK)
            finish()
        }
        setContentView(listView)
    }
}
