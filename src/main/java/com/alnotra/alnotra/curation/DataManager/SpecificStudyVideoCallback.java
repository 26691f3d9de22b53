/*
 * Reports a fetched playlist on success, or a bare error with no details.
 */
package com.alnotra.alnotra.curation.DataManager;

import com.alnotra.alnotra.curation.Model.YouTubePlayList;

public interface SpecificStudyVideoCallback {
    void finish(YouTubePlayList playList);

    void error();
}
