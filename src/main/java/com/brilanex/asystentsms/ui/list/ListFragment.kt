/*
 * Shows a paged list of messages fetched from the server, backed by a ListViewAdapter.
 * doRefreshList runs a background task that posts the stored credentials, status, offset and a
 * page size of 15, then parses the JSON reply into Message objects. Back on the main thread, a
 * REFRESH result replaces the adapter's list and any other result is appended to it. onCreateView
 * wires up four triggers: an immediate refresh, one refresh 60 seconds later, pull-to-refresh, and
 * scrolling to the bottom, which loads the next page. offset and lastOffset are shared by the
 * scroll listener and the task, and lastOffset keeps each list size from being requested twice.
 */
package com.brilanex.asystentsms.ui.list

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.brilanex.asystentsms.AsystentSMS
import com.brilanex.asystentsms.Consts
import com.brilanex.asystentsms.R
import com.brilanex.asystentsms.databinding.FragmentListBinding
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.model.Message
import com.brilanex.asystentsms.task.AsyncTaskExecutor

import org.json.JSONArray
import org.json.JSONObject

open class ListFragment : Fragment() {
    /**
     * Row count for which a page load was last started; onScroll fires repeatedly at the bottom,
     * so comparing against this starts just one load per size.
     */
    protected var lastOffset = 0
    protected var offset = 0
    /**
     * Sent unchanged as the STATUS request parameter; it is protected in an open class, so
     * subclasses can set it.
     */
    protected var status = 0
    protected var viewGroup = 0
    protected lateinit var adapter: ListViewAdapter
    lateinit var binding: FragmentListBinding

    fun doRefreshList(action: String) {
        binding.pullToRefresh.isRefreshing = true
        // Kept hidden until the result is known, then shown again if the list ends up empty.
        binding.emptyTextView.visibility = View.GONE
        object : AsyncTaskExecutor<String, Int, MutableList<Message>?>() {
            private var error: String? = null

            override fun onPostExecute(result: MutableList<Message>?) {
                // A null result means the background call threw; error holds that throwable's
                // message for the loginFailed toast, and the list is left as it was.
                if (result == null) {
                    Functions.displayToast(AsystentSMS.appContext, AsystentSMS.appContext.getString(R.string.loginFailed, error))
                } else if (action == Consts.REFRESH) {
                    lastOffset = 0
                    offset = 0
                    adapter.setItemList(result)
                } else {
                    adapter.addItemsToList(result)
                }
                adapter.notifyDataSetChanged()
                binding.pullToRefresh.isRefreshing = false
                if (adapter.getItemList().isEmpty()) {
                    binding.emptyTextView.visibility = View.VISIBLE
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                binding.pullToRefresh.isRefreshing = true
            }

            override fun doInBackground(param: String): MutableList<Message>? {
                // Reset here before the parameters are built, so a refresh always asks for the
                // first rows even if the scroll listener moved offset.
                if (param == Consts.REFRESH) {
                    offset = 0
                }
                val messages = ArrayList<Message>()
                try {
                    run {
                        val params = HashMap<String, String>()
                        val sp = AsystentSMS.appContext
                            .getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE)
                        val username = sp.getString(Consts.USERNAME, "") ?: ""
                        // The stored password is hashed with Functions.md5 before sending; the
                        // username is sent as stored.
                        val password = Functions.md5(sp.getString(Consts.PASSWORD, "") ?: "")
                        params[Consts.METHOD] = Consts.LIST
                        params[Consts.USERNAME] = username
                        params[Consts.PASSWORD] = password
                        params[Consts.STATUS] = status.toString()
                        params[Consts.OFFSET] = offset.toString()
                        params[Consts.LIMIT] = "15"
                        // With no network nothing is sent and an empty, non-null list is returned,
                        // so a REFRESH empties the adapter and shows the empty text.
                        if (Functions.isNetworkAvailable(AsystentSMS.appContext)) {
                            val result = Functions.sendPost(
                                Consts.API_URL + "index.php",
                                params
                            )
                            // A reply of the literal text "null" is treated as zero rows.
                            if (result != "null") {
                                val jsonArray = JSONArray(result)
                                var i = 0
                                val size = jsonArray.length()
                                while (i < size) {
                                    val value = jsonArray.getJSONObject(i)
                                    // Each element must be an object with phone, text and send
                                    // time keys, or an exception reaches the catch below.
                                    messages.add(convertMessage(value))
                                    i++
                                }
                            }
                        }
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    error = throwable.message
                    return null
                }
                return messages
            }
        }.execute(action)
    }

    /**
     * JSONObject.getString throws JSONException when a key is absent, which doRefreshList catches.
     */
    private fun convertMessage(obj: JSONObject): Message {
        val phone = obj.getString(Consts.PHONE)
        val text = obj.getString(Consts.TEXT)
        val sendTime = obj.getString(Consts.SEND_TIME)
        return Message(phone, text, sendTime)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentListBinding.inflate(inflater, container, false)
        val root: View = binding.root
        val messageListView: ListView = binding.listView
        // The ListView also toggles this view by itself whenever the adapter reports no items.
        messageListView.emptyView = binding.emptyTextView
        val items: MutableList<Message> = ArrayList()
        adapter = ListViewAdapter(items, requireContext())
        messageListView.adapter = adapter
        messageListView.onItemClickListener =
            OnItemClickListener { parent, view, position, id -> }
        // Posted once on the main looper, so it triggers a single refresh 60000 ms after the view
        // is created and does not repeat.
        Handler(Looper.getMainLooper()).postDelayed({
            doRefreshList(Consts.REFRESH)
        }, 60000)
        messageListView.setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // The bottom is reached when the first visible index plus the visible count equals
                // the total, e.g. 5 + 10 = 15 gives offset 15; the non-zero check skips an empty
                // list.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    offset = totalItemCount
                    if (offset != lastOffset) {
                        lastOffset = offset
                        doRefreshList(Consts.LOAD)
                    }
                }
            }
        })
        binding.pullToRefresh.setOnRefreshListener {
            doRefreshList(Consts.REFRESH)
        }
        // Loads the first page as soon as the view is created.
        doRefreshList(Consts.REFRESH)
        return root
    }
}
