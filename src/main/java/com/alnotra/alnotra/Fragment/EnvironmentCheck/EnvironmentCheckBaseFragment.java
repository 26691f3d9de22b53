/*
 * Shared screen logic for the environment-check steps. It builds a base view and lets each
 * subclass pick either the simple layout, which has a check button and a loading icon, or the
 * choices layout, which has a frame, detail text and a yes/no radio group. It also wires the
 * common skip, next and failure-detail controls. Subclasses must call setLayout and the matching
 * interface setter inside initEnvViews, because inflation and the interface reads follow right
 * after it. Results come back through finishChecking, which swaps in the success or failure panel
 * and then runs processSuccess or processFailed; navigation goes through
 * DirectionInterface.goNext.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.R;

public abstract class EnvironmentCheckBaseFragment extends CustomFragment {

    /**
     * Only stored here and read back by getIsAcessedFromTeahcerDetails; subclasses pass it on to
     * later steps.
     */
    private   boolean                   mIsAccessedByTeacherDetails = false;
    /**
     * Keys accepted by setLayout. getViewFromLayout compares mLayout to them with equals, so any
     * other value inflates nothing.
     */
    public    static         String    LAYOUT_SIMPLE               = "simple_layout";
    public    static         String    LAYOUT_CHOICES              = "choices_layout";
    private                  String    mLayout;
    /**
     * Created by getViewFromLayout. Its runtime type, simple or choices, selects every
     * layout-specific branch below, and this call leaves it unset when initEnvViews supplies its
     * own view.
     */
    private                  BaseViewHolder mViewHolder;

    protected abstract String getTitle();
    protected abstract String getFailedTitle();
    protected abstract String getFailedDescription();

    private     SimpleEnvViewInterface mSimpleEnvViewInterface   = null;
    private     DirectionInterface     mDirectionInterface       = null;
    private     ChoicesEnvViewInterface mChoicesEnvViewInterface = null;

    //Override region

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);

        //base view
        View mBaseView = inflater.inflate(R.layout.fragment_environment_check_base, container, false);

        //init views
        View mEnvView = initEnvViews(inflater, mRootContainerView, mBaseView, savedInstanceState);
        // A subclass that returns its own view skips getViewFromLayout, so no holder is created
        // here and none of the base wiring below applies to it.
        if(mEnvView == null) {
            mEnvView = getViewFromLayout(inflater, container);
        }

        if(mEnvView != null) {
            ((ViewGroup) mBaseView).addView(mEnvView);
        }

        // The env view is attached before the lookups, so findViewById on the base view also finds
        // the ids inside it. initBaseView must run first because initChoicesView uses the next
        // button it stores.
        initBaseView(mBaseView);
        if(mViewHolder instanceof SimpleViewHolder) {
            initSimpleView(mBaseView);
        }else if(mViewHolder instanceof ChoicesViewHolder) {
            initChoicesView(mBaseView);
        }

        return mBaseView;
    }

    /**
     * @param inflater to inflate
     * @param container view group
     * @param parent base view
     * @return env view
     */
    protected abstract View initEnvViews(LayoutInflater inflater, ViewGroup container, View parent, Bundle savedInstanceState);

    @Override
    protected void initActionBar(ViewGroup root) {
        super.initActionBar(root);

        //customize action bar
        if(root != null)
            root.setBackgroundResource(R.drawable.bg_separator_bottom);

        // A null title from the subclass becomes empty text.
        if(mActionBarTitleView != null)
            mActionBarTitleView.setText(getTitle() != null ? getTitle() : "");
    }

    //private region
    private void initBaseView(View parent) {
        if(mViewHolder == null)
            return;

        mViewHolder.skip = parent.findViewById(R.id.btn_skip);
        mViewHolder.ngTitle = parent.findViewById(R.id.ng_title);
        mViewHolder.ngCheck = parent.findViewById(R.id.ng_check);
        mViewHolder.next = parent.findViewById(R.id.btn_next);
        mViewHolder.resultLayout = parent.findViewById(R.id.result_layout);
        mViewHolder.successLayout = parent.findViewById(R.id.success_layout);
        mViewHolder.failLayout = parent.findViewById(R.id.fail_layout);

        //skip text
        String htmlSkip = "<u>" + mViewHolder.skip.getText() + "</u>";
        // Wraps the layout's existing skip label in an underline tag so it renders underlined.
        mViewHolder.skip.setText(Html.fromHtml(htmlSkip));

        mViewHolder.ngTitle.setText(getFailedTitle());

        //actions
        mViewHolder.skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons disable themselves before calling next to block a double tap.
                // Whatever handles next must enable the button again, as next does when no
                // DirectionInterface is set.
                v.setEnabled(false);
                next( v );
            }
        });

        mViewHolder.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                next( v );
            }
        });

        mViewHolder.ngCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFailedDetails();
            }
        });
    }

    /**
     * Opens the failure-detail screen in env_container with this step's title, failure title and
     * failure description, all resolved now while this fragment is attached. For the sound step it
     * pauses playback, and on close it restores the visibility hint so playback can resume.
     */
    public void openFailedDetails() {
        EnvCheckNgFragment nextFragment = new EnvCheckNgFragment();
        nextFragment.setActionBarTitle(getTitle());
        nextFragment.setTitle(getFailedTitle());
        nextFragment.setDescription(getFailedDescription());
        nextFragment.setCloseCallback(new CustomFragment.CloseCallback() {
            @Override
            public void onClose() {
                if(EnvironmentCheckBaseFragment.this instanceof EnvCheckSoundFragment)
                    ((EnvCheckSoundFragment) EnvironmentCheckBaseFragment.this).setUserVisibleHint(true);
            }
        });


        showFragment(nextFragment, null, false, true, R.id.env_container);

        if(EnvironmentCheckBaseFragment.this instanceof EnvCheckSoundFragment)
            ((EnvCheckSoundFragment) EnvironmentCheckBaseFragment.this).pauseMedia();
    }

    private void initSimpleView(View parent) {
        if(!isSimpleView())
            return;

        final SimpleViewHolder viewHolder = (SimpleViewHolder) mViewHolder;

        viewHolder.envIcon = parent.findViewById(R.id.env_check_icon);
        viewHolder.check = parent.findViewById(R.id.btn_check);
        viewHolder.loadingIcon = parent.findViewById(R.id.loading_icon);
        viewHolder.checkContainer = parent.findViewById(R.id.btn_check_container);
        viewHolder.mainLayout = parent.findViewById(R.id.main_layout);

        viewHolder.checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is shown and the button disabled before check runs, because a
                // synchronous check calls finishChecking straight away and hides the icon again.
                isShowLoading(true);

                //disable to prevent double click
                v.setEnabled(false);
                viewHolder.check.setText(R.string.common_checking_text);

                if( mSimpleEnvViewInterface != null)
                    mSimpleEnvViewInterface.check();
            }
        });

        //init view
        if(mSimpleEnvViewInterface != null && mSimpleEnvViewInterface.getIconImageRes() != 0)
            viewHolder.envIcon.setImageResource(mSimpleEnvViewInterface.getIconImageRes());
    }

    private void initChoicesView(View parent) {

        if(!isChoicesView())
            return;

        final ChoicesViewHolder viewHolder = (ChoicesViewHolder) mViewHolder;

        viewHolder.envFrame = parent.findViewById(R.id.env_check_frame);
        viewHolder.envDetail = parent.findViewById(R.id.env_detail);
        viewHolder.envChoicesRadioGroup = parent.findViewById(R.id.env_choices_radio_group);
        viewHolder.skipBlack = parent.findViewById(R.id.btn_skip_black);

        // Next stays disabled until the user picks an answer.
        viewHolder.next.setEnabled(false);

        //actions
        viewHolder.envChoicesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the yes button counts as success. Any other checked id, including -1 from
                // clearCheck, is reported as a failure and still enables next.
                boolean isSuccess = checkedId == R.id.env_choices_radio_yes;
                finishChecking(isSuccess);
                viewHolder.next.setEnabled(true);
            }
        });

        viewHolder.skipBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                next( v );
            }
        });

        if(mChoicesEnvViewInterface != null) {
            viewHolder.skipBlack.setText(mChoicesEnvViewInterface.getSkipBlackLabel());
            viewHolder.skipBlack.setVisibility(mChoicesEnvViewInterface.isShowSkipBlack() ? View.VISIBLE : View.GONE);
            viewHolder.skip.setVisibility(mChoicesEnvViewInterface.isShowSkip() ? View.VISIBLE : View.GONE);

            // setFrame may add its own view to the frame, as the sound step does with its video.
            // Without a choices interface, the skip buttons keep their layout visibility and the
            // frame stays empty.
            mChoicesEnvViewInterface.setFrame(viewHolder.envFrame);
            viewHolder.envDetail.setText(mChoicesEnvViewInterface.getDetail());
        }
    }
    
    public void setSimpleEnvViewInterface(SimpleEnvViewInterface mSimpleEnvViewInterface){
        this.mSimpleEnvViewInterface = mSimpleEnvViewInterface;
    }

    public void setDirectionInterface(DirectionInterface directionInterface){
        this.mDirectionInterface = directionInterface;
    }

    public void setChoicesEnvViewInterface(ChoicesEnvViewInterface choicesEnvViewInterface){
        mChoicesEnvViewInterface = choicesEnvViewInterface;
    }

    //public
    public void finishChecking(boolean isSuccess){
        // Called by subclasses when a check ends, and for the choices layout on every radio
        // change, so a changed answer flips the panels again. The simple layout hides its main
        // layout entirely, while the choices layout keeps the question visible beside the result.
        isShowLoading(false);

        if(isSimpleView()) {
            SimpleViewHolder viewHolder = (SimpleViewHolder) mViewHolder;

            viewHolder.mainLayout.setVisibility(View.GONE);
            viewHolder.resultLayout.setVisibility(View.VISIBLE);
            viewHolder.successLayout.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
            viewHolder.failLayout.setVisibility(isSuccess ? View.GONE : View.VISIBLE);
        }else if(isChoicesView()) {
            ChoicesViewHolder viewHolder = (ChoicesViewHolder) mViewHolder;
            viewHolder.resultLayout.setVisibility(View.VISIBLE);
            viewHolder.successLayout.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
            viewHolder.failLayout.setVisibility(isSuccess ? View.GONE : View.VISIBLE);
        }

        // The panels are updated before the hooks run, so any override sees the result already
        // shown.
        if(isSuccess)
            processSuccess();
        else
            processFailed();
    }

    //private

    private void isShowLoading(boolean isShow) {
        // Only the simple layout has a loading icon. Hiding uses INVISIBLE, so the icon keeps its
        // space.
        if(!isSimpleView())
            return;

        ((SimpleViewHolder)mViewHolder).loadingIcon.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    private View getViewFromLayout(LayoutInflater inflater, ViewGroup container) {
        // Without setLayout this returns null and leaves the holder untouched, so the base view
        // gets no env view.
        if(mLayout == null)
            return null;

        View view = null;
        if(mLayout.equals(LAYOUT_SIMPLE)) {
            mViewHolder = new SimpleViewHolder();
            view = inflater.inflate(R.layout.view_environment_check_simple, container, false);
        }else if (mLayout.equals(LAYOUT_CHOICES)) {
            mViewHolder = new ChoicesViewHolder();
            view = inflater.inflate(R.layout.view_environment_check_choices, container, false);
        }

        return view;
    }

    public void setLayout(String layout) {
        mLayout = layout;
    }

    private boolean isSimpleView() {
        return mViewHolder != null && mViewHolder instanceof SimpleViewHolder;
    }

    private boolean isChoicesView() {
        return mViewHolder != null && mViewHolder instanceof ChoicesViewHolder;
    }

    //Public callbacks
    public void next(View btn) {
        // Without a DirectionInterface nothing navigates, so the tapped button is enabled again to
        // keep it usable.
        if(mDirectionInterface == null) {
            if(btn != null){
                btn.setEnabled(true);
            }
            return;
        }

        mDirectionInterface.goNext();
    }

    public void setIsAccessedFromTeacherDetails(boolean isByTeacherDetails) {
        this.mIsAccessedByTeacherDetails = isByTeacherDetails;
    }

    public boolean getIsAcessedFromTeahcerDetails() {
        return mIsAccessedByTeacherDetails;
    }

    /**
     * Empty hooks that finishChecking runs after the result panels are set; subclasses may
     * override them.
     */
    public void processFailed() {
        
    }

    public void processSuccess() {

    }

    //inner interface
    public interface SimpleEnvViewInterface{
        /**
         * Must end by calling finishChecking; until then the loading icon stays visible and no
         * result panel appears.
         */
        void check();
        /**
         * Returning 0 keeps the image the layout already has.
         */
        int getIconImageRes();
    }

    public interface DirectionInterface{
        /**
         * Called by next to move to the following step, after the tapped button has been disabled.
         */
        void goNext();
    }

    public interface ChoicesEnvViewInterface{
        /**
         * Receives the choices frame during view setup, before getDetail is read.
         */
        void setFrame(ViewGroup parentView);
        String getDetail();
        String getSkipBlackLabel();
        boolean isShowSkip();
        boolean isShowSkipBlack();
    }

    //Holders
    private static class BaseViewHolder{
        /**
         * Views shared by both layouts, filled by initBaseView from the combined base and env
         * view.
         */
        TextView skip;
        TextView ngTitle;
        TextView ngCheck;
        Button next;
        LinearLayout successLayout;
        LinearLayout failLayout;
        LinearLayout resultLayout;
    }

    private static class SimpleViewHolder extends BaseViewHolder{
        /**
         * Set only for the simple layout. isShowLoading toggles loadingIcon, and mainLayout is
         * hidden once a result arrives.
         */
        ImageView envIcon;
        Button check;
        LinearLayout checkContainer;
        View loadingIcon;
        LinearLayout mainLayout;
    }

    private static class ChoicesViewHolder extends BaseViewHolder{
        /**
         * Set only for the choices layout; envFrame is handed to setFrame.
         */
        FrameLayout envFrame;
        TextView envDetail;
        RadioGroup envChoicesRadioGroup;
        Button skipBlack;
    }

}
