package ru.torritra.torritra.editor.widget;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Lets a RecyclerView reorder items by vertical drag and passes each step to an
 * OnItemMovedListener. Long-press drag and swipes are off, so a drag begins only when other code
 * starts it through the ItemTouchHelper.
 */
public final class MoveSwipeCallback
  extends ItemTouchHelper.Callback
{
  private final OnItemMovedListener listener;
  
  public MoveSwipeCallback(OnItemMovedListener itemMovedListener)
  {
    listener = itemMovedListener;
  }
  
  @Override
  public boolean isLongPressDragEnabled()
  {
    return false;
  }
  
  @Override
  public boolean isItemViewSwipeEnabled()
  {
    return false;
  }
  
  // Reports a move from one adapter position to another.
  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
  {
    // Either position can be RecyclerView.NO_POSITION (-1) while a layout is pending. Returning
    // true tells ItemTouchHelper the move took place, so the listener has to reorder the data.
    listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }
  
  // Swipes are ignored.
  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
  {
  }
  
  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
  {
    // Drags go up or down. The left and right swipe flags are set, but they have no effect while
    // swiping is disabled.
    return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
  }
  
  public interface OnItemMovedListener
  {
    void onItemMoved(int fromPosition, int toPosition);
  }
}
