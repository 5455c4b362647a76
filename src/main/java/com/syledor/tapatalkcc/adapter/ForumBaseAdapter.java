/*
 * An abstract base for the adapters behind the forum navigation screens. It keeps a list of forums
 * or topics in mDatas, sends remote calls through the inherited engine (get_topic, get_forum,
 * subscriptions, login_forum, logout_user, get_config), and receives every response in callBack.
 * callBack handles authorization responses itself and hands all other methods to
 * parseCallBackCommonMethod or the subclass's parseCallBack. Paging uses mStart, mCurStart,
 * mCountPerpage and total_topic_num, and setOpCancel(false) snapshots the page and retrieve mode
 * before each request so that a cancel can put them back. getForumView and getTopicView draw the
 * rows, forumItemClicked opens the next adapter, and createThreadIntent opens a thread.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.TapPreferenceActivity;
import com.syledor.tapatalkcc.activity.ThreadActivity;
import com.syledor.tapatalkcc.bean.BaseBean;
import com.syledor.tapatalkcc.bean.Forum;
import com.syledor.tapatalkcc.bean.Topic;
import com.syledor.tapatalkcc.sqlhelper.SubscribeForumSqlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items are kept in raw lists and cast back to Forum or Topic on use, so unchecked warnings are
 * suppressed for the whole class.
 */
@SuppressWarnings("unchecked")
public abstract class ForumBaseAdapter extends ForumRootAdapter{

    /**
     * These flags choose which fetch refresh() repeats. When either is set, isFootNeeded reports
     * no footer.
     */
    protected Boolean isSticky= false,isAnn = false;
    /**
     * Each subclass decides what a tap on one of its rows does; the signature matches
     * AdapterView.OnItemClickListener's method.
     */
    public abstract void onItemClick(AdapterView<?> parent, View v, int position,long id);
    /**
     * mStart is the index of the first topic on the shown page, and mCountPerpage (10) is the page
     * size. mCurStart is the start of the page being fetched. mCurPosForUpdate is what
     * getCurPosition reports, and a cancel resets it to -1. For example, with mStart 0 the first
     * page asks for topics 0 to 9.
     */
    protected int mStart = 0, mCountPerpage = 10, topicCount = 0, total_topic_num = 0, mCurStart = 0, mCurPosition = -1, mCurPosForUpdate = -1;
    /**
     * Holds the mStart value saved by saveSetting, so restoreSetting can put it back when an
     * operation is cancelled.
     */
    private int mOldStart;
    /**
     * The sticky and announcement modes are sent as a fourth get_topic parameter. getTopic sends
     * only three parameters.
     */
    public static final String TOPIC_RETRIEVE_MODE_NORMAL = "", TOPIC_RETRIEVE_MODE_STICKY = "TOP", TOPIC_RETRIEVE_MODE_ANN = "ANN";
    protected Forum mForum;
    protected String mForumID, mTopicRetrieveMode;
    private String mPreviousTopicRetrieveMode;	//This is for cancel
    View mView;
    protected boolean canPost = true;
    /**
     * mDatas holds Forum items or Topic items depending on the subclass. mPrefixes is saved
     * alongside the topics by cacheData.
     */
    protected ArrayList mDatas = new ArrayList(), mPrefixes = new ArrayList();
    protected Boolean requiredPrefix = true;
    protected ForumNavigationActivity mContext;
    private static final String tag = ForumBaseAdapter.class.getName();
    /**
     * Holds the protected forum from the moment forumItemClicked shows dialog 22 until loginForum
     * sends its id and a successful login_forum response reopens it.
     */
    public Forum tempForumForLogin;
    /**
     * Star drawables picked by theme in the constructor. getTopicView and its click listener swap
     * between them.
     */
    protected Drawable mFavoriteIconOn, mFavoriteIconOff;
    protected Activity baseActivity;
    /**
     * Only a ForumNavigationActivity host makes this adapter the activity's active adapter and
     * supplies the cache path. With any other host mContext stays null, so the methods that use
     * mContext need that host.
     */
    public ForumBaseAdapter(Activity c, String url)
    {
        super(c, url);

        if(c instanceof ForumNavigationActivity)
        {
            mContext = (ForumNavigationActivity)c;
            mContext.activeAdapter = this;
            cacheFileBase=mContext.getCachePath();
        }

        baseActivity = c;
        Resources res = c.getResources();
        // The forumStatus theme flag picks between the light and dark star pairs once, at
        // construction.
        if(forumStatus.isLightTheme()){
            mFavoriteIconOn  = res.getDrawable(R.drawable.btn_star_big_buttonless_on);
            mFavoriteIconOff = res.getDrawable(R.drawable.btn_star_big_buttonless_off);

        }else{
            mFavoriteIconOn  = res.getDrawable(R.drawable.btn_star_big_buttonless_dark_on);
            mFavoriteIconOff = res.getDrawable(R.drawable.btn_star_big_buttonless_dark_off);
        }
    }


