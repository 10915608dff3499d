/*
 * Lists image files by path as rows with a thumbnail, file name and size, and supports a
 * multi-select mode. submitList swaps in a whole new path list and redraws every row. Outside code
 * reads and sets the public fields. isSelectionMode decides on each bind whether a row shows its
 * more button or its checkbox. selectedImageList holds the chosen paths and is changed by row
 * taps, checkbox taps and long presses. Each change to the selection is reported through
 * onSelectionChange, and a long press made outside selection mode is reported through onLongPress.
 */
package com.alnoren.primebrowser.adapters.wastatussaver

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.getReadableSize
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_ss_image.view.*
import java.io.File

class SSImageAdapter(
    private val mContext: Context,
    private val myFilesActionListener: MyFilesActionListener
) :
    RecyclerView.Adapter<SSImageAdapter.SSImageViewHolder>() {

    /**
     * Paths in display order; an index here equals the adapter position passed to the listener.
     */
    private var currentList: MutableList<String> = mutableListOf()
    var selectedImageList = mutableListOf<String>()
    var isSelectionMode = false
    var isAllSelected = false
    /**
     * Stays -1 until a long press made outside selection mode stores that row's position.
     */
    var longPressPosition = -1

    /**
     * The given list is stored as is and all rows are redrawn, since no diff is computed; the
     * annotation silences the lint warning about that.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newList: MutableList<String>) {
        currentList = newList
        notifyDataSetChanged()
    }

    inner class SSImageViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(imagePath: String) {
            val file = File(imagePath)
            Glide.with(view.context).load(file).into(view.imgSSPhoto)
            view.lblImageTitle.text = file.name
            // File.length() returns 0 for a missing file, so a path that was deleted shows a zero
            // size instead of throwing.
            view.lblImageSize.text = file.length().getReadableSize()
            view.imgImageMore.setOnClickListener {
                myFilesActionListener.onMoreClick(adapterPosition, imagePath)
            }

            // The mode is read only here, so after changing isSelectionMode the owner must notify
            // the adapter before rows switch between the more button and the checkbox.
            if (isSelectionMode) {
                view.imgImageMore.beGone()
                view.checkboxSelect.beVisible()
            } else {
                view.imgImageMore.beVisible()
                view.checkboxSelect.beGone()
            }

            // Holders are recycled, so the checkbox follows selectedImageList on every bind; the
            // long press and select-all fill that list too.
            view.checkboxSelect.isChecked = selectedImageList.contains(imagePath)

            // Outside selection mode, a tap passes the path and an empty list to onClick. In
            // selection mode, the tap flips the checkbox by hand and copies its new state into
            // selectedImageList.
            view.setOnClickListener {
                if (!isSelectionMode) {
                    myFilesActionListener.onClick(file.path, mutableListOf(), adapterPosition)
                } else {
                    view.checkboxSelect.isChecked = !view.checkboxSelect.isChecked
                    if (view.checkboxSelect.isChecked)
                        selectedImageList.add(imagePath)
                    else
                        selectedImageList.remove(imagePath)
                    myFilesActionListener.onSelectionChange()
                }
            }

            // Acts only outside selection mode: it stores the position and adds the path as the
            // first pick, but it does not change isSelectionMode. Returning true consumes the
            // event, so no normal click follows.
            view.setOnLongClickListener {
                if (!isSelectionMode) {
                    longPressPosition = adapterPosition
                    selectedImageList.add(imagePath)
                    myFilesActionListener.onLongPress()
                }
                return@setOnLongClickListener true
            }

            // The checkbox has already toggled itself by the time this runs, so isChecked holds
            // the new state to copy into the list.
            view.checkboxSelect.setOnClickListener {
                if (view.checkboxSelect.isChecked)
                    selectedImageList.add(imagePath)
                else
                    selectedImageList.remove(imagePath)
                myFilesActionListener.onSelectionChange()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SSImageViewHolder {
        return SSImageViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.item_ss_image,
                null,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: SSImageViewHolder, position: Int) {
        holder.bind(currentList[position])
    }

    override fun getItemCount(): Int = currentList.size
}
