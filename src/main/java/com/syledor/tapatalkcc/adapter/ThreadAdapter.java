/*
 * Shows one forum topic as a list of posts, one page at a time: request methods send a call
 * through the inherited engine, and the reply comes back through parseCallBack. That reply, or a
 * page already held in dataCache, goes to downLoadIcons, which builds a PostData with ready-made
 * views for each post and queues avatar and picture downloads in bmLoader. getView then serves row
 * 0 as a header, rows 1..n as posts, and an optional last row as a pagination footer. mDatas and
 * postDatas share the same row numbering. A requested page is kept in tempPage and only becomes
 * mPage once its posts are in hand.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.DisplayUserInfoActivity;
import com.syledor.tapatalkcc.activity.FullScreenPictureActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.TapPreferenceActivity;
import com.syledor.tapatalkcc.activity.ThreadActivity;
import com.syledor.tapatalkcc.bean.BaseBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadAdapter extends ForumRootAdapter {
	
	/**
	 * List rows: index 0 is an empty map that stands for the header, then one server map per post,
	 * and possibly one more empty map at the end for the footer; getCount is simply its size.
	 */
	private ArrayList<HashMap> mDatas = new ArrayList<HashMap>();
	private ThreadActivity mContext = null;
	/**
	 * Starts as reply_num + 1 (the replies plus the opening post) and is replaced by the server's
	 * total_post_num on every fetched or cached page; getPageNum, isFootNeeded and getPageView are
	 * all derived from it.
	 */
	public int total_post_num = 0;
	/**
	 * The page now shown, counted from 1; it is only changed from tempPage once data for that page
	 * has been placed in the rows.
	 */
	private int mPage = 1;
	/**
	 * Zero-based index of the first post in the last ranged request; getNewest compares against it
	 * to tell whether the newest range is already loaded.
	 */
	private int mStart = 0;
	/**
	 * Replaced in the constructor by the user's posts-per-page preference, so 10 is only the value
	 * before that.
	 */
	private int countPerPage = 10;
	private static final String tag = "TapThreadAdapter";
	private static final int THREADHEADERSIZE = 1;
	private String mTitle;
	private boolean isAnn = false;
	Util.BitMapLoader bmLoader = new Util.BitMapLoader();
	/**
	 * Offset inside the current page of the first unread post, worked out from the position
	 * returned by get_thread_by_unread; getJumpTo reads it only while should_jump is set.
	 */
	public int jump_to = 0;
	private boolean should_jump = false;
	/**
	 * On-disk page cache: key "data" holds a map from page number to that page's Object[] posts,
	 * next to "total_post_num", "title" and "issubscribe"; the whole map is written back to
	 * cacheFile after every fetched page.
	 */
	private HashMap dataCache = new HashMap(); // cache data to local
	private boolean canReply = true;
	public boolean issubscribe;
	/**
	 * Holds the attachment whose Download button was last pressed, so the activity can find it
	 * after downFile.
	 */
	public AttachmentInfo currentAttach;
	
	/** this postion for update */
	protected int mCurPosForUpdate = -1;
	/**
	 * Last position passed to getItemId; a page request copies it into mCurPosForUpdate, and
	 * getCurPosition returns that copy.
	 */
	protected int mCurPosition = -1;
	private ArrayList<ImageView> iconViews = new ArrayList<ImageView>();
	/**
	 * Per-post data keyed by list row, so keys run from 1 to the number of posts; row 0 is the
	 * header and has no entry.
	 */
	HashMap<Integer, PostData> postDatas = new HashMap<Integer, PostData>();
	/**
	 * Sorts attachments by their content_type string so that all "image" entries sit together,
	 * which lets getAttachView fill picture rows of three without a non-image breaking them up.
	 */
	Comparator<Object> comp = new Mycomparator();
	private BaseAdapter mThis;
	/**
	 * Maps each link TextView to its BBElement, so the one click handler shape in getViewFromPost
	 * can look up which link was tapped.
	 */
	private HashMap postUrlMap = new HashMap();
	/** file name for caching data */
	private String cacheFile;
	private String mTopicid;

	LinearLayout headLay;
	LinearLayout footLay;
	/**
	 * Page number of the request in flight; parseCallBack and the cache path in getThreadByPage
	 * copy it into mPage when the posts are ready.
	 */
	int tempPage = 1;
	/**
	 * State for one non-image attachment, shared between its row (as the view tag), the buttons'
	 * handlers and the activity's downFile; addAttachment fills name, size, contentType and the
	 * view references, while the View button reads localUri, scanUri and mimeType, which this
	 * adapter does not set.
	 */
	public static class AttachmentInfo {
		public ImageView iconView;
		public String mimeType;
		public String name;
		public long size;
		public Uri scanUri;
		public String localUri;
		public Button downloadButton;
		public Button viewButton;
		public String contentType;
	}

	/**
	 * Used by Html.fromHtml for plain post text: turns a smiley name in an img source into a
	 * bundled drawable, and returns null for any other source so Html treats it as an unknown
	 * image.
	 */
	private class MImageGetter implements Html.ImageGetter {

		public MImageGetter() {
		}

		@Override
		public Drawable getDrawable(String source) {
			int id;
			if (source.equals("smile")) {
				id = R.drawable.smile;
			} else if (source.equals("frown")) {
				id = R.drawable.frown;
			} else if (source.equals("rolleyes")) {
				id = R.drawable.rolleyes;
			} else if (source.equals("cool")) {
				id = R.drawable.cool;
			} else if (source.equals("eek")) {
				id = R.drawable.eek;
			} else if (source.equals("biggrin")) {
				id = R.drawable.biggrin;
			} else if (source.equals("redface")) {
				id = R.drawable.redface;
			} else if (source.equals("confused")) {
				id = R.drawable.confused;
			} else if (source.equals("mad")) {
				id = R.drawable.mad;
			} else if (source.equals("tongue")) {
				id = R.drawable.tongue;
			} else if (source.equals("wink")) {
				id = R.drawable.wink;
			} else if (source.equals("screwy")) {
				id = R.drawable.screwy;
			} else if (source.equals("sly")) {
				id = R.drawable.sly;
			} else if (source.equals("banghead")) {
				id = R.drawable.banghead;
			} else if (source.equals("beer")) {
				id = R.drawable.embeer;
			} else if (source.equals("what")) {
				id = R.drawable.what;
			} else if (source.equals("thumbup")) {
				id = R.drawable.thumbup;
			} else if (source.equals("thumbdown")) {
				id = R.drawable.thumbdown;
			} else {
				return null;
			}

			Drawable d = mContext.getResources().getDrawable(id);
			// Html's image spans draw a drawable inside its bounds, so without this line the
			// smiley would have zero size and not appear.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	}

	/**
	 * Loads any cached pages for this topic unless it is flagged new, then starts the first
	 * request: the announcement when isAnn is set, the first-unread jump when the forum supports
	 * it, or else the last page of posts.
	 */
	public ThreadAdapter(Activity callContext, String url, String topicID,
			int reply_num, boolean isNewTopic, boolean isAnn) {
		super(callContext, url);
		mContext = (ThreadActivity) callContext;
		((ThreadActivity) callContext).getTracker().trackEvent("Forum", "1", "ThreadAdapter", 1); 
		mThis = this;
		mTitle = mContext.mTopicTitle;
		this.isAnn = isAnn;

		
		String cacheUrl = url.replace("http://", "").replaceAll("/", "");
		
		cacheFile = "session/" + cacheUrl
				+ "/getThread.cache." + topicID;

		// reply_num does not count the opening post, hence the extra one; the server's value
		// replaces this once a page arrives.
		total_post_num = reply_num + 1;
		mTopicid = topicID;

		countPerPage = TapPreferenceActivity.getPostPerPageChoice(mContext);

		// For a topic flagged new the disk cache is not read, so dataCache starts empty and every
		// page is fetched from the server.
		if (!isNewTopic) { // check new thread
			try {
				// Any exception while reading the cache is caught, which leaves the empty map from
				// the field initialiser in place.
				dataCache = (HashMap) Util.getCacheData(cacheFile); 
			} catch (Exception e) {
				System.out.print("can not get cache data");
			}
		}

		// Makes sure "data" is always present, because the code below casts dataCache.get("data")
		// and puts pages into it without checking.
		if (!dataCache.containsKey("data"))
			dataCache.put("data", new HashMap());

		if (isAnn) {
			get_ann();
		} else {
			if (forumStatus.isSupportGoUnread()) {
				getThreadGoUnread();
			} else {
				// getPageNum() is the number of the last page, so a topic without unread support
				// opens on its newest posts.
				getThreadByPage(getPageNum());
			}
		}
	}

	/**
	 * Ceiling division of posts by page size: 25 posts at 10 per page gives 2.5 > 2, so 3 pages;
	 * 20 posts gives 2.0, which is not > 2, so 2 pages; 0 posts gives 0.
	 */
	public int getPageNum() {
		return (double) total_post_num / countPerPage > total_post_num / countPerPage ? total_post_num
				/ countPerPage + 1
				: total_post_num / countPerPage;
	}

	public int getCurrentPage() {
		return mPage;
	}

	public int getTotalPosts() {
		return total_post_num;
	}

	public void destory() {
		bmLoader.destory();
	}

	/**
	 * While a jump is pending, jump_to 0 means the unread post is the last one of a full page, so
	 * the page size is returned instead: position 20 at 10 per page gives page 2 and a result of
	 * 10.
	 */
	public int getJumpTo() {
		if (should_jump == true) {
			return jump_to == 0 ? countPerPage : jump_to;
		} else {
			return 0;
		}
	}
	
	private class Mycomparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			return ((HashMap) (o1)).get("content_type").toString().compareTo(
					((HashMap) (o2)).get("content_type").toString());
		}
	}

	/**
	 * Handles every server reply: result.get(0) names the method and result.get(1) holds its data.
	 * Page replies rebuild all the per-page state, raw-post and quote replies open the editor or
	 * reply screen, and a subscribe reply is passed on to the activity.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	void parseCallBack(List result) {
		String methodName = result.get(0).toString();
		if (methodName.equals("get_thread")
				|| methodName.equals("get_thread_by_unread")) {
			// Everything held for the previous page is dropped before the new one is built, and an
			// empty header row goes back in at index 0 so post rows start at 1, matching the keys
			// in postDatas.
			mDatas.clear();
			postDatas.clear(); // 清空上次页面的数据缓存
			bmLoader.clearDatas();
			iconViews.clear(); // 清空上次页面的图片对象缓存
			mDatas.add(new HashMap()); // 预先留存header空间
			// Setting these to null makes getView build a fresh header and footer, whose page
			// buttons capture the new page numbers.
			headLay = null;
			footLay = null;

			HashMap data = (HashMap) result.get(1);
			total_post_num = (Integer) data.get("total_post_num");
			// Both spellings of the subscription flag are accepted; if neither is present,
			// issubscribe keeps its earlier value.
			if (data.containsKey("issubscribed")) {
				issubscribe = (Boolean) data.get("issubscribed");
			} else if (data.containsKey("is_subscribed")) {
				issubscribe = (Boolean) data.get("is_subscribed");
			}

			if (data.containsKey("can_reply")) {
				canReply = (Boolean) data.get("can_reply");
			}

			if (data.containsKey("topic_title")) {
				try {
					// Text fields come as raw bytes; UTF-8 is tried first, and the platform
					// charset is used only if UTF-8 is rejected.
					mTitle = new String((byte[]) data.get("topic_title"),
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					mTitle = new String((byte[]) data.get("topic_title"));
				}
			}

			mPage = tempPage;

			// The unread position becomes a page and an offset: position 23 at 10 per page gives
			// 23/10 = 2 and 23%10 = 3, so page 3 with jump_to 3; position 20 gives page 2 with
			// jump_to 0, which is not moved on.
			if (methodName.equals("get_thread_by_unread")
					&& data.containsKey("position")) {
				should_jump = true;
				int position = (Integer) data.get("position");
				mPage = position / countPerPage;
				jump_to = position % countPerPage;

				if (jump_to != 0) {
					mPage++;
				}
			} else {
				jump_to = 0;
			}

			// The posts are stored under the page worked out above, so a later getThreadByPage for
			// that page is served from memory without a new request.
			Object[] posts = (Object[]) data.get("posts");
			if (posts != null) {
				((HashMap) dataCache.get("data")).put(mPage, posts);
				dataCache.put("total_post_num", total_post_num);
				dataCache.put("title", mTitle);
				dataCache.put("issubscribe", issubscribe);
				Util.cacheData(cacheFile, dataCache);
				downLoadIcons(posts);
			} else {
				// A reply with no posts array leaves the rows holding only the header and reports
				// the error message to the activity through update code 13.
				HashMap errormap = new HashMap();
				errormap.put("errormessage", mContext
						.getString(R.string.ThreadAdapter_errmsg));
				mContext.updateUI(13, errormap);
			}
		}
		// Announcements take the same rebuild and cache path as thread pages, but they do not
		// touch the title, subscription flag, reply permission or unread jump.
		if (methodName.equals("get_announcement")) {
			mDatas.clear();
			postDatas.clear(); // 清空上次页面的数据缓存
			bmLoader.clearDatas();
			iconViews.clear(); // 清空上次页面的图片对象缓存
			mDatas.add(new HashMap()); // 预先留存header空间
			headLay = null;
			footLay = null;

			HashMap data = (HashMap) result.get(1);
			total_post_num = (Integer) data.get("total_post_num");
			mPage = tempPage;

			Object[] posts = (Object[]) data.get("posts");
			if (posts != null) {
				((HashMap) dataCache.get("data")).put(mPage, posts);
				dataCache.put("total_post_num", total_post_num);
				Util.cacheData(cacheFile, dataCache);
				downLoadIcons(posts);
			} else {
				HashMap errormap = new HashMap();
				errormap.put("errormessage", mContext
						.getString(R.string.ThreadAdapter_errmsg));
				mContext.updateUI(13, errormap);
			}
		} else if (methodName.equals("get_raw_post")) {
			HashMap authorizeRet = (HashMap) result.get(1);

			String post_id = (String) authorizeRet.get("post_id");
			String post_title = new String(
					(byte[]) authorizeRet.get("post_title"));
			String post_content;
			try {
				byte[] arrays = (byte[])authorizeRet.get("post_content");
				post_content = new String(Util.parseByteArray(arrays),
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
				post_content = new String(
						(byte[]) authorizeRet.get("post_content"));
			}
			mContext.updateUI(26, null);
			mContext.startEditActivity(post_id, post_title, post_content);

		} else if (methodName.equals("get_quote_post")) {
			// When result.get(2) is false, the server quote is not used: the focused post's stored
			// content is wrapped in [QUOTE] tags and the reply screen opens with no title.
			if (!(Boolean)result.get(2)) {
				mContext.updateUI(33, null);
				String quote_content = getPost(mContext.getFocusItemPosition()).post_content;
				quote_content = "[QUOTE]" + quote_content + "[/QUOTE]" + "\n";
				mContext.startReplyActivity(null, quote_content);
			} else {
				HashMap authorizeRet = (HashMap) result.get(1);
				String post_id = (String) authorizeRet.get("post_id");
				String post_title, post_content;
				try {
					post_title = new String(
							(byte[]) authorizeRet.get("post_title"),
							"UTF-8");
					byte[] arrays = (byte[]) authorizeRet.get("post_content");
					post_content = new String(Util.parseByteArray(arrays),
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					post_title = new String(
							(byte[]) authorizeRet.get("post_title"));
					post_content = new String(
							(byte[]) authorizeRet.get("post_content"));
				}
				mContext.updateUI(33, null);
				mContext.startReplyActivity(post_title, post_content);
			}

		}else if(methodName.equals("subscribe_topic")){
			mContext.updateUI(16, result.get(1));
		}
	}

	/**
	 * Turns one page of post maps into rows: each post gets a PostData under key i + 1 whose views
	 * are built now, not in getView; a trailing row is added when needed, and the activity is told
	 * the rows changed. If any images were queued, a background thread then reports progress until
	 * bmLoader finishes.
	 */
	public void downLoadIcons(Object[] posts) {
		mContext.updateTitle(mPage, getPageNum(), total_post_num);

		for (int i = 0; i < posts.length; i++) {

			HashMap item = (HashMap) posts[i];
			PostData pData = new PostData();
			// Key i + 1, because row 0 belongs to the header; getThreadView reads the entry back
			// under the same key.
			postDatas.put(i + 1, pData);
			String post_content = "";
			Object[] attachments = null;
			if (item.get("attachments") != null)
				attachments = (Object[]) item.get("attachments");
			try {
				byte[] arrays = ((byte[]) item.get("post_content"));
				// An empty content array skips parsing and leaves the empty string; a decoding
				// failure also leaves post_content as "".
				if (arrays.length > 0)
					post_content = new String(Util.parseByteArray(arrays),
							"UTF-8");
				else
					post_content = "";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			pData.post_content = post_content;

			List<Util.BBElement> handled_content = Util.process(post_content);
			getThreadView(item, i + 1, attachments, handled_content);

			mDatas.add(item);
		}

		// Both branches add the same empty trailing row; getItemViewType and getView treat the
		// last row as the footer whenever hasAd() or isFootNeeded() is true, so this row must
		// exist in exactly those cases.
		if (forumStatus.hasAd() || isFootNeeded()) {
			if (forumStatus.hasAd()) {
				mDatas.add(new HashMap());
			} else {
				mDatas.add(new HashMap());
			}

		}

		mContext.updateUI(18, null);

		if (bmLoader.getCount() > 0) {
			bmLoader.startDownload();
			// waitForDownload blocks on the loader, and each return sends update code 14 so the
			// activity can redraw rows as pictures land; the loop ends once isDownloadFinished
			// reports true.
			new Thread() {
				@Override
				public void run() {
					while (!bmLoader.isDownloadFinished()) {
						bmLoader.waitForDownload();
						mContext.updateUI(14, null);
					}
				}
			}.start();
		}
	}

	public void updateIcons() {
		mThis.notifyDataSetChanged();
	}

	/**
	 * Paging controls are only needed when the topic holds more posts than fit on one page: 10 per
	 * page with 10 posts gives false, with 11 gives true.
	 */
	public boolean isFootNeeded() {
		if (countPerPage < total_post_num) {
			return true;
		} else {
			return false;
		}
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Asks the server for the page holding the first unread post; its parameters are the topic id
	 * and page size, plus a trailing true only when BBCode is enabled for the forum.
	 */
	private void getThreadGoUnread() {
		mContext.showProgress();
		tryTwice = false;
		ArrayList para = new ArrayList();
		para.add(mTopicid);
		para.add(countPerPage);
		if (!forumStatus.isDisableBBCode()) {
			para.add(true);
		}
		engine.call("get_thread_by_unread", para);
	}

	/**
	 * Every request method here clears the inherited tryTwice flag before calling the engine.
	 */
	private void get_thread(ArrayList para) {
		tryTwice = false;
		engine.call("get_thread", para);
	}

	public void report_post(ArrayList para) {
		tryTwice = false;
		engine.call("report_post", para);
	}

	private void get_ann() {
		tryTwice = false;
		mContext.showProgress();
		ArrayList para = new ArrayList();
		para.add(mTopicid);
		engine.call("get_announcement", para);
	}

	/**
	 * Only tempPage is set here; mPage moves forward once the page data arrives, and false means
	 * the current page is already the last one.
	 */
	public boolean getNextThread() {
		if (mPage < getPageNum()) {
			tempPage = mPage + 1;
			getThreadByPage(tempPage);
			return true;
		} else
			return false;
	}

	public boolean getPrevThread() {
		if (mPage == 1)
			return false;
		else {
			tempPage = mPage - 1;
			getThreadByPage(tempPage);
			return true;
		}
	}

	/**
	 * Builds the row for one non-image attachment and wires its Download and View buttons; any
	 * exception during setup is swallowed, and the possibly half-filled view is still returned.
	 */
	private View addAttachment(HashMap attachmentItem) {
		final String url = (String) attachmentItem.get("url");
		final AttachmentInfo attachmentInfo = new AttachmentInfo();
		FrameLayout view = (FrameLayout) mContext.getLayoutInflater().inflate(
				R.layout.message_view_attachment, null);
		TextView attachmentName;
		TextView attachmentInfoView;
		ImageView attachmentIcon;
		Button attachmentDownload;
		final Button attachmentView;
		try {
			// The file size is read as an Integer and widened into the long field; Util.formatSize
			// formats it for display.
			if (attachmentItem.containsKey("filesize"))
				attachmentInfo.size = (Integer) attachmentItem.get("filesize");

			if (attachmentItem.containsKey("content_type"))
				attachmentInfo.contentType = (String) attachmentItem
						.get("content_type");

			try {
				attachmentInfo.name = new String((byte[]) attachmentItem
						.get("filename"), "UTF-8");
			} catch (Exception e1) {
				attachmentInfo.name = new String((byte[]) attachmentItem
						.get("filename"));
			}

			attachmentName = (TextView) view
					.findViewById(R.id.attachment_name);

			attachmentInfoView = (TextView) view
					.findViewById(R.id.attachment_info);

			attachmentIcon = (ImageView) view
					.findViewById(R.id.attachment_icon);

			attachmentDownload = (Button) view.findViewById(R.id.download);
			attachmentView = (Button) view.findViewById(R.id.view);
			attachmentInfo.downloadButton = attachmentDownload;
			attachmentInfo.iconView = attachmentIcon;
			attachmentInfo.viewButton = attachmentView;

			view.setTag(attachmentInfo);
			attachmentDownload.setTag(attachmentInfo);
			attachmentDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					currentAttach = attachmentInfo;
					mContext.downFile(url, attachmentInfo);
				}
			});
			attachmentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// APK files open the package installer; other files use the scanned content
					// URI when there is one, or else the local file with its stored MIME type, and
					// a toast is shown if no app can open it.
					File file = new File(attachmentInfo.localUri);
					if (attachmentInfo.localUri.toLowerCase().endsWith(".apk")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file),
								"application/vnd.android.package-archive");
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						if (attachmentInfo.scanUri != null) {
							intent.setData(attachmentInfo.scanUri);
						} else {
							intent.setDataAndType(Uri.fromFile(file),
									attachmentInfo.mimeType);
						}
						try {
							mContext.startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(
									mContext,
									mContext
											.getString(R.string.download_no_application_title),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			attachmentName.setText(attachmentInfo.name);
			attachmentInfoView.setText(Util.formatSize(attachmentInfo.size));
			// The dark theme uses white text on the light text-box background; the light theme
			// only switches the text to black.
			if (!forumStatus.isLightTheme()) {
				attachmentName.setTextColor(Color.WHITE);
				view
						.findViewById(R.id.attachment_wrap)
						.setBackgroundResource(R.drawable.text_box_light);
			} else {
				attachmentName.setTextColor(Color.BLACK);
			}
		} catch (Exception ex) {

		}
		return view;
	}

	/**
	 * Loads a page from dataCache when it is there, rebuilding the rows right away, or else
	 * requests the inclusive post range for it: page 3 at 10 per page asks for posts 20 to 29.
	 * Pages beyond the last are refused, except page 1, so a topic whose page count is 0 can still
	 * load. The result is true whenever the page is accepted, whether or not a request was sent.
	 */
	public boolean getThreadByPage(int page) {

		if (page > getPageNum() && page != 1) {
			return false;
		}
		tempPage = page;
		// A page chosen by number cancels any pending jump to the first unread post.
		jump_to = 0;
		should_jump = false;

		if (dataCache.containsKey("data")
				&& ((HashMap) dataCache.get("data")).containsKey(page)) {
			mDatas.clear();
			bmLoader.clearDatas();
			postDatas.clear();
			iconViews.clear(); // 清空上次页面的图片对象缓存
			headLay = null;
			footLay = null;
			mDatas.add(new HashMap());
			Object[] posts = (Object[]) ((HashMap) dataCache.get("data"))
					.get(page);
			// A cached page carries the post total and subscription flag saved with it; the title
			// is taken from the cache only if none is known yet.
			total_post_num = (Integer) dataCache.get("total_post_num");
			if ((mTitle == null || mTitle.length() == 0)
					&& dataCache.containsKey("title"))
				mTitle = (String) dataCache.get("title");
			if (dataCache.containsKey("issubscribe")) {
				issubscribe = (Boolean) dataCache.get("issubscribe");
			}
			mPage = tempPage;
			downLoadIcons(posts);

		} else {
			mContext.showProgress();
			int start = (page - 1) * countPerPage;
			int end = countPerPage * page - 1;
			mStart = start;
			ArrayList para = new ArrayList();
			para.add(mTopicid);
			para.add(mStart);
			para.add(end);

			if (!forumStatus.isDisableBBCode()) {
				para.add(true);
			}
			get_thread(para);
			// Remembers the row that was selected when the request went out, so getCurPosition can
			// return it after the reload.
			mCurPosForUpdate = mCurPosition;
		}
		return true;
	}

	/**
	 * Removes both the cache file and the pages held in memory, so the reload below always goes to
	 * the server; mPage is first clamped to the page count in case it no longer fits.
	 */
	public void refresh() {
		mDatas.clear();
		Util.cleanCache(cacheFile);
		((HashMap) dataCache.get("data")).clear();
		if (isAnn) {
			get_ann();
		} else {
			if(mPage > getPageNum()){
				mPage = getPageNum();
			}
			getThreadByPage(mPage);
		}
	}

	/**
	 * Same cache wipe as refresh(), but it reloads the given page and has no announcement branch.
	 */
	public void refresh(int page) {
		mDatas.clear();
		Util.cleanCache(cacheFile);
		((HashMap) dataCache.get("data")).clear();
		getThreadByPage(page);
	}

	/**
	 * Requests the last countPerPage posts by range: 25 posts at 10 per page gives end 24 and
	 * start 15; if mStart is already 15, nothing is sent and false is returned.
	 */
	public boolean getNewest() {
		int end = total_post_num - 1;
		int start = end + 1 - countPerPage;
		if (mStart == start) {// already on the newest page
			return false;
		}
		mDatas.clear();
		mStart = start;
		ArrayList para = new ArrayList();
		para.add(mTopicid);
		para.add(mStart);
		para.add(end);

		if (!forumStatus.isDisableBBCode()) {
			para.add(true);
		}
		get_thread(para);
		return true;
	}

	public void getPostContent(String post_id) {
		tryTwice = false;
		ArrayList para = new ArrayList();
		para.add(post_id);
		engine.call("get_raw_post", para);
	}

	public void getQuotePost(String post_id) {
		tryTwice = false;
		ArrayList para = new ArrayList();
		para.add(post_id);
		engine.call("get_quote_post", para);
	}

	/**
	 * Moves the ranged window back by one page size: mStart 15 at 10 per page requests posts 5 to
	 * 14, while mStart 5 would give -5 and return false.
	 */
	public boolean getPreviousThread() {
		int start = mStart - countPerPage;
		if (start >= 0) {
			mStart = start;
			ArrayList para = new ArrayList();
			para.add(mTopicid);
			para.add(mStart);
			para.add(mStart + countPerPage - 1);
			if (!forumStatus.isDisableBBCode()) {
				para.add(true);
			}
			get_thread(para);
			return true;
		} else {
			return false;
		}
	}

	public int getCount() {
		return mDatas.size();
	}

	public Object getItem(int position) {
		return mDatas.get(position);
	}

	public PostData getPost(int position) {
		return postDatas.get(position);
	}

	/**
	 * Besides returning the position, this records it in mCurPosition, which getThreadByPage later
	 * copies into mCurPosForUpdate.
	 */
	public long getItemId(int position) {
		mCurPosition = position;
		return position;
	}
	
	/**
	 * issubscribe is set before the server replies, so it shows the requested state even if the
	 * call fails.
	 */
	public void subscribeTopic(){
		ArrayList para = new ArrayList();
		tryTwice = false;
		issubscribe = true;
		para.add(mTopicid);
		engine.call("subscribe_topic", para);
	}
	
	public void unSubscribeTopic(){
		ArrayList para = new ArrayList();
		tryTwice = false;
		issubscribe = false;
		para.add(mTopicid);
		engine.call("unsubscribe_topic", para);
	}

	protected static class ThreadViewHolder {
		ImageView iconView;
		LinearLayout content;
		LinearLayout attach;
		ImageView onlineStatus;
		TextView postAuthor;
		TextView postTime;

	}

	/**
	 * View type 0 is the header and 1 a post; type 2, the footer, exists only when a trailing row
	 * was added in downLoadIcons.
	 */
	@Override
	public int getViewTypeCount() {
		if (!forumStatus.hasAd() && !isFootNeeded()) {
			return 2;
		} else {
			return 3;
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (!forumStatus.hasAd() && !isFootNeeded()) {
			return position == 0 ? 0 : 1;
		} else {
			// With a trailing row present, the last index is the footer: with 10 posts, rows are 0
			// for the header, 1 to 10 for posts and 11 for the footer.
			return position == 0 ? 0 : (position == mDatas.size() - 1 ? 2 : 1);
		}
	}

	/**
	 * Fills the PostData already stored under this row: decodes the author fields, queues the
	 * avatar download (with forum cookies only for the forum's own host), and prebuilds the
	 * content layout and the attachment layout.
	 */
	private void getThreadView(HashMap data, int positon, Object[] attachments,
			List<Util.BBElement> handled_content) {
		PostData pData = postDatas.get(positon);
		pData.postId = (String) data.get("post_id");
		pData.replyTime = Util.formatDateInThread((Date) data.get("post_time"));
		try {
			pData.authorName = new String((byte[]) data.get("post_author_name"),
					"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		if (data.containsKey("post_author_display_name")) {
			try {
				pData.authorDisplayName = new String(
						(byte[]) data.get("post_author_display_name"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		pData.setSize(Util.iconSize);

		if (data.get("icon_url") != null
				&& ((String) data.get("icon_url")).length() > 0) {
			// Cookies are attached only when the avatar is served from the same host as the forum.
			if (ThreadActivity.getHost(mUrl).equalsIgnoreCase(
					ThreadActivity.getHost((String) data.get("icon_url")))) {
				pData.setCookies(forumStatus.getCookie());
			}
		}

		// An avatar URL made only of whitespace is not queued, so the row keeps the default
		// avatar.
		if ((String) data.get("icon_url") != null
				&& ((String) data.get("icon_url")).trim().length() > 0)
			bmLoader.addElement(pData, (String) data.get("icon_url"));

		if (data.containsKey("can_edit") && (Boolean) data.get("can_edit"))
			pData.canEdit = true;
		if (data.containsKey("can_delete") && (Boolean) data.get("can_delete"))
			pData.canDelete = true;
		if (data.containsKey("is_online") && (Boolean) data.get("is_online"))
			pData.isOnline = true;

		pData.content = new LinearLayout(mContext);

		pData.content.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		pData.content.setOrientation(LinearLayout.VERTICAL);

		// Slots left null by getViewFromPost, for element types it does not render or for images
		// that share an earlier row, are skipped.
		View[] views = getViewFromPost(handled_content, pData);
		for (int i = 0; i < views.length; i++) {
			if (views[i] != null)
				pData.content.addView(views[i]);
		}

		if (attachments != null) {
			Arrays.sort(attachments, comp);
			getAttachView(attachments, pData);
		}
	}

	/**
	 * Packs image attachments three to a row inflated from imageinthread, with count as the slot
	 * in the current row; any non-image attachment resets count, so the next image starts a new
	 * row. Each image adds one BaseBean and one ImageView at the same index of mBeans and
	 * mImageViews, and the bean's extra is that index.
	 */
	public void getAttachView(Object[] attachments, PostData pData) {
		LinearLayout attachLay = new LinearLayout(mContext);
		attachLay.setOrientation(LinearLayout.VERTICAL);
		int count = 0;
		for (int j = 0; j < attachments.length; j++) {

			LinearLayout blay = null;
			HashMap attachmentItem = (HashMap) attachments[j];

			if (((String) attachmentItem.get("content_type"))
					.equals("image")) {

				count++;
				// Only the first image of a group inflates a row; images 2 and 3 reuse the last
				// child added to attachLay.
				if (count == 1) {

					blay = (LinearLayout) mContext.getLayoutInflater().inflate(
							R.layout.imageinthread, null);
					attachLay.addView(blay);
				} else if (count == 2 || count == 3) {
					blay = (LinearLayout) attachLay.getChildAt(attachLay
							.getChildCount() - 1);
				} else {
					count = 0;
				}
				if (forumStatus.isLightTheme()) {
					((ImageView) blay.getChildAt(count - 1))
							.setBackgroundResource(R.drawable.icon_shape);
				} else {
					((ImageView) blay.getChildAt(count - 1))
							.setBackgroundResource(R.color.all_white);
				}
				((ImageView) blay.getChildAt(count - 1))
						.setImageResource(R.drawable.imgback);
				((ImageView) blay.getChildAt(count - 1))
						.setVisibility(View.VISIBLE);
				BaseBean bean = new BaseBean();

				if (ThreadActivity.getHost(mUrl).equalsIgnoreCase(
						ThreadActivity.getHost((String) attachmentItem
								.get("url")))) {
					bean.setCookies(forumStatus.getCookie());
				}
				bean.setSize(Util.thumbSize);
				bean.setExtra(""+pData.mBeans.size());
				bmLoader.addElement(bean, (String) attachmentItem.get("url"));
				pData.mBeans.add(bean);
				pData.mImageViews.add((ImageView) blay.getChildAt(count - 1));
				// Resetting after the third slot keeps each row to three images, so the fourth
				// image inflates a new row.
				if (count == 3) {
					count = 0;
				}

			} else {

				count = 0;
				attachLay.addView(addAttachment(attachmentItem));

			}

		}
		pData.attach = attachLay;
	}

	/**
	 * Row 0 returns the cached header, the last row returns the cached footer when one exists, and
	 * every other row is a recycled post view into which the prebuilt PostData layouts are moved.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			if (headLay == null) {
				headLay = (LinearLayout) mContext.getLayoutInflater().inflate(
						R.layout.threadhead, null);
				if (forumStatus.isLightTheme()) {
					headLay.setBackgroundColor(Color.rgb(227, 230, 235));
				} else {
					headLay.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.title_bar));
				}

				// When paging is needed, the header's first child is swapped for the same page
				// menu the footer shows, so the controls appear at both ends of the list.
				if (isFootNeeded()) {
					LinearLayout menuLay = (LinearLayout) getMenuView();
					headLay.removeViewAt(0);
					headLay.addView(menuLay, 0);
				}

				// The title is expected as the header's second child, which is why the menu goes
				// back in at index 0 after the original child is removed.
				TextView tv = (TextView) headLay.getChildAt(1);
				if (forumStatus.isLightTheme()) {
					tv.setTextColor(Color.rgb(87, 107, 148));
				} else {
					tv.setTextColor(Color.WHITE);
				}
				tv.setText(mTitle);
			}
			return headLay;
		}
		if ((!forumStatus.hasAd() && !isFootNeeded())
				|| position != mDatas.size() - 1) {
			ThreadViewHolder holder;
			if (convertView == null) {

				LayoutInflater li = LayoutInflater.from(mContext);
				convertView = li.inflate(R.layout.threaditem, null);

				holder = new ThreadViewHolder();

				holder.iconView = (ImageView) convertView
						.findViewById(R.id.post_icon);
				holder.postAuthor = (TextView) convertView
						.findViewById(R.id.post_author_name);
				holder.postTime = (TextView) convertView
						.findViewById(R.id.post_reply_time);
				holder.content = (LinearLayout) convertView
						.findViewById(R.id.post_content);
				holder.attach = (LinearLayout) convertView
						.findViewById(R.id.post_attach);
				holder.onlineStatus = (ImageView) convertView
						.findViewById(R.id.onlineStatus);
				convertView.setTag(holder);

			} else {
				// A recycled row still holds another post's prebuilt layouts, so they are removed
				// before this post's layouts go in.
				holder = (ThreadViewHolder) convertView.getTag();
				holder.content.removeAllViews();
				holder.attach.removeAllViews();
			}
			if (forumStatus.isLightTheme()) {
				holder.postAuthor.setTextColor(Color.rgb(87, 107, 148));
				holder.postTime.setTextColor(Color.rgb(87, 107, 148));
			}
			final PostData pData = postDatas.get(position);
			if (pData.authorDisplayName != null) {
				holder.postAuthor.setText(pData.authorDisplayName);
			} else {
				holder.postAuthor.setText(pData.authorName);
			}
			if (pData.isOnline) {
				holder.onlineStatus.setVisibility(View.VISIBLE);
				holder.onlineStatus
						.setImageResource(android.R.drawable.presence_online);
			} else {
				holder.onlineStatus.setVisibility(View.GONE);
			}
			holder.postTime.setText(pData.replyTime);

			holder.iconView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					if(forumStatus.isLogin()){
						Intent intent = new Intent(
								mContext,
								DisplayUserInfoActivity.class);
						intent.putExtra("iconusername",
								pData.authorName);
						intent.putExtra("forumStatus", forumStatus);
						mContext.startActivityForResult(intent, ThreadActivity.USER_PROFILE);	
					}else{
						Toast.makeText(mContext, mContext.getString(R.string.ThreadAdapter_pls_login), Toast.LENGTH_LONG).show();
					}
				}

			});
			if (forumStatus.isLightTheme()) {
				holder.iconView.setBackgroundResource(R.drawable.icon_shape);
			} else {
				holder.iconView.setBackgroundResource(R.color.all_white);
			}

			// A view can have only one parent, and each post has a single content layout; it must
			// be detached from whatever row last held it before being added here.
			if (pData.content.getParent() != null) {
				((LinearLayout) pData.content.getParent())
						.removeView(pData.content);
				holder.content.addView(pData.content);
			} else {
				holder.content.addView(pData.content);
			}
			if (pData.attach != null && pData.attach.getChildCount() > 0) {
				if (pData.attach.getParent() != null) {
					((LinearLayout) pData.attach.getParent())
							.removeView(pData.attach);
					holder.attach.addView(pData.attach);
				} else {
					holder.attach.addView(pData.attach);
				}
			}

			

			// The avatar file is decoded the first time the row is shown, and the bitmap is kept
			// on the PostData for later binds.
			if (pData.getLocalIconUri() != null
					&& pData.getLocalIconUri().length() > 0) {
				if (pData.getIcon() == null) {
					pData.setIcon(Util.getRemotePic(pData.getLocalIconUri()));
				}
				holder.iconView.setImageBitmap(pData.getIcon());
			} else {
				holder.iconView.setImageResource(R.drawable.default_avatar);
			}
			final int clickPosition = position;
			// A long press records the row in the activity's focus position, which the quote
			// fallback in parseCallBack reads. Dialog 6 opens when the post can be edited or its
			// author matches the logged-in user, ignoring case; otherwise dialog 10 opens. Any
			// exception, such as a null user, is swallowed.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					mContext.mFocusItemPosition = clickPosition;
					try {
						String postAuthorName = pData.authorName;
						Boolean canEdit = pData.canEdit;

						if (canEdit) {
							mContext.showDialog(6);
						} else {
							if (postAuthorName.toLowerCase().equalsIgnoreCase(
									forumStatus.getUser().toLowerCase())) {
								mContext
										.showDialog(6);
							} else {
								mContext
									.showDialog(10);
							}
						}
					} catch (Exception e) {

					}

					return false;
				}

			});

			convertView.setBackgroundResource(android.R.drawable.list_selector_background);

			// Only pictures whose download has finished and that have no bitmap yet are decoded
			// here; pictures already decoded keep the bitmap and listener from an earlier bind.
			for (int i = 0; i < pData.mImageViews.size(); i++) {

				BaseBean item = pData.mBeans.get(i);
				ImageView iv = pData.mImageViews.get(i);
				// Only images that have downloaded but have no decoded bitmap yet are loaded; each
				// distinct URI is listed once, and the viewer opens at the picture's place there.
				if (item.getLocalIconUri() != null
						&& item.getLocalIconUri().length() > 0
						&& item.getIcon() == null) {
					if (!pData.picUirs.contains(item.getLocalIconUri())) {
						pData.picUirs.add(item.getLocalIconUri());
					}
					if (item.getIcon() == null) {
						item.setIcon(Util.getRemotePicSmall(item
								.getLocalIconUri()));
					}
					iv.setImageBitmap(item.getIcon());
					
					// 1-based place of this picture in the post's list of distinct downloaded
					// files, passed to the full-screen viewer along with that list.
					final int finalPos = pData.picUirs.indexOf(item.getLocalIconUri()) + 1;
					if(item.getExtra() != null){
						iv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(mContext, FullScreenPictureActivity.class);
								intent.putExtra("picPos", finalPos);
								intent.putStringArrayListExtra("picUri", pData.picUirs);
								mContext.startActivity(intent);
							}
						});
					}
				}
			}

			
			return convertView;
		} else {
			// Built once per page; it holds the page menu only when paging is needed, so with an
			// ad but a single page it is an empty layout.
			if (footLay == null) {
				footLay = new LinearLayout(mContext);
				footLay.setOrientation(LinearLayout.VERTICAL);
				if (isFootNeeded()) {
					footLay.addView(getMenuView());
				}

			}
			return footLay;
		}
	}

	/**
	 * Frees the bitmaps of picture thumbnails in every post; avatars are not recycled here. It
	 * walks keys 1..size, which matches postDatas because its keys are contiguous from 1.
	 */
	public void cleanPic() {
		for (int i = 1; i <= postDatas.size(); i++) {
			PostData p = postDatas.get(i);
			if (p == null) {
				continue;
			}
			for (int j = 0; j < p.mBeans.size(); j++) {
				if (p.mBeans.get(j).getIcon() != null) {
					p.mBeans.get(j).getIcon().recycle();
				}
			}
		}
	}

	/**
	 * Inflates the paging bar; pageNum and currentPage are captured when it is built, which stays
	 * correct because the header and footer are rebuilt for every new page. The back buttons are
	 * disabled on page 1 and the forward buttons on the last page.
	 */
	public View getMenuView() {
		final int pageNum = getPageNum();
		final int currentPage = getCurrentPage();
		LinearLayout llay = (LinearLayout) mContext.getLayoutInflater().inflate(
				R.layout.threadfoot, null);
		ImageButton fastback = (ImageButton) llay.findViewById(R.id.fast_prev);
		ImageButton back = (ImageButton) llay.findViewById(R.id.prev);
		Button pagelist = (Button) llay.findViewById(R.id.page_list);
		ImageButton forward = (ImageButton) llay.findViewById(R.id.next);
		ImageButton fastforward = (ImageButton) llay.findViewById(R.id.fast_next);

		if (currentPage == 1) {
			fastback.setEnabled(false);
			back.setEnabled(false);
		}
		if (currentPage == pageNum) {
			forward.setEnabled(false);
			fastforward.setEnabled(false);
		}

		fastback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (currentPage == 1) {
					Toast
							.makeText(
									mContext,
									mContext
											.getString(R.string.ThreadActivity_firstpage_string),
									Toast.LENGTH_LONG).show();
				} else {

					// Jumps straight to page 1 by number; the progress indicator is shown whenever
					// the page is accepted, including when it is served from the cache.
					boolean ret = getThreadByPage(1);
					if (ret) {
						mContext.showProgress();
					}
				}

			}

		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean ret = getPrevThread();
				if (ret) {
					mContext.showProgress();
				} else {
					Toast
							.makeText(
									mContext,
									mContext
											.getString(R.string.ThreadActivity_firstpost_string),
									Toast.LENGTH_LONG).show();
				}
			}
		});

		pagelist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mContext.showDialog(1);
			}

		});

		forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean ret = getNextThread();
				if (ret) {
					mContext.showProgress();
				} else {
					Toast
							.makeText(
									mContext,
									mContext
											.getString(R.string.ThreadActivity_lastpage_string),
									Toast.LENGTH_LONG).show();
				}
			}

		});

		fastforward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pageNum == currentPage) {
					Toast
							.makeText(
									mContext,
									mContext
											.getString(R.string.ThreadActivity_lastpost_string),
									Toast.LENGTH_LONG).show();
				} else {
					// Jumps straight to the last page by number, using the page count captured
					// when this bar was built.
					boolean ret = getThreadByPage(pageNum);
					if (ret) {
						mContext.showProgress();
					}
				}

			}

		});
		
		if (forumStatus.isLightTheme()) {
			llay.setBackgroundColor(Color.rgb(227, 230, 235));
		} else {
			llay.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.title_bar));
		}
		llay.setGravity(Gravity.CENTER);
		return llay;
	}

	private View[] getViewFromPost(String post) {
		View[] ret = new View[1];
		TextView tv = new TextView(mContext);
		ret[0] = tv;
		tv.setText(post);
		return ret;
	}

	/**
	 * Gives one slot per parsed element. A run of images shares one imageinthread row stored at
	 * the first image's index, and ret[i - count + 1] points back to it. For four images at i =
	 * 0..3: i = 0 inflates ret[0]; i = 1 and 2 use ret[0] slots 2 and 3; count then resets, so i =
	 * 3 inflates ret[3]. Slots 1 and 2 stay null.
	 */
	private View[] getViewFromPost(List<Util.BBElement> post, PostData pData) {
		View[] ret = new View[post.size()];
		int count = 0;

		for (int i = 0; i < post.size(); i++) {
			Util.BBElement element = post.get(i);

			if (element.getType().equalsIgnoreCase("IMG")) {
				count++;
				if (count == 1) {
					ret[i] = (LinearLayout) mContext.getLayoutInflater()
							.inflate(R.layout.imageinthread, null);
				} else if (count == 2 || count == 3) {
					// images 2 and 3 share the row created for the first one
				} else {
					count = 0;
				}
				if (forumStatus.isLightTheme()) {
					((ImageView) ((LinearLayout) ret[i - count + 1])
							.getChildAt(count - 1))
							.setBackgroundResource(R.drawable.icon_shape);
				} else {
					((ImageView) ((LinearLayout) ret[i - count + 1])
							.getChildAt(count - 1))
							.setBackgroundResource(R.color.all_white);
				}
				((ImageView) ((LinearLayout) ret[i - count + 1])
						.getChildAt(count - 1)).setImageResource(R.drawable.imgback);
				((ImageView) ((LinearLayout) ret[i - count + 1])
						.getChildAt(count - 1)).setVisibility(View.VISIBLE);
				
				BaseBean bean = new BaseBean();

				if (ThreadActivity.getHost(mUrl).equalsIgnoreCase(
						ThreadActivity.getHost(element.getValue()))) {
					bean.setCookies(forumStatus.getCookie());
				}
				bean.setSize(Util.thumbSize);
				
				// The extra holds the bean's index in mBeans, and getView only adds the
				// full-screen click handler to beans whose extra is set.
				bean.setExtra(""+pData.mBeans.size());
				bmLoader.addElement(bean, element.getValue());
				pData.mBeans.add(bean);
				pData.mImageViews.add((ImageView)((LinearLayout) ret[i - count + 1])
						.getChildAt(count - 1));
				if (count == 3) {
					count = 0;
				}
			} else if (element.getType().equalsIgnoreCase("TEXT")) {
				count = 0;
				// Quoted text goes into quotelayout's second child, in italics, and is parsed
				// without MImageGetter, so smiley tags in quotes do not resolve to the bundled
				// drawables.
				if (element.isQuote()) {
					ret[i] = (LinearLayout) mContext.getLayoutInflater()
							.inflate(R.layout.quotelayout, null);
					TextView txView = (TextView) ((LinearLayout) ret[i])
							.getChildAt(1);
					// With BBCode disabled for the forum, the text is shown as is, with no HTML
					// parsing.
					if(forumStatus.isDisableBBCode()){
						txView.setText(element.getValue());
					}else{
						txView.setText(Html.fromHtml(element
								.getValue()));
					}

					txView.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					txView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);

				} else {
					ret[i] = new TextView(mContext);
					if(forumStatus.isDisableBBCode()){
						((TextView) ret[i]).setText(element.getValue());
					}else{
						((TextView) ret[i]).setText(Html.fromHtml(element
								.getValue(), new MImageGetter(), null));	
					}
					
					if (forumStatus.isLightTheme()) {
						((TextView) ret[i]).setTextColor(Color.BLACK);
					} else {
						((TextView) ret[i]).setTextColor(Color.WHITE);
					}
					((TextView) ret[i]).setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			} else if (element.getType().equalsIgnoreCase("URL")) {
				count = 0;

				ret[i] = new TextView(mContext);
				// Registered against this TextView so the click handler can find the element from
				// the clicked view.
				postUrlMap.put(ret[i], element);
				if (element.getDescription() != null && element.getDescription().length() > 0) {
					((TextView) ret[i]).setText(element.getDescription());
				}else{
					((TextView) ret[i]).setText(element.getValue());	
				}
				
				if (forumStatus.isLightTheme()) {
					((TextView) ret[i]).setTextColor(Color.BLUE);
				} else {
					((TextView) ret[i]).setTextColor(Color.GREEN);
				}
				if(element.isQuote()){
					((TextView) ret[i]).setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
				}
				((TextView) ret[i]).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Util.BBElement ele = (Util.BBElement)postUrlMap.get(arg0);
						try{
							if (ele != null) {
								// Links that contain this forum's showthread.php address are
								// opened in the app by their t= topic id parameter.
								String tempUrl = forumStatus.getUrl().replace("www.", "");
								String threadUrl;
								if(forumStatus.getUrl().endsWith("/")){
									threadUrl = tempUrl+"showthread.php?";	
								}else{
									threadUrl = tempUrl+"/showthread.php?";
								}
								if(ele.getValue().contains(threadUrl)){
									// links to a thread of this forum open in the app
									String tid = "";
						            // The topic id must follow ?, & or ; as t= followed by digits;
						            // a matching link with no such parameter does nothing.
						            Pattern tagsPattern = Pattern.compile("[?&;]t=(\\d+)", Pattern.CASE_INSENSITIVE);
						            Matcher matcher = tagsPattern.matcher(ele.getValue());
						            if (matcher.find()) {
						                tid = matcher.group(1);
										if (tid != null && tid.length() > 0) {
											Intent tIntent = new Intent();
											tIntent.setClass(mContext, ThreadActivity.class);
											tIntent.putExtra("forumStatus",forumStatus);
											tIntent.putExtra("topic_id", tid);
											tIntent.putExtra("topic_title", "");
											tIntent.putExtra("reply_count", 0);
											tIntent.putExtra("forumid", "");
											tIntent.putExtra("isNew", false);
											mContext.startActivity(tIntent);
										}
						            }
								}else{
									// Any other link goes to the system as ACTION_VIEW; if no app
									// can handle it, the exception is only printed.
									Uri tUri = Uri.parse(ele.getValue());
									Intent returnIt = new Intent(
											Intent.ACTION_VIEW, tUri);
									try {
										mContext.startActivity(returnIt);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
				});
				
			} else {
				ret[i] = null;
			}

		}

		return ret;
	}

	public void clearAll() {
		mDatas.clear();
		notifyDataSetChanged();
	}

	public void addItem(HashMap item) {
		mDatas.add(item);
	}

	public int getCurPosition() {
		return mCurPosForUpdate;
	}

	/**
	 * Labels each page with its range of posts: 25 posts at 10 per page gives "1-10", "11-20" and
	 * "21-25", with the last label always ending at total_post_num.
	 */
	public String[] getPageView() {
		String[] pageList = new String[getPageNum()];
		for (int i = 0; i < getPageNum(); i++) {

			if (i == getPageNum() - 1) {
				pageList[i] = "" + (countPerPage * i + 1) + "-"
						+ total_post_num;
			} else {
				pageList[i] = "" + (countPerPage * i + 1) + "-"
						+ (countPerPage * (i + 1));
			}
		}
		return pageList;
	}

	@Override
	public void updateSubclassDialog(int type) {
		mContext.updateDialog(type);
	}

	public void setCanReply(boolean canReply) {
		this.canReply = canReply;
	}

	public boolean isCanReply() {
		return canReply;
	}

	/**
	 * Everything one post row needs, built once per page load: the prebuilt content and attachment
	 * layouts move between recycled rows. mImageViews and mBeans are parallel lists, one entry per
	 * picture, and picUirs lists each downloaded picture file once, in the order it was first
	 * shown, for the full-screen viewer.
	 */
	public class PostData extends BaseBean {
		public String post_content;
		public ArrayList<String> picUirs = new ArrayList<String>();
		public LinearLayout content;
		public LinearLayout attach;
		public String postId;
		public String authorName;
		public String authorDisplayName;
		public String replyTime;
		public ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
		public ArrayList<BaseBean> mBeans = new ArrayList<BaseBean>();
		public boolean canEdit = false;
		public boolean canDelete = false;
		public boolean isOnline = false;
		public ImageView icon;
	}

}