    public String getForumId()
    {
        return mForumID;
    }
    public boolean canPost()
    {
        return canPost;
    }

    public int getCount() {
        return mDatas.size();
    }
    
    public Object getItem(int position) {
        return mDatas.get(position);
    }
    
    /**
     * Returns a blank Topic, like the one restoreFoot appends as the footer placeholder.
     */
    protected Topic emptyTopic(){
        return new Topic();
    }

    public void addItem(Object object) {
        mDatas.add(object);
    }

    public void clearAll() {
        mDatas.clear();

    }
    
    public boolean isAnn(){
        return isAnn;
    }

    /**
     * Downloads the image at its original size, then scales it to Util.getDip(mContext, 28) on
     * each side. Width and height are scaled separately, so the aspect ratio is not kept. If that
     * size is 56 and the image is 112x56, the factors 0.5 and 1.0 give 56x56. Returns null when
     * the download yields no bitmap.
     */
    protected Bitmap getForumScaledIcon(String image_url){
        Matrix matrix = new Matrix();
        Bitmap bm = Util.getRemotePic(image_url, Util.orgSize);
        if(bm != null){
            int width  = bm.getWidth();
            int height = bm.getHeight();
            float scaleWidth = ((float) Util.getDip(mContext, 28)) / width;
            float scaleHeight = ((float) Util.getDip(mContext, 28)) / height;
            matrix.postScale(scaleWidth, scaleHeight);
            return  Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        }else{
            return null;
        }
    }
    
    /**
     * Snapshot taken before a request changes the page or the retrieve mode.
     */
    private void saveSetting(){
        mOldStart = mStart;
        mPreviousTopicRetrieveMode = mTopicRetrieveMode;
    }
    
    private void restoreSetting(){
        mStart = mOldStart;
        mTopicRetrieveMode = mPreviousTopicRetrieveMode;
    }
    
    public boolean isOpCancel() {
        return isOpCancel;
    }

    /**
     * Passing false snapshots mStart and the retrieve mode. Passing true restores them and clears
     * mCurPosForUpdate. That is why refresh and the sticky and announcement fetches call this
     * before they reset mStart.
     */
    public void setOpCancel(boolean isOpCancel) {
        this.isOpCancel = isOpCancel;
        if(isOpCancel){
            mCurPosForUpdate = -1;
            restoreSetting();
        }else{
            saveSetting();
        }
    }
    
