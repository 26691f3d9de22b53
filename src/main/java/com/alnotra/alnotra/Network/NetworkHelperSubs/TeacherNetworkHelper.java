/*
 * Builds and queues Volley POST requests for the teacher, counselor, avatar, favorite-folder and
 * saved-search endpoints under NetworkHelper.SERVER_API, plus one GET on a URL the caller gives.
 * Each static method fills a JSONObject body and adds it to the caller's RequestQueue through
 * NetworkHelper.createPostRequest. The caller's callback is handed straight through, so parsing
 * and error handling happen in that callback. The only state read is NetworkHelper's login flag
 * and API token and the current user held by UserDataManager. Some methods add the token only when
 * logged in, others add it unconditionally, and requestBadgeList sends none.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Network.NetworkHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request builders and keeps no fields, so nothing carries over between calls
 * and they can be made in any order.
 */
public class TeacherNetworkHelper {
    /**
     * Optional values use sentinels: pageNumber and limit are sent only when above 0, orderingType
     * only when not 0, and conditions only when non-null, while avatar_flg is always sent. For
     * example page 2, order 0, limit 20 and userType 1 gives pagination 2, limit 20 and avatar_flg
     * 1, with no order key.
     */
    public static void requestTeachersSearch(RequestQueue queue, int pageNumber, int orderingType, JSONObject conditions, String source, int userType, int limit, final NetworkHelper.NetworkCallback callback) {
        String urlString = NetworkHelper.SERVER_API + "teachers/search";
        // A non-empty source becomes the src_view query parameter, so "home" gives
        // teachers/search?src_view=home; null or empty leaves the plain URL.
        if (source != null && source.isEmpty() == false) {
            urlString = urlString + "?src_view=" + source;
        }
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                // putOpt skips a null value, so if the token getter returned null the key would
                // simply be absent from the body.
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
            if (conditions != null) {
                data.putOpt("conditions", conditions);
            }
            if (pageNumber > 0) {
                data.putOpt("pagination", pageNumber);
            }
            if (orderingType != 0) {
                data.putOpt("order", orderingType);
            }
            data.putOpt("avatar_flg", userType);
            if (limit > 0) {
                data.putOpt("limit", limit);
            }
            // account_status carries the stored user's account type index; with no user in
            // UserDataManager the key is left out.
            if (UserDataManager.getInstance().getUser() != null) {
                data.putOpt("account_status", UserDataManager.getInstance().getUser().getAccountType().getIndex());
            }
        } catch (
                JSONException e) {
            // A JSONException only prints its trace: keys put before it stay, later ones are
            // skipped, and the request below is still queued with that partial body. The other
            // methods handle it the same way.
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(urlString, data, callback));
    }

    /**
     * Teacher detail
     */
    public static void requestTeacherDetail(RequestQueue queue, int teacherId, NetworkHelper.NetworkCallback callback) {
        // teachers_id is omitted when teacherId is 0, so the body is then only the token, or an
        // empty object when logged out.
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
            if (teacherId != 0) {
                data.putOpt("teachers_id", teacherId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/detail", data, callback));
    }

    /**
     * TeacherReviews
     */
    public static void requestTeacherReview(RequestQueue queue, int teacherId, int page, int orderingType, boolean displayMyReviewFlg, final NetworkHelper.NetworkCallback callback) {
        // order and selfReviews_flg are always sent, even for orderingType 0, unlike the search,
        // where order 0 is left out; pagination is sent only for a page above 0.
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
            if (teacherId != 0) {
                data.putOpt("teachers_id", teacherId);
            }
            if (page > 0) {
                data.putOpt("pagination", page);
            }
            data.putOpt("order", orderingType);
            data.putOpt("selfReviews_flg", displayMyReviewFlg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/reviews", data, callback));
    }

    /**
     * TeacherFavorite
     */
    public static void updateTeacherFavorite(RequestQueue queue, int teacherId, boolean isFavorite, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // Unlike the read calls above, the token is put here without checking isUserLoggedIn.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            if (teacherId != 0) {
                data.putOpt("teachers_id", teacherId);
            }
            // The flag is encoded as the number 1 or 0 rather than a JSON boolean, so isFavorite
            // true sends favorited 1.
            data.putOpt("favorited", isFavorite ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/favorite", data, callback));
    }

    /**
     * TeacherRanking
     */
    public static void requestTeacherRanking(RequestQueue queue, int type, int year, int month, int year_half, final NetworkHelper.NetworkCallback callback) {
        // A sort of 0 falls back to 1, so sort is always present in the body.
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
            if (type != 0) {
                data.putOpt("sort", type);
            }
            else {
                data.putOpt("sort", 1); //no type given: fall back to sort 1
            }
            // year works as the switch for the period filter: year 0 leaves out year, month and
            // month_part, while a non-zero year sends month and year_half along with it even if
            // they are 0.
            if (year != 0) {
                data.putOpt("year", year);
                data.putOpt("month", month);
                data.putOpt("month_part", year_half);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/ranking", data, callback));
    }

    public static void requestBadgeList(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        // The body is an empty JSON array rather than an object, so no token or other key reaches
        // this endpoint.
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/search/textbook_categories", new JSONArray(), callback));
    }

    /**
     * Search option categories
     */
    public static void requestSearchOptionList(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        // The body holds only the token, and only when logged in; a logged-out call posts an empty
        // object.
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/search/categories", data, callback));
    }

    /**
     * Saved search conditions of the user, newest first
     */
    public static void requestSavedSearchOptionList(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // The token is the whole body and is put without a login check.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/search/saved_conditions/list", data, callback));
    }

    /**
     * Save Search Condition
     */
    public static void createSavedSearchOption(RequestQueue queue, int orderingType, JSONObject conditions, final NetworkHelper.NetworkCallback callback) {
        // conditions and order are the same values a search sends; order 0 is left out.
        JSONObject data = new JSONObject();
        // Unlike the search, no pagination, limit, avatar_flg or account_status is stored with a
        // saved condition.
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            if (conditions != null) {
                data.putOpt("conditions", conditions);
            }
            if (orderingType != 0) {
                data.putOpt("order", orderingType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/search/saved_conditions/create", data, callback));
    }

    /**
     * Delete Saved Search Condition
     */
    public static void deleteSavedSearchOption(RequestQueue queue, int savedId, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // saved_condition_id goes out as given, 0 included, because there is no sentinel check
            // here.
            data.putOpt("saved_condition_id", savedId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/search/saved_conditions/delete", data, callback));
    }

    /**
     * Teacher Availability Time (Reservation Calendar)
     */
    public static void requestReservationCalendar(RequestQueue queue, int teacherId, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // teachers_id is sent even when 0, unlike requestTeacherDetail, which drops a 0 id.
            data.putOpt("teachers_id", teacherId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/slot", data, callback));
    }

    /**
     * checkShowFirstRecommend
     */
    public static void checkShowFirstRecommend(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // The body is only the token, put without a login check.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/first_recommend", data, callback));
    }

    public static void requestCounselorDetail(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        // There is no id parameter, so the body is at most the token, added only when logged in.
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/counselor_detail", data, callback));
    }

    public static void requestCounselorReview(RequestQueue queue, int page, int orderingType, boolean displayMyReviewFlg, final NetworkHelper.NetworkCallback callback) {
        // Same body as requestTeacherReview without teachers_id: pagination only for a page above
        // 0, with order and selfReviews_flg always present.
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
            if (page > 0) {
                data.putOpt("pagination", page);
            }
            data.putOpt("order", orderingType);
            data.putOpt("selfReviews_flg", displayMyReviewFlg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/counselor_reviews", data, callback));
    }

    public static void requestCounselorReservationCalendar(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // Token only, with no id, in the same way as requestCounselorDetail.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/counselor_slot", data, callback));
    }

    /**
     * Recommended teachers
     */
    public static void requestTeachersRecommend(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // The body is only the token, put without a login check.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/recommend", data, callback));
    }

    /**
     * TeacherSearchCount
     */
    public static void requestTeacherSearchCount(RequestQueue queue, int pageNumber, int orderingType, int userType, JSONObject conditions, final NetworkHelper.NetworkCallback callback) {
        // Builds the same keys as requestTeachersSearch under the same sentinel rules, except that
        // limit is never sent and there is no src_view query parameter.
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
            if (conditions != null) {
                data.putOpt("conditions", conditions);
            }
            if (pageNumber > 0) {
                data.putOpt("pagination", pageNumber);
            }
            if (orderingType != 0) {
                data.putOpt("order", orderingType);
            }
            if (UserDataManager.getInstance().getUser() != null) {
                data.putOpt("account_status", UserDataManager.getInstance().getUser().getAccountType().getIndex());
            }
            data.putOpt("avatar_flg", userType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/search_count", data, callback));
    }

    /**
     * changeTeacherHidden
     */
    public static void changeTeacherHidden(RequestQueue queue, int teacherId, boolean isHidden, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // teachers_id is sent even when 0, and hidden_flg uses 1 or 0 in the same way as
            // favorited.
            data.putOpt("teachers_id", teacherId);
            data.putOpt("hidden_flg", isHidden ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/change_hidden_flg", data, callback));
    }

    /**
     * Hidden Teacher List
     */
    public static void requestHiddenTeacherList(RequestQueue queue, int page, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // pagination is sent as given, with no above-zero check, so page 0 is posted as 0.
            data.putOpt("pagination", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/hidden_list", data, callback));
    }

    /**
     * Teacher's Review Vote
     */
    public static void sendTeacherReviewVote(RequestQueue queue, int voteType, int reviewId, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // Both ints are passed through unchanged, with no sentinel filtering.
            data.putOpt("vote", voteType);
            data.putOpt("review_id", reviewId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/vote_review", data, callback));
    }

    /**
     * Teacher's Favorite List
     */
    public static void requestTeacherFavoritesList(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/favorite_category/list", data, callback));
    }

    /**
     * Teacher's Favorite Add Favorite Directory
     */
    public static void createTeacherFavoritesList(RequestQueue queue, String groupName, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // putOpt leaves out a null groupName, so in that case no favorite_category_name key is
            // sent.
            data.putOpt("favorite_category_name", groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/favorite_category/add", data, callback));
    }

    /**
     * Teacher's Favorite Edit Favorite Directory
     */
    public static void editTeacherFavoritesList(RequestQueue queue, String groupName, int groupId, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            data.putOpt("favorite_category_name", groupName);
            // Renaming needs both the new name and the folder id in one body.
            data.putOpt("favorite_category_id", groupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/favorite_category/edit", data, callback));
    }

    /**
     * Teacher's Favorite delete Favorite Directory
     */
    public static void deleteTeacherFavoritesList(RequestQueue queue, int groupId,final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // Only the folder id identifies what to delete; no name is sent.
            data.putOpt("favorite_category_id", groupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/favorite_category/delete", data, callback));
    }

    /**
     * Teacher's  Add or Edit Teacher List
     */
    public static void manageTeacherList(RequestQueue queue, int groupId, ArrayList<Integer> teacherList, int type, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            data.putOpt("favorite_category_id", groupId);
            // The Integer list is wrapped in one JSONArray, so [3, 7] posts teacher_id [3,7] in a
            // single request along with the folder id and manage_type.
            data.putOpt("teacher_id", new JSONArray(teacherList));
            data.putOpt("manage_type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/favorite_category/teacher_manage", data, callback));
    }

    /**
     * AvatarDetail
     */
    public static void requestAvatarDetail(RequestQueue queue, int teacherId, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        // Same body and sentinel as requestTeacherDetail, posted to the avatar_detail endpoint
        // instead.
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
            if (teacherId != 0) {
                data.putOpt("teachers_id", teacherId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/avatar_detail", data, callback));
    }

    /**
     * AvatarReviews
     */
    public static void requestAvatarReview(RequestQueue queue, int teacherId, int page, int orderingType, boolean displayMyReviewFlg, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // teachers_id is sent here even when 0, unlike requestTeacherReview; pagination is
            // added only for a page above 0, and order and selfReviews_flg are always sent.
            data.putOpt("teachers_id", teacherId);
            if (NetworkHelper.isUserLoggedIn()) {
                if (page > 0) {
                    data.putOpt("pagination", page);
                }
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
            if (page > 0) {
                data.putOpt("pagination", page);
            }
            data.putOpt("order", orderingType);
            data.putOpt("selfReviews_flg", displayMyReviewFlg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/avatar_reviews", data, callback));
    }

    /**
     * Avatar Availability Time (Reservation Calendar)
     */
    public static void requestAvatarReservationCalendar(RequestQueue queue, int teacherId, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // Same body as requestReservationCalendar, with teachers_id sent even when 0, posted
            // to avatar_slot.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            data.putOpt("teachers_id", teacherId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/avatar_slot", data, callback));
    }

    /**
     * Get Teacher Status
     */
    public static void requestTeacherStatus(RequestQueue queue, String teacherStatusUrl, final NetworkHelper.NetworkCallback callback) {
        // A GET to the full URL the caller supplies, not one built from SERVER_API; this method
        // attaches no token or body.
        queue.add(NetworkHelper.createGetRequest(teacherStatusUrl, callback));
    }

    /**
     * SapuriRecommend
     */
    public static void requestSapuriRecommendedTeacher(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // The body is only the token, put without a login check.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "teachers/sapuri_recommend", data, callback));
    }

}
