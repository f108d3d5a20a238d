/*
 * Supplies one clickable icon view per app entry to a list or grid widget. Each bind resets the
 * icon to a placeholder and hands the view and icon URL to an ImageRequest. It also attaches a
 * click handler that counts the tap and opens the app's link with an ACTION_VIEW intent.
 */
package com.pelnotra.data.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelnotra.data.sdk.Pelnotra;
import com.pelnotra.data.sdk.data.DataEvent;
import com.pelnotra.data.sdk.request.ImageRequest;
import com.pelnotra.data.sdk.utils.DTUtils;

import java.util.List;

public final class AppIconAdapter extends BaseAdapter {

    private final Context context;
    private List<DataEvent.AppInfo> items;

    public AppIconAdapter(Context context, List<DataEvent.AppInfo> items) {
        this.context = context;
        this.items = items;
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        // Returns the position, not the AppInfo at it.
        return position;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        final DataEvent.AppInfo appInfo = items.get(position);
        ImageView appIcon;
        if (null == convertView) {
            appIcon = (ImageView) DTUtils.getView("dt_item_app", context);
        } else {
            appIcon = (ImageView) convertView;
        }
        // A recycled view still shows the previous row's image, so the placeholder is set on every
        // bind. The placeholder is looked up by resource name in the host package.
        appIcon.setImageResource(context.getResources().getIdentifier("dt_icon_empty", "drawable", context.getPackageName()));
        ImageRequest appIconRequest = new ImageRequest(appInfo.getIconUrl(), appIcon);
        appIconRequest.send();
        // Replaced on each bind so the handler captures this row's appInfo, not the one the
        // recycled view held before.
        appIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pelnotra.getInstance().sendCounter("dta_app");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri url = Uri.parse(appInfo.getLinkUrl());
                intent.setData(url);
                context.startActivity(intent);
            }
        });
        return appIcon;
    }
}
