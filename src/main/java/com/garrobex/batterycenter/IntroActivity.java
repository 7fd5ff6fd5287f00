/*
 * Shows the intro pages, taken from a typed resource array, in a ViewPager with one tappable dot
 * indicator per page. The back and forward buttons step through the pages. Skip and got-it both
 * record that the intro is finished, start MainActivity and close this screen. For right-to-left
 * layouts the page list is reversed and the pager starts at the last index, so the first page
 * still appears first. The button roles are also swapped, so back moves to a higher index. Scroll
 * callbacks continuously reposition and fade the buttons, and page selection refreshes the
 * indicators.
 */
package com.garrobex.batterycenter;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The intro screen
 */
public class IntroActivity extends AppCompatActivity {

    private View mActivityIntro;

    private ViewPager mViewPager;

    private ViewGroup mIndicators;

    /**
     * Skip and got-it share one listener; updateButtons decides which one shows at each end of the
     * pager.
     */
    private View mSkipButton;

    private View mGotItButton;

    private View mBackButton;

    private View mForwardButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        mActivityIntro = findViewById(R.id.intro_activity);

        // For right-to-left layouts the pages are added in reverse order
        final boolean isRtl = Utils.isRtl();

        // Holds layout resource ids in pager index order.
        final List<Integer> pages = new ArrayList<Integer>();
        final TypedArray pagesArray = this.getResources().obtainTypedArray(
                R.array.intro_pages_array);
        if (null != pagesArray) {
            int count = pagesArray.length();
            // For example, pages A, B, C become C, B, A at indexes 0, 1, 2, so A sits at the last
            // index.
            if (isRtl) {
                for (int i = count - 1; i >= 0; i--) {
                    // getResourceId yields 0 for an entry that is not a resource reference.
                    pages.add(pagesArray.getResourceId(i, 0));
                }
            } else {
                for (int i = 0; i < count; i++) {
                    pages.add(pagesArray.getResourceId(i, 0));
                }
            }
            // The TypedArray must be recycled once its ids have been copied out.
            pagesArray.recycle();
        }

        mViewPager = (ViewPager) findViewById(R.id.intro_pager);
        mViewPager.setAdapter(new IntroPagerAdapter(pages));

        if (isRtl) {
            // Opens on the last index, which holds the first logical page in right-to-left
            // layouts.
            mViewPager.setCurrentItem(mViewPager.getAdapter().getCount() - 1);
        }

