/*
 * An EpisodeListAdapter subclass that adds no behaviour of its own. getView only delegates to the
 * parent, so rows bind, check and colour exactly as in EpisodeListAdapter.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * エピソード選択時のアダプタ
 */
public class EpisodeSelectAdapter extends EpisodeListAdapter {

    public EpisodeSelectAdapter(Context context, int itemLayoutResource,
            List<EpisodeListItem> objects) {
        super(context, itemLayoutResource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
