/*
 * Runs a search screen that opens with a circular reveal from the top-right corner of its content
 * view and closes by playing that reveal backwards before finishing. Typing three or more
 * characters starts a background query whose results come from ModelDelegate; they reach the list
 * only if the field still holds that query. Shorter text, or the delete action, shows an empty
 * list. The back key, the toolbar arrow and a SEARCH_CLOSE_RECEIVER broadcast all close the screen
 * through reverseAnim. The receiver is registered on the first start and unregistered in
 * onDestroy.
 */
package ru.alrelia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.adapter.SearchAdapter;
import ru.alrelia.data.GenericStream;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.ServInt;

public class SearchActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener{
    /**
     * Action string SearchCloseReceiver listens for; any broadcast carrying it closes the screen
     * the same way the back key does.
     */
    public static final String SEARCH_CLOSE_RECEIVER = "ru.alrelia.search_close_receiver";

    @Bind(R.id.content)
    RelativeLayout mContentView;

    @Bind(R.id.search_toolbar)
    Toolbar mToolbar;

    @Bind(R.id.search_edit)
    EditText mSearchEdit;

    @Bind(R.id.search_list)
    ListView mSearchList;

    private SearchAdapter mSearchAdapter;
    private SearchCloseReceiver mSearchCloseReceiver;
    /**
     * Holds the opening reveal, and then its reverse while closing. It is null before the first
     * layout and again after the close finishes, and reverseAnim treats null as "ignore the call".
     */
    private SupportAnimator mAnimator;

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Reads the whole field rather than s. Text such as "abc" starts a new SearchQueryAsync on
        // every edit, and older tasks discard their results once the text has moved on. Text such
        // as "ab" gets a fresh, empty adapter at once.
        @Override
        public void afterTextChanged(Editable s) {
            String query = mSearchEdit.getText().toString();
            if (query.length() >= 3) {
                new SearchQueryAsync().execute(query);
            } else {
                mSearchAdapter = new SearchAdapter(SearchActivity.this, new ArrayList<GenericStream>());
                mSearchList.setAdapter(mSearchAdapter);
                mSearchAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        // Binding must follow setContentView so the ids exist, and must precede initUI, which uses
        // the bound views.
        ButterKnife.bind(this);

        initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground; registerReceivers keeps this down to a
        // single registration.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete:
                mSearchAdapter = new SearchAdapter(SearchActivity.this, new ArrayList<GenericStream>());
                mSearchList.setAdapter(mSearchAdapter);
                mSearchAdapter.notifyDataSetChanged();
                // Clearing the text also fires afterTextChanged with length 0, which installs
                // another empty adapter. Any task still running finds that its query no longer
                // matches "" and shows nothing.
                mSearchEdit.setText("");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity only finishes when the reverse reveal ends. While
        // no reveal exists, or one is still running, back does nothing.
        reverseAnim();
    }

    private void initUI() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.mipmap.arrow_back);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reverseAnim();
            }
        });

        // Waits for the content view's first layout so that getHitRect returns its real size
        // before the reveal is built.
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        mSearchEdit.addTextChangedListener(mTextWatcher);
    }

    protected void reverseAnim() {
        // With no reveal yet, or with the opening or closing one still running, the call is
        // ignored, so repeated back presses cannot start a second reverse.
        if (mAnimator != null && !mAnimator.isRunning()) {
            // The reversed animator shrinks the circle from full radius back to 0; storing it in
            // the field makes later guard checks see this run.
            mAnimator = mAnimator.reverse();
            mAnimator.addListener(new SupportAnimator.AnimatorListener() {

                @Override
                public void onAnimationStart() {

                }

                @Override
                public void onAnimationEnd() {
                    // Clearing the field makes any further close requests no-ops. Hiding the
                    // content keeps it from reappearing before finish takes effect.
                    mAnimator = null;
                    mContentView.setVisibility(View.GONE);
                    finish();
                }

                @Override
                public void onAnimationCancel() {

                }

                @Override
                public void onAnimationRepeat() {

                }

            });
            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimator.setDuration(700);
            mAnimator.start();

            // The keyboard is hidden through the focused view's window token; if no view has
            // focus, this step is skipped.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    protected View getRootView() {
        return mContentView;
    }

    protected ViewTreeObserver getViewTreeObserver() {
        return getRootView().getViewTreeObserver();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    protected void startRevealTransition() {
        Rect rect = new Rect();
        // getHitRect gives the bounds in the parent's coordinates, so (right, top) is the
        // top-right corner of the content view.
        getRootView().getHitRect(rect);

        // The radius grows from 0 to the view's diagonal, which covers everything from a corner.
        // For example, a 1080×1920 view gets sqrt(1920² + 1080²) ≈ 2203.
        mAnimator = ViewAnimationUtils.createCircularReveal(
                getRootView(),
                rect.right,
                rect.top,
                0.0f,
                hypo(
                        rect.height() * 1.0f,
                        rect.width() * 1.0f
                )
        );

        mAnimator.setDuration(700);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.start();
    }

    private static float hypo(float a, float b) {
        // Squares and sums in double, then casts the square root to float; for example, (3, 4)
        // gives 5.
        return (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    @Override
    public void onGlobalLayout() {
        // The listener fires on every layout pass, so it is removed first; otherwise each later
        // relayout would restart the reveal.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        startRevealTransition();
    }

    private void registerReceivers() {
        // onStart runs again after the activity returns to the foreground; register only once
        if (mSearchCloseReceiver != null) {
            return;
        }

        // Matches intents whose action is SEARCH_CLOSE_RECEIVER; registration happens in
        // registerReceivers.
        IntentFilter filter = new IntentFilter(SEARCH_CLOSE_RECEIVER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        mSearchCloseReceiver = new SearchCloseReceiver();
        registerReceiver(mSearchCloseReceiver, filter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(mSearchCloseReceiver);
    }

    private class SearchCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so it can drive the animation and finish the activity
            // directly.
            reverseAnim();
        }
    }

    /**
     * The result is read from ModelDelegate in onPostExecute rather than passed through the task.
     * A failed request is printed and leaves no results, and onPostExecute still runs.
     */
    private class SearchQueryAsync extends AsyncTask<String, Void, Void> {
        private String mQuery;

        @Override
        protected Void doInBackground(String... params) {
            String query = params[0];
            // Only the first parameter is used; it is kept so onPostExecute can compare it with
            // the field's current text.
            mQuery = query;

            try {
                ServInt.searchQuery(query);
            }catch (Exception e) {
                e.printStackTrace();
                // Storing an empty list on failure makes onPostExecute show an empty list instead
                // of whatever ModelDelegate held before.
                ModelDelegate.setSearchPerformers(new ArrayList<GenericStream>());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A task whose query the field no longer holds (shortened, cleared or typed on) shows nothing.
            if (!mQuery.equals(mSearchEdit.getText().toString())) {
                return;
            }

            // Results are read from shared ModelDelegate state, not from this task, so they are
            // whatever the latest stored search left there.
            ArrayList<GenericStream> array = ModelDelegate.getSearchPerformers();

            // An empty result clears the list; a null one (no search answered yet) leaves it.
            if(array != null) {
                mSearchAdapter = new SearchAdapter(SearchActivity.this, array);
                mSearchList.setAdapter(mSearchAdapter);
                mSearchAdapter.notifyDataSetChanged();
            }
        }
    }
}
