package telvetro.listenyou.helpers.recycler;

/**
 * A row that shows while it is dragged
 */
public interface ItemTouchViewHolder {
    void onItemSelected();

    void onItemClear();
}