    /**
     * The result list carries the method name at index 0, a payload or error text at index 1, and
     * a success flag at index 2. A missing or non-Boolean flag at index 2 is treated as failure.
     */
    public void callBack(ArrayList result) {
        boolean flag;
        Boolean retSuccess;
        HashMap authorizeRet;
        String errorMsg;

        try{
            retSuccess = (Boolean)result.get(2);
        }catch(Exception e){
            retSuccess = false;
        }
     
        // A RemoteException from the inherited pre-check counts as passing, so the response is
        // still handled.
        try {
            flag = parseCallBackPreCheck(result);
        } catch (RemoteException e1) {
            flag = true;
            e1.printStackTrace();
        }
        String methodName = result.get(0).toString();

        // A response goes on only if the pre-check passed or the method is one of the four named.
        // Those four also bypass the failure branch below.
        if (!(flag||methodName.equalsIgnoreCase("get_unread_topic") || methodName.equalsIgnoreCase("get_quote_post")
                || methodName.equalsIgnoreCase("get_participated_topic") || methodName.equalsIgnoreCase("get_quote_pm"))) {

        } else {
            // On failure, index 1 must be a String. It is sent to the activity as update 13 under
            // the key "errormessage".
            if (!retSuccess && !(methodName.equalsIgnoreCase("get_unread_topic")|| methodName.equalsIgnoreCase("get_quote_post")
                    || methodName.equalsIgnoreCase("get_participated_topic") || methodName.equalsIgnoreCase("get_quote_pm"))) {
                errorMsg = (String)result.get(1);
                Map data = new HashMap();
                data.put("errormessage", errorMsg);
                mContext.updateUI(13,data);
            } else {
                // Successful responses that arrive after the operation was cancelled are dropped.
                if(!isOpCancel()){

                    // authorize response
                    if (methodName.equals(forumStatus.getAuthroizeUserFunction())) {
                        authorizeRet = (HashMap)result.get(1);
                        if(authorizeRet != null)
                        {
                            if (methodName.equals("login")) {     

                                    Boolean authoret = (Boolean)authorizeRet.get("result");

                                    // A missing can_pm or can_send_pm key defaults that permission
                                    // to true. max_attachment is set only when the key is present.
                                    if (authorizeRet.containsKey("can_pm")) {
                                        forumStatus.setCanPm((Boolean)authorizeRet.get("can_pm"));
                                    } else {
                                        forumStatus.setCanPm(true);
                                    }

                                    if (authorizeRet.containsKey("can_send_pm")) {
                                        forumStatus.setCanSendPm((Boolean)authorizeRet.get("can_send_pm"));
                                    } else {
                                        forumStatus.setCanSendPm(true);
                                    }

                                    if (authorizeRet.containsKey("max_attachment")) {
                                        forumStatus.setMaxAttachments((Integer)(authorizeRet.get("max_attachment")));
                                    }

                                    // tryTwice is false for a direct login, so the tab host is
                                    // rebuilt and initial is reset to 0. That makes afterLogin
                                    // choose the starting tab again.
                                    if (!tryTwice) {
                                        mContext.createTabHost(true);
                                        mContext.initial = 0;
                                    }
                                    if (authoret) {
                                        forumStatus.setLogin(true);
                                        mStatus.updateUI(20,true);
                                    } else {
                                        // The failure text arrives as bytes and is decoded as
                                        // UTF-8. If that throws, it is decoded with the platform
                                        // default charset instead.
                                        String result_text = "";
                                        if (authorizeRet.containsKey("result_text")) {
                                            try {
                                                result_text = new String((byte[]) authorizeRet.get("result_text"), "UTF-8");
                                            } catch (Exception e) {
                                                result_text = new String((byte[]) authorizeRet.get("result_text"));
                                            }
                                        }
                                        forumStatus.setLogin(false);
                                        mContext.updateUI(3,result_text);
                                    }

                            }
                            else
                            {
                                // For authorize methods other than "login", both PM permissions
                                // are always set to true.
                                Boolean authoret = (Boolean)authorizeRet.get("authorize_result");
                                forumStatus.setCanPm(true);
                                forumStatus.setCanSendPm(true);
                                if (!tryTwice) {
                                    mContext.createTabHost(true);
                                    mContext.initial = 0;
                                }
                                if (authoret) {
                                    forumStatus.setLogin(true);
                                    mStatus.updateUI(20,true);
                                } else {
                                    forumStatus.setLogin(false);
                                    mContext.updateUI(3, null);
                                }
                            }
                        }
                        else
                        {
                            // With no payload, the failed login is reported only when this was not
                            // a retry.
                            if (!tryTwice) {
                                forumStatus.setLogin(false);
                                mContext.updateUI(3, null);
                            }
                        }

                        // After a successful login during a retry, control goes to engine.reCall.
                        // Otherwise afterLogin reloads the tabs.
                        if (tryTwice && forumStatus.isLogin()) {
                            engine.reCall();
                        } else {
                            afterLogin();
                        }
                        
                    }else{

                        // login_forum responses are handled in this class and every other method
                        // goes to the subclass. Exceptions from either are printed and swallowed.
                        try {

                            if (methodName.equalsIgnoreCase("login_forum")) {
                                parseCallBackCommonMethod(result);
                            }else{
                                parseCallBack(result);
                            }
                            
                        } catch (Exception e) {
                                e.printStackTrace(); 
                        }

                    }
                }
            }
        }
    }
    
   
    
    /**
     * On success the remembered forum is reopened with isLogin true, so forumItemClicked skips its
     * protection check. On failure a toast is shown and dialog 22 is shown again; removeDialog
     * first makes the activity build that managed dialog afresh rather than reuse its cached
     * instance.
     */
    void parseCallBackCommonMethod(List result) {
        if (result.get(0).toString().equals("login_forum"))
            {
                if(((Boolean)((HashMap)result.get(1)).get("result")))
                {
                    forumItemClicked(tempForumForLogin, true);
                }
                else
                {
                    Toast.makeText(mContext, mContext.getString(R.string.login_forum_fail), Toast.LENGTH_LONG).show();
                    mContext.removeDialog(22);
                    mContext.showDialog(22);
                }
            }
    }

    public boolean requiredPrefix() {
        return requiredPrefix;
    }
    
