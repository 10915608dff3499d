/*
 * Lists the resolutions of one download in a RecyclerView, one row per entry of resolutionList.
 * ResolutionViewHolder highlights the row whose position equals selectedResolution, labels it from
 * storagePath and the entry's width, and shows its size. When an entry has no size, a background
 * thread reads the content length from its network path and posts the text to the main thread. Row
 * clicks reach onRecyclerItemClick as positions; the adapter never changes selectedResolution
 * itself.
 */
package com.alnoren.primebrowser.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.beInvisible
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.getReadableSize
import com.alnoren.primebrowser.interfaces.OnItemClickListener
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import kotlin.io.extension
import kotlinx.android.synthetic.main.item_resolution.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ResolutionAdapter(private val mContext : Context, private val resolutionList : List<DownloadDetails.ResolutionList>, val onRecyclerItemClick : OnItemClickListener,private var storagePath : String, var selectedResolution : Int) :
    RecyclerView.Adapter<ResolutionAdapter.ResolutionViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResolutionViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_resolution,null,false)
        return ResolutionViewHolder(view)
    }


    override fun onBindViewHolder(holder: ResolutionViewHolder, position: Int) {
        val item = resolutionList[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return resolutionList.size
    }

    inner class ResolutionViewHolder(private val view : View) : RecyclerView.ViewHolder(view)
    {
        private lateinit var resolution : DownloadDetails.ResolutionList
        fun bind(resolution : DownloadDetails.ResolutionList)
        {
            this.resolution = resolution
            // selectedResolution is a list position, so with a value of 1 only the second row gets
            // the check mark and colorPrimary text.
            if(adapterPosition == selectedResolution)
            {
                view.imgChecked.beVisible()
                view.lblResolution.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary))
                view.lblSize.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary))

            }
            else
            {
                view.imgChecked.beInvisible()
                view.lblResolution.setTextColor(Color.BLACK)
                view.lblSize.setTextColor(Color.BLACK)
            }
            view.lblResolution.text = getTitle()
            view.setOnClickListener {
                // The position is read when the click happens, not captured at bind time.
                onRecyclerItemClick.onClick(adapterPosition)
            }
            if(resolution.size == null)
            {
                // Fetch the remote file size off the main thread
                thread(start = true) {
                    try {
                        val url = URL(resolution.networkPath)
                        val connection = url.openConnection()
                        // URLConnection reports -1 here when the server sends no Content-Length;
                        // any failure to build the URL or connect falls to the catch below.
                        val fileLength = connection.contentLength

                        GlobalScope.launch(Dispatchers.Main) {
                            fileLength?.let {
                                // A missing or zero length is shown as the readable form of 5 *
                                // 1024 * 1024 bytes.
                                if(it <= 0)
                                {
                                    view.lblSize.text = (5 * 1024 * 1024).getReadableSize()
                                }
                                else
                                {
                                    view.lblSize.text = it.getReadableSize()
                                }
                            } ?: run {
                                view.lblSize.text = "Undefined"
                            }
                        }
                    } catch (e : Exception)
                    {
                        // View text is only changed on the main thread, so the fallback is posted
                        // there too.
                        GlobalScope.launch(Dispatchers.Main) {
                            view.lblSize.text = "Undefined"
                        }
                    }
                }
            }
            else{
                // A known size is formatted directly, with no network access.
                view.lblSize.text = resolution.size?.getReadableSize()
            }

        }

        /**
         * Builds the row label from the download's file extension: if it contains mp4, the width
         * plus P, so width 720 gives "720P" and no width gives "Medium"; otherwise the extension
         * itself, such as "webm", or "Medium" when there is none.
         */
        private fun getTitle() : String
        {
            val file = File(storagePath)
            return if(file.extension.contains("mp4"))
            {
                resolution.width?.let {
                    "${it}P"
                } ?: kotlin.run {
                   "Medium"
                }

            }
            else
            {
                if(file.extension.isNullOrEmpty())
                    "Medium"
                else
                    file.extension
            }
        }
    }
}
