/*
 * Binds the check-in days of DataEvent to cells of the dt_item_coin layout, whose views DTUtils
 * finds by name, and forwards taps on days that are still pending to one listener by position.
 */
package com.pelnotra.data.sdk.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnotra.data.sdk.data.Logger;
import com.pelnotra.data.sdk.utils.DTUtils;

import java.util.List;

/**
 * One cell per check-in day: its number and points. A pending day's cell is enabled, which its
 * background shows, and a tap on it goes to the listener.
 */
public final class CoinListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Logger> items;
    private OnCoinClickListener onCoinClickListener;

    public interface OnCoinClickListener {
        void onCoinClick(int position);
    }

    public CoinListAdapter(Context context, List<Logger> items) {
        this.context = context;
        this.items = items;
    }

    public final void setOnCoinClickListener(OnCoinClickListener listener) {
        this.onCoinClickListener = listener;
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        return items.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(final int position, View convertView, ViewGroup parent) {
        final Logger day = items.get(position);
        // convertView is reused when given. The labels, the enabled state and the listener are all
        // set again on every call, so a recycled cell never keeps another day's state.
        View cell = null == convertView ? DTUtils.getView("dt_item_coin", context) : convertView;
        ((TextView) DTUtils.getView(cell, "tvDtDay", context)).setText(String.format("Day %s", day.days));
        ((TextView) DTUtils.getView(cell, "tvDtDayPoints", context)).setText(String.format("+%s", day.points));
        cell.setEnabled(day.pending != 0);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pending is read at tap time from the shared Logger, so once
                // DataEvent.applyCheckIn clears it, taps stop reaching the listener even before
                // the cell is redrawn. With no listener set, taps do nothing.
                if (day.pending != 0 && onCoinClickListener != null) {
                    onCoinClickListener.onCoinClick(position);
                }
            }
        });
        return cell;
    }
}