    /**
     * Exceptions from the activity while updating the dialog are printed and not rethrown.
     */
    public void updateSubclassDialog(int what) {

        try {
            mContext.updateDialog(what);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Runs after an authorization response that is not a retry. The activity's engine is updated
     * first, and nothing more happens if the operation was cancelled. When logged in, the first
     * run (initial 0) picks the current tab, the tab's contents are reloaded, and initial becomes
     * 1. When not logged in, update 6 is sent instead.
     */
    public void afterLogin() {
    	mContext.updateAdapterEngine();
        if (!isOpCancel()) {
            if (forumStatus.isLogin()) {

                    Thread update_forum_thread = null;
                    if(mContext.initial == 0)
                    {
                        // A start action other than the forum tab becomes the current tab;
                        // otherwise the tab comes from the user's initial-tab preference.
                        if (mContext.getStartAction() != mContext.FORUMTITLE) {
                            mContext.setCurTab(mContext.getStartAction());
                        } else {
                            mContext.setCurTab(TapPreferenceActivity.getInitialTab(mContext));
                        }
                    }
                    
                    // Only a ConfigAdapter starts this background ForumAdapter in refresh-only
                    // mode. When the current tab is not the forum tab it always fetches. When it
                    // is, it fetches only if Util.checkCacheData accepts its cache file, since
                    // updateForum(true) below loads that tab directly.
                    if (this instanceof ConfigAdapter) {
                        update_forum_thread = new Thread() {
                            @Override
                            public void run() {
                                ForumAdapter tempAdapter = new ForumAdapter(mContext, forumStatus.getUrl());
                                tempAdapter.setOnlyRefresh(true);
                                if (!mContext.getCurTab().equals(mContext.FORUMTITLE)) {
                                    tempAdapter.getForum();
                                } else {
                                    if (Util.checkCacheData(tempAdapter.getCacheFile())) {
                                        tempAdapter.getForum();
                                    }
                                }
                            }
                        };
                        update_forum_thread.start();
                    }


                    // Setting initial to 1 makes later calls keep the current tab instead of
                    // choosing one again.
                    mContext.initial = 1;
                    if (mContext.getCurTab().equals(mContext.FORUMTITLE)) {
                        mContext.updateForum(true);
                    } else if (mContext.getCurTab().equals(mContext.SUBSCRIBETITLE)) {
                        mContext.updateSubscribeTopic();
                    } else if(mContext.getCurTab().equals(mContext.MORETITLE)) {
                        mContext.updateMore();
                    } else if(mContext.getCurTab().equals(mContext.TOPICTITLE)) {
                        // When the forum has latest topics disabled, the topic tab loads the forum
                        // list instead.
                        if (forumStatus.isDisableLatest()) {
                            mContext.updateForum(true);
                        } else {
                            mContext.updateLatestTopic(true);
                        }
                    }
                    else if(mContext.getCurTab().equals(mContext.PMTITLE)) {
                         mContext.updatePMInbox();
                    }


            }else{

                mStatus.updateUI(6,new Object());
            }
        }
    }
    
    /**
     * Resets paging to the first page and sets mCurPosForUpdate to 0, then repeats the active
     * mode. The sticky flag is checked before the announcement flag.
     */
    public void refresh() {
        setOpCancel(false);
        mStart = 0;
        mCurStart = 0;
        mCurPosForUpdate = 0;
        if (isSticky) {
            viewStickyTopics();
        } else if (isAnn) {
            viewAnnTopics();
        } else {
            mTopicRetrieveMode = TOPIC_RETRIEVE_MODE_NORMAL;
            getTopic();
        }
    }

    /**
     * Passes 0 for both index parameters that getTopic fills with a page range, followed by the
     * mode string. The announcement fetch below works the same way.
     */
    public void viewStickyTopics() {
        tryTwice = false;
        setOpCancel(false);
        mStart = 0;
        mCurStart = 0;
        mTopicRetrieveMode = TOPIC_RETRIEVE_MODE_STICKY;
        ArrayList para = new ArrayList();
        para.add(mForumID);
        para.add(0);
        para.add(0);
        para.add(TOPIC_RETRIEVE_MODE_STICKY);
        get_topic(para);
    }
    
    public void viewAnnTopics(){
        tryTwice = false;
        setOpCancel(false);
        mStart = 0;
        mCurStart = 0;
        mTopicRetrieveMode = TOPIC_RETRIEVE_MODE_ANN;
        ArrayList para = new ArrayList();
        para.add(mForumID);
        para.add(0);
        para.add(0);
        para.add(TOPIC_RETRIEVE_MODE_ANN);
        get_topic(para);
    }

    public boolean canSubscribe() {
        return mForum.isCanSubscribe();
    }

    /**
     * Caches a forum row's child views in the row's tag, so a recycled row skips findViewById.
     */
    private static class ThreadViewHolder {

        ImageView icon;

        TextView text;

        ImageView newPost;
    }

    /**
     * The same view-holder pattern for topic rows; getTopicView reuses it whenever the recycled
     * row still has a tag.
     */
    protected static class TopicViewHolder {

        TextView replyNum;

        TextView replyNumNew;

        TextView topicAuthor;

        TextView topicTime;

        TextView topicTitle;

        TextView shortContent;

        ImageView userIcon;

        ImageView attach;

        ImageView fav;
    }

    /**
     * The range is inclusive at both ends. With mStart 20 and 10 per page, topics 20 to 29 are
     * requested.
     */
    public void getTopic() {
        tryTwice = false;
        ArrayList para = new ArrayList();
        para.add(mForumID);
        para.add(mStart);
        para.add(mStart + mCountPerpage - 1);
        get_topic(para);
    }
    
    public int getTotalTopicNum() {

        return total_topic_num;
    }

    /**
     * With mStart 20, 10 per page and 35 topics, 30 < 35 gives true. With 30 topics it gives
     * false.
     */
    public boolean isFootNeeded() {

        if (isSticky || isAnn) {
            return false;
        }

        return (mStart + mCountPerpage) < total_topic_num;
    }

    /**
     * Adds the footer placeholder back to a list restored from the cache where more topics remain:
     * a list cached on Back still ends with it, one cached with a reply does not. Returns whether
     * the list has it.
     */
    protected boolean restoreFoot() {
        boolean foot = isFootNeeded();
        if (foot && !"".equals(((Topic) mDatas.get(mDatas.size() - 1)).getId()))
            mDatas.add(new Topic());
        return foot;
    }

    public boolean getNextTopics() {
        return getNextTopics(0);
    }

    /**
     * Only mCurStart moves to the next page; mStart keeps its value until setStart copies
     * mCurStart into it. subForumNumber offsets the reported position. For example, with mStart 0,
     * 10 per page, 25 topics and 3 sub-forums, topics 10 to 19 are requested and mCurPosForUpdate
     * becomes 13. endNum is computed but not used.
     */
    public boolean getNextTopics(int subForumNumber) {
        tryTwice = false;
        // Returns false if no topic lies past the page at mStart.
        if (mStart + mCountPerpage >= total_topic_num) {
            return false;
        }
        int startNum = mStart + mCountPerpage;
        int endNum = mStart + mCountPerpage * 2 - 1;
        mCurPosition = startNum;
        setOpCancel(false);
        mCurStart = startNum;
        ArrayList para = new ArrayList();
        para.add(mForumID);
        para.add(mCurStart);
        para.add(mCurStart + mCountPerpage - 1);
        get_topic(para);
        mCurPosForUpdate = mCurPosition + subForumNumber;
        return true;
    }

    /**
     * True between getNextTopics and setStart, while the fetched page lies after the shown one.
     */
    public boolean isAddedTopic() {

        return mCurStart > mStart;
    }

    public void setStart() {
        mStart = mCurStart;
    }
    
    /**
     * Sends update 9 to the status holder before the logout request goes out.
     */
    public void logout_user() {
        ArrayList para = new ArrayList();
        setOpCancel(false);
        mStatus.updateUI(9,null);
        engine.call("logout_user", para);
    }

    public void get_config() {
        ArrayList para = new ArrayList();
        setOpCancel(false);
        engine.call("get_config", para);
    }

    /**
     * The topic at this position must be a Topic. It is marked subscribed locally before the
     * request is sent.
     */
    public void subscribeTopic(int position) {
        ArrayList para = new ArrayList();
        tryTwice = false;
        Topic topic = (Topic) getItem(position);
        para.add(topic.getId());
        topic.setSubscribe(true);
        engine.call("subscribe_topic", para);
    }
    
    public void unSubscribeTopic(int position) {
        tryTwice = false;
        ArrayList para = new ArrayList();
        Topic topic = (Topic) getItem(position);
        para.add(topic.getId());
        topic.setSubscribe(false);
        engine.call("unsubscribe_topic", para);
    }

    /**
     * The id-based versions change no item; the star listener in getTopicView updates the Topic
     * itself before calling them.
     */
    public void unSubscribeTopic(String id) {
        ArrayList para = new ArrayList();
        para.add(id);
        tryTwice = false;
        engine.call("unsubscribe_topic", para);
    }
    
    public void subscribeTopic(String id){
        ArrayList para = new ArrayList();
        tryTwice = false;
        para.add(id);
        engine.call("subscribe_topic", para);
    }
    
    public void subscribeForum(String id) {
        ArrayList para = new ArrayList();
        tryTwice = false;
        para.add(id);
        engine.call("subscribe_forum", para);
    }
    /**
     * subscribe Forum 叫的是 mForum
     */
    public String subscribeForum() {
        String name;
        // At API level 3 or above, a forum that allows it is subscribed on the server. Otherwise
        // it is saved locally with SubscribeForumSqlHelper under mUrl. The method returns the
        // forum's name, or null when mForum is unset.
        if(mForum != null){
            Forum forum = mForum;
            if(forumStatus.getApiLevel()>=3 && forum.isCanSubscribe()){
                subscribeForum(forum.getId());
            }else{         
                SubscribeForumSqlHelper subscribehelper = new SubscribeForumSqlHelper(mContext,mContext.getString(R.string.database_name), null,  Integer.parseInt(mContext.getString(R.string.database_version)));
                subscribehelper.save(forum, mUrl);
            }
            name = forum.getName();
        }else{
            name = null;
        }
        return name;
    }

    /**
     * Subscribe Forum 叫的是传进来的position
     * @param position
     * @return
     */
    public String subscribeForum(int position) {
        
        // The item at this position must be a Forum, or the cast throws. Otherwise this follows
        // the same server-or-local rule as the method above.
        Forum forum = (Forum) getItem(position);
        String name;
        if (forumStatus.getApiLevel() >= 3  && forum.isCanSubscribe()) {
            subscribeForum(forum.getId());
        } else {
                  
            SubscribeForumSqlHelper subscribehelper = new SubscribeForumSqlHelper(mContext, mContext.getString(R.string.database_name), null, 
                    Integer.parseInt(mContext.getString(R.string.database_version)));
            subscribehelper.save(forum, mUrl);
         
        }
        name = forum.getName();

        return name;
    }

    public void getForum()
    {
        tryTwice = false;
        ArrayList para = new ArrayList();
        engine.call("get_forum", para);
    }
    /**
     * Every topic fetch passes through here and clears tryTwice before calling the engine.
     */
    private void get_topic(ArrayList para) {
        tryTwice = false;
        engine.call("get_topic", para);
    }

    /**
     * Needs tempForumForLogin to have been set by forumItemClicked. The password is sent as bytes
     * in the platform default charset.
     */
    public void loginForum(String password) {
        tryTwice = false;
        ArrayList para = new ArrayList();
        para.add(tempForumForLogin.getId());
        para.add(password.getBytes());
        engine.call("login_forum", para);
    }

    public void get_subscribe_topic() {
        tryTwice = false;
        ArrayList para = new ArrayList();
        engine.call("get_subscribed_topic", para);
    }
    
    public void unregisterCallback() {
        forumStatus.getActivityID();
    }

    
    public int getCurPosition() {
        return mCurPosForUpdate;
    }
    
    /**
     * A daemon thread that starts itself in its constructor, so the thread does not keep the
     * process alive. Any exception from downLoadIcons is dropped.
     */
    protected class updateLogoThread extends Thread{
        public updateLogoThread(){
            setDaemon(true);
            this.start();
        }
        public void run(){
            try{
                downLoadIcons();
            }catch(Exception e){
            }
        }
    }
    
    /**
     * Does nothing unless the loader has queued items. A worker thread waits on the loader and
     * sends update 14 after each wait and once more at the end. Then, if logged in, it copies each
     * forum's logo into the icon cache; each item must be a Forum, and a failing item is printed
     * and skipped.
     */
    public void downLoadIcons(){
        if(bmLoader.getCount()>0){
             bmLoader.startDownload();
             new Thread(){
                 public void run(){
                     while(true){
                       if(bmLoader.isDownloadFinished()){
                           break;
                       }else{
                           bmLoader.waitForDownload();
                           mContext.updateUI(14, null);
                       }
                     }
                     mContext.updateUI(14, null);
                     if(bmLoader.isDownloadFinished()&&forumStatus.isLogin()){
                         ArrayList<BaseBean> list = bmLoader.getDatas();
                         for(int i=0;i<list.size();i++){
                             try{
                                 Forum tempforum =(Forum) list.get(i);
                                 Util.cachePic(getLogoNameFromUrl(tempforum.getLogoURL()), tempforum.getLocalIconUri());
                             }catch(Exception e){
                                 System.err.println(e.toString());
                             }
                         }
                     }
                 }
             }.start();
        }
    }
    
    /**
     * The topic version caches nothing. It also sends update 14 right after starting the thread,
     * as well as when the download ends.
     */
    public void downLoadIconsTopic(){
        if(bmLoader.getCount()>0){
             bmLoader.startDownload();
             new Thread(){
                 public  void run(){
                     while(true){
                       if(bmLoader.isDownloadFinished()){
                           break;
                       }else{
                           bmLoader.waitForDownload();
                           mContext.updateUI(14, null);
                       }
                     }
                     mStatus.updateUI(14, null);
                 }
             }.start();
             mStatus.updateUI(14, null);
        }
     
    }
    public void updateIcons(){
          notifyDataSetChanged();
    }

    /**
     * Keeps the last path segment under cacheFileIcon: "a/b/logo.png" becomes cacheFileIcon +
     * "/logo.png". Because split drops trailing empty strings, "a/b/" gives "b".
     */
    protected String getLogoNameFromUrl(String logoUrl) {

         String  file_name;
         String  temp_path[];
        
         temp_path=logoUrl.split("/");         
         file_name = temp_path[temp_path.length-1];
         return cacheFileIcon+"/"+file_name;
    } 
    
    public void markForumRead(){

    }

    
    /**
     * The unread marker is made INVISIBLE rather than GONE, so the row keeps its layout. A forum
     * icon is read from its local URI on first display and kept on the Forum object, so later
     * draws reuse it. Forums without a local icon get the default image.
     */
    protected View getForumView(int position, View convertView,
            ViewGroup parent) {

        Forum forum = (Forum) getItem(position);
        ThreadViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.itemtext, null);
            holder = new ThreadViewHolder();
            holder.icon =
                (ImageView) convertView.findViewById(R.id.forum_item_image);
            holder.text =
                (TextView) convertView.findViewById(R.id.forum_item_text);
            holder.newPost = (ImageView) convertView.findViewById(R.id.unread);
            convertView.setTag(holder);
        } else {
            holder = (ThreadViewHolder) convertView.getTag();
        }
        if (forumStatus.checkNewPost(forum.getId())) {
            holder.newPost.setVisibility(View.VISIBLE);
        } else {
            holder.newPost.setVisibility(View.INVISIBLE);
            
        }
        holder.text.setText((forum.getName()));

        if (forum.getLocalIconUri() != null&&forum.getLocalIconUri().length()>0) {
            if (forum.getIcon() == null) { // cache it while first time it
                // shows
                forum.setIcon(Util.getRemotePic(forum.getLocalIconUri(), Util.orgSize));
            }
            holder.icon.setImageBitmap(forum.getIcon());
        } else { // default icon
            holder.icon.setImageResource(R.drawable.default_subforum);
        }

        return convertView;
    }
    
