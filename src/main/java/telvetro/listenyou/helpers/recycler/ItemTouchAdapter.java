package telvetro.listenyou.helpers.recycler;

/**
 * An adapter whose rows can be dragged to another position
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
}
