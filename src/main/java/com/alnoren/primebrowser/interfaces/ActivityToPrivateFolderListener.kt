/*
 * Four no-argument callbacks: unlock, select all, unselect all and delete.
 */
package com.alnoren.primebrowser.interfaces

interface ActivityToPrivateFolderListener {
    fun unlock()
    fun selectAll()
    fun unSelectAll()
    fun delete()
}