    /*********************************************************************************************************************
     * 
     * Topic
     * 
     ********************************************************************************************************************/
    
    protected View getTopicView(int position, View convertView, ViewGroup parent){
            final Topic data = (Topic) getItem(position);

            final TopicViewHolder holder;

            // A recycled row without a holder tag is inflated again, as if it were new.
            if(convertView == null || convertView.getTag() == null){

            LayoutInflater inflater = LayoutInflater.from(baseActivity);
            convertView = inflater.inflate(R.layout.topicitem, null);
            holder = new TopicViewHolder();
            holder.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);
            holder.topicTime = (TextView) convertView.findViewById(R.id.topictime);
            holder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
            holder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
            holder.attach = (ImageView) convertView.findViewById(R.id.attach);
            holder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
            holder.replyNumNew = (TextView) convertView.findViewById(R.id.reply_num_new);
            holder.userIcon = (ImageView) convertView.findViewById(R.id.usericon);
            holder.fav = (ImageView) convertView.findViewById(R.id.favorite);
            if(forumStatus.isLightTheme()){
                holder.topicTitle.setTextColor(baseActivity.getResources().getColor(R.color.name_blue));
            }
            convertView.setTag(holder);

    
            }else{
                holder = (TopicViewHolder) convertView.getTag();
            }
            // When the topic has an author name, the author's display name is preferred. Otherwise
            // the last poster's display name is shown, then the last poster's name.
            if (data.getAuthorName() != null) {
                if (data.getAuthorDisplayName() != null) {
                  holder.topicAuthor.setText(data.getAuthorDisplayName()) ;   
                } else {
                  holder.topicAuthor.setText(data.getAuthorName()) ;   
                }
                
            } else {
                if(data.getLastPosterDisplayName() != null)
                {
                    holder.topicAuthor.setText(data.getLastPosterDisplayName());
                } else {
                    holder.topicAuthor.setText(data.getLastPosterName()) ;
                }
            }
    
