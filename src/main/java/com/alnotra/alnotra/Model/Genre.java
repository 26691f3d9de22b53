/*
 * Builds the list of Genre entries for the home screen from a JSON object holding a "genre" array,
 * which either comes in from elsewhere or is read from a bundled asset by createDefaultGenre. For
 * each entry the factory collects textbook ids, option strings and the custom-display ids that
 * pass the user's language and currency filters. It then picks local title and image resources by
 * indexing the static arrays with the entry id. Which arrays are used, and which entries survive,
 * depend on UserDataManager state and NetworkHelper login state read at call time.
 * TextBookCustomDisplay is the Gson target for each custom-display element.
 */
package com.alnotra.alnotra.Model;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Genre {
    // サプリユーザ用ジャンルリソース
    public static final int[] SAPURI_GENRE_TITLE_RESOURCE = {R.string.business_english_weekly_teaching_material, R.string.business_english_daily_teaching_material, R.string.main_tab_title_favorite};
    /**
     * For sapuri users both sapuri arrays are indexed by the genre id, so a sapuri genre id must
     * be 0, 1 or 2, and the two arrays must stay parallel.
     */
    public static final int[] SAPURI_GENRE_IMAGE_RESOURCE = {R.drawable.sapuri_genre_weekly, R.drawable.sapuri_genre_daily, R.drawable.background_genre_favorite};

    /**
     * Parallel to IMAGE_RESOURCE: both hold 21 entries and are indexed by the genre id for other
     * users, so ids must lie in 0..20, and a new genre needs an entry at the same position in both
     * arrays.
     */
    public static final int[] GENRE_TITLE_RESOURCE = {R.string.top_genre_title_01, R.string.top_genre_title_02, R.string.top_genre_title_03, R.string.top_genre_title_05, R.string.top_genre_title_06, R.string.top_genre_title_07,
            R.string.top_genre_title_08, R.string.top_genre_title_09, R.string.top_genre_title_10, R.string.top_genre_title_11, R.string.top_genre_title_12, R.string.top_genre_title_13, R.string.top_genre_title_14, R.string.top_genre_title_15,
            R.string.top_genre_title_16, R.string.main_tab_title_favorite, R.string.study_button_read ,R.string.other_guide_callan, R.string.versant_common_monthly_title,
            R.string.study_button_listen, R.string.avatar};
    private static final int[] IMAGE_RESOURCE = {R.drawable.background_genre01, R.drawable.background_genre02, R.drawable.background_genre03, R.drawable.background_genre05, R.drawable.background_genre06, R.drawable.background_genre07,
            R.drawable.background_genre08, R.drawable.background_genre09, R.drawable.background_genre10, R.drawable.background_genre11, R.drawable.background_genre12, R.drawable.background_genre13, R.drawable.background_genre14,
            R.drawable.background_genre15, R.drawable.background_genre16, R.drawable.background_genre_favorite, R.drawable.background_genre_read, R.drawable.background_genre17, R.drawable.background_genre_monthly_test, R.drawable.background_genre_listen,
            R.drawable.avatar};

    /**
     * ジャンルリストを生成する
     *
     * @param jsonObject JSONデータ
     * @return ジャンルリスト
     */
    public static ArrayList<Genre> createGenreFromJsonObject(JSONObject jsonObject) {
        // Stays empty when the JSON has no "genre" array.
        ArrayList<Genre> genres = new ArrayList<>();

        JSONArray genreList = jsonObject.optJSONArray("genre");
        if (genreList != null) {
            // 日本語以外の場合は最初の要素を削除する
            if (!UserDataManager.getInstance().isJapaneseLang()) {
                // For non-Japanese language settings the first genre is dropped before the loop,
                // so every later entry moves down one index. This changes the JSONArray held
                // inside the passed-in object, so parsing the same object twice drops two entries.
                genreList.remove(0);
            }
            // JSONデータを取り出していく
            for (int i = 0; i < genreList.length(); i++) {
                // Each element is expected to be a JSON object, because its keys are read directly
                // below.
                JSONObject jsonObjectSingle = genreList.optJSONObject(i);
                ArrayList<Integer> textbookList = new ArrayList<>();

                // テキストIDも取り出していく
                JSONArray textbookIdList = jsonObjectSingle.optJSONArray("textbook_list");
                // A missing "textbook_list" leaves the list empty, and a non-numeric entry becomes
                // 0 through optInt.
                if (textbookIdList != null) {
                    for (int j = 0; j < textbookIdList.length(); j++) {
                        textbookList.add(textbookIdList.optInt(j));
                    }
                }

                // optionを取り出す
                ArrayList<String> teacherOptions = new ArrayList<>();
                // Option strings such as "sapuri" and "sapuri_everyday" are checked further down
                // to decide whether a sapuri user sees this genre.
                JSONArray teacherOptionList = jsonObjectSingle.optJSONArray("option");
                if (teacherOptionList != null) {
                    for (int j = 0; j < teacherOptionList.length(); j++) {
                        teacherOptions.add(teacherOptionList.optString(j));
                    }
                }

                JSONArray textbookListDisplay = jsonObjectSingle.optJSONArray("textbook_list_custom_display");
                if (textbookListDisplay != null) {
                    for (int j = 0; j < textbookListDisplay.length(); j++) {
                        // Each element is turned back into JSON text and mapped by Gson onto
                        // TextBookCustomDisplay, so the keys id, lang and currency must match its
                        // field names. Absent lists stay null.
                        Object test = textbookListDisplay.opt(j);
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        TextBookCustomDisplay textBookCustomDisplay = gson.fromJson(test.toString(), TextBookCustomDisplay.class);
                        boolean addData = false;
                        boolean currency = false;
                        boolean lang = false;
                        // A logged-in user with a loaded profile must pass both filters: the
                        // language id must match exactly, and the currency id must match ignoring
                        // case. A null or empty lang or currency list counts as a match. When the
                        // user is logged in but no user object is loaded, both flags stay false
                        // and the id is skipped.
                        if (textBookCustomDisplay != null && NetworkHelper.isUserLoggedIn() && UserDataManager.getInstance().getUser() != null) {
                            if (textBookCustomDisplay.getLang() != null && !textBookCustomDisplay.getLang().isEmpty()) {
                                for (String langId : textBookCustomDisplay.getLang()) {
                                    if (UserDataManager.getInstance().getUser().getLanguageId().equals(langId)) {
                                        lang = true;
                                    }
                                }
                            } else {
                                lang = true;
                            }
                            if (textBookCustomDisplay.getCurrency() != null && !textBookCustomDisplay.getCurrency().isEmpty()) {
                                for (String currencyId : textBookCustomDisplay.getCurrency()) {
                                    if (UserDataManager.getInstance().getUser().getCurrencyId().equalsIgnoreCase(currencyId)) {
                                        currency = true;
                                    }
                                }
                            } else {
                                currency = true;
                            }
                        } else if (textBookCustomDisplay != null && !NetworkHelper.isUserLoggedIn()) {
                            // A logged-out user is checked only against the app language, and
                            // currency is not looked at.
                            if (textBookCustomDisplay.getLang() != null && !textBookCustomDisplay.getLang().isEmpty()) {
                                for (String langId : textBookCustomDisplay.getLang()) {
                                    if (AlnoTraApplication.getLanguage().equals(langId)) {
                                        lang = true;
                                    }
                                }
                            } else {
                                lang = true;
                            }
                        }
                        // Example: with lang ["ja"] and currency ["usd"], a user with language
                        // "ja" and currency "USD" sets both flags, so the id is added. With
                        // currency "JPY" it is not added.
                        if (NetworkHelper.isUserLoggedIn() && (currency && lang)) {
                            addData = true;
                        } else if (!NetworkHelper.isUserLoggedIn() && (lang)) {
                            addData = true;
                        }
                        if (addData) {
                            // Custom ids are appended after the plain textbook ids with no
                            // duplicate check.
                            textbookList.add(textBookCustomDisplay.getId());
                        }
                    }
                }


                // optInt and optString give 0 and "" for absent keys, so a genre without an id
                // takes the first slot of the resource arrays.
                Genre genre = new Genre(jsonObjectSingle.optInt("id"), jsonObjectSingle.optString("name"), jsonObjectSingle.optString("image"), textbookList, teacherOptions);

                // サプリユーザの場合と一般ユーザで表示するテキストが異なる
                if (UserDataManager.getInstance().isSapuriUser()) {
                    // Any user object or account type that is missing counts as a non-everyday
                    // account.
                    boolean sapuriEveryDay = false;
                    if (UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().getAccountType() != null) {
                        sapuriEveryDay = UserDataManager.getInstance().getUser().getAccountType().isSapuriEveryday();
                    }

                    // An everyday account skips genres tagged "sapuri" without "sapuri_everyday",
                    // and any other account skips genres tagged with both. A genre without
                    // "sapuri" is never skipped here.
                    if ((sapuriEveryDay && teacherOptions.contains("sapuri") && !teacherOptions.contains("sapuri_everyday"))
                            || !sapuriEveryDay && teacherOptions.contains("sapuri") && teacherOptions.contains("sapuri_everyday")) {
                        continue;
                    }

                    // For everyday accounts mTitleResource stays 0, while the image resource is
                    // still taken from the sapuri array.
                    if (!sapuriEveryDay) {
                        genre.mTitleResource = SAPURI_GENRE_TITLE_RESOURCE[genre.getId()];
                    }
                    genre.mImageResource = SAPURI_GENRE_IMAGE_RESOURCE[genre.getId()];
                } else {
                    genre.mImageResource = IMAGE_RESOURCE[genre.getId()];
                    genre.mTitleResource = GENRE_TITLE_RESOURCE[genre.getId()];
                }

                // optString with a null fallback yields null when "url" is absent. A value such as
                // "/path" becomes SERVER_BASE + "/path", and any other value is kept as is.
                genre.mWebPageUrl = jsonObjectSingle.optString("url", null);
                if (genre.mWebPageUrl != null && genre.mWebPageUrl.startsWith("/")) {
                    // 相対パスの場合はホストを付ける
                    genre.mWebPageUrl = NetworkHelper.SERVER_BASE + genre.mWebPageUrl;
                }
                // A logged-out user does not get a genre whose title resource is
                // top_genre_title_04.
                if (NetworkHelper.isUserLoggedIn() || genre.mTitleResource != R.string.top_genre_title_04) {
                    genres.add(genre);
                }
            }
        }

        return genres;
    }

    /**
     * アセットのJSONからジャンルリストを生成する
     *
     * @return ジャンルリスト
     */
    public static ArrayList<Genre> createDefaultGenre(Activity activity) {
        // Collects the asset text before parsing; it is cleared and refilled on every line.
        StringBuilder stringBuffer = new StringBuilder();
        try {
            String jsonFileName;
            // Sapuri users read genre_sapuri.json and other users read genre.json from the app
            // assets. Both go through the same parser, so each must hold a top-level "genre"
            // array.
            if (UserDataManager.getInstance().isSapuriUser()) {
                jsonFileName = "genre_sapuri.json";
            } else {
                jsonFileName = "genre.json";
            }
            InputStream inputStream = activity.getAssets().open(jsonFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            String str = "";
            // Rebuilds the whole text on each line, appending a newline after every line read.
            while ((line = reader.readLine()) != null) {
                stringBuffer.setLength(0);
                stringBuffer.append(str).append(line).append("\n");
                str = stringBuffer.toString();
            }
            inputStream.close();
            reader.close();
            JSONObject jsonObject = new JSONObject(str);
            // Parsing uses the same user and login state as server data, so the language, sapuri
            // and custom-display filters apply to the bundled file too.
            return createGenreFromJsonObject(jsonObject);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing asset or malformed JSON is logged and yields an empty list, never null.
        return new ArrayList<>();
    }

    /**
     * Every call returns a new mutable list holding the same eleven badge ids in this order, so
     * callers may change it freely.
     */
    public static ArrayList<Integer> getAvatarBadgeList() {
        int[] badgeId = {45, 91, 78, 49, 5, 50, 65, 51, 88, 11, 4};
        ArrayList<Integer> result = new ArrayList<>(11);
        for (int i = 0; i < 11; i++) {
            result.add(badgeId[i]);
        }
        return result;
    }

    //------------------------------------------------------------------------------
    // インスタンス変数
    //------------------------------------------------------------------------------

    private int mId; // ID
    /**
     * Set by the factory from one of the title arrays; it stays 0 when none is assigned, which
     * happens for sapuri everyday accounts.
     */
    private int mTitleResource;
    private String mTitle; // タイトル
    /**
     * Picked by genre id in createGenreFromJsonObject; it is 0 when the object is built through
     * the constructor alone.
     */
    private int mImageResource;
    private String mImageUrl; // 画像のURL
    private ArrayList<Integer> mTextbookList; // テキストIDリスト
    private ArrayList<String> mOptionFlag; // フラグリスト
    private String mWebPageUrl; // ページのURL

    //------------------------------------------------------------------------------
    // getter
    //------------------------------------------------------------------------------

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getTitleResource() {
        return mTitleResource;
    }

    public int getImageResource() {
        return mImageResource;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes affect this genre.
     */
    public ArrayList<Integer> getTextbookList() {
        return mTextbookList;
    }

    public ArrayList<String> getOptionFlag() {
        return mOptionFlag;
    }

    public String getWebPageUrl() {
        return mWebPageUrl;
    }

    //------------------------------------------------------------------------------
    // インスタンスの生成
    //------------------------------------------------------------------------------

    public Genre(int id, String title, String imageUrl, ArrayList<Integer> textbookList, ArrayList<String> optionFlag) {
        // Title resource, image resource and web page URL keep their defaults here, and only
        // createGenreFromJsonObject fills them. Both lists are kept by reference.
        mId = id;
        mTitle = title;
        mImageUrl = imageUrl;
        mTextbookList = textbookList;
        mOptionFlag = optionFlag;
    }

    /**
     * Gson fills this class through reflection, which is why it has no setters. id defaults to 0
     * and the lists to null when their keys are missing.
     */
    public static class TextBookCustomDisplay {
        private int id;
        private ArrayList<String> lang;
        private ArrayList<String> currency;

        public int getId() {
            return id;
        }

        public ArrayList<String> getLang() {
            return lang;
        }

        public ArrayList<String> getCurrency() {
            return currency;
        }
    }
}
