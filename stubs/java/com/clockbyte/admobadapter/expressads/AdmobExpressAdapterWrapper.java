/*
 * Stand-in for the ad adapter library, an ad service that is not rebuilt: no ads are fetched. It
 * wraps the list's data adapter, passes each data row its own position, follows its changes, and
 * shows a plain placeholder row marked Ad after the 2nd, 6th and 10th data rows. The numbers that
 * the app sets through b, c and d tune the ad service and change nothing here.
 */
package com.clockbyte.admobadapter.expressads;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class AdmobExpressAdapterWrapper extends BaseAdapter {
    private static final int[] AD_AFTER = {2, 6, 10};
    private final Context context;
    private BaseAdapter adapter;

    public AdmobExpressAdapterWrapper(Context context, String[] testDeviceIds) {
        this.context = context;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void b(int value) {
    }

    public void c(int value) {
    }

    public void d(int value) {
    }

    private int adsBefore(int position) {
        int ads = 0;
        for (int after : AD_AFTER) {
            if (after + ads < position) {
                ads++;
            }
        }
        return ads;
    }

    private boolean isAd(int position) {
        int ads = adsBefore(position);
        return ads < AD_AFTER.length && position == AD_AFTER[ads] + ads;
    }

    @Override
    public int getCount() {
        int count = adapter.getCount();
        for (int after : AD_AFTER) {
            if (after <= adapter.getCount()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return isAd(position) ? null : adapter.getItem(position - adsBefore(position));
    }

    @Override
    public long getItemId(int position) {
        return isAd(position) ? -1 : adapter.getItemId(position - adsBefore(position));
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isAd(position) ? adapter.getViewTypeCount() : adapter.getItemViewType(position - adsBefore(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isAd(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isAd(position)) {
            return adapter.getView(position - adsBefore(position), convertView, parent);
        }
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.DKGRAY);
        ad.setBackgroundColor(Color.parseColor("#FFF8E1"));
        ad.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        return ad;
    }
}