            // A failure while formatting the last reply time is printed and the row is drawn
            // without it.
            try {
                holder.topicTime.setText(Util.formatDate(data.getLastReplyTime(),baseActivity));
            } catch (Exception e) {
                e.printStackTrace();
            }
    
            
            holder.topicTitle.setText(data.getTitle()) ;
            
            if (data.getShortContent() != null
                            && data.getShortContent().length() != 0) {
                // a recycled row may have hidden it
                holder.shortContent.setVisibility(View.VISIBLE);
                holder.shortContent.setText(data.getShortContent());   
                
            } else {
                holder.shortContent.setVisibility(View.GONE);
            }
            
            // The avatar is reset to the default first, and the icon branch below sets it again
            // for every row.
            holder.userIcon.setImageResource(R.drawable.default_avatar);
            if(forumStatus.isLightTheme()){
                holder.shortContent.setTextColor(Color.BLACK);
            }
    
            if(data.getAttachFlag() > 0){
                 holder.attach.setVisibility(View.VISIBLE); 
            }else{
                 holder.attach.setVisibility(View.GONE);
            }

    
            // As with forum icons, a topic's avatar is loaded from its local URI on first display
            // and kept on the Topic.
            if (data.getLocalIconUri() != null&&data.getLocalIconUri().length()>0) {   
                if (data.getIcon() == null) { // cache it while first time it
                    // // shows
                    
                    data.setIcon(Util.getRemotePic(data.getLocalIconUri()));
                }
                holder.userIcon.setImageBitmap(data.getIcon());
                } else { // default icon
                    holder.userIcon.setImageResource(R.drawable.default_avatar);
                }
    
