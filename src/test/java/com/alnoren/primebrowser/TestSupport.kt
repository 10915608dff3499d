/*
 * Provides helpers for the Robolectric tests: waiting on the main looper, checking share intents,
 * reading LiveData and resetting process-wide state. waitFor underlies follow, awaitValue and
 * awaitDone. resetDataLayer runs after each test, and TestBackend holds one server for the whole
 * JVM, which tests start, stop, rewrite and restore.
 */
package com.alnoren.primebrowser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import backend.BackendServer
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.AppDatabase
import com.alnoren.primebrowser.db.BookmarkRepo
import com.alnoren.primebrowser.db.DownloadsRepo
import com.alnoren.primebrowser.db.HistoryRepo
import com.alnoren.primebrowser.db.PrivateFolderRepo
import com.alnoren.primebrowser.db.TabsRepo
import com.alnoren.primebrowser.helpers.AdBlockerHelper
import com.alnoren.primebrowser.helpers.DownloadHelper
import com.alnoren.primebrowser.helpers.searchSuggestionHelper.SearchSuggestionHelper
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Runs the main looper until done() holds; fails after 10 s. */
fun waitFor(what: String, done: () -> Boolean) {
    // The deadline is wall-clock time. idle() runs only tasks already due on the looper's clock,
    // so delayed posts need idleFor, as in follow.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // done() is checked before the deadline, so a condition that turns true on the final round
        // still passes. The sleep gives IO threads and the backend server time to post results.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/**
 * A share as the app picked receives it: migrated as the platform does when the chooser starts, it
 * must carry the file's content uri in its ClipData with a read grant.
 */
fun Intent.assertShares(path: String) {
    val app = RuntimeEnvironment.getApplication()
    migrateExtraStreamToClipData(app)
    // Only the read-grant bit is tested; other flags may be set as well.
    assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertEquals(FileProvider.getUriForFile(app, "com.alnoren.primebrowser.fileprovider", File(path)), clipData!!.getItemAt(0).uri)
}

/** The intent inside the chooser that [this] started last. */
fun Activity.sharedChooser(): Intent = shadowOf(this).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

/** Observes forever until the LiveData holds a value that passes until(). */
fun <T> LiveData<T>.awaitValue(until: (T) -> Boolean = { true }): T {
    // A null latest means no value yet, so a LiveData that holds null never satisfies the wait.
    var latest: T? = null
    val observer = Observer<T> { latest = it }
    // observeForever needs no lifecycle owner. The finally removes the observer even on timeout,
    // so it cannot keep receiving values in later tests.
    observeForever(observer)
    try {
        waitFor("a LiveData value") { latest.let { it != null && until(it) } }
        return latest!!
    } finally {
        removeObserver(observer)
    }
}

/** A view model call returns a Job that resumes on the main looper. */
fun Job.awaitDone() = waitFor("a view model job") { isCompleted }

/**
 * AppDatabase, the repos and the helpers are process-wide singletons, but Robolectric gives every
 * test a new application and data directory: close the database and forget them all after each test.
 */
fun resetDataLayer() {
    val dbField = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (dbField.get(null) as AppDatabase?)?.let { db ->
        // A new database file adds its "Homepage" tab from a GlobalScope coroutine; let it land
        // (a page commit may have renamed it since).
        db.tabsDao().getAllTabs().awaitValue { tabs -> tabs.isNotEmpty() }
        db.close()
    }
    listOf(AppDatabase::class.java, TabsRepo::class.java, HistoryRepo::class.java, BookmarkRepo::class.java,
        DownloadsRepo::class.java, PrivateFolderRepo::class.java, AdManger::class.java, AdBlockerHelper::class.java,
        DownloadHelper::class.java, SearchSuggestionHelper::class.java).forEach {
        // Each listed class must have a static field named "instance", or getDeclaredField throws
        // and the teardown fails. Setting it to null makes the next access build a fresh instance
        // for the new application.
        it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * One backend stand-in for the whole test JVM: NetworkData.BASE_URL and the Retrofit client are
 * read once per process. Its data folder is a copy of stubs/backend-data (or of the folder that the
 * system property backend.data names) that a test may rewrite (and should put back: [restore]).
 */
object TestBackend {
    /**
     * A relative path here is resolved against the working directory.
     */
    private val source = File(System.getProperty("backend.data", "stubs/backend-data"))
    /**
     * Only top-level entries are copied. File.copyTo on a directory creates it empty, so nested
     * files do not come across.
     */
    val dataDir: File = Files.createTempDirectory("backend-data").toFile().also { dir ->
        source.listFiles()!!.forEach { it.copyTo(File(dir, it.name)) }
    }
    /**
     * Port 0 lets the OS choose a free port. The system property holding the base URL is set once,
     * when TestBackend is first used.
     */
    private var server: BackendServer? = BackendServer(dataDir.toPath(), 0).also {
        it.start()
        System.setProperty("primebrowser.backend", it.baseUrl())
    }

    /** Makes sure the server runs and BASE_URL will point at it. */
    fun start() {
        // Reuses the first server's port, so the base URL the app read earlier stays valid after a
        // stop.
        if (server == null) server = BackendServer(dataDir.toPath(), port).also { it.start() }
    }

    /**
     * Read during object initialisation right after the first server starts, so it always holds
     * that first port.
     */
    private val port = server!!.port

    /** Stops the server (the app then finds no backend); [start] brings it back on the same port. */
    fun stop() {
        server?.stop()
        server = null
    }

    fun write(name: String, json: String) = File(dataDir, name).writeText(json)

    /**
     * Overwrites each data file with its source copy; files created only through write stay.
     */
    fun restore() = source.listFiles()!!.forEach { it.copyTo(File(dataDir, it.name), true) }
}
