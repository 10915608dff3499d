/*
 * Tab click and remove callbacks, each given the position and Tabs item.
 */
package com.alnoren.primebrowser.interfaces

import com.alnoren.primebrowser.db.Tabs

interface TabActionListener {
    fun onClick(position: Int, tabs: Tabs)
    fun onRemove(position: Int, tabs: Tabs)
}
