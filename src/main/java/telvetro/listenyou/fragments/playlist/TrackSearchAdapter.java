/*
 * Lists the tracks of the application's current playlist in a pick dialog, narrows them by a typed
 * query, and records the ticked tracks in a playlist supplied by the caller. The filter switches
 * displayedPlaylist between the full source list and a freshly built list of matches. getCount,
 * getItem and getView always read whichever list is current at that moment. Ticking a row's
 * checkbox, or tapping the row itself, adds or removes that row's track in selectedPlaylist, so
 * the caller reads the picks from its own playlist object.
 */
package telvetro.listenyou.fragments.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.MainActivity;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;

class TrackSearchAdapter extends BaseAdapter implements Filterable {

    /**
     * Set at construction to the application's current playlist; the filter only reads it, and an
     * empty query maps straight back to it.
     */
    private Playlist sourcePlaylist;
    private Playlist displayedPlaylist;
    private MainActivity activity;
    private ListenYouApplication application;
    // Выбранные треки
    private Playlist selectedPlaylist;

    /**
     * destPlaylist is kept by reference, so every tick lands directly in the caller's playlist.
     * The displayed list and the source list start out as the same object, so the full list shows
     * until a filter pass runs.
     */
    TrackSearchAdapter(MainActivity activity, Playlist destPlaylist) {
        application = (ListenYouApplication) activity.getApplication();
        displayedPlaylist = application.getLibraryPlaylist();
        sourcePlaylist = displayedPlaylist;
        this.activity = activity;

        selectedPlaylist = destPlaylist;
    }


    @Override
    public int getCount() {
        return displayedPlaylist.size();
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // The match list is rebuilt on every pass on the filter's thread; only
                // publishResults, on the UI thread, hands it to the adapter.
                Playlist matches = new Playlist("_Filtered_DP");

                if (constraint == null || constraint.length() == 0) {
                    // если поисковая строка пуста, то вывод полного списка треков в активном списке треков
                    results.values = sourcePlaylist;
                    results.count = sourcePlaylist.size();
                } else {
                    // иначе поиск ключевой строки поиска среди имен треков
                    // список отфильтрованных файлов
                    String filterString = constraint.toString().toLowerCase();
                    // Worked example with the title "Hello World". The query "wo" has no space, so
                    // each word is tested, and "world" starts with "wo": a match. The query "hello
                    // w" has a space, so the whole lower-cased title is tested instead, and "hello
                    // world" starts with it. The break stops after the first hit, so a track is
                    // added at most once.
                    for (int i = 0; i < sourcePlaylist.size(); i++) {
                        //разбиваем имя файла на слова, чтобы сравнить первую букву
                        String[] words = sourcePlaylist.getTrack(i).getTitle().split(" ");
                        for (String word : words) {
                            if (!filterString.contains(" ") && word.length() >= filterString.length() && word.toLowerCase().startsWith(filterString)) {
                                matches.addTrack(sourcePlaylist.getTrack(i));
                                break;
                            }
                            // если в поисковой фразе <пробел> присутствует, то сравниваем с полным названием
                            else if (filterString.contains(" ") && sourcePlaylist.getTrack(i).getTitle().length() >= filterString.length()
                                    && sourcePlaylist.getTrack(i).getTitle().toLowerCase().startsWith(filterString)) {
                                matches.addTrack(sourcePlaylist.getTrack(i));
                                break;
                            }
                        }
                    }
                    results.count = matches.size();
                    results.values = matches;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result is shown too, and only invalidates the list.
                displayedPlaylist = (Playlist) results.values;
                if (results.count == 0)
                    notifyDataSetInvalidated();
                else {
                    notifyDataSetChanged();
                }
            }
        };
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return displayedPlaylist.getTrack(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(activity);
            view = vi.inflate(R.layout.list_item_templist, parent, false);
        }
        // The track is captured per row, so the checkbox listener adds or removes the track this
        // row was bound to.
        final Track track = displayedPlaylist.getTrack(position);

        // заполняем текстовые поля
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(displayedPlaylist.getTrack(position).getTitle());
        // по нажатию на фон трека выбор и отображение галочки нажатого трека или отмена выбора, если он был уже выбран
        final CheckBox cbSelected = view.findViewById(R.id.cbSelected);
        // A recycled row's old listener goes first, so that showing this row's state does not
        // drop the track that the row showed before from the picks.
        cbSelected.setOnCheckedChangeListener(null);
        cbSelected.setChecked(selectedPlaylist.getTrackById(track.getId()) != null);
        cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) selectedPlaylist.addTrack(track);
                else selectedPlaylist.removeTrack(track);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox, which runs the listener above, so a row tap
                // and a direct tick go through one path.
                cbSelected.performClick();
            }
        });

        return view;
    }
}
