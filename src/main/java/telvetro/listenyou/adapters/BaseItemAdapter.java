/*
 * Adapts a list of items to rows that all use the one list_item_video layout, leaving each
 * subclass to decide what every row shows. getView inflates a row only when ListView has none to
 * recycle, caches its child views in a ViewHolder stored as the row's tag, and then calls one
 * abstract bind method per child with the row position. Subclasses supply getCount, getItem and
 * getItemId themselves. Since a recycled row can come back at any position, each bind method has
 * to set or reset the content and visibility of its view.
 */
package telvetro.listenyou.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.helpers.TriangleShapeView;

abstract class BaseItemAdapter extends BaseAdapter {

    /**
     * Used to inflate rows. Subclasses also reach the application and resources through it, so it
     * is package-private rather than private.
     */
    Activity activity;

    BaseItemAdapter(Activity activity) {
        this.activity = activity;
    }

    // holds the views of one list row
    private class ViewHolder {
        ImageView thumbnail, statusIcon;
        TextView titleView, subtitle1, subtitle2;
        NetworkImageView networkImage;
        ProgressBar progressBar;
        FrameLayout menuButton;
        TriangleShapeView triangle;

        /**
         * Looks each child up once per inflated row, so findViewById is not repeated while
         * scrolling; an id missing from the layout would hand a null view to the matching bind
         * method.
         */
        ViewHolder(View v) {
            statusIcon = v.findViewById(R.id.ivStatus);
            networkImage = v.findViewById(R.id.niv);
            thumbnail = v.findViewById(R.id.iv);
            titleView = v.findViewById(R.id.tvTitleSearch);
            subtitle1 = v.findViewById(R.id.tvSub1);
            subtitle2 = v.findViewById(R.id.tvSub2);
            progressBar = v.findViewById(R.id.pbPreparing);
            menuButton = v.findViewById(R.id.fl_open_menu);
            triangle = v.findViewById(R.id.triangle);
        }
    } // ViewHolder

    /**
     * Only one layout is used, so a single view type lets ListView hand any recycled row to any
     * position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final View view;
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row layout params from the
            // ListView without adding it, since ListView adds the returned view itself.
            view = LayoutInflater.from(activity).inflate(R.layout.list_item_video, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was first inflated, so the tag
            // cast cannot fail for rows made here.
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Every child is bound on every call, including reused rows, so no field keeps state from
        // the position the row last showed.
        bindStatusIcon(holder.statusIcon, position);
        bindThumbnail(holder.thumbnail, position);
        bindNetworkImage(holder.networkImage, position);
        bindTitle(holder.titleView, position);
        bindSubtitle1(holder.subtitle1, position);
        bindSubtitle2(holder.subtitle2, position);

        bindProgress(holder.progressBar, position);

        bindMenuButton(holder.menuButton, position, parent);
        bindTriangle(holder.triangle, position);
        // The root is bound last, after all its children have their content for this position.
        bindRootView(view, position);

        return view;
    }

    //----------------------------------  methods  ----------------------------------

    // rootView

    public abstract void bindRootView(View rootView, int position);

    // menuButton

    public abstract void bindMenuButton(final FrameLayout menuButton, final int position, ViewGroup parent);

    // statusIcon

    public abstract void bindStatusIcon(ImageView statusIcon, int position);

    // progressBar

    public abstract void bindProgress(ProgressBar progressBar, int position);

    // title

    public abstract void bindTitle(TextView titleView, int position);

    // networkImage

    public abstract void bindNetworkImage(NetworkImageView networkImage, int pos);

    // triangle

    public abstract void bindTriangle(TriangleShapeView triangle, int pos);

    // thumbnail

    public abstract void bindThumbnail(ImageView thumbnail, int position);

    // subtitle1

    public abstract void bindSubtitle1(TextView subtitle1, int position);

    // subtitle2

    public abstract void bindSubtitle2(TextView subtitle2, int position);

} // BaseItemAdapter
