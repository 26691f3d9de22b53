// Stand-in for Google's App Indexing Thing (com.google.android.gms.appindexing.Thing), which no
// registry serves: the indexed content, with the fields the app sets.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Thing {
    private final String mName;
    private final String mDescription;
    private final Uri mUrl;

    private Thing(String name, String description, Uri url) {
        mName = name;
        mDescription = description;
        mUrl = url;
    }

    @Override
    public String toString() {
        return mName + " <" + mUrl + "> " + mDescription;
    }

    public static final class Builder {
        private String mName;
        private String mDescription;
        private Uri mUrl;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setUrl(Uri url) {
            mUrl = url;
            return this;
        }

        public Thing build() {
            return new Thing(mName, mDescription, mUrl);
        }
    }
}
