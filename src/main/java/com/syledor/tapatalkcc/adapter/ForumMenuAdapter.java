/*
 * Supplies a one-row menu whose label and bookmark icon depend on a type code: 5 shows the topic
 * menu entry, 4 the subscribe entry, and any other code gives an empty list. Labels come from
 * string resources once, in the constructor.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;

public class ForumMenuAdapter extends BaseAdapter {

    private Activity                mContext;
    private String mTopicMenu[] = new String[] { "" };
    private String mSubscribeMenu[] = new String[] { "" };
    private int mType;

    public ForumMenuAdapter(Activity c, int type) {
        // Throws ClassCastException unless the caller is a ForumNavigationActivity.
        mContext = (ForumNavigationActivity) c;
        mTopicMenu[0] = c.getText(R.string.Subscribe).toString();
        mSubscribeMenu[0] = c.getText(R.string.Unsubscribe).toString();
        mType = type;
        // These replace the labels set just above; the leading space pads the text from its left
        // icon.
        mTopicMenu[0] = " " + mContext.getString(R.string.ForumMenuAdapter_topic_menu);
        mSubscribeMenu[0] = " " + mContext.getString(R.string.ForumMenuAdapter_subscribe_menu);
    }

    public int getCount() {
        // Each array holds one label, so type 5 or 4 gives 1 row.
        return mType == 5 ? mTopicMenu.length : mType == 4 ? mSubscribeMenu.length : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.forummenuitem, null);

        if (mType == 5) {
            // Position 0 is the only row, since the count never exceeds 1.
            if (position == 0) {
                tv.setText(mTopicMenu[0]);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bookmarked, 0, 0, 0);
            }
        } else if (mType == 4) {
            if (position == 0) {
                tv.setText(mSubscribeMenu[0]);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bookmarked, 0, 0, 0);
            }
        }
        return tv;
    }

    private BaseAdapter mThis;

}