            if(forumStatus.isLightTheme()){
                 holder.userIcon.setBackgroundResource(R.drawable.icon_shape);
            }else{
                 holder.userIcon.setBackgroundResource(R.color.all_white); 
            }
    
            // Exactly one of the two reply-count views is shown. Both are set on every bind
            // because rows are recycled.
            if(data.getNewPost()){
                holder.replyNum.setVisibility(View.GONE);
                holder.replyNumNew.setVisibility(View.VISIBLE);
                holder.replyNumNew.setText(data.getReplyString(baseActivity));    
            }else{
                 holder.replyNumNew.setVisibility(View.GONE);
                 holder.replyNum.setVisibility(View.VISIBLE);
                 holder.replyNum.setText(data.getReplyString(baseActivity));
                }

                // The star is shown only to logged-in users. Its listener captures this row's
                // Topic and holder, flips the subscription flag, updates the star, shows a toast
                // and sends the request by id.
                if (forumStatus.isLogin()) {
                    //judge if is subscribed.
                    if(data.isSubscribe()){
                        holder.fav.setImageDrawable(mFavoriteIconOn);
                    }else{
                        holder.fav.setImageDrawable(mFavoriteIconOff);
                    }
            
                    holder.fav.setOnClickListener(new View.OnClickListener() {
                        
                        public void onClick(View v) {
                            if(data.isSubscribe()){
                                data.setSubscribe(false);
                                holder.fav.setImageDrawable(mFavoriteIconOff);
                                Toast.makeText(baseActivity, baseActivity.getString(R.string.unsubscribe_topic_message), Toast.LENGTH_SHORT).show();
                                unSubscribeTopic(data.getId());
                            }else{
                                data.setSubscribe(true);
                                holder.fav.setImageDrawable(mFavoriteIconOn);
                                Toast.makeText(baseActivity, baseActivity.getString(R.string.subscribe_topic_message), Toast.LENGTH_SHORT).show();
                                subscribeTopic(data.getId());
                            }    
                        }
                    });
            
                }else{
                    holder.fav.setVisibility(View.GONE);
                }
            return convertView;
        }

    
    /**
     * The forum status travels as an extra together with the topic fields.
     */
    public void createThreadIntent(String topic_id, String topic_title,int reply_count,String forumid,boolean isNew,boolean isAnn) {

        Intent tIntent = new Intent();

        tIntent.setClass(mContext, ThreadActivity.class);

        tIntent.putExtra("forumStatus", forumStatus);

        tIntent.putExtra("topic_id", topic_id);

        tIntent.putExtra("topic_title", topic_title);

        tIntent.putExtra("reply_count", reply_count);
        
        tIntent.putExtra("forumid", forumid);
        
        tIntent.putExtra("isNew", isNew);
        
        tIntent.putExtra("isAnn", isAnn);
        
        // Request code SHOWTHREAD identifies the result that comes back from ThreadActivity.
        mContext.startActivityForResult(tIntent, ForumNavigationActivity.SHOWTHREAD);
    }

    /**
     * Nothing is cached while total_topic_num is 0. The saved topic list may end with the footer
     * placeholder, which restoreFoot accounts for when the list is restored.
     */
    public void cacheData() {
        if (total_topic_num != 0) {
            HashMap cacheData = new HashMap();
            cacheData.put("total_topic_num", total_topic_num);
            cacheData.put("topics", mDatas);
            cacheData.put("start", mStart);
            cacheData.put("prefixes", mPrefixes);
            cacheData.put("requiredPrefix", requiredPrefix);
            Util.cacheData(cacheFile, cacheData);
        }
    }
    

    public boolean hasPrefix() {
        return mPrefixes.size() > 0;
    }

    public ArrayList getPrefix() {
        return mPrefixes;
    }
    
    /**
     * A protected forum opened while not logged in is remembered and dialog 22 is shown. A forum
     * with child forums opens as a sub-only adapter set straight on the tab, or else as a hybrid
     * adapter after progress dialog 0. A forum with no child list, or an empty one, opens a
     * TopicAdapter. The new hybrid and topic adapters are not kept in any variable here.
     */
    public void forumItemClicked(Forum forum, boolean isLogin) {

        if (forum.isProtected() && !isLogin) {

            tempForumForLogin = forum;
            mContext.removeDialog(22);
            mContext.showDialog(22);

        } else if (forum.getChildForums() != null) {
            if (forum.getChildForums().size() > 0) {
                if (forum.isSubOnly()) {
                    mContext.setTabAdapter(new SubOnlyForumAdapter(mContext,forumStatus.getUrl(), forum, container));
                } else {
                    mContext.showDialog(0);
                    new HybridForumAdapter(mContext, forumStatus.getUrl(), forum, container);
                }
            } else {
                mContext.showDialog(0);
                new TopicAdapter(mContext, forumStatus.getUrl(), forum, container);
            }
        }else{
            mContext.showDialog(0);
            new TopicAdapter(mContext, forumStatus.getUrl(), forum, container);
        }

    }
}
