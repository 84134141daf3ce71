/*
 * Configures the shared ListFragment for status 2, setting the fragment_list layout right after
 * the base onCreate has run.
 */
package com.brilanex.asystentsms.ui.notSent

import android.os.Bundle
import com.brilanex.asystentsms.R
import com.brilanex.asystentsms.ui.list.ListFragment

class ListFragmentNotSent : ListFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.viewGroup = R.layout.fragment_list
        this.status = 2
    }
}
