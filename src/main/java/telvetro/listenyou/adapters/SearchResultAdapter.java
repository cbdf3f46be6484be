/*
 * Shows a list of PlaylistInfo search results with the shared row layout: title, a remote
 * thumbnail loaded through Volley with the application's request queue and bitmap cache, a video
 * count line and an uploader line. The local thumbnail, status icon, progress bar and triangle are
 * hidden, the menu button is made invisible, and the row root gets no listener here. Empty strings
 * count as missing, just like null.
 */
package telvetro.listenyou.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import free.musicplayer.floatingtube.tubemusic.R;

import java.util.ArrayList;

import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.helpers.PlaylistInfo;
import telvetro.listenyou.helpers.TriangleShapeView;

public class SearchResultAdapter extends BaseItemAdapter {

    private ArrayList<PlaylistInfo> results;
    private ListenYouApplication app;

    public SearchResultAdapter(Activity activity, ArrayList<PlaylistInfo> playlistsInfo) {
        super(activity);
        results = playlistsInfo;
        // The cast throws ClassCastException unless the activity's Application is a
        // ListenYouApplication.
        app = (ListenYouApplication) activity.getApplication();
    }

    @Override
    public void bindThumbnail(final ImageView iv, int position) {
        iv.setImageDrawable(null);
        iv.setVisibility(View.GONE);
    }

    @Override
    public void bindNetworkImage(NetworkImageView niv, int position) {
        // A new ImageLoader per bind, sharing the application's queue and cache; exceptions are
        // not caught here and leave getView.
        niv.setImageUrl(results.get(position).getThumbnail(), new ImageLoader(app.getRequestQueue(), app.getBitmapCache()));
    }

    @Override
    public void bindProgress(ProgressBar pb, int position) {
        pb.setVisibility(View.GONE);
    }

    @Override
    public void bindTriangle(TriangleShapeView tsv, int position) {
        tsv.setVisibility(View.GONE);
    }

    @Override
    public void bindTitle(TextView tv, int position) {
        tv.setText(results.get(position).getTitle());
    }

    @Override
    public void bindStatusIcon(ImageView iv, int position) {
        iv.setImageDrawable(null);
        iv.setVisibility(View.GONE);
    }

    @Override
    public void bindSubtitle1(TextView tv, int position) {
        String text = results.get(position).getCount();
        // Null or empty clears the text so a recycled row never shows an old count; for "12" it
        // reads as the video_count label, then ": 12".
        if (text != null && !text.equals("")) {
            tv.setText(R.string.video_count);
            tv.append(": ");
            tv.append(text);
        } else {
            tv.setText(null);
        }
    }

    @Override
    public void bindSubtitle2(TextView tv, int position) {
        String text = results.get(position).getUploader();
        // Same rule as the count line, with the channel label, e.g. label + ": " + uploader.
        if (text != null && !text.equals("")) {
            tv.setText(R.string.channel);
            tv.append(": ");
            tv.append(text);
        } else {
            tv.setText(null);
        }
    }

    @Override
    public void bindMenuButton(final FrameLayout fl, final int position, ViewGroup parent) {
        // INVISIBLE keeps the button's space, so row layout matches rows where the menu is shown.
        fl.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindRootView(View view, final int position) {

    }

    @Override
    public int getCount() {
        // The list is never null-checked, so a null list throws here.
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift when results change.
        return position;
    }

    /**
     * This and the next two overrides only delegate to BaseItemAdapter.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }
}
