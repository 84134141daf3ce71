/*
 * Renders Message rows for ListFragment's ListView from its own itemList reference, which
 * getCount, getItem and getView read. Each row shows the text, swaps the phone number for a
 * contact name when READ_CONTACTS is granted and Functions.getContact finds a match, and shows the
 * awaiting string for one specific send time. ListFragment changes the data through setItemList
 * and addItemsToList and then calls notifyDataSetChanged to redraw.
 */
package com.brilanex.asystentsms.ui.list

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.brilanex.asystentsms.R
import com.brilanex.asystentsms.databinding.MessagelistItemBinding
import com.brilanex.asystentsms.misc.Functions
import com.brilanex.asystentsms.model.ContactVO
import com.brilanex.asystentsms.model.Message

class ListViewAdapter(itemList: MutableList<Message>, context: Context) :
    ArrayAdapter<Message>(context, android.R.layout.simple_list_item_1, itemList) {
    /**
     * The overrides below read this field, and setItemList replaces it with the caller's list
     * object.
     */
    private var itemList: MutableList<Message>
    private val context: Context
    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(position: Int): Message {
        return itemList[position]
    }

    override fun getItemId(position: Int): Long {
        // IDs come from Message.hashCode, so two messages with equal hashes share an ID.
        return itemList[position].hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row view is inflated on every call; convertView is not used.
        val binding = MessagelistItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val message = itemList[position]
        binding.text.text = message.text

        // Sprawdzenie uprawnień
        val hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

        var phone = message.phone
        // Set the phone view
        if (hasPermission) {
            val contactVO: ContactVO? = Functions.getContact(context, phone)
            if (contactVO != null) {
                phone = contactVO.contactName.toString()
            }
        }
        binding.phone.text = phone
        // Exact string match: only this timestamp shows the awaiting text, and every other value
        // is displayed as received.
        if (message.sendTime == "1970-01-01 01:00:00")
            binding.sendTime.text = Functions.getString(context, R.string.awaiting)
        else
            binding.sendTime.text = message.sendTime
        return binding.root
    }

    /**
     * Appends in place to the current list; the caller must notify the adapter afterwards.
     */
    fun addItemsToList(itemList: List<Message>) {
        this.itemList.addAll(itemList)
    }

    fun getItemList(): MutableList<Message> {
        return itemList
    }

    /**
     * Keeps the given list itself, so later changes to it appear after the next
     * notifyDataSetChanged.
     */
    fun setItemList(itemList: MutableList<Message>) {
        this.itemList = itemList
    }

    init {
        this.itemList = itemList
        this.context = context
    }
}
