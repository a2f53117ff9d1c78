/*
 * A RecyclerView adapter over a list of Data items. onCreateViewHolder inflates a card, and bind
 * fills in its text and loads the preview with Picasso. Each holder's click listener sends the
 * tapped item's link, channel, id and description as extras to StreamPlayerActivity. appendStreams
 * adds a page of items to the end of the same list and announces only the inserted range.
 */
package ru.torritra.torritra.streams

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ru.torritra.torritra.R

/**
 * Stream cards; a tap opens the stream in StreamPlayerActivity.
 */
class StreamsListAdapter(val items: List<Data>) : RecyclerView.Adapter<StreamsListAdapter.Holder>() {

    override fun getItemCount(): Int = items.size

    /**
     * The id is derived from the hash of the stream's id string, and an item without an id gets 0.
     */
    override fun getItemId(position: Int): Long = items[position].id?.hashCode()?.toLong() ?: 0L

    fun appendStreams(list: List<Data>?) {
        if (list.isNullOrEmpty()) return
        // Example: with 20 items and 10 appended, positions 20 to 29 are announced as inserted.
        val oldSize = items.size
        (items as MutableList<Data>).addAll(list)
        notifyItemRangeInserted(oldSize, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_streams_recyclerview, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val preview: ImageView = view.findViewById(R.id.streams_cardview_preview)
        private val title: TextView = view.findViewById(R.id.streams_cardview_title)
        private val channel: TextView = view.findViewById(R.id.streams_cardview_channel)
        private val viewers: TextView = view.findViewById(R.id.streams_cardview_viewers)

        init {
            view.setOnClickListener {
                // The position is read at click time because holders are reused; NO_POSITION, seen
                // while the layout is updating, is ignored.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val stream = items[position]
                val intent = Intent(it.context, StreamPlayerActivity::class.java)
                intent.putExtra("stream_link", stream.stream_link)
                intent.putExtra("channel_name", stream.channel_name)
                intent.putExtra("id", stream.id)
                intent.putExtra("description", stream.description)
                it.context.startActivity(intent)
            }
        }

        fun bind(stream: Data) {
            title.text = stream.title
            channel.text = stream.channel_name
            viewers.text = stream.viewers
            // Without a preview URL Picasso is not called; a failed load shows ic_unknown_light.
            if (!stream.preview.isNullOrEmpty()) {
                Picasso.with(itemView.context).load(stream.preview).error(R.drawable.ic_unknown_light).into(preview)
            }
        }
    }
}
