/*
 * Binds home-screen content cards to a RecyclerView. Each row shows a title and a thumbnail chosen
 * by the item's content type, and a tap goes to a HomeCallback method that also depends on that
 * type. setContentList supplies the data, and onBindViewHolder passes each item to
 * ContentViewHolder.setData, which stores it as the row's tag. The click listener created for each
 * row reads that tag back. An empty list still yields one invisible placeholder row.
 */
package com.alnotra.alnotra.Fragment.Top.Home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Model.HomeContentsData;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;

public class HomeContentAdapter extends RecyclerView.Adapter<HomeContentAdapter.ContentViewHolder>{
    private CustomActivity mActivity;

    private HomeMainAdapter.HomeCallback mCallback;
    private ArrayList<HomeContentsData> mContentList;

    public HomeContentAdapter(CustomActivity activity) {
        mActivity = activity;
        // The list starts empty rather than null, so getItemCount returns 1 before any data
        // arrives and a single hidden placeholder row is drawn.
        mContentList = new ArrayList<>();
    }

    public void setCallback(HomeMainAdapter.HomeCallback callback) {
        mCallback = callback;
    }

    /**
     * Keeps the given list as the backing list and redraws every row. Passing null makes
     * getItemCount return 0.
     */
    public void setContentList(ArrayList<HomeContentsData> list) {
        mContentList = list;
        notifyDataSetChanged();
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_top_contents, parent, false);

        // Each created view gets one listener that reads the HomeContentsData stored as the view's
        // tag by setData, so a recycled view acts on the item it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mCallback != null && v.getTag() instanceof HomeContentsData) {
                    HomeContentsData data = (HomeContentsData)v.getTag();
                    // Content type picks the callback: 2 opens a blog, 3 a speaking test, 4 a web
                    // page at a fixed address instead of the item's link, and any other type opens
                    // the item's link as web content.
                    if(data.getContentType() == 2) {
                        String html = data.getHtmlData();
                        // createBlogHtml needs the activity; without one, the raw HTML held by the
                        // data is passed on unchanged.
                        if(mActivity != null) {
                            html = data.createBlogHtml(mActivity);
                        }

                        mCallback.selectBlog(html, data.getLinkUrl(), v);
                    } else if(data.getContentType() == 3) {
                        mCallback.selectSpeakingTest(data.getLinkUrl(), v);
                    }else if(data.getContentType() == 4) {
                        mCallback.selectWebContent("https://go.onelink.me/9WXH/168c3d3f", v);
                    } else {
                        mCallback.selectWebContent(data.getLinkUrl(), v);
                    }
                }
            }
        });
        return new ContentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        // A position past the list end, which happens for the single placeholder row of an empty
        // list (size 0, position 0), binds null and so renders as an invisible cell.
        holder.setData((mContentList.size() <= position) ? null : mContentList.get(position), mActivity);
    }

    @Override
    public int getItemCount() {
        if(mContentList != null) {
            // An empty list reports one row rather than zero, so the placeholder keeps its space
            // in the layout.
            if(mContentList.size() == 0) {
                return 1;
            }

            return mContentList.size();
        }
        return 0;
    }
    static class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        ImageView imageView;
        SimpleDraweeView animated_imageView;

        View view;

        ContentViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            titleTextView = itemView.findViewById(R.id.banner_textView_description);
            imageView = view.findViewById(R.id.banner_imageView_thumbnail);
            animated_imageView = view.findViewById(R.id.banner_animated_imageView_thumbnail);
        }

        void setData(HomeContentsData data, CustomActivity activity) {
            if(data == null || activity == null) {
                // INVISIBLE rather than GONE keeps the cell's space in the layout.
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setTag(data);

                // These types carry local string and drawable resource IDs, so nothing is loaded
                // over the network.
                if(data.getContentType() == 1 || data.getContentType() == 3 || data.getContentType() == 4) {
                    titleTextView.setText(data.getDescriptionResId());
                    imageView.setVisibility(View.VISIBLE);
                    animated_imageView.setVisibility(View.GONE);
                    imageView.setImageResource(data.getImageResId());
                } else if(data.getContentType() == 0) {
                    titleTextView.setText(data.getDescription());

                    // WebP URLs go to the Fresco drawee view for animated playback, and other URLs
                    // go to the plain ImageView through the cached loader. Exactly one of the two
                    // views is visible afterwards.
                    if (data.getImageUrl().contains(".webp")) {
                        imageView.setVisibility(View.GONE);
                        animated_imageView.setVisibility(View.VISIBLE);
                        NetworkHelper.loadAnimatedImage(data.getImageUrl(), animated_imageView, R.drawable.img_no_image);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        animated_imageView.setVisibility(View.GONE);
                        NetworkHelper.loadCacheableImage(activity, data.getImageUrl(), imageView, 0, R.drawable.img_no_image);
                    }
                } else if(data.getContentType() == 2) {
                    titleTextView.setText(data.getDescription());

                    // This type always uses the static ImageView, whatever the image format.
                    imageView.setVisibility(View.VISIBLE);
                    animated_imageView.setVisibility(View.GONE);
                    NetworkHelper.loadCacheableImage(activity, data.getImageUrl(), imageView, 0, R.drawable.img_no_image);
                }
            }
        }
    }
}
