/*
 * Shows the user's chat logs with teachers as a paged list fetched from the server, and opens a
 * ChatLogFragment for the teacher whose row is tapped. All loading goes through fetch. Page 1
 * replaces the adapter's list and drives the swipe-refresh spinner, while later pages are
 * appended; fetchNextPage requests them while the adapter reports more. The mIsLoading flag,
 * shared by fetch and its callbacks, stops a new request from being sent while one is pending, and
 * mPage records the last page that loaded successfully. ChatLogAdapter adds a loading row at the
 * end while more pages exist, and ChatLogItem turns each JSON entry into the teacher, last message
 * and date shown in a row.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.FileAttachmentUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatLogListFragment extends CustomFragment {

    private ListView mListView;
    private ChatLogAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;

    private NoDataView mNoDataView;

    /**
     * True from the moment a request is sent until its finish or error callback runs; fetch
     * returns early while it is set, so a pull-to-refresh made during a next-page load is dropped
     * rather than queued.
     */
    private boolean mIsLoading = false;
    /**
     * Last page number that loaded successfully; it is only updated in finish, so after a failed
     * next-page request fetchNextPage asks for the same page again.
     */
    private int mPage;

    @Override
    protected void init() {
        super.init();
        mShowFailedTimeZoneDialog = true;

        mPage = 1;
        fetch(mPage);
    }

    @Override
    protected void initActionBar(ViewGroup headerContainer) {
        super.initActionBar(headerContainer);
        if (mActionBarTitleView != null) {
            mActionBarTitleView.setText(R.string.title_activity_chatlog);
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chatlog_list, container, false);

        mListView = v.findViewById(R.id.listView);
        mSwipeRefresh = v.findViewById(R.id.chatLog_pullToRefresh_list);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aParentView, View aView, int aPosition, long aId) {
                // getItem returns null for the trailing loading row, so tapping that row opens
                // nothing.
                ChatLogItem item = mAdapter.getItem(aPosition);

                if (getActivity() != null && item != null) {
                    ChatLogFragment fragment = new ChatLogFragment();
                    fragment.setArguments(ChatLogFragment.createArguments(item.getTeacher(), null));
                    showFragment(fragment, aView, false);
                }
            }
        });

        mAdapter = new ChatLogAdapter(getCustomActivity());
        mListView.setAdapter(mAdapter);

        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh, the no-data view and reload all restart from page 1, which
                // replaces the whole list instead of appending to it.
                fetch(1);
            }
        });

        mNoDataView = v.findViewById(R.id.noDataView);
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetch(1);
            }
        });

        setScrollableView(mListView);

        return v;
    }

    @Override
    public void reload() {
        fetch(1);
    }

    private void fetch(final int aPage) {
        if (mIsLoading) {
            return;
        }
        getCustomActivity().getNetworkHelper().cancelAll();

        mIsLoading = true;
        // The spinner is only used for page 1; later pages are signalled by the adapter's loading
        // row instead.
        if (aPage == 1) {
            mSwipeRefresh.setRefreshing(true);
        }

        getCustomActivity().getNetworkHelper().requestChatLogList(aPage, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject aObject) {
                // Page 1 replaces the list so a refresh drops stale rows; any other page is added
                // after the rows already shown.
                if (aPage == 1) {
                    mAdapter.setChatLogList(createChatLogList(aObject));
                } else {
                    mAdapter.addChatLogList(createChatLogList(aObject));
                }

                // A missing has_next key reads as false, which removes the loading row and stops
                // fetchNextPage from asking for more.
                mAdapter.setHasNext(aObject.optBoolean("has_next"));

                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();

                // mPage is set only after the data is merged, e.g. a successful fetch(3) makes the
                // next fetchNextPage request page 4.
                mPage = aPage;
                mIsLoading = false;

                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }

                // The count passed here includes the loading row, so it is one higher than the
                // number of chat logs whenever more pages exist.
                mNoDataView.updateDataCount(mAdapter.getCount());
            }

            @Override
            public void error(String aErrorCode, String aErrorMessage) {
                // On failure the rows already loaded are kept and the flag is cleared, so a later
                // refresh or scroll can try again.
                mIsLoading = false;
                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }

                DialogUtils.showNetworkErrorDialog(getCustomActivity());

                mNoDataView.updateDataCount(mAdapter.getCount());
            }
        });
    }

    @Override
    public void fetchNextPage() {
        super.fetchNextPage();
        // mAdapter is created in initViews, so this check also covers calls that come before the
        // views exist; nothing is requested unless the last response said more pages exist.
        if (mAdapter != null && mAdapter.hasNext()) {
            fetch(mPage + 1);
        }
    }

    /**
     * A missing chatlog_list array gives an empty list, and null entries are skipped, so the
     * result can be shorter than the array.
     */
    private ArrayList<ChatLogItem> createChatLogList(JSONObject aObject) {
        ArrayList<ChatLogItem> list = new ArrayList<>();
        JSONArray array = aObject.optJSONArray("chatlog_list");
        if (array == null) {
            return list;
        }

        for (int i = 0; i < array.length(); i++) {
            if (!array.isNull(i)) {
                JSONObject itemObject = array.optJSONObject(i);
                list.add(new ChatLogItem(itemObject));
            }
        }

        return list;
    }

    /**
     * Backs the list with the loaded items plus one trailing loading row while mHasNext is true;
     * any position at or past the item count maps to that row.
     */
    private class ChatLogAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private Context mContext;

        private ArrayList<ChatLogItem> mChatLogList = null;
        private boolean mHasNext;

        public ChatLogAdapter(Context aContext) {
            mContext = aContext;
            mLayoutInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mHasNext = false;

            if (mChatLogList == null) {
                mChatLogList = new ArrayList<>();
            }
        }

        /**
         * Takes the passed list itself as the backing list instead of copying it, so later
         * addChatLogList calls append to that same list.
         */
        public void setChatLogList(ArrayList<ChatLogItem> aChatLogList) {
            this.mChatLogList = aChatLogList;
        }

        public void addChatLogList(ArrayList<ChatLogItem> aChatLogList) {
            mChatLogList.addAll(aChatLogList);
        }

        public void setHasNext(boolean hasNext) {
            this.mHasNext = hasNext;
        }

        public boolean hasNext() {
            return mHasNext;
        }

        @Override
        public int getCount() {
            // E.g. 20 items with more pages gives 21 rows, the last one being the loading row.
            return mChatLogList.size() + (mHasNext ? 1 : 0);
        }

        @Override
        public ChatLogItem getItem(int position) {
            if (position >= mChatLogList.size()) {
                return null;
            }

            return mChatLogList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // -1 marks the loading row; getItemViewType relies on it to choose view type 1.
            if (position >= mChatLogList.size()) {
                return -1;
            }

            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Separate view types keep ListView from handing a recycled loading view to a chat row
            // or the reverse; getViewTypeCount must stay in step with the two values here.
            return (getItemId(position) == -1) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParentView) {

            // Loading rows return here, so feedBack below is never null.
            if (getItemViewType(aPosition) == 1) {
                return getFooterView(aConvertView, aParentView);
            }

            View view = aConvertView;
            ViewHolder holder;

            final ChatLogItem feedBack = getItem(aPosition);

            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_chatlog, aParentView, false);

                holder = new ViewHolder();
                holder.teacherNameView = view.findViewById(R.id.chatLog_text_teacherName);
                holder.teacherImageView = view.findViewById(R.id.chatLog_image_teacherImage);
                holder.dateView = view.findViewById(R.id.chatLog_text_date);
                holder.lastMessageView = view.findViewById(R.id.chatLog_text_message);
                view.setTag(holder);
            } else {
                // A recycled row view carries the ViewHolder stored in its tag when it was first
                // inflated, so the child views are not looked up again.
                holder = (ViewHolder) view.getTag();
            }

            holder.teacherNameView.setText(feedBack.getTeacher().getName());
            holder.dateView.setText(AppDateUtils.getStringFromDate(feedBack.getDate()));
            holder.lastMessageView.setText(feedBack.getLastMessage());

            // The icon is loaded on every bind, because a recycled ImageView may still hold
            // another teacher's image.
            NetworkHelper.loadCacheableImage(getCustomActivity(), feedBack.getTeacher().getIconImageUrl(), holder.teacherImageView);

            return view;
        }

        public View getFooterView(View aConvertView, ViewGroup aParentView) {
            if (aConvertView == null) {
                aConvertView = mLayoutInflater.inflate(R.layout.list_loading, aParentView, false);
            }

            return aConvertView;
        }
    }

    private static class ViewHolder {
        TextView dateView;
        TextView lastMessageView;
        ImageView teacherImageView;
        TextView teacherNameView;
    }

    private class ChatLogItem {
        private Teacher mTeacher;
        private String mLastMessage;
        private Date mDate;

        public ChatLogItem(JSONObject aObject) {
            mTeacher = Teacher.createTeacherFromMinimumData(aObject);
            // If the text is itself JSON with a file array, the last file name in that array
            // replaces it, and the part after the final dot picks a label, e.g. "a/b.png" is
            // checked as "png". A name with no dot is checked as a whole, and an empty extension
            // keeps the file name. Plain text, a missing file key or an empty array throws
            // JSONException before any reassignment, so the raw text is kept.
            mLastMessage = aObject.optString("chatlog_last_text");
            try {
                JSONObject json = new JSONObject(mLastMessage);
                JSONArray array = json.getJSONArray("file");
                mLastMessage = array.getString(array.length() - 1);

                String extension = mLastMessage.substring(mLastMessage.lastIndexOf(".") + 1);
                if (FileAttachmentUtils.isImageFile(extension)) {
                    mLastMessage = "Image Message";
                } else if (FileAttachmentUtils.isVideoFile(extension)) {
                    mLastMessage = "Video Message";
                } else if (FileAttachmentUtils.isAudioFile(extension)) {
                    mLastMessage = "Audio Message";
                } else if (!extension.isEmpty()) {
                    mLastMessage = "File Message";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mDate = AppDateUtils.getDateFromString(aObject.optString("datetime"));
        }

        public Date getDate() {
            return mDate;
        }

        public String getLastMessage() {
            return mLastMessage;
        }

        public Teacher getTeacher() {
            return mTeacher;
        }
    }
}
