/*
 * Serves pager pages from the fragments registered through addFrag, in insertion order. Returning
 * POSITION_NONE from getItemPosition makes the pager recreate every page on notifyDataSetChanged.
 */
package com.brilanex.asystentsms.ui.list

import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ViewPagerAdapter(fm: FragmentManager?) :
    FragmentStatePagerAdapter(fm!!) {
    private val mFragmentList: MutableList<Fragment> = ArrayList()
    private val mFragmentTitleList: MutableList<String> = ArrayList()

    override fun getItem(position: Int): Fragment {
        Log.i("getItem", "getItem")
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    fun addFrag(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        // Titles are kept parallel to the fragments, but getPageTitle returns null without reading
        // them.
        mFragmentTitleList.add(title)
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }
}
