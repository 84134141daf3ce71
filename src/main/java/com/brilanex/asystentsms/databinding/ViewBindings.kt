package com.brilanex.asystentsms.databinding

// View bindings as the Android build generates them from the layouts: one field per view id.

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brilanex.asystentsms.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

/**
 * Every field is looked up once at construction. A layout missing one of these ids fails here, not
 * at first use.
 */
class ActivityLoginBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val login: EditText = root.findViewById(R.id.login)
    val pass: EditText = root.findViewById(R.id.pass)
    val signIn: Button = root.findViewById(R.id.sign_in)

    companion object {
        // Inflated with no parent. The caller attaches the root, e.g. through setContentView.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false) as LinearLayout)
    }
}

class ActivityMainBinding private constructor(val root: DrawerLayout) {
    /**
     * The layout's root is the drawer itself, so no lookup is needed.
     */
    val drawerLayout: DrawerLayout = root
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val navView: BottomNavigationView = root.findViewById(R.id.nav_view)
    val navDrawerView: NavigationView = root.findViewById(R.id.nav_drawer_view)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}

class NavHeaderMainBinding private constructor(val root: LinearLayout) {
    val textVersion: TextView = root.findViewById(R.id.text_version)
    val textLoggedAs: TextView = root.findViewById(R.id.text_logged_as)
    val textLicenceValidUntil: TextView = root.findViewById(R.id.text_licence_valid_until)

    companion object {
        // rootView must be the header's LinearLayout, or the cast throws ClassCastException.
        @JvmStatic
        fun bind(rootView: View) = NavHeaderMainBinding(rootView as LinearLayout)
    }
}

class FragmentListBinding private constructor(val root: FrameLayout) {
    val listView: ListView = root.findViewById(R.id.list_view)
    val emptyTextView: TextView = root.findViewById(R.id.empty_text_view)
    val pullToRefresh: SwipeRefreshLayout = root.findViewById(R.id.pull_to_refresh)

    companion object {
        // The view is always inflated detached and then added. attachToParent = true needs a
        // non-null parent.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentListBinding(inflater.inflate(R.layout.fragment_list, parent, false) as FrameLayout)
                .also { if (attachToParent) parent!!.addView(it.root) }
    }
}

class MessagelistItemBinding private constructor(val root: LinearLayout) {
    val phone: TextView = root.findViewById(R.id.phone)
    val text: TextView = root.findViewById(R.id.text)
    val sendTime: TextView = root.findViewById(R.id.send_time)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            MessagelistItemBinding(inflater.inflate(R.layout.messagelist_item, parent, false) as LinearLayout)
                .also { if (attachToParent) parent!!.addView(it.root) }
    }
}

class ActivitySettingsBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false) as LinearLayout)
    }
}
