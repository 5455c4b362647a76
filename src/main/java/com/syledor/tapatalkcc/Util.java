/*
 * Splits BBCode post text into typed elements, downloads images into a file cache, decodes and
 * scales bitmaps, serializes objects to cache files, manages the cache directories, and provides
 * date, size, hash and preference helpers for an Android forum client. process finds top-level
 * [QUOTE] blocks and passes each stretch of text to processNestedTags, which produces BBElement
 * items for plain text, [IMG] and [URL] tags. Image downloads go through returnBitMap, which holds
 * one slot of the shared myLock/unMyLock counter while writing the file. BitMapLoader groups beans
 * by URL, runs one BitMapThd per distinct URL, and waits on its own monitor until the threads
 * report back through finishDwAt and notify. All cache paths are fixed static strings, and
 * createCacheDir must create the directories before anything is written into them.
 */
package com.syledor.tapatalkcc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.BaseBean;
import com.syledor.tapatalkcc.bean.TapatalkForum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * this is a class of some uitility functions
 * 
 */
public class Util {
    static final int MAXTHREAD = 4;
    public static String tag = "util";
    /**
     * Monitor that guards size and maxsize; myLock waits on it and unMyLock notifies it, so both
     * must use the same object, and lockReset replaces it.
     */
    public static Object lock = new Object();
    /**
     * Upper bound on the sum of slots held in size; myLock blocks while the sum would exceed it.
     * It starts at 10, and lockReset lowers it to 1.
     */
    static int maxsize = 10;
    /**
     * Slots currently held. myLock adds to it and unMyLock subtracts; lockReset and
     * BitMapLoader.destory force it back to 0.
     */
    static int size = 0;
    public static final int fullScreenSize = 2;
    public static final int orgSize = 1;
    public static final int thumbSize = 7;
    public static final int iconSize = 2;
    public static int counter = 0;
    public static Date today = new Date();
    /**
     * Base of every relative cache name used by cacheData, cachePic, getCachePic, getCacheData and
     * checkCacheData; the session, longterm and ads paths below sit inside it.
     */
    public static String cacheBasePath = "/data/data/com.syledor.tapatalkcc.activity/cache/";
    public static String cacheSessionPath = "/data/data/com.syledor.tapatalkcc.activity/cache/session/";
    public static String cacheLongtermPath = "/data/data/com.syledor.tapatalkcc.activity/cache/longterm/";
    public static String cacheAdsPath = "/data/data/com.syledor.tapatalkcc.activity/cache/longterm/ads/";
    public static String favoriteForumLogo = "/data/data/com.syledor.tapatalkcc.activity/cache/favoriteForumLogo/";
    /**
     * This is a directory despite having no trailing slash, so callers add "/" before the file
     * name, as returnBitMap and BitMapLoader.addElement do.
     */
    public static String remoteImageCache = "/data/data/com.syledor.tapatalkcc.activity/cache/session/remote-image-cache";
    public static final int timeout = 30 * 1000;

