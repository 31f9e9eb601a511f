/*
 * Shows an onboarding pager whose title, description and cross-fading background follow the
 * selected page. It moves on to EnterActivity when the user taps skip or reaches the adapter's
 * last page. onCreate marks the welcome as shown in ModelDelegate and through SettingsHelper
 * before building the screen. initLayers has to run before initUI, because the page transformer
 * reads mLayeredBackground. Text is looked up by pager position in mPages, while each page's
 * background layer comes from its view's tag.
 */
package ru.alrelia.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.adapter.WelcomeAdapter;
import ru.alrelia.custom.indicator.CircleIndicator;
import ru.alrelia.model.WelcomePage;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.SettingsHelper;

public class WelcomeActivity extends BaseActivity {
    @Bind(R.id.viewpager)
    ViewPager mViewPager;

    @Bind(R.id.indicator)
    CircleIndicator mIndicator;

    @Bind(R.id.title)
    TextView mTitle;

    @Bind(R.id.description)
    TextView mDescription;

    @Bind(R.id.image)
    ImageView mBackground;

    private WelcomeAdapter mAdapter;
    private List<WelcomePage> mPages;
    private LayerDrawable mLayeredBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        ButterKnife.bind(this);
        ModelDelegate.setWelcomeShown(true);
        SettingsHelper.saveWelcomeShown(this);
        initLayers();
        initUI();
    }

    @OnClick(R.id.skip)
    public void skipClick() {
        startActivity(new Intent(this, EnterActivity.class));
        // The fade animations replace the default transition. finish removes this screen from the
        // back stack, so going back from EnterActivity does not return here.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    private void initUI() {
        mPages = getWelcomeList();
        mAdapter = new WelcomeAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // With a count of 6, positions 0–4 update the text from mPages at the same index,
                // and position 5 opens EnterActivity.
                if (position < mAdapter.getCount() - 1) {
                    mTitle.setText(mPages.get(position).getTitle());
                    mDescription.setText(mPages.get(position).getDescription());
                } else {
                    startActivity(new Intent(WelcomeActivity.this, EnterActivity.class));
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Each page view must carry an Integer tag giving the index of its layer; a null
                // tag fails on unboxing.
                int tag = (Integer) page.getTag();
                Drawable currentItem = mLayeredBackground.getDrawable(tag);

                // Off-screen pages are fully transparent and a centred page is opaque; in between,
                // alpha falls linearly. For example, position -0.25 gives 255 - 63.75, truncated
                // to 191. The incoming page's layer fades in as the outgoing one fades out.
                if (position <= -1.0F || position >= 1.0F) {
                    currentItem.setAlpha(0);
                } else if (position == 0.0F) {
                    currentItem.setAlpha(255);
                } else {
                    int alpha = (int) (255 - Math.abs(position * 255));
                    currentItem.setAlpha(alpha);
                }
            }
        });

        mIndicator.setViewPager(mViewPager);

        // ViewPager does not call onPageSelected for the initial page, so page 0's text is set
        // here.
        mTitle.setText(mPages.get(0).getTitle());
        mDescription.setText(mPages.get(0).getDescription());
        mBackground.setImageDrawable(mLayeredBackground);
    }

    private List<WelcomePage> getWelcomeList() {
        List<WelcomePage> list = new ArrayList<>();
        list.add(new WelcomePage(R.mipmap.welcome_1, getString(R.string.welcome_title_1), getString(R.string.welcome_description_1)));
        list.add(new WelcomePage(R.mipmap.welcome_2, getString(R.string.welcome_title_2), getString(R.string.welcome_description_2)));
        list.add(new WelcomePage(R.mipmap.welcome_3, getString(R.string.welcome_title_3), getString(R.string.welcome_description_3)));
        list.add(new WelcomePage(R.mipmap.welcome_4, getString(R.string.welcome_title_4), getString(R.string.welcome_description_4)));
        list.add(new WelcomePage(R.mipmap.welcome_5, getString(R.string.welcome_title_5), getString(R.string.welcome_description_5)));
        // The sixth entry has no image or text; it only fills the index of the exit page.
        list.add(new WelcomePage(0, "", ""));

        return list;
    }

    private void initLayers() {
        Drawable layer1 = getResources().getDrawable(R.mipmap.welcome_1);
        Drawable layer2 = getResources().getDrawable(R.mipmap.welcome_2);
        Drawable layer3 = getResources().getDrawable(R.mipmap.welcome_3);
        Drawable layer4 = getResources().getDrawable(R.mipmap.welcome_4);
        Drawable layer5 = getResources().getDrawable(R.mipmap.welcome_5);
        Drawable layer6 = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        // LayerDrawable draws index 0 first, so welcome_1 at index 5 sits on top. The order is
        // reversed, so welcome_k lands at index 6 - k, with the transparent colour at the bottom.
        Drawable[] layers = {layer6, layer5, layer4, layer3, layer2, layer1};

        mLayeredBackground = new LayerDrawable(layers);

        mLayeredBackground.getDrawable(0).setAlpha(0);
        mLayeredBackground.getDrawable(1).setAlpha(0);
        mLayeredBackground.getDrawable(2).setAlpha(0);
        mLayeredBackground.getDrawable(3).setAlpha(0);
        mLayeredBackground.getDrawable(4).setAlpha(0);
        // Only the top layer starts opaque, so the first page shows welcome_1 before any
        // scrolling.
        mLayeredBackground.getDrawable(5).setAlpha(255);
    }
}
