/*
 * Callbacks passing the selected or removed Tabs item, without a position.
 */
package com.alnoren.primebrowser.interfaces

import com.alnoren.primebrowser.db.Tabs

interface TabActivityToMainListener {
    fun onSelect(tabs: Tabs)
    fun onRemove(tabs: Tabs)
}
