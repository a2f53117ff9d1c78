/*
 * Keeps its own ordered copy of the editor's overlays plus a selected row index, and binds them to
 * layer rows. Every insertion, removal and move shifts selectedPosition so it keeps pointing at
 * the same overlay, and -1 means nothing is selected. A drag started from a row handle runs
 * through the ItemTouchHelper, whose callback calls onItemMoved; that reorders the list, passes
 * both positions to moveListener and reports the selection. A tap selects the row and notifies
 * both selection listeners, while selectOverlay changes the selection without calling them.
 */
package ru.torritra.torritra.editor.widget;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.overlay.BaseOverlay;
import ru.torritra.torritra.editor.overlay.BaseTextOverlay;

/**
 * The layers list: one row per overlay in editor order (topmost first), with its icon and label.
 * A row's handle starts a drag that reorders the layers; a tap selects the overlay.
 */
public final class OverlayListAdapter extends RecyclerView.Adapter<OverlayListAdapter.LayerViewHolder>
        implements MoveSwipeCallback.OnItemMovedListener {

    /**
     * Index 0 is the topmost layer.
     */
    private final List<BaseOverlay> overlays = new ArrayList<>();
    /**
     * Shifted on every change to the list so it names the same overlay; -1 for none.
     */
    private int selectedPosition = -1;
    private ItemTouchHelper itemTouchHelper;
    private OnSelectionChangedListener selectionListener;
    private OverlaySelectionListener overlaySelectionListener;
    private EditorPanel.OnOverlayPositionChangedListener moveListener;

    public void addOverlay(BaseOverlay overlay) {
        // New overlays go on top, as in OverlaysEditorView.addOverlay.
        overlays.add(0, overlay);
        if (selectedPosition >= 0) {
            // Inserting at 0 pushes every row down by one, so a selection at 2 becomes 3.
            selectedPosition++;
        }
        notifyItemInserted(0);
    }

    public void removeOverlay(BaseOverlay overlay) {
        int position = overlays.indexOf(overlay);
        if (position < 0) {
            return;
        }
        overlays.remove(position);
        // Removing the selected row clears the selection; removing a row above it moves it up by
        // one.
        if (selectedPosition == position) {
            selectedPosition = -1;
        } else if (selectedPosition > position) {
            selectedPosition--;
        }
        notifyItemRemoved(position);
    }

    public int indexOfOverlay(BaseOverlay overlay) {
        return overlays.indexOf(overlay);
    }

    public void setOverlays(List<BaseOverlay> list) {
        overlays.clear();
        overlays.addAll(list);
        selectedPosition = -1;
        // The selection is cleared because the old index may name a different overlay in the new
        // list.
        notifyDataSetChanged();
    }

    public void updateOverlayText(BaseTextOverlay overlay) {
        int position = overlays.indexOf(overlay);
        if (position >= 0) {
            overlays.set(position, overlay);
            notifyItemChanged(position);
        }
    }

    /**
     * Returns the selected position, -1 for none.
     */
    public int selectOverlay(BaseOverlay overlay) {
        // An overlay not in the list gives -1 from indexOf, the same as null. Every row is rebound
        // so the old highlight goes away.
        selectedPosition = overlay == null ? -1 : overlays.indexOf(overlay);
        notifyDataSetChanged();
        return selectedPosition;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setSelectionListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    public void setOverlaySelectionListener(OverlaySelectionListener listener) {
        this.overlaySelectionListener = listener;
    }

    public void setMoveListener(EditorPanel.OnOverlayPositionChangedListener listener) {
        this.moveListener = listener;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Negative positions come from rows that are no longer bound, and an equal pair is no move
        // at all.
        if (fromPosition < 0 || toPosition < 0 || fromPosition == toPosition) {
            return;
        }
        // Removing first and then inserting at toPosition shifts every row between the two by one.
        overlays.add(toPosition, overlays.remove(fromPosition));
        // Moving from 1 to 3, a selection at 2 becomes 1 and at 3 becomes 2; moving from 3 to 1, a
        // selection at 1 becomes 2 and at 2 becomes 3. A selection of -1 falls in neither range
        // and stays -1.
        if (selectedPosition == fromPosition) {
            selectedPosition = toPosition;
        } else if (selectedPosition > fromPosition && selectedPosition <= toPosition) {
            selectedPosition--;
        } else if (selectedPosition < fromPosition && selectedPosition >= toPosition) {
            selectedPosition++;
        }
        notifyItemMoved(fromPosition, toPosition);
        if (moveListener != null) {
            // The positions are given in this list's order, topmost first.
            moveListener.onOverlayPositionChanged(fromPosition, toPosition);
        }
        if (selectionListener != null) {
            // The selection is reported after every move, even when it did not change.
            selectionListener.onSelectionChanged(selectedPosition);
        }
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LayerViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_item_overlay_layer, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final LayerViewHolder holder, int position) {
        BaseOverlay overlay = overlays.get(position);
        holder.icon.setImageResource(overlay.getIconRes());
        // An overlay without a label of its own (a widget) shows its type's title.
        String label = overlay.getLabel();
        holder.label.setText(label == null || label.isEmpty() ? holder.itemView.getContext().getString(overlay.getTitleRes()) : label);
        // Selection changes rebind every row with notifyDataSetChanged, which is what updates this
        // selected state.
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, because moves
                // shift rows without rebinding them.
                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedPosition = current;
                notifyDataSetChanged();
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(current);
                }
                if (overlaySelectionListener != null) {
                    overlaySelectionListener.onOverlaySelected(overlays.get(current));
                }
            }
        });
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag starts on touch-down on the handle, without waiting for a long press.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && itemTouchHelper != null) {
                    itemTouchHelper.startDrag(holder);
                }
                // Returning false leaves the event to the row's other touch handling.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return overlays.size();
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int position);
    }

    public interface OverlaySelectionListener {
        void onOverlaySelected(BaseOverlay overlay);
    }

    static final class LayerViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final View dragHandle;

        LayerViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.overlay_layer_icon);
            label = view.findViewById(R.id.overlay_layer_label);
            dragHandle = view.findViewById(R.id.overlay_layer_drag);
        }
    }
}
