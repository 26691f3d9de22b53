/*
 * Holds one item of a home section. An item is built either from local resources plus a link
 * (offline items) or from a JSON object fetched for the section (online items). createBlogHtml
 * turns a blog item into a full page by filling a bundled HTML template with its title, date and
 * body. Neither factory sets the blog type, HTML or date, so blog items get them through the
 * setters.
 */
package com.alnotra.alnotra.Model;

import android.app.Activity;

import com.alnotra.alnotra.Util.AppDateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class HomeContentsData {

    // コンテンツの種類
    public static final int CONTENTS_TYPE_ONLINE = 0;
    /**
     * The factories produce only the online, offline, inner link and sapuri app types; the blog
     * type comes only from setContentType.
     */
    public static final int CONTENTS_TYPE_OFFLINE = 1;
    public static final int CONTENTS_TYPE_BLOG = 2;
    public static final int CONTENTS_TYPE_INNER_LINK = 3;
    public static final int CONTENTS_TYPE_SAPURI_APP = 4;

    //------------------------------------------------------------------------------
    // インスタンス変数
    //------------------------------------------------------------------------------

    private String mDescription; // 説明文
    private int mDescriptionResId; // 説明文のリソースID
    private String mImageUrl; // 画像のURL
    private String mLinkUrl; // リンクのURL
    private int mImageResId; // 画像のリソースID
    private int mContentType; // コンテンツの種類
    private String mHtmlData; // ブログのHTMLデータ
    private Date mDate; // 日付

    //------------------------------------------------------------------------------
    // getter・setter
    //------------------------------------------------------------------------------

    public String getDescription() {
        return mDescription;
    }

    public int getDescriptionResId() {
        return mDescriptionResId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public int getImageResId() {
        return mImageResId;
    }

    public int getContentType() {
        return mContentType;
    }

    public String getHtmlData() {
        return mHtmlData;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setLinkUrl(String linkUrl) {
        mLinkUrl = linkUrl;
    }

    public void setContentType(int contentType) {
        mContentType = contentType;
    }

    public void setHtmlData(String htmlData) {
        mHtmlData = htmlData;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    //------------------------------------------------------------------------------
    // インスタンスの生成
    //------------------------------------------------------------------------------

    public static HomeContentsData create(int descriptionResId, int imageResId, String linkUrl) {
        // Description, image and link come from local resources; the image URL and the description
        // text stay null.
        HomeContentsData contentsData = new HomeContentsData();
        contentsData.mDescriptionResId = descriptionResId;
        contentsData.mImageResId = imageResId;
        contentsData.mLinkUrl = linkUrl;
        // The link text decides the type: "inner_link_speaking" is checked before
        // "link_sapuri_app", and anything else counts as offline. linkUrl must not be null,
        // because contains is called on it.
        if (linkUrl.contains("inner_link_speaking")) {
            contentsData.mContentType = CONTENTS_TYPE_INNER_LINK;
        } else if (linkUrl.contains("link_sapuri_app")) {
            contentsData.mContentType = CONTENTS_TYPE_SAPURI_APP;
        } else {
            contentsData.mContentType = CONTENTS_TYPE_OFFLINE;
        }
        return contentsData;
    }

    public static HomeContentsData create(JSONObject jsonObject) {
        HomeContentsData contentsData = new HomeContentsData();
        // A non-empty "new_image" wins. Example: if "new_image" is "" and "image" is "a.png", the
        // result is "a.png". A missing key gives "" from optString.
        contentsData.mImageUrl = jsonObject.optString("new_image");
        if (contentsData.mImageUrl == null || contentsData.mImageUrl.equals("")) {
            contentsData.mImageUrl = jsonObject.optString("image");
        }
        contentsData.mLinkUrl = jsonObject.optString("url");
        // isNull is true for a missing key or a JSON null, so in either case mDescription stays
        // null instead of taking text.
        if (!jsonObject.isNull("title")) {
            contentsData.mDescription = jsonObject.optString("title");
        }
        contentsData.mContentType = CONTENTS_TYPE_ONLINE;
        return contentsData;
    }

    /**
     * ブログ用のhtmlデータを生成する
     * @param activity アクテビティ
     * @return ブログ用のhtml
     */
    public String createBlogHtml(Activity activity) {
        // Holds the template read so far, and is returned as is if reading fails.
        String str = "";
        StringBuilder stringBuffer = new StringBuilder();
        try {
            // The whole template is read, and a newline is appended after each line.
            InputStream inputStream = activity.getAssets().open("blog.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // HTMLを取得する
                stringBuffer.setLength(0);
                stringBuffer.append(str).append(line).append("\n");
                str = stringBuffer.toString();
            }
            // After reading, the template's format specifiers take, in order, the title, the date
            // as year-month-day text, the title again, and the body HTML. A literal percent sign
            // in blog.html must be written as %%, or String.format throws. Locale.US keeps
            // locale-sensitive formatting fixed.
            inputStream.close();
            reader.close();
            // タイトル・日付・本文を挿入する
            return String.format(Locale.US, str, mDescription, AppDateUtils.getStringFromDate(mDate, AppDateUtils.FORMAT_ID_YMD, false), mDescription, mHtmlData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a read failure the error is logged and the text read so far is returned unformatted,
        // or an empty string if nothing was read.
        return str;
    }
}