    /**
     * Turns each CR LF pair into a lone LF by copying the bytes between pairs and dropping each
     * CR. For example, {65,13,10,66} gives {65,10,66}.
     */
    public static byte[] parseByteArray(byte[] inArray) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int begin = 0;
        int i;
        // The loop stops one byte early so that inArray[i + 1] stays in range.
        for (i = 0; i < inArray.length - 1; i++) {
            if (inArray[i] == 13 && inArray[i + 1] == 10) {
                out.write(inArray, begin, i - begin);
                // begin points at the LF, not past it, so the LF is copied with the next run and
                // only the CR is dropped.
                begin = i + 1;
            }
        }
        // After the loop i equals length-1, so this is the tail length from begin to the end. In
        // the example begin=2 and i=3, giving 2 bytes {10,66}.
        i = i - begin + 1;
        out.write(inArray, begin, i);
        return out.toByteArray();
    }

    /**
     * limit the number of concurrent downloads
     * 
     * @param _size
     *            number of download slots to take
     */
    public static void myLock(int _size) {
        // Each check of the condition holds the monitor. wait(6000) releases it and rechecks at
        // least every 6 seconds even without a notify. An interrupt is printed and the loop keeps
        // waiting.
        synchronized (lock) {
            while (size + _size > maxsize) {
                try {
                    lock.wait(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The slots are taken inside the same synchronized block that checked the bound, so
            // two threads cannot both pass the check on stale counts.
            size = size + _size;
        }
    }

    /**
     * After this, each myLock(1) proceeds only when size is 0, so downloads that take one slot
     * write their files one at a time. Threads already waiting stay on the old monitor object.
     */
    public static void lockReset() {
        Util.size = 0;
        Util.lock = new Object();
        Util.maxsize = 1;
    }

    /**
     * Must be called with the same count given to myLock, or size drifts. notify wakes only one
     * waiter; the others pick up freed slots on their 6-second timed recheck.
     */
    public static void unMyLock(int _size) {
        synchronized (lock) {
            size = size - _size;

            try {
                // This sleep runs while the monitor is still held, so other callers of myLock and
                // unMyLock are held back for about 50 ms on every release.
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lock.notify();

        }
    }

    /**
     * Picks the largest unit the size reaches and divides by it. For example, 500 gives "500
     * bytes" and 1536 gives "1.5 kB". String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    public static String formatSize(float size) {
        long kb = 1024;
        long mb = (kb * 1024);
        long gb = (mb * 1024);
        if (size < kb)
            return String.format("%d bytes", (int) size);
        if (size < mb)
            return String.format("%.1f kB", size / kb);
        if (size < gb)
            return String.format("%.1f MB", size / mb);
        return String.format("%.1f GB", size / gb);
    }

    public static String returnBitMap(String url, String cookie) {
        // The local name comes from the URL's hashCode, which can be negative (for example
        // "-123.jpg"). The same URL always maps to the same file, which lets
        // BitMapLoader.addElement find it again.
        String mLocal = remoteImageCache + "/" + url.hashCode() + ".jpg";
        return returnBitMap(url, cookie, mLocal);
    }

    /**
     * Returns mLocal on every path after the URL parses, even when the connection or copy failed,
     * so callers must check that the file exists (as checkLocalData does) rather than trust the
     * return value.
     */
    public static String returnBitMap(String url, String cookie, String mLocal) {
        if (url == null || url.length() == 0)
            return null;
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        FileOutputStream fos = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            if (cookie != null && cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // A flag on TapatalkEngine chooses which of the two User-Agent strings is sent with
            // the image request.
            if (TapatalkEngine.isSFR) {
                conn.setRequestProperty(
                		"User-Agent",
                		"Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_1_3 like Mac OS X; fr-fr) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7E18 Safari/528.16");
            }else{
                 conn.setRequestProperty("User-Agent", "Mozilla/5.0 Firefox/3.5.6");
            }
            conn.connect();
            InputStream is = conn.getInputStream();
            // The slot is taken only after the connection is open and the input stream obtained,
            // so the limit covers the file copy, not connection setup.
            myLock(1);
            try {
                fos = new FileOutputStream(mLocal);
                // Combine and output it all.
                byte[] buffer = new byte[4096];
                int l;
                while ((l = is.read(buffer)) != -1)
                    fos.write(buffer, 0, l);
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written file would pass for a complete one in the callers' checks.
                new File(mLocal).delete();
            } finally {
                // The slot is released in finally, so a failed copy still gives it back; otherwise
                // size would stay raised and later myLock calls would block.
                unMyLock(1);
                is.close();
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mLocal;
    }

    /**
     * Pairs [QUOTE] and [/QUOTE] case-insensitively with a stack, then groups nested pairs into
     * top-level blocks. Each block's inner text becomes one quoted TEXT element, and the text
     * around blocks goes through processNestedTags unquoted. input must be a String because of the
     * casts.
     */
    @SuppressWarnings("null")
    public static List<Util.BBElement> process(CharSequence input) {
        ((String) input).replace("\r","");
        ((String) input).replace("\n","");
        List<BBChunk> subsOpen;
        List<BBChunk> subsClose;

        // Stack for parsing
        Stack<BBChunk> openStack = new Stack<BBChunk>();

        subsOpen = new LinkedList<BBChunk>();
        subsClose = new LinkedList<BBChunk>();

        // Create regex for top-level tags
        String openQuoteTag = "\\[QUOTE\\]";
        String closeQuoteTag = "\\[\\/QUOTE\\]";
        Pattern tagsPattern = Pattern
         .compile("(" + openQuoteTag + ")" + "|" + "(" + closeQuoteTag + ")" ,Pattern.CASE_INSENSITIVE);
        Matcher matcher = tagsPattern.matcher(input);
        int openQuoteTagGroup = 1;
        int closeQuoteTagGroup = 2;

        // Parse open / close tags
        while (matcher.find()) {
            int length = matcher.end() - matcher.start();
            BBChunk matchedSeq = new BBChunk(matcher.start(), length);
            // check type of tag
            if (matcher.group(openQuoteTagGroup) != null) {
                // If open tag - push to stack
                openStack.push(matchedSeq);
            } else if (matcher.group(closeQuoteTagGroup) != null) {
                // If close tag
                if (!openStack.isEmpty()) {
                    // If any open tag in stack - create a match
                    BBChunk openSeq = openStack.pop();
                    
                    // Opens and closes are added together, so both lists always have the same
                    // length. An open with no close stays on the stack and is ignored; a close
                    // with no open is dropped.
                    subsOpen.add(openSeq);
                    subsClose.add(matchedSeq);
                }
            }
        }

        List<BBElement> subst;
        subst = new LinkedList<BBElement>();
        int lastPosition = 0;
        // Create top-level groups based on
        // lists of opening and closing tags

        // Sort open and close lists just to be safe
        Collections.sort(subsOpen, new Comparator<BBChunk>() {
            public int compare(BBChunk o1, BBChunk o2) {
                return o1.start - o2.start;
            }
        });

        Collections.sort(subsClose, new Comparator<BBChunk>() {
            public int compare(BBChunk o1, BBChunk o2) {
                return o1.start - o2.start;
            }
        });

        // For nested input "[QUOTE]a[QUOTE]b[/QUOTE]c[/QUOTE]d", opens sit at 0 and 8 and closes
        // at 16 and 25. For i=0 no open starts after close 16, so j ends at 2, then 1, and close1
        // is the outer close at 25.
        for (int i = 0; i < subsOpen.size(); i++) {

            // Find the close tag that ends this top-level quote
        	int j;
        	BBChunk close = subsClose.get(i);
        	
        	// The scan stops at the first open that starts after the close at index j-1. For
        	// siblings "[QUOTE]a[/QUOTE][QUOTE]b[/QUOTE]", the open at 16 lies past the close at
        	// 8, so j=1 and then 0, ending the first block at its own close.
        	for(j = i  ; j < subsOpen.size(); j++ ){
        		BBChunk open = subsOpen.get(j);
             	if(open.start > close.start){
             		close = subsClose.get(j-1);
             		if(open.start > close.start) break;
             	}
        	}
        	// j now indexes the last open inside the block, and the close at the same sorted index
        	// is the block's outermost close.
        	j = j-1;
            // Get boundary close tag position
            
            BBChunk open =  subsOpen.get(i);;
            BBChunk close1 =  subsClose.get(j);

            // Add text before the top-level tag
            if (open.start - lastPosition > 0) {
                CharSequence sequence = input.subSequence(lastPosition,
                        open.start);
                // Replace nested tags
                List<BBElement> ret = processNestedTags(sequence, false);
                subst.addAll(ret);
            }
            // Passing true makes processNestedTags return the whole block, nested quotes included,
            // as a single quoted TEXT element.
            List<BBElement> ret = processNestedTags(input.subSequence(open.start
                    + open.length, close1.start), true);
            subst.addAll(ret);

            lastPosition = close1.start + close1.length;
            // Skips the opens nested in this block; the loop's i++ then moves to the next
            // top-level open.
            i = j;
        }

        // Add the rest of the source text
        if (lastPosition < input.length()) {
            List<BBElement> ret = processNestedTags(input.subSequence(lastPosition, input.length()), false);
            subst.addAll(ret);
        }
        
        return subst;
    }

    /**
     * Position of one matched tag in the scanned text: start is the match offset and length is the
     * number of characters the pattern matched.
     */
    private static class BBChunk {
        private final int start;
        private final int length;
		private String param = null;

        public BBChunk(int start, int length) {
            this.start = start;
            this.length = length;
        }

        public int length() {
            return length;
        }
    }


    /**
     * With isQuote true it returns one TEXT element with quote tags removed. Otherwise it splits
     * the trimmed text into TEXT, IMG and URL elements in order of position. Offsets refer to the
     * trimmed and rewritten input1, not to input.
     */
    public static List<Util.BBElement> processNestedTags(CharSequence input,
            boolean isQuote) {

        int openImgTagGroup;
        int closeImgTagGroup;
        int openUrlTagGroup;
        int closeUrlTagGroup;
        List<BBChunk> subsOpen;
        List<BBChunk> subsClose;

        CharSequence input1;
        input1 = ((String) input).trim();
        List<BBElement> subst;
        subst = new LinkedList<BBElement>();
        if (isQuote == true) {

        	 // These removals are case-sensitive, unlike the case-insensitive matching in process,
        	 // so a lowercase [quote] tag stays in the text.
        	 input1 = ((String)input1).replaceAll("\\[QUOTE\\]", "");
        	 input1 = ((String)input1).replaceAll("\\[\\/QUOTE\\]", "");
        	 // A tag such as "[URL=...]" becomes "[URL]", so inside quotes the link target is
        	 // dropped and only the bracketed link text is kept. Only all-upper and all-lower
        	 // spellings are rewritten.
        	 input1 = ((String)input1).replaceAll("\\[URL.*?\\]","[URL]");
        	 input1 = ((String)input1).replaceAll("\\[url.*?\\]","[url]");
            // Generate a whole text element
            BBElement txtElement = new BBElement();
            txtElement.setType("TEXT");
            txtElement.setValue(input1.toString());
            txtElement.setQuote(isQuote);
            subst.add(txtElement);
        } else {
        	
            String openImgTag;
            String closeImgTag;
            String openUrlTag;
            String closeUrlTag;
            Stack<BBChunk> openStack = new Stack<BBChunk>();
            subsOpen = new LinkedList<BBChunk>();
            subsClose = new LinkedList<BBChunk>();
            openImgTag = "\\[IMG\\]";
            closeImgTag = "\\[\\/IMG\\]";
            // This has no closing bracket, so it matches both "[URL]" and "[URL=..." with a
            // 4-character match. The rest, such as "=link]text", becomes part of the content that
            // BBElement.setValue parses.
            openUrlTag = "\\[URL";
            closeUrlTag = "\\[\\/URL\\]";
            String patternString = "(" + openImgTag + ")" + "|"
                    + "(" + closeImgTag + ")" + "|" + "("
                    + openUrlTag + ")" + "|" + "(" + closeUrlTag + ")";

        	try{
        		// Strips whitespace between consecutive image tags so that no whitespace-only TEXT
        		// element appears between adjacent images. This pattern is case-sensitive.
        		input1 = ((String)input1).replaceAll( closeImgTag + "\\s*" + openImgTag, closeImgTag + openImgTag);
        	 }catch (Exception e) {System.err.print(e.toString());}
        	
            Pattern tagsPattern;
            tagsPattern = Pattern.compile(patternString,Pattern.CASE_INSENSITIVE);
            Matcher matcher;
            matcher = tagsPattern.matcher(input1);
            openImgTagGroup = 1;
            closeImgTagGroup = 2;
            openUrlTagGroup = 3;
            closeUrlTagGroup = 4;

            while (matcher.find()) {

                int length;
                length = matcher.end() - matcher.start();
                BBChunk matchedSeq;
                matchedSeq = new BBChunk(matcher.start(), length);

                // IMG and URL opens share one stack, so a close of either kind pops the most
                // recent open of any kind.
                if (matcher.group(openImgTagGroup) != null
                        || matcher.group(openUrlTagGroup) != null) {
                    openStack.push(matchedSeq);
                } else if (matcher.group(closeImgTagGroup) != null
                        || matcher.group(closeUrlTagGroup) != null) {
                    // If close tag
                    if (!openStack.isEmpty()) {
                        // If any open tag in stack - create a match
                        BBChunk openSeq = openStack.pop();
                        subsOpen.add(openSeq);
                        subsClose.add(matchedSeq);
                    }
                }
            }

            // Sort open and close lists just to be safe
            Collections.sort(subsOpen, new Comparator<BBChunk>() {
                public int compare(BBChunk o1, BBChunk o2) {
                    return o1.start - o2.start;
                }
            });

            Collections.sort(subsClose, new Comparator<BBChunk>() {
                public int compare(BBChunk o1, BBChunk o2) {
                    return o1.start - o2.start;
                }
            });

            int lastPosition = 0;
            // Unlike process, this pairs the i-th open with the i-th close by sorted position.
            // That lines up for tags that follow one another, and the linked-image branch below
            // handles one URL wrapping one IMG.
            for (int i = 0; i < subsOpen.size(); i++) {
                // Get boundary tags positions

                BBChunk open = subsOpen.get(i);
                BBChunk close = subsClose.get(i);
                // Add text before the top-level tag
                if (open.start - lastPosition > 0) {

                    BBElement txtElement;
                    txtElement = new BBElement();
                    txtElement.setType("TEXT");
                    txtElement.setValue((String) input1.subSequence(lastPosition
                            , open.start));
                    txtElement.setQuote(isQuote);
                    subst.add(txtElement);

                }

                BBElement element;
                element = new BBElement();
                // setType strips the brackets, so "[IMG]" gives "IMG" and "[URL" gives "URL". The
                // type must be set before setValue, which branches on it.
                element.setType((String) input1.subSequence(open.start, open.start
                        + open.length));
                        
                String content = (String) input1.subSequence(open.start + open.length, close.start);
                // Handles [URL=link][IMG]pic[/IMG][/URL]: sorted opens are URL then IMG, and close
                // i is [/IMG]. The content therefore contains "[IMG", and the IMG open ends before
                // that close.
                if(element.type.equalsIgnoreCase("URL")
                		&& (content.contains("[img")
                				||(content.contains("[IMG")))
                		&& i + 1 < subsOpen.size()
                		&& subsOpen.get(i + 1).start + subsOpen.get(i + 1).length <= close.start
                		){
                	// A linked image: keep only the inner image element
                	BBElement imgelement = new BBElement();
                	// Only the IMG element is emitted, with value "pic" taken up to [/IMG]. The
                	// element built for URL is discarded, and with it the link target.
                	open = subsOpen.get(i+1);
                	imgelement.setType((String) input1.subSequence(open.start, open.start
                            + open.length));
                	String content1 = (String) input1.subSequence(open.start + open.length, close.start);
                     imgelement.setValue(content1);
                     
                     subst.add(imgelement);
                     // Moves past [/URL] and consumes both pairs, so the extra i+1 plus the loop's
                     // i++ continue after the outer tag.
                     close = subsClose.get(i+1);
                     lastPosition = close.start + close.length;
                     i = i + 1;
                }else{
	                // For URL elements setValue splits the content into the link and the
	                // description.
	                element.setValue(content);
	                element.setQuote(isQuote);
	                subst.add(element);
	
	                lastPosition = close.start + close.length;
                 }
            }

            // Add the rest of the source text
            if (lastPosition < input1.length()) {

                BBElement txtElement;
                txtElement = new BBElement();
                txtElement.setType("TEXT");
                txtElement.setValue((String) input1.subSequence(lastPosition,
                        input1.length()));
                txtElement.setQuote(isQuote);
                subst.add(txtElement);
                
            }

        }
        
        return subst;
    }


    /**
     * Compares year, month and day through Date's getters in the default time zone. Today's dates
     * show only the time in the device's 12/24-hour format; other dates show the system date
     * format followed by the time.
     */
    public static String formatDate(Date date, Context context) {
        String result;

        Date today = new Date();
        if (date.getYear() == today.getYear()
                && date.getMonth() == today.getMonth()
                && date.getDate() == today.getDate()) {
            DateFormat dateFormat;
            dateFormat = android.text.format.DateFormat
                    .getTimeFormat(context.getApplicationContext());
            result = dateFormat.format(date);
        } else {
            DateFormat dateFormat;
            dateFormat = android.text.format.DateFormat
                    .getTimeFormat(context.getApplicationContext());
            DateFormat dateFormat1;
            dateFormat1 = android.text.format.DateFormat
                    .getDateFormat(context.getApplicationContext());
            result = dateFormat1.format(date) + " "
                    + dateFormat.format(date);
        }
        return result;
    }

    /**
     * Like formatDate, this reads the clock on every call. It shows "HH:mm" for today and "MMM
     * dd" for any other day.
     */
    public static String formatDateInThread(Date date) {
        Date today = new Date();
        SimpleDateFormat dateformat;
        if (date.getYear() == today.getYear()
                && date.getMonth() == today.getMonth()
                && date.getDate() == today.getDate()) {
            // "HH:mm" is always 24-hour, unlike formatDate, and "MMM" uses the default locale's
            // month names.
            dateformat = new SimpleDateFormat("HH:mm");
        } else {
            dateformat = new SimpleDateFormat("MMM dd");
        }
        
        dateformat.setTimeZone(TimeZone.getDefault());
        return dateformat.format(date);
    }

    /**
     * The object must be Serializable, otherwise writeObject throws NotSerializableException,
     * which is caught and printed. An existing file of the same name is overwritten.
     */
    public static void cacheData(String fileName, Object object) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        try {
            String path = Util.cacheBasePath + fileName;
            FileOutputStream fo;
            fo = new FileOutputStream(path);
            ObjectOutputStream oo;
            oo = new ObjectOutputStream(fo);
            oo.writeObject(object);
            System.out.println("a message serializd into outbox");
            oo.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("error writing to file");
        }

    }

    /**
     * Copies fileFrom, an absolute path, to fileTo under cacheBasePath. It returns true only if
     * the whole copy finished without an IOException.
     */
    public static boolean cachePic(String fileTo, String fileFrom) {
        if (fileTo == null || fileTo.length() <= 0) {
            return false;
        }
        try {
            String path = Util.cacheBasePath + fileTo;
            FileInputStream in = new FileInputStream(fileFrom);
            FileOutputStream out = new FileOutputStream(path);
            byte[] bt = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = in.read(bt)) > 0) {
                out.write(bt, 0, count);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same copy as cachePic, except fileTo is used as a full path without the cache prefix.
     */
    public static boolean cachePicFullPath(String fileTo, String fileFrom) {
        if (fileTo == null || fileTo.length() <= 0) {
            return false;
        }
        try {

            FileInputStream in = new FileInputStream(fileFrom);
            FileOutputStream out = new FileOutputStream(fileTo);
            byte[] bt = new byte[1024];
            int count;
            while ((count = in.read(bt)) > 0) {
                out.write(bt, 0, count);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so a
     * null result is the usual failure signal rather than an exception.
     */
    public static Bitmap getCachePic(String fileName) {
        Bitmap bitmap = null;
        try {

            String path = Util.cacheBasePath + fileName;
            bitmap = BitmapFactory.decodeFile(path);

        } catch (Exception e) {
            System.err.println(e.toString());
            System.err.println("error writing to pic");
        }
      
        return bitmap;
    }

    /*
     * decode a downloaded image with the given sample size
     */
    public static Bitmap getRemotePic(String localUri, int size) {
        // inSampleSize divides each dimension. With size 2, a 400x300 image decodes to about
        // 200x150, a quarter of the pixels.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = size;
            bitmap = BitmapFactory.decodeFile(localUri, opts);

        } catch (Exception e) {
            System.err.println(e.toString());
            System.err.println("error writing to pic");
        }
        return bitmap;
    }

    /*
     * decode a downloaded image, downsampled by its file size
     */
    public static Bitmap getRemotePic(String localUri) {
        Bitmap bitmap = null;

        try {
            if(localUri != null && localUri.length() != 0){
	            File f = new File(localUri);
	            BitmapFactory.Options opts = new BitmapFactory.Options();
	            // The sample factor grows with the file size: a 450000-byte file gives
	            // 450000/200000+1 = 3, and any file under 200000 bytes gives 1, which is full
	            // size. A missing file has length 0, so its factor is also 1.
	            opts.inSampleSize = (int) (f.length() / 200000 + 1);
	            bitmap = BitmapFactory.decodeFile(localUri, opts);
            }
        } catch (Exception e) {
            System.err.println(e.toString());
            System.err.println("error writing to pic");
        }
        return bitmap;
    }

    /*
     * decode a downloaded image, strongly downsampled by its file size
     */
    public static Bitmap getRemotePicSmall(String localUri) {
        Bitmap bitmap = null;

        try {
            if(localUri != null && localUri.length() != 0){
	            File f = new File(localUri);
	            BitmapFactory.Options opts = new BitmapFactory.Options();
	            // Divides by 20000, ten times more aggressively than getRemotePic: a 45000-byte
	            // file gives 3 and a 250000-byte file gives 13.
	            opts.inSampleSize = (int) (f.length() / 20000 + 1);
	            bitmap = BitmapFactory.decodeFile(localUri, opts);
	        }
        } catch (Exception e) {
            System.err.println(e.toString());
            System.err.println("error writing to pic");
        }
        return bitmap;
    }

    /*
     * decode a downloaded image and scale it to the given size
     */
    public static Bitmap getRemotePic(String localUri, int newWidth,
            int newHeight) {
        Bitmap bitmap = null;
        try {

            // If decoding fails, bitmap2 is null and the next line throws NullPointerException,
            // which the catch turns into a null return.
            Bitmap bitmap2 = BitmapFactory.decodeFile(localUri);
            int width = bitmap2.getWidth();
            int height = bitmap2.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            matrix.postScale(scaleWidth, scaleHeight);

            bitmap = Bitmap.createBitmap(bitmap2, 0, 0, width, height, matrix,

            true);

        } catch (Exception e) {
            System.err.println(e.toString());
            System.err.println("error writing to pic");
        }
        return bitmap;
    }

    /**
     * check existence of a local file
     * 
     * @param fileName
     *            the file should be check
     * @return file existence value
     */
    public static boolean checkLocalData(String fileName) {
        // Takes an absolute path, whereas checkCacheData resolves its name under cacheBasePath.
        boolean flag = false;
        if(fileName == null || fileName.length() == 0){
        	return flag;
        }
        File f = new File(fileName);
        flag = f.exists();
        return flag;
    }

    public static Bitmap getCachePic(String fileName, int size) {
        Bitmap bitmap = null;
        try {
            String path = Util.cacheBasePath + fileName;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = size;
            bitmap = BitmapFactory.decodeFile(path, opts);

        } catch (Exception e) {
            System.err.println(e.toString());
            System.err.println("error writing to pic");
        }
        return bitmap;
    }

    /**
     * On any failure this returns the fresh plain Object created above instead of null, so callers
     * must check the type before casting.
     */
    public static Object getCacheData(String fileName) {
        Object readob = new Object();
        try {
            String path = Util.cacheBasePath + fileName;
            FileInputStream fi = new FileInputStream(path);
            ObjectInputStream oi;
            oi = new ObjectInputStream(fi);
            readob = oi.readObject();

            oi.close();
        } catch (Exception eofE) {

        }

        return readob;
    }

    /**
     * check the file existence
     * 
     * @param fileName
     *            check the fileName existence
     * @return file existence value
     */
    public static boolean checkCacheData(String fileName) {
        // Tests the name relative to cacheBasePath; an empty or null name counts as absent.
        boolean flag = false;
        if(fileName == null || fileName.length() == 0){
        	return flag;
        }
        String path = Util.cacheBasePath + fileName;
        File f = new File(path);
        flag = f.exists();
        return flag;
    }

    /**
     * mkdir creates only one level, so each parent must come before its children: the base before
     * session and longterm, longterm before ads, and session before the remote image folder.
     * Another call recreates whatever del removed.
     */
    public static void createCacheDir() {
        File f = new File(Util.cacheBasePath);
        if (!f.exists()) {
            f.mkdir();
        }
        File fSession = new File(Util.cacheSessionPath);
        if (!fSession.exists()) {
            fSession.mkdir();
        }
        File fLongTerm = new File(Util.cacheLongtermPath);
        if (!fLongTerm.exists()) {
            fLongTerm.mkdir();
        }
        File fAdsTerm = new File(Util.cacheAdsPath);
        if (!fAdsTerm.exists()) {
            fAdsTerm.mkdir();
        }
        File favoriteFourmLogo = new File(Util.favoriteForumLogo);
        if (!favoriteFourmLogo.exists()) {
            favoriteFourmLogo.mkdir();
        }
        File rImageCache = new File(Util.remoteImageCache);
        if (!rImageCache.exists()) {
            rImageCache.mkdir();
        }
        // The download folder is the only one on external storage, named by download_base.
        File fDownload = new File(Environment.getExternalStorageDirectory()
                + File.separator + Util.download_base);
        if (!fDownload.exists()) {
            fDownload.mkdir();
        }
    }

    public static void createCacheDir(String dir) {
        File f = new File(Util.cacheBasePath + dir);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    public static void createCacheSessionDir(String dir) {
        File f = new File(Util.cacheSessionPath + dir);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    public static void createCacheLongtermDir(String dir) {
        File f = new File(Util.cacheLongtermPath + dir);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * Removes the contents of the session folder, including the remote image cache folder inside
     * it, so createCacheDir must run again before downloads write there.
     */
    public static void cleanCache() {
        try {
            del(Util.cacheSessionPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void cleanCache(String filePath) {
        if (filePath == null || filePath.length() <= 0)
            return;
        try {
            del(Util.cacheBasePath + filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the directory is empty, it is deleted. If it has contents, its children are deleted
     * recursively but the directory itself is kept. A path that is a plain file or does not exist
     * is left alone, and every exception is swallowed.
     */
    public static void del(String filepath) throws IOException {
        try {
            File f = new File(filepath); // 定义文件路径
            if (f.exists() && f.isDirectory()) { // 判断是文件还是目录
                if (f.listFiles().length == 0) { // 若目录下没有文件则直接删除
                    f.delete();
                } else { // 若有则把文件放进数组，并判断是否有下级目录
                    File delFile[] = f.listFiles();
                    int i = f.listFiles().length;
                    for (int j = 0; j < i; j++) {
                        // A subdirectory is emptied first because File.delete fails on a directory
                        // that still has entries; the recursive call removes it if it is already
                        // empty.
                        if (delFile[j].isDirectory()) {
                            del(delFile[j].getAbsolutePath()); // 递归调用del方法并取得目录路径
                        }
                        delFile[j].delete(); // 删除文件
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws an opaque rounded rectangle with a 12-pixel radius as a mask, then draws the source
     * with SRC_IN, so pixels are kept only inside the mask and the corners become transparent.
     * Only the alpha of the mask colour matters. The input bitmap is left as it is.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * downloads bitmaps for a list of beans
     */
    public static class BitMapLoader {
        /**
         * Number of download threads started and not yet reported back through finishDwAt; it is
         * compared with the limit of 4 in waitForDownload.
         */
        int liveThread;
        /**
         * One entry per distinct URL, so several beans that share an image share one download.
         */
        Map<String, BitMapElement> mDatas = new HashMap<String, BitMapElement>();
        /**
         * Beans still waiting for an icon, in the order added; a bean whose file was already
         * cached is never added.
         */
        ArrayList<BaseBean> datas = new ArrayList<BaseBean>();
        /**
         * Distinct URLs in insertion order. startDownload creates threads in this order, so index
         * i here matches index i in threadVector.
         */
        ArrayList<String> urls = new ArrayList<String>();
        /**
         * Set by stopDownload and cleared by clearDatas. While set, isDownloadFinished reports
         * true and waitForDownload starts no threads.
         */
        boolean isStop = false;
        Vector threadVector = new Vector(0);
        private boolean isTimeout = false;

        public ArrayList<BaseBean> getDatas() {
            return this.datas;
        }

        public int getPosition(BaseBean bean) {
            return this.datas.indexOf(bean);
        }

        public BaseBean getBean(int position) {
            return this.datas.get(position);
        }

        /**
         * Clears the bookkeeping but does not stop threads that are already running; destory is
         * what interrupts them.
         */
        public void clearDatas() {
            this.isStop = false;
            this.datas.clear();
            this.urls.clear();
            this.mDatas.clear();
            this.threadVector.clear();
            this.liveThread = 0;
        }

        public void stopDownload() {
            this.isStop = true;
        }

        public void setTimeout(boolean time) {
            this.isTimeout = time;
        }

        /**
         * Links one URL and its cache file to every bean waiting on that image, so one finished
         * download updates all of them.
         */
        class BitMapElement {
            /**
             * the url value
             */
            String mUrl;
            String mLocalUrl;
            /**
             * whether it has been loaded
             */
            boolean isLoaded;
            /**
             * whether it is ready to load
             */
            boolean isStart;
            /**
             * bean bind with the url can have many beans
             */
            ArrayList<BaseBean> beans = new ArrayList<BaseBean>();

            /**
             * add a bean to bitmaps
             * 
             * @param b
             *            add a bean to beans list
             */
            public void addBeans(BaseBean b) {
                this.beans.add(b);
            }

            /**
             * set the icon for a list of the beans
             * 
             * @param icon
             *            the icon value
             */
            public void setIcon(Bitmap icon) {
                for (int i = 0; i < this.beans.size(); i++) {
                    this.beans.get(i).setIcon(icon);
                }

            }

            /**
             * set the local uri for a list of the beans
             * 
             * @param uri
             *            the local uri value
             */
            public void setLocalUri(String uri) {
                for (int i = 0; i < this.beans.size(); i++) {
                    this.beans.get(i).setLocalIconUri(uri);
                }

            }

            /**
             * get the cookie of the bitmap
             * 
             * @return cookie value
             */
            public String getCookie() {
                // Uses the first bean's cookies; there is always one, since an element is created
                // only together with its first addBeans call.
                return this.beans.get(0).getCookies();
            }

        }

        /**
         * add a new BaseBean data, if a url is novel, it will be download and
         * convert it bitmap and bind with it bean waiting for the download
         * 
         * @param d
         *            bean
         * @param u
         *            url
         */
        public void addElement(BaseBean d, String u) {
            // Builds the same path as the two-argument returnBitMap, so files downloaded either
            // way are found by checkLocalData.
            String mLocal = remoteImageCache + "/" + u.hashCode() + ".jpg";
            addElement(d, u, mLocal);

        }

        /**
         * add a new BaseBean data, if a url is novel, it will be download and
         * convert it bitmap and bind with it bean waiting for the download
         * 
         * @param d
         *            bean
         * @param u
         *            url
         */
        public void addElement(BaseBean d, String u, String mLocal) {
            // When the file already exists, the bean gets its path at once and is not tracked, so
            // getCount and startDownload cover only images that still need downloading.
            if (checkLocalData(mLocal)) {
                d.setLocalIconUri(mLocal);
            } else {
                datas.add(d);
                if (mDatas.containsKey(u)) {
                    mDatas.get(u).addBeans(d);
                } else {
                    BitMapElement bitMapElement = new BitMapElement();
                    bitMapElement.mUrl = u;
                    bitMapElement.mLocalUrl = mLocal;
                    bitMapElement.addBeans(d);
                    mDatas.put(u, bitMapElement);
                }
                if (!urls.contains(u)) {
                    urls.add(u);
                }
            }
        }

        /**
         * mark the url as loaded and release its thread slot
         * 
         * @param url
         *            url value
         */
        public void finishDwAt(String url) {
            // Called by BitMapThd while it holds the loader's monitor. A URL not in urls changes
            // nothing, and liveThread is decremented only on a match.
            if (url == null) {
                return;
            }
            for (int i = 0; i < this.urls.size(); i++) {
                if (!urls.isEmpty() && url.equals(urls.get(i))) {
                    this.mDatas.get(urls.get(i)).isLoaded = true;

                    this.liveThread--;
                    return;
                }
            }

        }

        /**
         * get all the number of the urls for download
         * 
         * @return the number for download
         */
        public int getCount() {
            return this.mDatas.size();
        }

        public void showIcon() {
        }

        /**
         * whether the download has been finished
         * 
         * @return true if stopped or every started download is loaded
         */
        public boolean isDownloadFinished() {
            // Checks only the elements for URLs that already have a thread (the first
            // threadVector.size() entries), so before startDownload it reports true.
            boolean isFinished = true;
            if (!this.isStop) {
                for (int i = 0; i < this.threadVector.size(); i++) {
                    if (!this.mDatas.get(urls.get(i)).isLoaded) {
                        isFinished = false;
                        break;
                    }
                }
            }
            return isFinished;
        }

        /**
         * start pending threads while fewer than 4 are running, then wait
         * until a download finishes
         */
        public void waitForDownload() {
            // The wait in this method releases the loader's monitor, which lets BitMapThd enter
            // its synchronized block, call finishDwAt and notify this thread.
            synchronized (this) {
                try {
                    if (this.liveThread < 4 && !this.isStop) {
                        synchronized (this) {
                            for (int i = 0; i < this.threadVector.size(); i++) {

                                // isStart is set before start, so later passes skip this element
                                // even while its thread is still running.
                                if (!this.mDatas.get(this.urls.get(i)).isStart
                                        && this.liveThread < 4) {
                                    if (this.threadVector.size() <= i) {
                                        break;
                                    }
                                    Thread td = (Thread) this.threadVector
                                            .elementAt(i);
                                    this.mDatas.get(this.urls.get(i)).isStart = true;
                                    if (!td.isAlive()) {
                                        this.liveThread++;
                                        td.start();
                                    }

                                }

                            }
                        }
                    }

                    // The last download may have notified before this wait began.
                    if (!isDownloadFinished())
                        wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }

        /**
         * detroy the bitmap object and stop all it threads
         */
        public void destory() {
            // Interrupting does not undo any state; the shared Util.size is then forced to 0,
            // which also frees slots held by every other caller of myLock.
            for (int i = 0; i < this.threadVector.size(); i++) {
                Thread td = (Thread) this.threadVector.elementAt(i);
                if (td.isAlive()) {
                    td.interrupt();
                }

            }
            Util.size = 0;
        }

        /**
         * start the download thread
         */
        public synchronized void startDownload() {
            // Creates one thread per distinct URL and starts them while liveThread is at most 4.
            // The threads not started stay in threadVector for waitForDownload to start later.
            for (int i = 0; i < this.urls.size(); i++) {
                System.out.println("start a thread" + this.urls.get(i));
                BitMapElement bElement = this.mDatas.get(this.urls.get(i));
                BitMapThd thd = new BitMapThd(this, bElement);
                this.threadVector.add(thd);
                if (this.liveThread <= 4) {
                    this.liveThread++;
                    this.mDatas.get(this.urls.get(i)).isStart = true;
                    System.out.println("start a thread");
                    thd.start();
                }
            }
        }

        class BitMapThd extends Thread {

            Bitmap mBitmap = null;
            BitMapLoader loader;
            BitMapElement b;
            String localUri;

            public BitMapThd(BitMapLoader _loader, BitMapElement bElement) {
                super();
                this.loader = _loader;
                b = bElement;
            }

            /**
             * Downloads into the element's cache file, hands the path to every waiting bean, then
             * reports completion under the loader's monitor. notify wakes one thread waiting in
             * waitForDownload.
             */
            public void run() {
                this.localUri = returnBitMap(this.b.mUrl, this.b.getCookie(),
                        this.b.mLocalUrl);
                this.b.setLocalUri(this.localUri);
                synchronized (this.loader) {
                    this.loader.finishDwAt(this.b.mUrl);
                    this.loader.notify();
                }

            }

        }
    }

    /**
     * Name of the folder that createCacheDir creates under the external storage root.
     */
    public static final String download_base = "tapatalkcc_download";

    /**
     * Fault code 20 picks a permission message by method name, and any other code gives a generic
     * message followed by the code (code 5 gives that text plus "5"). Names are compared with ==,
     * which matches only when the caller passes the same String instance, such as an identical
     * literal.
     */
    public static String getErrorString(Activity mContext, int faultCode, String method_name) {
		String returnedString;
		if (faultCode == 20) {
			if ((method_name == "create_topic") || (method_name == "new_topic")) {
				returnedString = mContext.getString(R.string.create_topic_no_per);
			} else if ((method_name == "reply_topic") || (method_name == "reply_post")) {
				returnedString = mContext.getString(R.string.reply_topic_no_per);
			} else if (method_name == "get_new_topic") {
				returnedString = mContext.getString(R.string.get_latest_no_per);
			} else if (method_name == "get_forum") {
				returnedString = mContext.getString(R.string.get_forum_no_per);
			} else if (method_name == "get_box_info" || method_name == "get_box") {
				((ForumNavigationActivity) mContext).mInboxAdapter = null;
				returnedString = mContext.getString(R.string.get_pm_no_per);
			} else {
				returnedString = mContext.getString(R.string.get_forum_no_per);
			}
		} else {
			returnedString = mContext.getString(R.string.Util_error_str) + faultCode ;
		}
		return returnedString;
	}

    /**
     * For a well-formed URL this returns only its host name; for a malformed one it returns the
     * input unchanged.
     */
    public static String getHost(String url) {
        String ret = url;
        try {
            URL theUrl = new URL(url);
            ret = theUrl.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 10 dip gives
     * 15.5, which becomes 15.
     */
    public static int getDip(Activity activity, int dip) {
        // 得到屏幕的像素比例
        float scale = activity.getResources().getDisplayMetrics().density;
        // px = dip * density + 0.5
        int px = (int) (dip * scale + 0.5f);
        return px;
    }

    /**
     * Looks up the "<id>|username" key first and falls back to "<url>|username". It returns null
     * when neither key holds a non-empty value.
     */
    public static String getUsernameByForum(Context context, TapatalkForum favoriteForum) {
		if (favoriteForum == null) {
        	return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.syledor.tapatalkcc.activity.ForumNavigationActivity",
        		Context.MODE_PRIVATE);
        String username = prefs.getString(favoriteForum.getId() + "|username", null);
        if (username == null || username.length() == 0) {
            username = prefs.getString(favoriteForum.getUrl() + "|username", null);
        }
        return username;
	}
    
    public static String getMD5(String str) {
    	String md5Str = null;
    	if (str == null || str.length() == 0) {
    		return md5Str;
    	}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(str.getBytes("UTF8"));
			byte[] bytes = digest.digest();
			md5Str = "";
			for (int i = 0; i < bytes.length; i++) {
				// OR-ing with 0xFFFFFF00 makes every hex string exactly 8 characters ("ffffffXX"),
				// so substring(6) always yields two digits with a leading zero kept. Byte 0x0a
				// gives "0a", and the full result is 32 lowercase hex characters.
				md5Str += Integer.toHexString((bytes[i] & 0x000000FF) | 0xFFFFFF00).substring(6);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Str;
    }

    public static TextView getSectionTitle (Context mContext, String string) {
    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	// The root of the sectiontitle layout must be a TextView, or this cast throws
    	// ClassCastException.
    	TextView tv = (TextView) inflater.inflate(R.layout.sectiontitle, null);
		tv.setText(string);
		return tv;
    }

    /**
     * Holds one parsed piece of a post. type is the tag name without brackets ("TEXT", "IMG",
     * "URL") and value is its content. For URL elements, value holds the link and description
     * holds the link text.
     */
    public static class BBElement {

        public static final String TYPEQUOTE = "QUOTE";
        public static final String TYPEURL = "URL";
        public static final String TYPEIMG = "IMG";
        public static final String TYPETEXT = "TEXT";

        private String type;
        private String value;
        private boolean isQuote;
        private String description = null;
        private Bitmap mBitmap = null;

        public Bitmap getImage() {
            return mBitmap;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getType() {
            return type;
        }

        /**
         * Removes one leading '[' and one trailing ']' when present: "[IMG]" gives "IMG", "[URL"
         * gives "URL", and "TEXT" stays as it is.
         */
        public void setType(String type) {
            int startIndex = 0;
            int endIndex = type.length();
            if (type.charAt(type.length()-1) == ']') {
                endIndex = type.length() - 1;
            }
            if (type.charAt(0) == '[') {
                startIndex = 1;
            }
            this.type = type.substring(startIndex, endIndex);
        }

        public String getValue() {
            return value;
        }

        /**
         * Reads this.type, so setType must be called first. The URL check ignores case, so
         * lowercase [url] tags are parsed the same way.
         */
        public void setValue(String value) {
            if (this.type.equalsIgnoreCase(TYPEURL)) {
                String decoded = value.replaceAll("&quot;", "\"");
                // The "[URL]link[/URL]" form leaves content "]link"; dropping the bracket leaves
                // the link itself, and no description is set.
                if (decoded.length() > 0 && decoded.charAt(0) == ']') {
                    decoded = decoded.substring(1);
                    this.value = decoded;
                } else {
                    int pos1 = decoded.indexOf("=");
                    String link = decoded.substring(pos1 + 1);
                    if (link.length() > 0 && link.charAt(0) == '"') {
                        link = link.substring(1);
                    }
                    int pos2 = link.indexOf("]");
                    if (pos2 >= 0) {
                        link = link.substring(0, pos2);
                    }
                    if (link.length() > 0 && link.charAt(link.length()-1) == '"') {
                        link = link.substring(0, link.length() - 1);
                    }
                    if (!link.startsWith("http://") && !link.startsWith("https://")) {
                        link = "http://" + link;
                    }
                    this.value = link;
                    // The description is everything after the first ']', "text" in the example, or
                    // the whole decoded string when there is no ']'.
                    int pos = decoded.indexOf("]");
                    setDescription(decoded.substring(pos + 1));
                }
            } else
                this.value = value;
        }

        public boolean isQuote() {
            return isQuote;
        }

        public void setQuote(boolean isQuote) {
            this.isQuote = isQuote;
        }

    }

}
