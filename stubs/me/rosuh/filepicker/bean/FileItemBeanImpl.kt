// Stand-in for the file picker library's FileItemBeanImpl: one entry of the listed folder.
package me.rosuh.filepicker.bean

class FileItemBeanImpl(val fileName: String, val filePath: String, val isDir: Boolean)