        // Initializes the page indicators at the bottom of the page
        mIndicators = (ViewGroup) findViewById(R.id.intro_indicators);
        final View.OnClickListener indicatorListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Works because indicators are added one per page in index order, so a child's
                // position equals its page index.
                mViewPager.setCurrentItem(mIndicators.indexOfChild(v));
            }
        };

        final int count = mViewPager.getAdapter().getCount();
        // A single page gets no indicators at all.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                final View indicator = getLayoutInflater().inflate(
                        R.layout.intro_page_indicator, null);
                indicator.setOnClickListener(indicatorListener);
                mIndicators.addView(indicator);
            }
        }

        final View.OnClickListener finishedClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // We're done with the intro, record done-ness of intro
                LaunchActivity.setIntroActivityFinished(IntroActivity.this);
                startActivity(new Intent(IntroActivity.this,
                        MainActivity.class));
                finish();
            }
        };

        mSkipButton = findViewById(R.id.intro_skip);
        mSkipButton.setOnClickListener(finishedClickListener);
        mGotItButton = findViewById(R.id.intro_got_it);
        mGotItButton.setOnClickListener(finishedClickListener);

        mBackButton = findViewById(R.id.intro_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // In right-to-left layouts, earlier pages sit at higher indexes, so back calls
                // nextItem.
                if (isRtl) {
                    nextItem();
                } else {
                    previousItem();
                }
            }
        });

        mForwardButton = findViewById(R.id.intro_forward);
        mForwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (isRtl) {
                    previousItem();
                } else {
                    nextItem();
                }
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(final int position,
                    final float positionOffset, final int positionOffsetPixels) {
                // Combines the page index and fraction, for example page 1 scrolled a quarter of
                // the way gives 1.25.
                final float absolutePosition = position + positionOffset;
                updateButtons(absolutePosition, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }

            @Override
            public void onPageSelected(final int position) {
                updateIndicators();
            }
        });

        updateIndicators();
    }

    /**
     * Update the position, visibility and opacity of the top buttons
     */
    private void updateButtons(final float absolutePosition, final int offsetPixels) {
        final boolean isRtl = Utils.isRtl();
        final int count = mViewPager.getAdapter().getCount();

        final View firstButton = (isRtl) ? mGotItButton : mSkipButton;
        // The first button is shown only between index 0 and 1. It is shifted left by the scroll
        // offset so it slides away with the first page. With one page it stays hidden.
        if (count > 1 && absolutePosition < 1) {
            if (absolutePosition > 0) {
                firstButton.setTranslationX(-offsetPixels);
            } else {
                firstButton.setTranslationX(0);
            }
            firstButton.setVisibility(View.VISIBLE);
        } else {
            firstButton.setVisibility(View.INVISIBLE);
        }

        final View lastButton = (isRtl) ? mSkipButton : mGotItButton;
        // For example, with 3 pages, a position of 1.5 shows the last button. It is translated by
        // the pager width minus the offset, so it slides in with the last page and rests at 0.
        if (absolutePosition > (count - 2)) {
            if (absolutePosition < (count - 1)) {
                lastButton.setTranslationX(mViewPager.getWidth() - offsetPixels);
            } else {
                lastButton.setTranslationX(0);
            }
            lastButton.setVisibility(View.VISIBLE);
        } else {
            lastButton.setVisibility(View.INVISIBLE);
        }

        final View backButton = (isRtl) ? mForwardButton : mBackButton;
        // The back button fades in across the first transition: with a width of 1000 and an offset
        // of 250, alpha is 0.25. Past index 1 it is fully opaque.
        if (count > 1 && absolutePosition > 0) {
            if (absolutePosition < 1) {
                backButton.setAlpha(((float) offsetPixels)
                        / mViewPager.getWidth());
            } else {
                backButton.setAlpha(1);
            }
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        final View forwardButton = (isRtl) ? mBackButton : mForwardButton;
        // The forward button fades out across the last transition, using alpha (width minus
        // offset) divided by width. It is hidden on the last page.
        if (count > 1 && absolutePosition < (count - 1)) {
            if (absolutePosition > (count - 2)) {
                forwardButton.setAlpha(((float) mViewPager.getWidth()
                        - offsetPixels)
                        / mViewPager.getWidth());
            } else {
                forwardButton.setAlpha(1);
            }
            forwardButton.setVisibility(View.VISIBLE);
        } else {
            forwardButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Highlight the page indicator of the current page
     */
    private void updateIndicators() {
        final int count = mIndicators.getChildCount();
        // min keeps the highlight within the indicators that exist. With no indicators the count
        // is 0, so the loop does nothing.
        final int position = Math.min(mViewPager.getCurrentItem(), count - 1);

        for (int i = 0; i < count; i++) {
            final View indicator = mIndicators.getChildAt(i);
            if (i == position) {
                indicator.setAlpha(1f);
            } else {
                indicator.setAlpha(0.2f);
            }
        }
    }

    /**
     * Pages are inflated on demand, and the inflated view itself is the key object the pager
     * tracks.
     */
    private class IntroPagerAdapter extends PagerAdapter {

        private List<Integer> mPages;

        public IntroPagerAdapter(final List<Integer> pages) {
            mPages = pages;
        }

        @Override
        public Object instantiateItem(final ViewGroup container,
                final int position) {
            // Positions index the possibly reversed list, so they already follow the layout
            // direction.
            final int page = mPages.get(position);
            final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(
                    page, container, false);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position,
                final Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Identity comparison works because instantiateItem returns the page view itself.
            return view == object;
        }
    }

    /**
     * ViewPager clamps an index outside the page range, so stepping back from page 0 stays on page
     * 0.
     */
    private void previousItem() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    private void nextItem() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

}
