/*
 * Lists widget ids in a RecyclerView, one row per id, each showing a title and an icon looked up
 * by that id. The constructor copies the given list, and row positions index that copy. A click
 * listener is put on a row's view when it attaches and taken off when it detaches. A click maps
 * the holder's current adapter position back to the widget id and passes it to the
 * ItemClickListener. The listener is read at click time, so it can be set or replaced after the
 * adapter is built.
 */
package ru.torritra.torritra.editor.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.models.WidgetType;

public final class WidgetSourceAdapter extends RecyclerView.Adapter<WidgetSourceAdapter.ItemViewHolder> {
    /**
     * The adapter's own copy of the ids. Positions 0 to size-1 index it.
     */
    private List<Integer> items;
    /**
     * May be null. Clicks are then ignored.
     */
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(int widgetId);
    }

    /**
     * Finds the TextView once, when the holder is created, so binding needs no lookup.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public ItemViewHolder(View view) {
            super(view);
            this.textView = view.findViewById(R.id.textview);
        }

        public final TextView getTextView() {
            return this.textView;
        }
    }

    public WidgetSourceAdapter(List<Integer> list) {
        // Copied, so later changes to the caller's list do not change the rows. A null list throws
        // NullPointerException.
        this.items = new ArrayList<>(list);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onViewDetachedFromWindow(final ItemViewHolder itemViewHolder) {
        super.onViewDetachedFromWindow(itemViewHolder);
        // Removes the click listener set in onViewAttachedToWindow, so the holder keeps no reference to
        // this adapter.
        itemViewHolder.itemView.setOnClickListener(null);
    }

    public final ItemClickListener getListener() {
        return this.listener;
    }

    public final void setListener(ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    @Override
    public void onViewAttachedToWindow(final ItemViewHolder itemViewHolder) {
        super.onViewAttachedToWindow(itemViewHolder);
        // A new listener is made on each attach. It captures the holder, not a fixed position, so
        // reordered rows still report the right id.
        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                int position;
                // Clicks are ignored while no listener is set or the holder has no position.
                if (WidgetSourceAdapter.this.getListener() != null && (position = itemViewHolder.getAdapterPosition()) != RecyclerView.NO_POSITION) {
                    WidgetSourceAdapter.ItemClickListener listener = WidgetSourceAdapter.this.getListener();
                    if (listener != null) {
                        listener.onItemClick(WidgetSourceAdapter.this.items.get(position));
                    }
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
        int widgetId = this.items.get(position);
        TextView textView = itemViewHolder.getTextView();
        // The title needs the view's context, so it is resolved from the item view on every bind.
        textView.setText(WidgetType.instance.getTitle(itemViewHolder.itemView.getContext(), widgetId));
        // The icon goes on the left side. The zeros leave the top, right and bottom without a
        // drawable.
        itemViewHolder.getTextView().setCompoundDrawablesWithIntrinsicBounds(WidgetType.instance.getIconRes(widgetId), 0, 0, 0);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_item_add_torritra_widget, viewGroup, false);
        return new ItemViewHolder(view);
    }
}
