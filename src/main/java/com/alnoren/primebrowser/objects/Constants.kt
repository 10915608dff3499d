/*
 * Gathers the app's shared string keys, action names, storage paths and URL and file-type patterns
 * in a single object. The path values are computed from external storage when the object is first
 * accessed.
 */
package com.alnoren.primebrowser.objects

import android.os.Environment

import java.util.regex.Pattern

object Constants {
    const val DOWNLOADLIST = "download_list"
    const val DOWNLOAD_QUEUE = "downloads_queue"
    const val BOOKMARK = "bookmark"
    const val NO_PASSCODE = "no_passcode"
    const val QUEUE = "queue"
    const val SETTING = "setting"
    const val DOWNLOAD_DETAILS = "download_details"
    const val PATH = "path"
    const val QUEUE_POSITION = "queue_position"
    const val IS_FIRST_RUN: String = "is_first_run"
    const val APP_OPEN_COUNT = "app_open_coint"
    const val LINK_TO_SHOW = "link_to_show"
    const val AD_SETTING = "ad_setting"
    const val HERE_IS_AD = "here_is_ad"
    const val SELECTED_URL = "selected_url"
    const val ACTION_LIST = "action_list"
    /**
     * Action values are upper-case, unlike the lower-case keys above.
     */
    const val ACTION_START_DOWNLOAD = "START_DOWNLOAD"
    const val ACTION_PAUSE_DOWNLOAD = "PAUSE_DOWNLOAD"
    const val ACTION_PLAY_DOWNLOAD = "PLAY_DOWNLOAD"
    const val ACTION_PLAY_PAUSE_DOWNLOAD = "PLAY_PAUSE_DOWNLOAD"
    const val FOLDER_PASSCODE="something_different"
    const val SHARED_PREF = "downloader_in"


    const val UTF8 = "UTF-8"
    /**
     * A %s format specifier.
     */
    const val QUERY_PLACE_HOLDER = "%s"

    const val AUDIO_PATH ="audio_path"

    const val INTRO_PAGE ="intro_page"

    //Tab code
    const val CURRENT_TAB_ID="current_tab_id"

    const val CLEAR_IMAGE="clear_image"
    const val IMAGE_PATH_LIST="image_path_list"
    const val REFRESH_IMAGE="refresh_image"
    const val SEARCH_IMAGE="search_image"
    const val IMAGE_SELECTED_POSITION="image_selected_position"
    const val DOWNLOAD_ID="download_id"
    const val LAST_POSITION="last_position"
    const val LOADING_MESSAGE="loading_message"
    const val SHOW_PRIVATE_FOLDER_MENU="show_private_folder_menu"
    const val DOWNLOAD_QUEUE_POSITION="download_queue_position"
    const val SELECTED_BOOKMARK="selected_bookmark"
    const val BOOKMARKED="bookmarked"

    //long press image constant
    const val LONG_PRESS_ACTION_OPEN_IN_BACKGROUND_TAB = "Open in background tab"
    const val LONG_PRESS_ACTION_OPEN_IN_NEW_TAB = "Open in new tab"
    const val LONG_PRESS_ACTION_COPY_LINK = "Copy link"
    const val LONG_PRESS_DOWNLOAD_IMAGE = "Download image"
    const val LONG_PRESS_ACTION_SHARE = "Share"

    //url specials
    const val URL_ENCODED_SPACE = "%20"

    /**
     * Every path below is built on this one. For example, a storage root of /storage/emulated/0
     * gives a DOWNLOAD_PATH of /storage/emulated/0/DownloaderIn/downloads.
     */
    val APP_ROOT_PATH = Environment.getExternalStorageDirectory().path + "/DownloaderIn"
    val DOWNLOAD_PATH = APP_ROOT_PATH + "/downloads"
    /**
     * The leading dot makes this a hidden folder on Unix-like file systems.
     */
    val PRIVATE_LOCATION = APP_ROOT_PATH+"/.private"
    val AUDIO_DOWNLOAD_LOCATION = APP_ROOT_PATH+"/audios"
    val IMAGE_DOWNLOAD_LOCATION = APP_ROOT_PATH+"/images"

    val ACCEPTED_URI_SCHEMA = Pattern.compile("(?i)((?:http|https|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)")
    /**
     * Matched against file extensions without the dot. m4a, ogg and wma also appear in
     * audioExtension, so a check against both lists finds them in each.
     */
    val videoExtension = arrayOf("mp4", "m4a", "m4v", "f4v", "f4a", "m4b", "m4r", "f4b", "mov", "3gp", "3gp2", "3g2", "3gpp", "3gpp2", "ogg", "oga", "ogv", "ogx", "wmv", "wma", "webm", "flv", "avi", "hdv","mkv","ts","mov")
    val audioExtension = arrayOf("mp3","wma","aac","wac","flac","3ga","aa3","ogg","m4a","ac3","opus")



}
