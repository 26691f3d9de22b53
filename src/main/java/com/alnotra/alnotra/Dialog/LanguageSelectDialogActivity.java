/*
 * Shows a translucent activity that lists User.SUPPORTED_LANGUAGE with a check mark on the
 * selected code. The starting code comes from the intent and falls back to "en" when it is missing
 * or not in the list. Tapping a row moves the check mark and relabels the Done button in the
 * tapped language through a locale-specific context. Done returns the code under INTENT_LANGUAGE
 * with RESULT_OK; the close button finishes without setting a result.
 */
package com.alnotra.alnotra.Dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alnotra.alnotra.Activity.TranslucentActivity;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDrawableUtils;
import com.alnotra.alnotra.Util.LocaleUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageSelectDialogActivity extends TranslucentActivity {
    public static final String INTENT_LANGUAGE = "language";

    /**
     * Holds a code from User.SUPPORTED_LANGUAGE, read by the adapter to mark the selected row and
     * returned by Done.
     */
    private String mSelectedLanguage = null;

    private TextView mDoneButton;
    private ListView mListView;
    private LanguageAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_language_select);

        Intent intent = getIntent();
        if(intent != null) {
            mSelectedLanguage = intent.getStringExtra(INTENT_LANGUAGE);
        }

        mDoneButton = findViewById(R.id.dialog_button_done);
        mListView = findViewById(R.id.dialog_list_language);

        mAdapter = new LanguageAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The list position maps directly to the SUPPORTED_LANGUAGE index, since the
                // adapter returns one row per array entry.
                mSelectedLanguage = User.SUPPORTED_LANGUAGE[position];
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
                // Copies the current configuration with only the locale changed, so getText
                // resolves common_done in the tapped language without changing the activity's own
                // resources.
                Configuration config = new Configuration(getResources().getConfiguration());
                config.setLocale(LocaleUtils.getLocale(User.SUPPORTED_LANGUAGE[position]));
                Context context = createConfigurationContext(config);

                mDoneButton.setText(context.getText(R.string.common_done).toString());
            }
        });

        // setSelection only scrolls to the row; the check mark comes from mSelectedLanguage in
        // getView.
        final List<String> supportedLanguages = Arrays.asList(User.SUPPORTED_LANGUAGE);
        if (supportedLanguages.contains(mSelectedLanguage)) {
            mListView.setSelection(supportedLanguages.indexOf(mSelectedLanguage));
        } else {
            mSelectedLanguage = "en";
            mListView.setSelection(supportedLanguages.indexOf("en"));
        }

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(INTENT_LANGUAGE, mSelectedLanguage);
                // The result carries the code from the last tap, or the starting value if no row
                // was tapped.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ImageView closeButton = findViewById(R.id.dialog_button_close);
        closeButton.setImageDrawable(AppDrawableUtils.getTintDrawable(this, R.drawable.ic_button_close_white, R.color.button_white));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set here, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * Both Done and close pass through here, so either way the activity exits with the alpha_exit
     * fade.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.alpha_exit);
    }

    /**
     * Lists one row per SUPPORTED_LANGUAGE entry and marks the row matching mSelectedLanguage.
     */
    private class LanguageAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater = null;

        public LanguageAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return User.SUPPORTED_LANGUAGE.length;
        }

        @Override
        public String getItem(int position) {
            return User.SUPPORTED_LANGUAGE[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are reused; the holder cached in the tag avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_select_language, parent, false);

                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.first_textView_language);
                holder.checkView = convertView.findViewById(R.id.first_check_language);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Locale locale = LocaleUtils.getLocale(User.SUPPORTED_LANGUAGE[position]);
            locale.getLanguage();

            // The name shown comes from LocaleUtils for the row's locale, in the context of this
            // activity.
            holder.nameView.setText(LocaleUtils.getLocaleDisplayName(locale, LanguageSelectDialogActivity.this));
            // Compares each row's code with the current selection, so after a tap and
            // notifyDataSetChanged only the tapped row shows as selected.
            holder.checkView.setSelected(mSelectedLanguage.equals(User.SUPPORTED_LANGUAGE[position]));

            return convertView;
        }
    }

    /**
     * Caches a row's views and is stored as the row's tag.
     */
    private static class ViewHolder {
        TextView nameView;
        ImageView checkView;
    }
}
