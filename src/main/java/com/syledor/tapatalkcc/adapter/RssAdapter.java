/*
 * Fetches an RSS feed over HTTP, parses it with SAX, and lists the items inside an inflated
 * ViewAnimator page whose other child is a WebView that renders a chosen item's HTML. The
 * constructor inflates the page and immediately calls updateRss, which runs returnRSS off the UI
 * thread. In onPostExecute it puts the page into the given container, switches the activity's
 * switcher and binds this adapter to the list. Item taps go through openRssItem, which advances
 * the animator, and setDisplayChild resets it to child 0. The activity passed in must be both a
 * ForumNavigationActivity and a ForumActivityStatus, or the casts fail.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.syledor.tapatalkcc.activity.ForumActivityStatus;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.ForumStatus;
import com.syledor.tapatalkcc.rssparser.RssItem;
import com.syledor.tapatalkcc.rssparser.RssXMLHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.InputSource;

public class RssAdapter extends BaseAdapter {

	private ForumNavigationActivity mContext;
	/**
	 * Holds this adapter so the anonymous AsyncTask, where this means the task, can hand it to
	 * setAdapter.
	 */
	private RssAdapter mAdapter;
	/**
	 * Starts empty so getCount returns 0 before the fetch ends; onPostExecute replaces the whole
	 * list rather than adding to it.
	 */
	private ArrayList<RssItem> mDatas = new ArrayList<RssItem>();
	private ForumStatus forumStatus;
	private ViewGroup container;
	private ViewAnimator rssPage;
	private ListView rssList;
	private ScrollView rssScroll = null; 
	private WebView wv;
	private String mparseURL;

	public RssAdapter(Activity activity, ViewGroup container, String parseURL) {
		this.mContext = (ForumNavigationActivity)activity;
		this.container = container;
		this.mAdapter = this;
		ForumActivityStatus mStatus = (ForumActivityStatus)activity;
		this.forumStatus = mStatus.getForumStatus();
		rssPage = (ViewAnimator) mContext.getLayoutInflater().inflate(R.layout.rsspage, null);
		wv = (WebView)rssPage.findViewById(R.id.rss_web);
		// An empty WebViewClient keeps link loads inside this WebView instead of passing them to
		// another app.
		wv.setWebViewClient(new WebViewClient() {
		});
		rssScroll = (ScrollView)rssPage.findViewById(R.id.rss_srcoll);
		rssList = (ListView)rssPage.findViewById(R.id.rss_list);
		
		mparseURL = parseURL;
		updateRss();
	}
	
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		openRssItem(position);
	}
	
	public void openRssItem(int pos) {
		mContext.showProgress();
		// Moves the animator off the list to the next child, the WebView page, and scrolls it back
		// to the top for the new item.
		rssPage.showNext();
		rssScroll.scrollTo(0, 0);
		// loadDataWithBaseURL returns before rendering finishes, so the progress indicator closes
		// as soon as the load is queued.
		wv.loadDataWithBaseURL("",mDatas.get(pos).getContentUTF(), "text/html", "utf-8", "");
		mContext.closeProgress();
	}
	
	public int getDisplayChild() {
		return rssPage.getDisplayedChild();
	}
	
	public void setDisplayChild() {
		rssPage.setDisplayedChild(0);
	}
	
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
		// Every row reports id 0; clicks are resolved by position, never by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a ViewHolder tag is treated like a missing one and inflated
		// fresh.
		if(convertView == null || convertView.getTag() == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.rssitem, null);
			holder = new ViewHolder();
			holder.rssTitle = (TextView)convertView.findViewById(R.id.rss_title);
			holder.rssTime = (TextView)convertView.findViewById(R.id.rss_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Titles can carry HTML entities, so "a &amp; b" is shown as "a & b".
		holder.rssTitle.setText(StringEscapeUtils.unescapeHtml(mDatas.get(position).getTitle()));
		holder.rssTime.setText(mDatas.get(position).getPubDate());
		return convertView;
	}

	public void updateRss() {
		mContext.showProgress();
		AsyncTask<String, ProgressDialog, ArrayList> task = new AsyncTask<String, ProgressDialog, ArrayList>() {
			protected ArrayList doInBackground(String... params) {
				return returnRSS(mparseURL);
			}
			protected void onPostExecute(ArrayList result) {
				// returnRSS gives null for a malformed URL; an empty list keeps getCount and
				// getItem usable.
				mDatas = result != null ? result : new ArrayList<RssItem>();
				// Clearing the container first detaches the page if an earlier update added it,
				// since adding a view that already has a parent throws.
				container.removeAllViews();
				container.addView(rssPage);
				// Child RSSINMORE of the activity's switcher is the slot that hosts the RSS page;
				// changing the switcher's layout order means changing this index.
				mContext.mSwitcher.setDisplayedChild(MoreAdapter.RSSINMORE);
				rssList.setAdapter(mAdapter);
				rssList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long id) {
						openRssItem(position);
					}
				});
				mContext.closeProgress();
			}
		};

		task.execute();

	}
	
    /**
     * Returns null only for a malformed URL; network or parse errors are printed and the items the
     * handler collected before the failure are returned, possibly none.
     */
    public ArrayList<RssItem> returnRSS(String urlString) {
        // set up the url
        URL url;
        
        RssXMLHandler handler = new RssXMLHandler();
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        try {
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			
			InputStream inputStream = connection.getInputStream();
			
			InputSource is = new InputSource(inputStream);
			// Tells the parser to decode the response bytes as UTF-8.
			is.setEncoding("UTF-8");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// keep the remote feed from pulling in external entities, where the parser supports it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
            SAXParser parser = factory.newSAXParser();
            parser.parse(is, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handler.getItems();
    }

	/**
	 * Caches a row's views in its tag so getView skips findViewById on reuse.
	 */
	private static class ViewHolder{
		TextView rssTitle;
		TextView rssTime;
		TextView rssDescription;
	}
    
}
