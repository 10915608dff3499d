/*
 * One callback carrying the clicked item's position.
 */
package com.alnoren.primebrowser.interfaces

interface OnItemClickListener {
    fun onClick(position:Int)

}
