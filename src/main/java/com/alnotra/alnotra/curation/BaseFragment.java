/*
 * Base for curation fragments: it gives subclasses the NetworkHelper instance and, in onCreate,
 * keeps the parent fragment as a callback for reload and scroll-to-top requests when that parent
 * implements BaseFragmentCallback.
 */
package com.alnotra.alnotra.curation;

import android.os.Bundle;
import android.util.Log;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.curation.Network.NetworkHelper;

public class BaseFragment extends CustomFragment {
    protected BaseFragmentCallback mBaseFragmentCallback;
    protected NetworkHelper mNetworkHelper = NetworkHelper.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Otherwise the callback stays null, so subclasses must check it before use.
        if (getParentFragment() instanceof BaseFragmentCallback) {
            Log.d("TAG", "init MainActivityCallback");
            mBaseFragmentCallback = (BaseFragmentCallback) getParentFragment();
        }
    }

    public void invalidate() {

    }

    public void scrollToTop() {

    }

    @Override
    public void reload() {

    }

    public interface BaseFragmentCallback {
        void reloadFragment();

        void scrollToTop();
    }
}
