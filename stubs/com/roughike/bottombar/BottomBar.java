// Stand-in for the BottomBar library's BottomBar (com.roughike:bottom-bar is not served): a row of
// tabs (a column with bb_tabletMode) read from the xml resource bb_tabXmlResource, each
// <tab id=".." icon=".." title=".."/>. Tapping a tab selects it (OnTabSelectListener) or, when it
// is the current one, reselects it (OnTabReselectListener). Attributes are in
// stubs/res/values/stubs_attrs.xml. Only the members the app calls.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out tabs parsed from bb_tabXmlResource and drives their tint and the select and reselect
 * listeners; in this stub, tab changes never animate, and of the library's many attributes only
 * the four read in the constructor take effect.
 */
public class BottomBar extends LinearLayout {
    private final List<BottomBarTab> mTabs = new ArrayList<>();
    private int mCurrent;
    private int mActiveColor;
    private int mInactiveColor;
    private OnTabSelectListener mSelectListener;
    private OnTabReselectListener mReselectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = attribute(attrs, "bb_tabletMode");
        setOrientation(a.getBoolean(0, false) ? VERTICAL : HORIZONTAL);
        a.recycle();
        a = attribute(attrs, "bb_activeTabColor");
        mActiveColor = a.getColor(0, 0xFF1E88E5);
        a.recycle();
        a = attribute(attrs, "bb_inActiveTabColor");
        mInactiveColor = a.getColor(0, Color.GRAY);
        a.recycle();
        a = attribute(attrs, "bb_tabXmlResource");
        int tabsXml = a.getResourceId(0, 0);
        a.recycle();
        if (tabsXml != 0) {
            addTabs(tabsXml);
        }
    }

    private TypedArray attribute(AttributeSet attrs, String name) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        return getContext().obtainStyledAttributes(attrs, new int[]{id});
    }

    private void addTabs(int xml) {
        try (XmlResourceParser parser = getResources().getXml(xml)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                int icon = resource(parser, "icon", "drawable");
                int title = resource(parser, "title", "string");
                Drawable drawable = icon == 0 ? null : getContext().getDrawable(icon);
                CharSequence text = title != 0 ? getResources().getText(title) : parser.getAttributeValue(null, "title");
                final BottomBarTab tab = new BottomBarTab(getContext(), drawable, text);
                int id = resource(parser, "id", "id");
                tab.setId(id != 0 ? id : View.generateViewId());
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = mTabs.indexOf(tab);
                        if (position == mCurrent) {
                            if (mReselectListener != null) {
                                mReselectListener.onTabReSelected(tab.getId());
                            }
                        } else {
                            select(position);
                        }
                    }
                });
                boolean column = getOrientation() == VERTICAL;
                addView(tab, column ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        : new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                tab.setActive(mTabs.isEmpty(), mTabs.isEmpty() ? mActiveColor : mInactiveColor);
                mTabs.add(tab);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("BottomBar: unreadable tab xml", e);
        }
    }

    /** A resource reference in the tab xml: compiled, or written as "@type/name". */
    private int resource(XmlResourceParser parser, String attribute, String type) {
        int id = parser.getAttributeResourceValue(null, attribute, 0);
        String value = parser.getAttributeValue(null, attribute);
        if (id == 0 && value != null && value.startsWith("@")) {
            id = getResources().getIdentifier(value.substring(value.indexOf('/') + 1), type,
                    getContext().getPackageName());
        }
        return id;
    }

    private void select(int position) {
        mCurrent = position;
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setActive(i == position, i == position ? mActiveColor : mInactiveColor);
        }
        if (mSelectListener != null) {
            mSelectListener.onTabSelected(mTabs.get(position).getId());
        }
    }

    /**
     * Only stores the listener, unlike the library, which also calls it at once with the current
     * tab's id when there are tabs.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        mReselectListener = listener;
    }

    /** -1 when no tab has the id. */
    public int findPositionForTabWithId(int tabId) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).getId() == tabId) {
                return i;
            }
        }
        return -1;
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public BottomBarTab getTabAtPosition(int position) {
        return mTabs.get(position);
    }

    public int getCurrentTabPosition() {
        return mCurrent;
    }

    public void selectTabAtPosition(int position) {
        selectTabAtPosition(position, false);
    }

    /** Selects the tab like a tap would (nothing happens for the current tab). */
    public void selectTabAtPosition(int position, boolean animate) {
        // An out-of-range position is ignored here, where the library throws
        // IndexOutOfBoundsException; animate is ignored too.
        if (position != mCurrent && position >= 0 && position < mTabs.size()) {
            select(position);
        }
    }
}
