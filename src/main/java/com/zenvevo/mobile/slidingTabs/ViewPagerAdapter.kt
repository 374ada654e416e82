package com.zenvevo.mobile.slidingTabs

import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zenvevo.AVTMobile.App
import com.zenvevo.AVTMobile.CallsFragment
import com.zenvevo.AVTMobile.FreeCreditsFragment
import com.zenvevo.AVTMobile.R
import com.zenvevo.AVTMobile.account.AccountFragment
import com.zenvevo.AVTMobile.account.topUp.TopUpFragment
import com.zenvevo.AVTMobile.activities.BaseFragment

/**
 * The main screen's pages, one per [Tab]; a page's index is its tab's ordinal. Tab names (from the
 * `landing_tab` extra and the server's `activity_tab` account items) are matched ignoring case.
 */
@Suppress("DEPRECATION")
class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

  /**
   * Declaration order is page order: reordering moves the pages and changes what tabNameToId
   * returns.
   */
  enum class Tab(val tabName: String, @StringRes val titleRes: Int) {
    CALLS("calls", R.string.title_calls),
    TOP_UP("top_up", R.string.title_top_up),
    CREDITS("free_credits", R.string.title_earn),
    ACCOUNT("account", R.string.title_account)
  }

  /** The page shown now; null until the pager has set its first primary item. */
  var currentFragment: BaseFragment? = null
    private set

  override fun getCount(): Int = Tab.values().size

  /**
   * A new fragment is built only when FragmentPagerAdapter holds none yet for the position.
   */
  override fun getItem(position: Int): Fragment = when (Tab.values()[position]) {
    Tab.CALLS -> CallsFragment()
    Tab.TOP_UP -> TopUpFragment()
    Tab.CREDITS -> FreeCreditsFragment()
    Tab.ACCOUNT -> AccountFragment()
  }

  override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
    super.setPrimaryItem(container, position, `object`)
    // Pages that are not a BaseFragment leave this null.
    currentFragment = `object` as? BaseFragment
  }

  @StringRes
  fun getTitleRes(position: Int): Int = Tab.values()[position].titleRes

  override fun getPageTitle(position: Int): CharSequence = App.getInstance().getString(getTitleRes(position))

  companion object {
    /** The tab with this name (or enum name); an unknown or missing name gives the Earn tab, the default page. */
    fun tabNameToTab(name: String?): Tab = Tab.values().firstOrNull {
      // Matches both "top_up" and "TOP_UP". A null name matches nothing, so it falls back to
      // CREDITS.
      it.tabName.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true)
    } ?: Tab.CREDITS

    // For example, "account" gives 3 and an unknown name gives 2.
    fun tabNameToId(name: String?): Int = tabNameToTab(name).ordinal
  }
}
