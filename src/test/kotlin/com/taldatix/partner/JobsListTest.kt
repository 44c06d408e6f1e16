/*
 * Checks the partner's jobs list: how many bookings each tab shows, where tapping a row leads, and
 * how the list follows status changes made on Stub.server. Each test launches PartnerJobsActivity,
 * optionally with a starting tab index, switches tabs by clicking tab views and reads row counts
 * from the adapter.
 */
package com.taldatix.partner

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.taldatix.partner.ui.JobTasksActivity
import com.taldatix.partner.ui.PartnerJobDetailActivity
import com.taldatix.partner.ui.PartnerJobsActivity
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsListTest {
    @Before fun setUp() { fresh(); grantAll(); loginSeeded() }

    private val PartnerJobsActivity.rv get() = findViewById<RecyclerView>(R.id.rvJobs)
    private val PartnerJobsActivity.shown get() = rv.adapter!!.itemCount
    private fun PartnerJobsActivity.tab(i: Int) = findViewById<TabLayout>(R.id.tabJobs).getTabAt(i)!!.view.performClick()

    /**
     * A null index sends no extra, so the screen opens on its own default tab.
     */
    private fun open(tabIndex: Int? = null): PartnerJobsActivity {
        val i = Intent(app, PartnerJobsActivity::class.java)
        tabIndex?.let { i.putExtra("EXTRA_OPEN_TAB_INDEX", it) }
        return launch<PartnerJobsActivity>(i).get()
    }

    @Test
    fun tabsFilterPollAndOpenJobs() {
        val jobs = open()
        // The first tab shows three jobs. Its row 0 is booking 108, which opens the detail screen,
        // whose extras use lower-case keys.
        waitUntil { jobs.shown == 3 }
        assertTrue(jobs.rv.row(0).texts().contains("Neha Gupta"))
        jobs.rv.row(0).performClick()
        val detail = jobs.nextStarted()!!
        assertEquals(PartnerJobDetailActivity::class.java.name, detail.component?.className)
        assertEquals(108, detail.getIntExtra("extra_booking_id", 0))
        assertEquals("BK108", detail.getStringExtra("extra_booking_code"))

        jobs.tab(1)
        assertEquals(2, jobs.shown)
        // On tab 1 the second row, booking 103, opens the task screen. The schedule is passed as
        // today's date followed by 13:00.
        jobs.rv.row(1).performClick()
        val tasks = jobs.nextStarted()!!
        assertEquals(JobTasksActivity::class.java.name, tasks.component?.className)
        assertEquals(103, tasks.getIntExtra("EXTRA_BOOKING_ID", 0))
        assertEquals("${LocalDate.now()} 13:00", tasks.getStringExtra("EXTRA_SCHEDULE"))
        jobs.tab(2); assertEquals(2, jobs.shown)
        jobs.tab(3); assertEquals(1, jobs.shown)

        // The status changes only on the server. Within the 300 wait the count should stay at 1,
        // and only after the main looper is idled for five seconds does tab 3 pick up 101 as well.
        Stub.server.bookings[101]!!.status = "cancelled"
        runCatching { waitUntil(300) { jobs.shown == 2 } }
        assertEquals(1, jobs.shown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { jobs.shown == 2 }
    }

    @Test
    fun statusWordsPickTabAndScreen() {
        val b = Stub.server.bookings
        // Statuses with a leading space and capital, ongoing, and the one-l spelling Canceled; the
        // counts below expect each to be sorted like its usual form.
        b[101]!!.status = " Started"; b[102]!!.status = "ongoing"; b[108]!!.status = "Canceled"
        // Index 9 is past the last tab, yet the screen opens on a tab listing two jobs, matching
        // tab 3 once 108 is Canceled.
        val cancelled = open(9)
        waitUntil { cancelled.shown == 2 }
        cancelled.tab(0)
        assertEquals(0, cancelled.shown)
        cancelled.tab(1)
        // Tab 1 grows from two jobs to four as 101 and 102 join it, and its fourth row, 101, opens
        // the task screen.
        assertEquals(4, cancelled.shown)
        cancelled.rv.row(3).performClick()
        val tasks = cancelled.nextStarted()!!
        assertEquals(JobTasksActivity::class.java.name, tasks.component?.className)
        assertEquals(101, tasks.getIntExtra("EXTRA_BOOKING_ID", 0))

        // Tab 2 lists two bookings; its first, 107, opens the detail screen.
        val history = open(2)
        waitUntil { history.shown == 2 }
        history.rv.row(0).performClick()
        assertEquals(107, history.nextStarted()!!.getIntExtra("extra_booking_id", 0))
    }
}
