/*
 * Supplies forum entries to Android list and gallery views in three modes: a paged directory for
 * one category (curType 0), a "new" list and a popular gallery. Each mode either rebuilds entries
 * from a disk cache or sends an engine call, and the engine answers through callBack. callBack
 * caches the response, turns each entry into a TapatalkForum via formatResponseData and starts
 * logo downloads. Downloaded logos go into a picture cache on a background thread while the
 * activity is told to redraw icons. dataCache keeps each category's loaded pages, total count and
 * page number, so a later adapter can restore them without a network call.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.NetworkBaseActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.TapPreferenceActivity;
import com.syledor.tapatalkcc.activity.TapatalkNetworkActivity;
import com.syledor.tapatalkcc.bean.BaseBean;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * In directory and new modes, index 0 of mDatas is a blank placeholder drawn as a section title,
 * and real entries start at index 1.
 */
public class TapatalkForumAdapter extends BaseAdapter implements
		CallBackInterface {
	private ArrayList<TapatalkForum> mDatas = new ArrayList<TapatalkForum>();
	private NetworkBaseActivity mContext;
	private BaseAdapter mThis;
	private TapatalkEngine engine = null;
	public static String CALLBACKTAG = "TabDirectoryAdapter";
	/**
	 * When set, formatResponseData still fills mDatas but skips setAdapter, the page update and
	 * the UI refresh.
	 */
	private boolean isOpCancel = false;
	@Override
	public boolean isOpCancel() {
		return isOpCancel;
	}

	@Override
	public void setOpCancel(boolean isCancel) {
		isOpCancel = isCancel;
	}

	Util.BitMapLoader bmLoader;
	/**
	 * Stays -1 until a directory response or a cache restore sets it; getPageNum then yields 0.
	 */
	private int numOfForumsInCategory = -1;
	/**
	 * mCurrentPage is the page last requested and mPage the last page whose data was formatted;
	 * formatResponseData raises mPage to mCurrentPage.
	 */
	private int mCurrentPage = -1;
	private int mPage = 1;
	private int mforum_per_page = 10;
	boolean mUse_cache = false;
	public static final String GETDIRECTORY = "get_directory";
	public static final String GETNEW = "get_new";
	/**
	 * Popular requests use the same engine method as the new list, so callBack tells the two
	 * responses apart by curType.
	 */
	public static final String GETPOPULAR = "get_new";
	private boolean read_cache = false;
	private int curType;
	private String cacheFile = "/session/TapatalkForum.cache";
	private String cacheFileNew = "/session/TapatalkGetNew.cache";

	/**
	 * Maps a logo URL to a file in the popular icon cache by its last path segment, e.g. a URL
	 * ending in /img/logo.png gives cacheFilePopIcon + "/logo.png".
	 */
	private String getLogoNameFromUrl(String url) {
		String[] temp_path = url.split("/");
		String file_name = temp_path[temp_path.length - 1];
		return cacheFilePopIcon + "/" + file_name;
	}

	/**
	 * Same effect as setOpCancel.
	 */
	public void cancel(boolean isCancel) {
		isOpCancel = isCancel;
	}

	public int getCurrentPage() {
		return mPage;
	}

	public boolean getReadCache() {
		return read_cache;
	}

	/**
	 * Rounds up the page count, e.g. 25 forums at 10 per page: 2.5 > 2 gives 3; 20 forums: 2.0 is
	 * not > 2 gives 2.
	 */
	public int getPageNum() {
		int total = numOfForumsInCategory;
		int perPage = mforum_per_page;
		return ((double) total / perPage > total / perPage) ? total / perPage + 1
				: total / perPage;
	}

	@Override
	public void callBack(ArrayList result) {
		String methodName = result.get(0).toString();
		if (methodName == GETDIRECTORY) {
			Map map;
			try {
				map = (Map) result.get(1);
				numOfForumsInCategory = (Integer) map.get("total_forums_num");
				Object[] data = (Object[]) map.get("list");
				bmLoader.clearDatas();
				Object[] cacheData;
				// Appends the new page to the entries already cached for this category, so the
				// cache holds every loaded page in order, e.g. 10 old plus 10 new gives 20. The
				// category value must map to a HashMap, which the constructor and
				// getForumsByCategory ensure.
				if (((HashMap) dataCache.get(mCategory_value)).get("data") != null) {
					if (((Object[]) ((HashMap) dataCache.get(mCategory_value))
							.get("data")).length > 0) {
						Object[] oldCacheData = (Object[]) ((HashMap) dataCache
								.get(mCategory_value)).get("data");
						cacheData = new Object[data.length
								+ oldCacheData.length];
						System.arraycopy(oldCacheData, 0, cacheData, 0,
								oldCacheData.length);
						System.arraycopy(data, 0, cacheData,
								oldCacheData.length, data.length);
					} else {
						cacheData = data;
					}
				} else {
					cacheData = data;
				}

				HashMap cacheMap = new HashMap();
				cacheMap.put("data", cacheData);
				cacheMap.put("total_forums_num", numOfForumsInCategory);

				// Stores the page just fetched so a cache restore resumes there; -1 means no page
				// was requested and is stored as 1.
				if (mCurrentPage == -1)
					cacheMap.put("mPage", 1);
				else
					cacheMap.put("mPage", mCurrentPage);
				dataCache.put(mCategory_value, cacheMap);

				// Writes the whole map, all categories, to cacheFile.
				Util.cacheData(cacheFile, dataCache);

				formatResponseData(data, methodName);
				downLoadIcons();
			} catch (Exception e) {
			}
		} else if (methodName == GETNEW && curType == TYPENEW) {
			Map map;
			try {
				map = (Map) result.get(1);
				bmLoader.clearDatas();
				Object[] data = (Object[]) map.get("list");
				Util.cacheData(cacheFileNew, data);
				formatResponseData(data, methodName);
				downLoadIcons();
			} catch (Exception e) {
			}
		} else if (methodName == GETNEW && curType == TYPEPOPULAR) {
			Map map;
			try {
				map = (Map) result.get(1);
				bmLoader.clearDatas();
				Object[] data = (Object[]) map.get("list");
				// Wipes and recreates the icon directory after caching the list, so logos from the
				// previous popular list are dropped before the new ones are written.
				Util.cacheData(cacheFilePop, data);
				formatResponseData(data, methodName);
				Util.cleanCache(cacheFilePopIcon);
				Util.createCacheDir(cacheFilePopIcon);
				downLoadIcons();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Forwards progress to the owning activity's dialog.
	 */
	public void updateDialog(int process) throws RemoteException {
		mContext.updateDialog(process);
	}

	/**
	 * Each entry map gives its name and description as UTF-8 byte arrays, and optional keys are
	 * copied only when present.
	 */
	private void formatResponseData(Object[] data, String methodName) {

		// Adds the placeholder row only to an empty list. Popular mode also passes GETNEW, and its
		// in-place replacement below overwrites that row at index 0.
		if (methodName == GETDIRECTORY || methodName == GETNEW) {
			if (mDatas.size() == 0)
				mDatas.add(new TapatalkForum());
		}
		for (int i = 0; i < data.length; i++) {
			HashMap item = (HashMap) data[i];
			TapatalkForum forum = new TapatalkForum();
			forum.setId((Integer) item.get("id"));
			try {
				forum.setName(new String((byte[]) item.get("name"), "UTF-8"));
				forum.setDescription(new String((byte[]) item.get("description"),
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (item.containsKey("mobiquo_dir"))
				forum.setFolder((String) item.get("mobiquo_dir"));
			if (item.containsKey("extension"))
				forum.setExt((String) item.get("extension"));
			if (item.containsKey("admob_android"))
				forum.setAdmobId((String) item.get("admob_android"));
			forum.setCreationDate((Date) item.get("created"));
			forum.setUrl((String) item.get("url"));
			if ((String) item.get("logo") != null
					&& ((String) item.get("logo")).length() > 0) {
				forum.setIconUrl((String) item.get("logo"));
				// For GETNEW, a logo already in the picture cache is used directly; a missing one
				// is queued for download. Directory entries always queue their logo.
				if (methodName == GETNEW) {
					Bitmap forumLogo = Util.getCachePic(getLogoNameFromUrl(forum.getIconUrl()));
					if (forumLogo != null) {
						forum.setLocalIconUri(Util.cacheBasePath
								+ getLogoNameFromUrl(forum.getIconUrl()));
						forum.setIcon(forumLogo);
					} else {
						bmLoader.addElement(forum, forum.getIconUrl());
					}
				} else {
					bmLoader.addElement(forum, forum.getIconUrl());
				}
			}
			// the popular list replaces its entries in place
			if (methodName == GETNEW && curType == TYPEPOPULAR) {
				// E.g. with 3 existing rows and 5 new entries, rows 0 to 2 are replaced and 3 and
				// 4 are appended.
				if (mDatas.size() > i)
					mDatas.remove(i);
				mDatas.add(i, forum);
			} else {
				mDatas.add(forum);
			}
		}
		if (!isOpCancel) {
			// setAdapter is called only for directory data, where the activity is a
			// TapatalkNetworkActivity.
			if (methodName == GETDIRECTORY) {
				((TapatalkNetworkActivity) mContext).setAdapter(mThis);
			}
			if (mCurrentPage > mPage)
				mPage = mCurrentPage;
			mContext.updateUI(NetworkBaseActivity.UPDATEDIRECTORY, null);
		}
	}

	/**
	 * Used after a cache restore: the constructor marks the thread as a daemon and starts it. It
	 * waits out each download round and refreshes icons, and in popular mode it then writes each
	 * downloaded logo to the picture cache.
	 */
	class updateLogoThread extends Thread {

		public updateLogoThread() {
			this.setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				if (bmLoader.getCount() > 0) {
					bmLoader.startDownload();
					while (!bmLoader.isDownloadFinished()) {
						bmLoader.waitForDownload();
						mContext.updateUI(NetworkBaseActivity.UPDATEICON, null);
					}
				}
				if (bmLoader.isDownloadFinished() && curType == TYPEPOPULAR) {
					if (bmLoader.isDownloadFinished()) {

						ArrayList<BaseBean> datas = bmLoader.getDatas();
						for (int i = 0; i < datas.size(); i++) {
							try {
								TapatalkForum tap = (TapatalkForum) datas
										.get(i);
								Util.cachePic(getLogoNameFromUrl(tap.getIconUrl()),
										tap.getLocalIconUri());
							} catch (Exception e) {
								System.err.println(e.toString());
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}

	};


	/**
	 * Does nothing when no logos are queued. Otherwise a thread waits for each download round and
	 * refreshes icons. Once the loader finishes, it writes every logo to the picture cache and
	 * points the entry at the cached file, so later views and GETNEW loads find it.
	 */
	public void downLoadIcons() {
		if (bmLoader.getCount() > 0) {
			bmLoader.startDownload();
			new Thread() {
				@Override
				public void run() {
					while (true) {
						bmLoader.waitForDownload();
						mContext.updateUI(NetworkBaseActivity.UPDATEICON, null);
						if (bmLoader.isDownloadFinished()) {
							ArrayList<BaseBean> datas = bmLoader.getDatas();
							for (int i = 0; i < datas.size(); i++) {
								try {
									TapatalkForum tap = (TapatalkForum) datas
											.get(i);
									Util.cachePic(getLogoNameFromUrl(tap.getIconUrl()),
											tap.getLocalIconUri());
									// Must come after cachePic, which still reads the previous
									// local URI as its source.
									tap.setLocalIconUri(Util.cacheBasePath+getLogoNameFromUrl(tap.getIconUrl()));
								} catch (Exception e) {
									System.err.println(e.toString());
								}
							}
						}
						if (bmLoader.isDownloadFinished())
							break;
					}
				}
			}.start();
		}
	}

	/**
	 * Redraws rows so icons set by the download threads appear.
	 */
	public void updateIcons() {
		mThis.notifyDataSetChanged();
	}

	/**
	 * Offset of the current page's first entry, e.g. page 3 at 10 per page gives 20.
	 */
	public int getPosition() {
		return (mPage - 1) * mforum_per_page;
	}

	/**
	 * Clears the cancel flag first, then forces a network reload.
	 */
	public void refresh() {
		isOpCancel = false;
		getForumsByCategory(true);
	}

	public void getForumsByCategory(boolean isRefresh) {
		Integer page = new Integer(mPage);
		Integer forum_per_page = new Integer(mforum_per_page);
		// Without a refresh, restores the saved page, total and all cached entries with no network
		// call, then downloads any logos they queued.
		if (!isRefresh && dataCache.containsKey(mCategory_value)
				&& ((HashMap) dataCache.get(mCategory_value)).containsKey("data")) {
			read_cache = true;
			Object[] data = (Object[]) ((HashMap) dataCache.get(mCategory_value))
					.get("data");
			mPage = (Integer) ((HashMap) dataCache.get(mCategory_value)).get("mPage");
			numOfForumsInCategory = (Integer) ((HashMap) dataCache.get(mCategory_value))
					.get("total_forums_num");
			formatResponseData(data, GETDIRECTORY);
			mContext.updateUI(NetworkBaseActivity.UPDATEDIRECTORY, null);
			new updateLogoThread();
		} else {
			boolean use_cache = mUse_cache;
			read_cache = false;
			mDatas.clear();
			// Resets both page counters to 1 and replaces the category's cache entry with an empty
			// map, so callBack's append starts fresh.
			page = mPage = mCurrentPage = 1;
			dataCache.put(mCategory_value, new HashMap());
			bmLoader.clearDatas();
			ArrayList para = new ArrayList();
			para.add(page);
			para.add(forum_per_page);
			para.add(mCategory_value);
			para.add(use_cache);
			engine.call(GETDIRECTORY, para);
		}
	}

	/**
	 * Sends 0, 20 and the cache flag to the GETNEW method; getPopular sends the same request.
	 */
	public void getNewForums() {
		boolean use_cache = mUse_cache;
		read_cache = false;
		ArrayList para = new ArrayList();
		para.add(Integer.valueOf(0));
		para.add(Integer.valueOf(20));
		para.add(use_cache);
		engine.call(GETNEW, para);
	}

	public void getPopular() {
		boolean use_cache = mUse_cache;
		read_cache = false;
		ArrayList para = new ArrayList();
		para.add(Integer.valueOf(0));
		para.add(Integer.valueOf(20));
		para.add(use_cache);
		engine.call(GETNEW, para);
	}

	/**
	 * True while loaded pages do not cover the total, e.g. page 2 at 10 per page with 25 forums:
	 * 20 < 25.
	 */
	public boolean isFootNeeded() {
		return mPage * mforum_per_page < numOfForumsInCategory;
	}

	/**
	 * Returns false when every forum is loaded. Otherwise it requests page mPage + 1 and records
	 * it in mCurrentPage; mPage moves only when that response is formatted.
	 */
	public boolean getNextDirectory() {
		if (mPage * mforum_per_page >= numOfForumsInCategory) {
			return false;
		} else {
			mCurrentPage = mPage + 1;
			Integer page = new Integer(mPage + 1);
			Integer perPage = new Integer(mforum_per_page);
			boolean use_cache = mUse_cache;
			read_cache = false;
			ArrayList para = new ArrayList();
			para.add(page);
			para.add(perPage);
			para.add(mCategory_value);
			para.add(use_cache);
			engine.call(GETDIRECTORY, para);
			return true;
		}
	}

	/**
	 * Keys are category values; each value is a HashMap with "data", "total_forums_num" and
	 * "mPage".
	 */
	HashMap dataCache = new HashMap();

	/**
	 * The activity must be a TapatalkNetworkActivity because of the cast. A failed cache read
	 * keeps the empty map, and the category entry is created before loading because callBack and
	 * getForumsByCategory cast it to HashMap.
	 */
	public TapatalkForumAdapter(Activity context, String category_value,
			String categoryName) {
		mContext = (TapatalkNetworkActivity) context;
		this.categoryName = categoryName;
		mDatas.add(new TapatalkForum());
		mThis = this;
		engine = new TapatalkEngine("http://203.0.113.10/sxmlrpc.php", this,
				TapPreferenceActivity.getSFR(mContext));
		bmLoader = new Util.BitMapLoader();
		mCategory_value = category_value;
		try {

			dataCache = (HashMap) Util.getCacheData(cacheFile);
		} catch (Exception e) {
			System.out.print("can not get cache data");
		}
		if (!dataCache.containsKey(category_value)) {
			dataCache.put(category_value, new HashMap());
		}
		getForumsByCategory(false);
	}

	public static final int TYPENEW = 1;
	public static final int TYPEPOPULAR = 2;

	/**
	 * In either mode a failed cache read falls back to a network request. Cached new-list entries
	 * start downloads for logos not in the picture cache. Cached popular entries start none and
	 * rely on logos already cached.
	 */
	public TapatalkForumAdapter(Activity context, int type) {
		mContext = (NetworkBaseActivity) context;
		mThis = this;
		engine = new TapatalkEngine("http://203.0.113.10/sxmlrpc.php", this,
				TapPreferenceActivity.getSFR(mContext));
		bmLoader = new Util.BitMapLoader();
		curType = type;
		if (type == TYPENEW) {

			if (Util.checkCacheData(cacheFileNew)) {
				try {
					Object[] data = (Object[]) Util.getCacheData(cacheFileNew);

					formatResponseData(data, TapatalkForumAdapter.GETNEW);
					downLoadIcons();
				} catch (Exception IoE) {
					System.out.print("can not get cache data");
					getNewForums();
				}
			} else {
				getNewForums();
			}
		} else if (type == TYPEPOPULAR) {
			Util.createCacheDir(cacheFilePopIcon);// create icon cache dir
			TypedArray a = mContext
					.obtainStyledAttributes(R.styleable.Gallery1);
			// The gallery background resource is read once here and applied to every popular item
			// view.
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
			if (Util.checkCacheData(cacheFilePop)) {
				try {
					Object[] data = (Object[]) Util.getCacheData(cacheFilePop);
					read_cache = true;
					formatResponseData(data, TapatalkForumAdapter.GETNEW);
				} catch (Exception IoE) {
					System.out.print("can not get cache data");
					getPopular();
				}
			} else {
				getPopular();
			}
		}

	}

	private String categoryName = "";

	int mGalleryItemBackground;
	String mCategory_value;
	/**
	 * Field initializers run before constructor bodies, so the popular constructor can use these
	 * paths despite their position. The icon directory is the cache file path plus "_pic".
	 */
	private String cacheFilePop = "longterm/TapatalkGetPop.cache";
	private String cacheFilePopIcon = cacheFilePop + "_pic";

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The title row at index 0 is not selectable in directory and new modes.
	 */
	@Override
	public boolean isEnabled(int position) {
		if (position == 0 && (curType == 0 || curType == TYPENEW)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Popular mode builds a fresh 88dp square ImageView on each call. Other modes draw row 0 as an
	 * untagged title, so a recycled title view has no holder and is re-inflated instead of reused.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TapatalkForum item = mDatas.get(position);
		View v = null;
		if (curType != 0 && curType != TYPENEW) {
			if (curType == TYPEPOPULAR) {
				PopViewHolder holder;
				holder = new PopViewHolder();
				holder.iv = new ImageView(mContext);
				// The bitmap is loaded from the local URI once and kept on the entry.
				if (item.getLocalIconUri() != null) {
					if (item.getIcon() == null)
						item.setIcon(Util.getRemotePic(item.getLocalIconUri(), Util.orgSize));
					holder.iv.setImageBitmap(item.getIcon());
				}
				holder.iv.setScaleType(ImageView.ScaleType.FIT_XY);

				int width = Util.getDip(mContext, 88);
				int height = Util.getDip(mContext, 88);

				holder.iv.setLayoutParams(new Gallery.LayoutParams(width,
						height));

				holder.iv.setBackgroundResource(mGalleryItemBackground);
				v = holder.iv;
			}
		} else {
			if (position == 0) {
				TextView tv = (TextView) LayoutInflater.from(mContext)
						.inflate(R.layout.sectiontitle, null);
				if (curType == 0) {
					tv.setText(categoryName);
				} else {
					tv.setText(mContext.getString(R.string.entry_justin));
				}
				return tv;
			}
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				convertView = mContext.getLayoutInflater().inflate(
						R.layout.directoryitem1, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.directoryimage);
				holder.text = (TextView) convertView
						.findViewById(R.id.directorytext);
				holder.description = ((TextView) convertView
						.findViewById(R.id.description));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(mDatas.get(position).getName());
			holder.description
					.setText(mDatas.get(position).getDescription());

			// Entries without a local logo show the default forum image.
			if (item.getLocalIconUri() != null) {
				if (item.getIcon() == null)
					item.setIcon(Util.getRemotePic(item.getLocalIconUri(), Util.orgSize));
				holder.icon.setImageBitmap(item.getIcon());
				holder.icon.setBackgroundResource(android.R.drawable.picture_frame);
			} else {
				holder.icon.setAdjustViewBounds(true);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				holder.icon.setImageResource(R.drawable.default_forum);
			}
			v = convertView;
		}

		return v;

	}

	public void clearAll() {
		mDatas.clear();
		notifyDataSetChanged();
	}

	public void addItem(TapatalkForum item) {
		mDatas.add(item);
	}

	/**
	 * The database version comes from a string resource parsed as an int, so a non-numeric value
	 * throws NumberFormatException.
	 */
	public void saveFavoriate(int position) {
		TapatalkForum forum = mDatas.get(position);
		FavoriateSqlHelper helper = new FavoriateSqlHelper(mContext,
				mContext.getString(R.string.database_name), null,
				Integer.parseInt(mContext
						.getString(R.string.database_version)));
		helper.saveFavoriate(forum);
	}

	private static class ViewHolder {
		ImageView icon;
		TextView text;
		TextView description;

	}

	private static class PopViewHolder {
		ImageView iv;
	}

	@Override
	public void updateSubclassDialog(int flag) {
		// Forwards the flag to the activity's dialog, like updateDialog.
		mContext.updateDialog(flag);
	}
}
