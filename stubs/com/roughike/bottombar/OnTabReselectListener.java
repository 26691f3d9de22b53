// Stand-in for the BottomBar library's OnTabReselectListener (com.roughike:bottom-bar is not
// served).
package com.roughike.bottombar;

import androidx.annotation.IdRes;

public interface OnTabReselectListener {
    /** The current tab was tapped again; tabId is its id. */
    void onTabReSelected(@IdRes int tabId);
}
