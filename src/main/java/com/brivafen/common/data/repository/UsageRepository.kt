/*
 * Builds a per-app ranking of foreground minutes for one calendar day from this device's
 * UsageStatsManager, in the same AppRankingItem shape the server uses. The query runs on
 * Dispatchers.IO; a missing service or a missing usage-access grant gives an empty list rather
 * than an error.
 */
package com.brivafen.common.data.repository

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import com.brivafen.common.data.remote.dto.AppRankingItem
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** This device's own app usage, read from UsageStatsManager. */
class UsageRepository(private val context: Context) {

    /** Minutes per app on [day] (yyyy-MM-dd, device time zone), most used first. */
    suspend fun localRanking(day: String): List<AppRankingItem> = withContext(Dispatchers.IO) {
        val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return@withContext emptyList()
        val zone = ZoneId.systemDefault()
        // Only ISO yyyy-MM-dd parses; any other text throws, and nothing in this method catches
        // it.
        val date = LocalDate.parse(day)
        val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
        // The end is the next day's start, so a day with a clock change spans its real 23 or 25
        // hours.
        val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Without the usage-access grant the list is empty or the call throws; both mean "nothing".
        val stats = try {
            manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end).orEmpty()
        } catch (e: SecurityException) {
            emptyList()
        }
        val pm = context.packageManager
        // Entries for the same package are summed, then truncated to whole minutes: 89,999 ms
        // gives 1, and anything under 60,000 ms gives 0 and is filtered out.
        stats.groupBy { it.packageName }
            .map { (pkg, list) -> pkg to (list.sumOf { it.totalTimeInForeground } / 60_000L).toInt() }
            .filter { (_, minutes) -> minutes > 0 }
            .map { (pkg, minutes) -> AppRankingItem(packageName = pkg, name = labelOf(pm, pkg), minutes = minutes) }
            .sortedByDescending { it.minutes }
    }

    private fun labelOf(pm: PackageManager, pkg: String): String =
        runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
}
