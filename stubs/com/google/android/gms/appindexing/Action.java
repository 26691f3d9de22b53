// Stand-in for Google's App Indexing Action (com.google.android.gms.appindexing.Action), which
// no registry serves: a user action on a Thing, built as the app builds it.
package com.google.android.gms.appindexing;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String mType;
    private final Thing mObject;
    private final String mStatus;

    private Action(String type, Thing object, String status) {
        mType = type;
        mObject = object;
        mStatus = status;
    }

    @Override
    public String toString() {
        return mType + " " + mObject + " (" + mStatus + ")";
    }

    public static final class Builder {
        private final String mType;
        private Thing mObject;
        private String mStatus;

        public Builder(String type) {
            mType = type;
        }

        public Builder setObject(Thing object) {
            mObject = object;
            return this;
        }

        public Builder setActionStatus(String status) {
            mStatus = status;
            return this;
        }

        /**
         * The built Action may lack an object or status, which are just null here, while the real
         * builder throws if setObject was not called.
         */
        public Action build() {
            return new Action(mType, mObject, mStatus);
        }
    }
}
