/*
 * Collects entries of Glide's photo cache directory whose last-modified time passes an age
 * threshold, and sums the byte sizes of such entries. The three collectors run the same scan and
 * differ only in the CalendarUtils check they apply (7 days, 1 month or 3 months). Any list they
 * return can be handed to calculateTotalSize to get a total in bytes.
 */
package com.zenvevo.mobile.util

import android.content.Context
import com.zenvevo.AVTMobile.utils.CalendarUtils
import com.bumptech.glide.Glide
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

internal object CacheUtils {
    /**
     * Turns each entry's last-modified milliseconds into a Calendar and keeps it when
     * CalendarUtils.olderThanDays reports it older than 7 days. Only direct children are listed,
     * not nested contents.
     */
    fun getOlderThanWeekFiles(context: Context): List<File> {
        val fileList: MutableList<File> = ArrayList()
        val cacheDir = Glide.getPhotoCacheDir(context)
        // A null cache directory, or a null listing when the path is unreadable or not a
        // directory, yields an empty list rather than an error.
        if (cacheDir != null) {
            val filesArray = cacheDir.listFiles()
            if (filesArray != null) {
                for (file in filesArray) {
                    val lastModified = Date(file.lastModified())
                    val fileDate = Calendar.getInstance()
                    fileDate.time = lastModified
                    if (CalendarUtils.olderThanDays(fileDate, 7)) {
                        fileList.add(file)
                    }
                }
            }
        }
        return fileList
    }

    fun getOlderThanMonthFiles(context: Context): List<File> {
        val fileList: MutableList<File> = ArrayList()
        val cacheDir = Glide.getPhotoCacheDir(context)
        if (cacheDir != null) {
            val filesArray = cacheDir.listFiles()
            if (filesArray != null) {
                for (file in filesArray) {
                    val lastModified = Date(file.lastModified())
                    val fileDate = Calendar.getInstance()
                    fileDate.time = lastModified
                    // Same scan as the weekly version, but the cut-off is one month via
                    // olderThanMonths.
                    if (CalendarUtils.olderThanMonths(fileDate, 1)) {
                        fileList.add(file)
                    }
                }
            }
        }
        return fileList
    }

    fun getOlderThan3MonthFiles(context: Context): List<File> {
        val fileList: MutableList<File> = ArrayList()
        val cacheDir = Glide.getPhotoCacheDir(context)
        if (cacheDir != null) {
            val filesArray = cacheDir.listFiles()
            if (filesArray != null) {
                for (file in filesArray) {
                    val lastModified = Date(file.lastModified())
                    val fileDate = Calendar.getInstance()
                    fileDate.time = lastModified
                    // Three-month cut-off, so this list is normally a subset of the one-month
                    // list.
                    if (CalendarUtils.olderThanMonths(fileDate, 3)) {
                        fileList.add(file)
                    }
                }
            }
        }
        return fileList
    }

    /**
     * Adds File.length() of each entry; an empty list gives 0, and files of 100 and 250 bytes give
     * 350.
     */
    fun calculateTotalSize(files: List<File>): Long {
        var totalSize: Long = 0
        for (file in files) {
            totalSize += file.length()
        }
        return totalSize
    }
}
