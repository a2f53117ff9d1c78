package ru.torritra.torritra.editor.widget;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.j_2;

/**
 * Forwards moves to the listener as position pairs. Swipes are accepted by the flags but do
 * nothing.
 */
public final class MoveSwipeCallback
  extends j_2.f_2
{
  private final OnItemMovedListener contract;
  
  public MoveSwipeCallback(OnItemMovedListener actionCompletionContract)
  {
    contract = actionCompletionContract;
  }
  
  @Override
  public boolean b()
  {
    return false;
  }
  
  @Override
  public boolean c()
  {
    return false;
  }
  
  // Reports a move from one adapter position to another.
  @Override
  public boolean b(RecyclerView recyclerView, RecyclerView.d0 viewHolder, RecyclerView.d0 target)
  {
    // The dragged holder's position is passed first and the target's second. Every move returns
    // true, so none is refused here.
    contract.onItemMoved(viewHolder.g(), target.g());
    return true;
  }
  
  // Swipes are ignored.
  @Override
  public void b(RecyclerView.d0 viewHolder, int paramInt)
  {
  }
  
  @Override
  public int c(RecyclerView recyclerView, RecyclerView.d0 viewHolder)
  {
    return j_2.f_2.d(3, 12);
  }
  
  /**
   * The two ints are the source and target positions, in that order.
   */
  public static abstract interface OnItemMovedListener
  {
    public abstract void onItemMoved(int paramInt1, int paramInt2);
  }
}
