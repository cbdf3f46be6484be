/*
 * Hosts a search screen. An autocomplete field fetches suggestions on each edit through
 * SuggestionTask. Submitting text, by the keyboard search action or by picking a suggestion, calls
 * showSearchResults, which stores the query and fills a tabbed pager with track, playlist and
 * channel result pages. Focus on the field controls the soft keyboard and the clear button, so
 * clearFocus after a submit hides both. The suggestions list and the adapter's cursor are rebuilt
 * together so that a dropdown position indexes both, and a mini player fragment is placed in its
 * slot on creation.
 */
package telvetro.listenyou;

import android.app.SearchManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import free.musicplayer.floatingtube.tubemusic.R;

import java.util.ArrayList;

import telvetro.listenyou.fragments.MiniPlayerFragment;
import telvetro.listenyou.fragments.PlaylistListFragment;
import telvetro.listenyou.fragments.TrackListFragment;
import telvetro.listenyou.fragments.channels.SearchChannelListFragment;
import telvetro.listenyou.helpers.SuggestionTask;

public class SearchActivity extends AppCompatActivity {

    /**
     * Last submitted search text; it is null until the first submit and is read back through
     * getQuery.
     */
    private String query;

    /**
     * Runs on every submit and gives the pager a fresh adapter each time, so the result pages are
     * rebuilt for the new query rather than reused.
     */
    private void showSearchResults(final String query) {
        this.query = query;
        final ViewPager vp = findViewById(R.id.vp);
        TabLayout tabLayout = findViewById(R.id.tab);
        // The order here must match the switch positions below (0 tracks, 1 playlists, 2
        // channels), and the page count is taken from this array's length.
        final String[] titles = new String[] {getString(R.string.tracks), getString(R.string.playlists), getString(R.string.channels)};
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // Builds the page for a position. Track and playlist pages get a type string in their
            // arguments marking them as search results, while the channel page gets no arguments.
            // Any position outside 0..2 returns null.
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                Bundle args;
                switch (position) {
                    case 0:
                        fragment = new TrackListFragment();
                        args = new Bundle();
                        args.putString("tracklist_type", "tracklist_search");
                        fragment.setArguments(args);
                        break;
                    case 1:
                        fragment = new PlaylistListFragment();
                        args = new Bundle();
                        args.putString("playlists_type", "playlists_search");
                        fragment.setArguments(args);
                        break;
                    case 2:
                        fragment = new SearchChannelListFragment();
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Called after setAdapter so the tabs are built from the adapter's page titles.
        tabLayout.setupWithViewPager(vp);
    }

    /**
     * Returns the text stored by the last showSearchResults call, or null if there has been none
     * yet.
     */
    public String getQuery() {
        return query;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Starts with no cursor because rows arrive later from the suggestion task; the
        // SUGGEST_COLUMN_TEXT_1 column is bound to the dropdown row's text1 view.
        final CursorAdapter adapter = new SimpleCursorAdapter(
                this,
                R.layout.dropdown_menu,
                null,
                new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1},
                new int[] {android.R.id.text1},
                0);

        // Holds the same strings as the current cursor rows in the same order, so a dropdown click
        // position can be looked up here.
        final ArrayList<String> suggestions = new ArrayList<>();
        final AutoCompleteTextView searchField = findViewById(R.id.etSearch);
        searchField.setAdapter(adapter);
        // The dropdown is aligned to the enclosing field frame rather than to the text view
        // itself.
        searchField.setDropDownAnchor(R.id.fl_et_search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard search action with non-empty text submits. For example,
                // pressing search on an empty field returns false and leaves the event to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText().length() != 0) {
                    showSearchResults(searchField.getText().toString());
                    // Dropping focus fires the focus listener below, which hides the keyboard and
                    // the clear button.
                    searchField.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        final View clearButton = findViewById(R.id.btnClose);
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus on the search field hides the keyboard and the clear button; every
                // other change takes the else branch and shows them.
                if (v.getId() == R.id.etSearch && !hasFocus) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    clearButton.setVisibility(View.INVISIBLE);
                }
                else {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap empties the field; a tap on an already empty field drops focus
                // instead.
                if (searchField.getText().length() > 0) {
                    searchField.setText("");
                }
                else {
                    searchField.clearFocus();
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A new task is started for every edit with the full current text, and its
                // listener replaces both the suggestions list and the cursor.
                new SuggestionTask(new SuggestionTask.Listener() {
                    @Override
                    public void onSuggestions(ArrayList<String> res) {
                        suggestions.clear();
                        suggestions.addAll(res);
                        // The _ID column is included because cursor adapters require an _id
                        // column; the row ids are just the indexes 0, 1, 2 and so on.
                        MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID,
                                SearchManager.SUGGEST_COLUMN_TEXT_1});
                        for (int i = 0; i < res.size(); i++) {
                            c.addRow(new String[]{Integer.toString(i), res.get(i)});
                        }
                        adapter.changeCursor(c);
                    }
                }).execute(s.toString());
            }
        });
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the text also fires afterTextChanged and starts another suggestion task
                // before the chosen text is submitted.
                searchField.setText(suggestions.get(position));
                showSearchResults(suggestions.get(position));
                searchField.clearFocus();
            }
        });

        // Initial focus runs the focus listener's show branch, so the clear button starts visible.
        searchField.requestFocus();

        ViewCompat.setElevation(findViewById(R.id.fl_et_search), getResources().getDimension(R.dimen.app_bar_elevation));

        // Fills the mini player slot; replace swaps out any fragment already in that container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMiniPlayer, new MiniPlayerFragment()).commit();
    }
}
