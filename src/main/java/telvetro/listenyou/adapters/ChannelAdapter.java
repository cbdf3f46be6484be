/*
 * Shows a list of YoutubeChannel entries with the shared row layout: title, a remote thumbnail
 * loaded through Volley with the application's request queue and bitmap cache, and lines for video
 * count and subscriber count. The local thumbnail, status icon, progress bar and triangle are
 * hidden, and the menu button is made invisible. The list is kept as the same object that was
 * passed in, so changes to it show after notifyDataSetChanged.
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
import telvetro.listenyou.helpers.TriangleShapeView;
import telvetro.listenyou.youtube.YoutubeChannel;

public class ChannelAdapter extends BaseItemAdapter {

    private ArrayList<YoutubeChannel> channels;
    private ListenYouApplication app;

    public ChannelAdapter(Activity activity, ArrayList<YoutubeChannel> ytDataList) {
        super(activity);
        channels = ytDataList;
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
        try {
            // A new ImageLoader is built on each bind but shares the application's queue and
            // cache. Any exception, such as an out-of-range position, is printed and the view is
            // still made visible.
            niv.setImageUrl(channels.get(position).getThumbnailUrl(), new ImageLoader(app.getRequestQueue(), app.getBitmapCache()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        niv.setVisibility(View.VISIBLE);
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
        tv.setText(channels.get(position).getTitle());
    }

    @Override
    public void bindStatusIcon(ImageView iv, int position) {
        iv.setImageDrawable(null);
        iv.setVisibility(View.GONE);
    }

    @Override
    public void bindSubtitle1(TextView tv, int position) {
        // A null count clears the text, so a recycled row never keeps a previous channel's count;
        // for "42" the line reads as the video_count label, then ": 42".
        String text = channels.get(position).getVideoCount();
        if (text != null) {
            tv.setText(R.string.video_count);
            tv.append(": ");
            tv.append(text);
        } else {
            tv.setText(null);
        }
    }

    @Override
    public void bindSubtitle2(TextView tv, int position) {
        // Here label and value are joined by one space with no colon, e.g. the subscribers label
        // followed by " 1000".
        String text = channels.get(position).getSubscriberCount();
        if (text != null) {
            tv.setText(R.string.subscribers);
            tv.append(" ");
            tv.append(text);
        } else {
            tv.setText(null);
        }
    }

    @Override
    public void bindMenuButton(final FrameLayout fl, final int position, ViewGroup parent) {
        // INVISIBLE keeps the button's space in the row, so text widths match rows where the menu
        // is shown.
        fl.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindRootView(View view, final int position) {
    }

    @Override
    public int getCount() {
        // A null list would throw here; positions double as ids in getItemId, so ids change when
        // items are added or removed.
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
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
