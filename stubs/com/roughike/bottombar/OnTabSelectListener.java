// Stand-in for the BottomBar library's OnTabSelectListener (com.roughike:bottom-bar is not served).
package com.roughike.bottombar;

import androidx.annotation.IdRes;

public interface OnTabSelectListener {
    /** A tab other than the current one was selected; tabId is its id. */
    void onTabSelected(@IdRes int tabId);
}
