/*
 * Searches topics in one forum and shows the results under a title row that repeats the query. The
 * constructor sends search_topic through the engine inherited from ForumBaseAdapter. parseCallBack
 * rebuilds mDatas from the reply behind a placeholder Post, queues author avatars and puts the
 * shared list view into the container. getView renders each topic with its author, time, forum,
 * reply count and attachment mark, plus a subscribe toggle for logged-in users. A tap on a row
 * opens that topic's thread.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.ForumStatus;
import com.syledor.tapatalkcc.bean.Post;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchPostAdapter extends ForumBaseAdapter implements AdapterView.OnItemClickListener
{

    LinearLayout lay;
    private ArrayList<Post> mDatas = new ArrayList<Post>();
    private boolean isOpCancel = false;
    private ForumRootAdapter mThis;
    private String searchQuery;
    /**
     * Set from whichever of the two total-count keys the reply carries. It is left unchanged when
     * neither key is present.
     */
    private int total_topic_num;
    public static String CALLBACKTAG = "SearchPostAdapter";

    /**
     * Holds the widgets of a topic row, so recycled rows skip findViewById.
     */
    protected static class TopicViewHolder
    {

        TextView topicTitle;
        TextView topicAuthor;
        TextView topicTime;
        TextView replyNum;
        TextView shortContent;
        ImageView userIcon;
        ImageView attach;
        ImageView fav;
        TextView forumTitle;
        TextView replyNumNew;
    }

    private static class ViewHolder
    {
        TextView text;
    }

    /**
     * Position 0 is the search title row and never takes taps, so onItemClick never receives the
     * placeholder Post.
     */
    @Override
    public boolean isEnabled(int position)
    {
        if (position == 0)
            return false;

        return true;
    }

    /**
     * Starts the search at once. Fields not declared here, such as container, bmLoader and engine,
     * belong to ForumBaseAdapter.
     */
    public SearchPostAdapter(Activity c, String fUrl, final String query, ViewGroup vg)
    {
        super(c, fUrl);
        container = vg;
        bmLoader = new Util.BitMapLoader();
        mThis = this;
        searchQuery = query;
        getSearchPost();
    }

    public void cancel(boolean isCancel)
    {
        isOpCancel = isCancel;
    }

    @Override
    public int getCount()
    {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mDatas.get(position);
    }

    /**
     * The parameters are the query as UTF-8 bytes (platform charset as a fallback), then 0 and 20,
     * sent as search_topic. The reply is handled in parseCallBack.
     */
    private void getSearchPost()
    {
        ArrayList para = new ArrayList();
        byte[] searchByte;
        try
        {
            searchByte = searchQuery.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e)
        {
            searchByte = searchQuery.getBytes();

        }
        para.add(searchByte);
        para.add(0);
        para.add(20);

        engine.call("search_topic", para);
    }


    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Two view types keep the header TextView out of the pool recycled for topic rows. That is why
     * getView can cast any convertView's tag to TopicViewHolder without checking.
     */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
            return 0;
        return 1;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (position == 0)
        {
            // Built in code on each call: the result label, then the query in quotes. For example,
            // the query cats gives the label followed by "cats".
            TextView text = new TextView(mContext);
            text.setText(mContext.getString(R.string.forumnavigateactivity_string_SEARCHRESULT) + " \"" + searchQuery + "\"");
            return text;
        } else
        {
            View topicView;
            TopicViewHolder topicViewHolder;
            final Post post = (Post) getItem(position);
            if (convertView == null)
            {
                topicView = LayoutInflater.from(mContext).inflate(R.layout.lasttopicitem, null);
                topicViewHolder = new TopicViewHolder();
                topicViewHolder.replyNum = (TextView) topicView.findViewById(R.id.reply_num);
                topicViewHolder.replyNumNew = (TextView) topicView.findViewById(R.id.reply_num_new);
                topicViewHolder.topicAuthor = (TextView) topicView.findViewById(R.id.topicauthor);
                topicViewHolder.topicTime = (TextView) topicView.findViewById(R.id.topictime);
                topicViewHolder.topicTitle = (TextView) topicView.findViewById(R.id.topictitle);
                topicViewHolder.attach = (ImageView) topicView.findViewById(R.id.attach);
                topicViewHolder.fav = (ImageView) topicView.findViewById(R.id.favorite);
                topicViewHolder.shortContent = (TextView) topicView.findViewById(R.id.shortcontent);
                topicViewHolder.forumTitle = (TextView) topicView.findViewById(R.id.forumtitle);
                topicViewHolder.userIcon = (ImageView) topicView.findViewById(R.id.usericon);
                topicView.setTag(topicViewHolder);
            } else
            {
                topicView = convertView;

                topicViewHolder = (TopicViewHolder) convertView.getTag();
            }
            // Prefers the display name and falls back to the account name.
            if (post.getAuthorDisplayName() != null)
                topicViewHolder.topicAuthor.setText(post.getAuthorDisplayName());
            else
                topicViewHolder.topicAuthor.setText(post.getAuthorName());
            topicViewHolder.topicTime.setText(Util.formatDate(post.getPostTime(), mContext));
            // The forum name shows only when there is one, also on a recycled row.
            if (post.getForumName() != null)
            {
                topicViewHolder.forumTitle.setVisibility(View.VISIBLE);
                topicViewHolder.forumTitle.setText(post.getForumName());
            }
            else
                topicViewHolder.forumTitle.setVisibility(View.GONE);
            topicViewHolder.topicTitle.setText(post.getTopicTitle());
            topicViewHolder.userIcon.setImageResource(R.drawable.default_avatar);
            if (post.getAttachFlag() > 0)
                topicViewHolder.attach.setVisibility(View.VISIBLE);
            else
                topicViewHolder.attach.setVisibility(View.GONE);
            topicViewHolder.shortContent.setText(post.getShortContent());

            // The avatar bitmap is loaded once from the local path at the post's size and cached
            // on the Post.
            if (post.getLocalIconUri() != null && post.getLocalIconUri().length() > 0)
            {
                if (post.getIcon() == null)
                    post.setIcon(Util.getRemotePic(post.getLocalIconUri(),post.getSize()));
                 topicViewHolder.userIcon.setImageBitmap(post.getIcon());
            }
            else
                 topicViewHolder.userIcon.setImageResource(R.drawable.default_avatar);			
            // Only one of the two reply counters is visible. The new-post style is used when
            // getNewPost is true, and the plain one otherwise.
            if (post.getNewPost())
            {
                topicViewHolder.replyNum.setVisibility(View.GONE);
                topicViewHolder.replyNumNew.setVisibility(View.VISIBLE);
                topicViewHolder.replyNumNew.setText(String.valueOf(post.getReplyCount()));
            } 
            else
            {
                topicViewHolder.replyNumNew.setVisibility(View.GONE);
                topicViewHolder.replyNum.setVisibility(View.VISIBLE);
                topicViewHolder.replyNum.setText(String.valueOf(post.getReplyCount()));
            }
            // The subscribe toggle is wired only for a logged-in user. The listener is replaced on
            // every bind, so it acts on the post now in this row. It flips the local flag and icon
            // first, then shows a toast and calls the server.
            if (forumStatus.isLogin())
            {
                topicViewHolder.fav.setImageDrawable(post.isSubscribe() ? mFavoriteIconOn : mFavoriteIconOff);
                final TopicViewHolder holder = topicViewHolder;
                topicViewHolder.fav.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (post.isSubscribe())
                        {
                            post.setSubscribe(false);
                            holder.fav.setImageDrawable(mFavoriteIconOff);
                            Toast.makeText(mContext, mContext.getString(R.string.unsubscribe_topic_message), Toast.LENGTH_SHORT).show();
                            unSubscribeTopic(post.getTopicId());
                        }
                        else
                        {
                            post.setSubscribe(true);
                            holder.fav.setImageDrawable(mFavoriteIconOn);
                            Toast.makeText(mContext, mContext.getString(R.string.subscribe_topic_message), Toast.LENGTH_SHORT).show();
                            subscribeTopic(post.getTopicId());
                        }
                    }
                });
                
            }
            
            
            else
                topicViewHolder.fav.setVisibility(View.GONE);
            return topicView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
    {

        // arg2 is the list position. It indexes mDatas directly because the header placeholder
        // sits at index 0.
        Post post = (Post) getItem(arg2);

        this.createThreadIntent(post.getTopicId(), post.getTitle(), post.getReplyCount(), post.getForumId(), post.getNewPost(), false);

    }

    @Override
    void parseCallBack(List result)
    {
        // Queued downloads from the last reply are dropped. New author avatars are queued below
        // and started by downLoadIconsTopic at the end.
        bmLoader.clearDatas();
        String methodName = result.get(0).toString();
        try
        {
            if (methodName.equals("search_topic"))
            {
                try
                {
                    HashMap map = (HashMap) result.get(1);
                    // Both key spellings are accepted. For example, a reply with only
                    // total_topics_num = 42 sets total_topic_num to 42.
                    if (map.containsKey("total_topic_num"))
                        total_topic_num = (Integer) map.get("total_topic_num");
                    else if (map.containsKey("total_topics_num"))
                        total_topic_num = (Integer) map.get("total_topics_num");
                    Object[] topics = (Object[]) map.get("topics");
                    // Without a topics array the earlier rows stay. Otherwise the list is rebuilt
                    // behind an empty Post that stands for the title row.
                    if (topics != null)
                    {
                        mDatas.clear();
                        mDatas.add(new Post());
                        for (int i = 0; i < topics.length; i++)
                        {
                            HashMap topicMap = (HashMap) topics[i];
                            Post post = Post.createPostBean(topicMap);
                            mDatas.add(post);
                            if (post.getAuthorIconUrl() != null && post.getAuthorIconUrl().length() > 0)
                                bmLoader.addElement(post, post.getAuthorIconUrl());
                        }

                    }
                    mContext.closeProgress();
                    // ForumStatus.searchQuery is static and shared, so it is cleared once results
                    // arrive.
                    ForumStatus.searchQuery = null;
                    // The list view is inflated once and then reused. The container is emptied so
                    // that it holds only this list, and the adapter is attached after the data is
                    // ready.
                    if (mListView == null)
                        mListView = (ListView) mContext.getLayoutInflater().inflate(R.layout.forummainview, null);
                    container.removeAllViews();
                    container.addView(mListView);
                    mListView.setAdapter(this);
                    mListView.setOnItemClickListener(this);
                } catch (Exception e)
                {

                    // Any failure while reading the reply goes to the status screen as a message
                    // under the errormessage key.
                    Map errorHashMap = new HashMap();
                    errorHashMap.put("errormessage", e.getMessage());
                    mStatus.updateUI(13, errorHashMap);
                }
            } 
        } catch (Exception e)
        {

            // In this path, index 1 of the result is read as the error text.
            String errorMsg = (String) result.get(1);
            Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
        }
        // Runs for every reply, including failures and other method names.
        downLoadIconsTopic();

    }

    @Override
    public void updateSubclassDialog(int mode)
    {
        mContext.updateDialog(mode);
    }

}
