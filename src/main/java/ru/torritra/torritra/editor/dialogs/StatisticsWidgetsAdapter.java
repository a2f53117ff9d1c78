/*
 * Binds a list of statistics widgets to rows that show "name (#id)" and reports a tapped row as a
 * (name, id) pair to a single listener set through setListener(). onCreateViewHolder inflates each
 * row and onBindViewHolder fills its text and tag. A click handler is present only while a row is
 * attached to the window. The list given to the constructor is kept as is and indexed directly by
 * adapter position.
 */
package ru.torritra.torritra.editor.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Pair;

import ru.torritra.torritra.R;
import ru.torritra.torritra.auth.StatisticsWidgetsPOJO;

public final class StatisticsWidgetsAdapter
        extends RecyclerView.Adapter<StatisticsWidgetsAdapter.WidgetViewHolder> {

    /**
     * Must be non-null, because getItemCount() calls size() on it.
     */
    private final List<StatisticsWidgetsPOJO> widgets;
    /**
     * Null until setListener() is called, and clicks made while it is null are dropped.
     */
    private OnWidgetClickListener listener;

    public static final class WidgetViewHolder
            extends RecyclerView.ViewHolder {

        /**
         * Looked up once when the holder is built, so binding does not search the row's views
         * again.
         */
        private TextView textView;

        public final TextView getTextView() {
            return this.textView;
        }

        public WidgetViewHolder(View view) {
            super(view);
            this.textView = view.findViewById(R.id.textview);
        }
    }

    public interface OnWidgetClickListener {
        void onWidgetClick(Pair<String, String> statisticWidget);
    }

    public StatisticsWidgetsAdapter(List<StatisticsWidgetsPOJO> list) {
        this.widgets = list;
    }

    public final OnWidgetClickListener getListener() {
        return this.listener;
    }

    @Override
    public int getItemCount() {
        return this.widgets.size();
    }

    @Override
    public void onBindViewHolder(WidgetViewHolder widgetViewHolder, int position) {
        // Example: a widget named "Donations" with id "42" is shown as "Donations (#42)".
        widgetViewHolder.getTextView().setText(this.widgets.get(position).getName() + " (#" + this.widgets.get(position).getId() + ')');
        widgetViewHolder.getTextView().setTag(this.widgets.get(position).getId());
    }

    /**
     * The row click listener is installed here and removed in onViewDetachedFromWindow(), so a holder only reacts to
     * clicks between those two calls.
     */
    @Override
    public void onViewAttachedToWindow(final WidgetViewHolder widgetViewHolder) {
        super.onViewAttachedToWindow(widgetViewHolder);
        widgetViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (StatisticsWidgetsAdapter.this.getListener() != null) {
                    // The position is read when the click happens rather than captured at bind
                    // time, so a row that has moved reports its current index.
                    int position = widgetViewHolder.getAdapterPosition();
                    // NO_POSITION is skipped, so no pair is built from a row without a valid
                    // index.
                    if (position != RecyclerView.NO_POSITION) {
                        OnWidgetClickListener listener = StatisticsWidgetsAdapter.this.getListener();
                        if (listener != null) {
                            // The pair is ordered (name, id). Receivers read getFirst() as the name and
                            // getSecond() as the id.
                            listener.onWidgetClick(new Pair<>(StatisticsWidgetsAdapter.this.widgets.get(position).getName(), StatisticsWidgetsAdapter.this.widgets.get(position).getId()));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(WidgetViewHolder widgetViewHolder) {
        super.onViewDetachedFromWindow(widgetViewHolder);
        // A recycled or off-screen row keeps no handler that could report a stale position.
        widgetViewHolder.itemView.setOnClickListener(null);
    }

    /**
     * AddTorriTraWidgetSourceDialog passes itself here before setting the adapter on its list.
     */
    public void setListener(OnWidgetClickListener onWidgetClickListener) {
        this.listener = onWidgetClickListener;
    }

    @Override
    public WidgetViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView adds
        // the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_item_add_streamlabel, viewGroup, false);
        return new WidgetViewHolder(view);
    }
}
