package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnotra.alnotra.CustomView.AlnoTraWebView;
import com.alnotra.alnotra.R;

/**
 * A detail page tab that shows the web page given in the "web_url" argument, such as the
 * counseling guide.
 */
public class TeacherDetailWebFragment extends TeacherDetailSubFragment
{
    private AlnoTraWebView mWebView;

    public TeacherDetailWebFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View rootView = layoutInflater.inflate(R.layout.fragment_teacher_detail_web, viewGroup, false);

        mWebView = rootView.findViewById(R.id.teacherDetail_webView);
        mWebView.setEnabledBack(false);

        String url = getArguments() != null ? getArguments().getString("web_url") : null;
        if (url != null)
        {
            mWebView.loadUrl(url);
        }

        return rootView;
    }

    /**
     * The page scrolls by itself; the parent only asks whether it has left the top, so that the
     * header stays collapsed while it has. Zero or negative, like the list tabs.
     */
    @Override
    public int getScrollPosition()
    {
        return mWebView != null ? -mWebView.getScrollY() : 0;
    }

    @Override
    public void scrollToTop()
    {
        if (mWebView != null)
        {
            mWebView.scrollTo(0, 0);
        }
    }
}
