/*
 * Feeds a list of definition labels to a list view as centered text rows, coloring the selected
 * row blue and the rest white. While the selected row is drawn, the first two characters of its
 * label go to the registered OnSelectListener, so the listener must be set before the list
 * renders. The selection index lives in the adapter and changes through setSelectedItem.
 */
package com.tencent.slugsdk.newest.webview.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.util.List;

public class DefinitionItemAdapter extends BaseAdapter {

    private String TAG = "DefinitionItemAdapter";
    private Context context = null;
    private int selectedItem;
    private List<String> defnInfos = null;
    private OnSelectListener listener = null;

    public DefinitionItemAdapter(Context context, int selectedItem, List<String> defnInfos) {
        try {
            this.context = context;
            this.selectedItem = selectedItem;
            this.defnInfos = defnInfos;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public int getCount() {
        try {
            SlugLog.i(TAG, "start getCount");
            if (defnInfos != null) {
                return defnInfos.size();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        // A null list counts as empty, so no rows are shown.
        return 0;
    }

    /**
     * Returns the position itself, not the label.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call; convertView is not reused.
        TextView tv = new TextView(context);
        try {
            AbsListView.LayoutParams layoutParames = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutParames);
            tv.setGravity(Gravity.CENTER);
            // 28dp above and below each row, converted to pixels for the device.
            tv.setPadding(0, SlugUtil.dp2px(context, 28), 0, SlugUtil.dp2px(context, 28));
            String item = defnInfos.get(position);
            tv.setText(item);
            tv.setTextSize(14);
            if (selectedItem == position) {
                // Only the first two characters are reported, e.g. "HD 720P" yields "HD"; a
                // shorter label throws, the catch logs it, and the row keeps the default text
                // color.
                listener.onSelect(item.subSequence(0, 2).toString());
                tv.setTextColor(Color.rgb(85, 149, 255));
            }else{
                tv.setTextColor(Color.rgb(255, 255, 255));
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return tv;
    }


    /**
     * Only stores the index; the highlight moves once the list redraws, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public interface OnSelectListener {
        void onSelect(String definition);
    }
}
