/*
 * Shows three cache-clearing choices, computes each choice's file list and formatted total size on
 * a background coroutine, then lets the user pick one row and delete that row's files. onCreate
 * builds the adapter rows before prepareFilesAndUpdateScreen starts, because that coroutine finds
 * rows by option in the adapter's items. The delete handler joins the same job, so deletion never
 * reads partly filled lists. Row selection arrives through the adapter's click callback.
 */
package com.zenvevo.mobile.clearCache

import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zenvevo.AVTMobile.R
import com.zenvevo.AVTMobile.activities.BaseActivity
import com.zenvevo.mobile.util.CacheUtils
import kotlinx.android.synthetic.main.activity_clear_cache.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClearCacheActivity : BaseActivity(), ClearCacheAdapter.OnItemClickListener {

  private lateinit var optionsAdapter: ClearCacheAdapter
  /**
   * Assigned in onCreate before any click can arrive. The delete handler joins this job, so it
   * waits until the file lists and sizes are set.
   */
  private lateinit var prepareFiles: Job

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_clear_cache)

    configureToolbar(R.id.clear_cache_toolbar, R.mipmap.toolbar_close)
    setTitle(R.string.clear_cache)

    setupRecyclerView()
    setOnClickListeners()
    prepareFilesAndUpdateScreen()
  }

  private fun setupRecyclerView() {
    options.setHasFixedSize(true)
    optionsAdapter = ClearCacheAdapter(this)
    // This order fixes the positions that selectedPosition refers to. getOptionByType throws
    // unless each option used later has a row here.
    optionsAdapter.items.addAll(
      listOf(
        ClearCacheItem(ClearCacheItem.ClearCacheOption.OLDER_THAN_WEEK),
        ClearCacheItem(ClearCacheItem.ClearCacheOption.OLDER_THAN_MONTH),
        ClearCacheItem(ClearCacheItem.ClearCacheOption.OLDER_THAN_3_MONTH)
      )
    )
    options.adapter = optionsAdapter
  }

  private fun setOnClickListeners() {
    button_clear_cache.setOnClickListener {
      // Deletion runs on a background dispatcher; the button stays disabled until a row is picked,
      // so selectedPosition is a valid index here. It waits until the file lists are filled.
      lifecycleScope.launch(Dispatchers.Default) {
        prepareFiles.join()
        // Only the selected row's files are deleted. The other rows' lists are left as they are.
        optionsAdapter.items[optionsAdapter.selectedPosition].files.forEach {
          it.delete()
        }
        // The toast and closing the screen must run on the main thread. onBackPressed leaves the
        // screen once every delete call has returned.
        withContext(Dispatchers.Main) {
          Toast.makeText(this@ClearCacheActivity, R.string.clear_cache_success_message, Toast.LENGTH_SHORT).show()
          onBackPressed()
        }
      }
    }
  }

  private fun prepareFilesAndUpdateScreen() {
    // The lists and sizes are filled off the main thread. The rows are redrawn with their sizes
    // only after notifyDataSetChanged runs on Main, and the calculating message is hidden at the
    // same moment.
    prepareFiles = lifecycleScope.launch(Dispatchers.Default) {
      val oldWeekOption = getOptionByType(ClearCacheItem.ClearCacheOption.OLDER_THAN_WEEK)
      val oldMonthOption = getOptionByType(ClearCacheItem.ClearCacheOption.OLDER_THAN_MONTH)
      val oldThreeMonthOption = getOptionByType(ClearCacheItem.ClearCacheOption.OLDER_THAN_3_MONTH)
      oldWeekOption.files.addAll(CacheUtils.getOlderThanWeekFiles(this@ClearCacheActivity))
      oldMonthOption.files.addAll(CacheUtils.getOlderThanMonthFiles(this@ClearCacheActivity))
      oldThreeMonthOption.files.addAll(CacheUtils.getOlderThan3MonthFiles(this@ClearCacheActivity))
      oldWeekOption.size = formatSize(CacheUtils.calculateTotalSize(oldWeekOption.files))
      oldMonthOption.size = formatSize(CacheUtils.calculateTotalSize(oldMonthOption.files))
      oldThreeMonthOption.size = formatSize(CacheUtils.calculateTotalSize(oldThreeMonthOption.files))
      withContext(Dispatchers.Main) {
        optionsAdapter.notifyDataSetChanged()
        message_calculating.visibility = View.GONE
      }

    }

  }

  /**
   * Linear scan that returns the first row whose option matches. If no row has that option, it
   * throws a RuntimeException instead of returning null.
   */
  internal fun getOptionByType(option: ClearCacheItem.ClearCacheOption): ClearCacheItem {
    optionsAdapter.items.forEach {
      if (option == it.clearCacheOption) {
        return it
      }
    }
    throw RuntimeException("No such item with that option")
  }

  /**
   * Uses this activity as the context, so the units and number format follow the device locale.
   */
  internal fun formatSize(bytes: Long): String {
    return Formatter.formatShortFileSize(this, bytes)
  }

  /**
   * Redraws all rows so that only the tapped position shows the check mark. It then enables the
   * clear button and labels it with that row's size string as it stands at tap time.
   */
  override fun onItemClick(position: Int, item: ClearCacheItem) {
    optionsAdapter.selectedPosition = position
    optionsAdapter.notifyDataSetChanged()
    button_clear_cache.isEnabled = true
    button_clear_cache.text = getString(R.string.clear_with_size, item.size)
  }

}
