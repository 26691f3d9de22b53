/*
 * Downloads the blog RSS feed from the server and turns its items into HomeContentsData objects
 * for a Callback. doInBackground streams the XML through a pull parser and keeps one current
 * object, which is replaced at each opening item tag and filled from the title, link, description,
 * enclosure and pubDate tags that follow. Each closing item tag appends the current object to the
 * list, up to ten entries. onPostExecute hands the list to the callback on the main thread.
 */
package com.alnotra.alnotra.Network.AsyncTask;

import android.os.AsyncTask;
import android.util.Xml;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Model.HomeContentsData;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class FetchRssTask extends AsyncTask<Void, Void, ArrayList<HomeContentsData>> {

    /**
     * Receives the parsed list on the main thread.
     */
    public interface Callback {
        void finish(ArrayList<HomeContentsData> dataList);
    }

    /**
     * May be null, in which case the result is dropped.
     */
    private Callback mCallback;

    public FetchRssTask(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected ArrayList<HomeContentsData> doInBackground(Void... params) {
        // This list is returned even when parsing fails, so callers get the items parsed before
        // the error, possibly none, and never null.
        ArrayList<HomeContentsData> dataList = new ArrayList<>();
        InputStream in = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            URL url = new URL(NetworkHelper.SERVER_BASE + "/blog/rss");
            in = url.openConnection().getInputStream();
            parser.setInput(in, "UTF-8");

            // Starting with a placeholder gives tags seen before the first item, such as the
            // channel's own title, an object to write into; it is discarded when the first item
            // replaces it.
            HomeContentsData data = new HomeContentsData();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if ("item".equals(name)) {
                            data = new HomeContentsData();
                            // blog content type
                            data.setContentType(2);
                        }
                        else if ("title".equals(name)) {
                            // The item title is stored as the description field, while the item's
                            // description below is stored as HTML data.
                            data.setDescription(parser.nextText());
                        }
                        else if ("link".equals(name)) {
                            data.setLinkUrl(parser.nextText());
                        }
                        else if ("description".equals(name)) {
                            data.setHtmlData(parser.nextText());
                        }
                        else if ("enclosure".equals(name)) {
                            // The image URL comes from the enclosure's url attribute, not from its
                            // text, so nextText is not called here.
                            data.setImageUrl(parser.getAttributeValue(null, "url"));
                        }
                        else if ("pubDate".equals(name)) {
                            // pubDate is parsed with the RFC 822 style pattern that RSS uses for
                            // dates.
                            Date date = AppDateUtils.getDateFromString(parser.nextText(), "EEE, dd MMM yyyy HH:mm:ss Z", false);
                            data.setDate(date);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // Items after the tenth are still parsed but never added, so the list
                        // holds at most the first ten items in feed order.
                        if ("item".equals(name) && dataList.size() < 10){
                            dataList.add(data);
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            // Any network or parse failure ends parsing early and is only logged.
            DebugLog.d("XmlPullParserSampleUrl", "Error: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    // The stream is closed whether or not parsing succeeded; a failure to close is
                    // ignored.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return dataList;
    }

    @Override
    public void onPostExecute(ArrayList<HomeContentsData> dataList) {
        if (mCallback != null) {
            mCallback.finish(dataList);
        }
    }
}
