package com.alnoren.primebrowser.application

import android.annotation.SuppressLint
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.isOreoPlus
import com.alnoren.primebrowser.helpers.AdBlockerHelper
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.ui.activities.MainActivity
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Set up once per process, before any activity, service or receiver of the app is created.
 */
class DownloaderIn: Application() {




    /* Application Class is like App base , will be called first when app starts */
    private var userAgent: String? = null
    lateinit var sharedPrefHelper: SharedPrefHelper
    lateinit var appUpdateManager: AppUpdateManager

    companion object {
        const val RC_App_Update = 4363
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: DownloaderIn
        private const val NOTIFICATION_CHANNEL_NEW = "quick_open_channel"
        private const val NOTIFICATION_ID_NEW = 76

    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first so that anything later in onCreate that reads instance already sees it.
        DownloaderIn.instance = this
        userAgent = Util.getUserAgent(this, "DownloaderIn")
        sharedPrefHelper = SharedPrefHelper(this) // We can directly call this object to get shared preference

        appUpdateManager = AppUpdateManagerFactory.create(this)
        /* Initialize the Mobile Ads SDK */
        MobileAds.initialize(this)
        AdBlockerHelper.getInstance(this).initialize()

        createAppPath() // to create default folders in our internal storage to save downloaded file
        setUpClipboardService()


    }

    override fun onLowMemory() {
        super.onLowMemory()
    }


    @SuppressLint("ServiceCast")
    private fun setUpClipboardService() {
        /* If Any url copied get that and show quick open notification */
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.addPrimaryClipChangedListener(object : ClipboardManager.OnPrimaryClipChangedListener {
            override fun onPrimaryClipChanged() {

                if (clipboardManager.hasPrimaryClip()) {

                    val primaryClip = clipboardManager.primaryClip
                    var item: ClipData.Item? = null
                    if (primaryClip != null) {
                        // Only the first item is checked; any further items in a multi-item clip
                        // are ignored.
                        item = primaryClip.getItemAt(0)
                    }
                    // copy will be phrases,pictures,html data.

                    if (item != null) {
                        if (item.text != null) {
                            if (item.text!!.startsWith("https://") || item.text!!.startsWith("http://")) {

                                showQuickOpenNotification(item.text.toString())
                            }
                        }
                    }

                }

            }
        })
    }


    private fun showQuickOpenNotification(quickopenLink: String) {
        // Creating a channel whose id already exists does not recreate it, so the importance set
        // there sticks after the first call.
        createQuickOpenChannel()
        val contentIntent: PendingIntent
        val mainIntent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the existing task, so MainActivity starts fresh with the
        // link extra.
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        mainIntent.putExtra("link_to_show", quickopenLink)

        // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
        // its extra, so tapping opens the newest copied link.
        contentIntent = PendingIntent.getActivity(this, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_NEW)
        notificationBuilder.setSmallIcon(R.drawable.ic_link_copied)
        notificationBuilder.setOngoing(false)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentTitle("Quick open")
        notificationBuilder.setContentText(quickopenLink)
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(quickopenLink))
        // Read only below Oreo; from Oreo on, the channel importance decides how the notification
        // is shown.
        notificationBuilder.priority = NotificationCompat.PRIORITY_MAX
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND)
        notificationBuilder.setContentIntent(contentIntent)
        val notification: Notification = notificationBuilder.build()
        val mNotificationManager = NotificationManagerCompat.from(this)
        // A fixed id means each new quick-open notification replaces the previous one instead of
        // stacking.
        mNotificationManager.notify(NOTIFICATION_ID_NEW, notification)
    }

    private fun createQuickOpenChannel() {
        // Notification channels exist only from API 26.
        if (isOreoPlus()) {
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_NEW, "Quick open new channel", NotificationManager.IMPORTANCE_HIGH)
            mChannel.enableLights(false)
            mChannel.enableVibration(false)
            mChannel.setShowBadge(true)
            getNotificationManager().createNotificationChannel(mChannel)
        }
    }

    private fun getNotificationManager(): NotificationManager
    {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }


    private fun getCompleteReadabletime(): String {
        val timeFormat = "hh:mm a"
        val sdf = SimpleDateFormat(timeFormat, Locale.getDefault())
        val c = Calendar.getInstance()
        return sdf.format(c.time)
    }

    /**
     * mkdirs also creates missing parent folders; folders that already exist are left untouched.
     */
    private fun createAppPath() {
        /* To create the default download dir and other dirs */
        File(Constants.DOWNLOAD_PATH).run {
            // if it does not exist
            if (!exists()) mkdirs() // mkdirs creates all directories for which it is pointed
        }

        File(Constants.PRIVATE_LOCATION).run {
            // if it does not exist
            if (!exists()) mkdirs() // mkdirs creates all directories for which it is pointed
        }

        File(Constants.AUDIO_DOWNLOAD_LOCATION).run {
            // if it does not exist
            if (!exists()) mkdirs() // mkdirs creates all directories for which it is pointed
        }

        File(Constants.IMAGE_DOWNLOAD_LOCATION).run {
            // if it does not exist
            if (!exists()) mkdirs() // mkdirs creates all directories for which it is pointed
        }
    }


}
