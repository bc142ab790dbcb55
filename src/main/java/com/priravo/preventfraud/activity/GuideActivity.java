/*
 * Shows a two-page intro in a ViewPager, with a row of dot indicators and a separate selected dot
 * that slides over them. initPages builds the page images and the adapter, and addIndicators adds
 * one dot per page. initListeners moves the selected dot as the pages scroll and shows the start
 * button only on the last page. The distance between dots, indicatorStep, is measured after the
 * first layout. Until that measurement it is 0, so scrolling before then leaves the selected dot
 * at the left.
 */
package com.priravo.preventfraud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priravo.preventfraud.R;

/**
 * 引导页面
 */
public class GuideActivity extends BaseActivity {
    private ViewPager viewPager;
    private LinearLayout indicatorContainer;
    private Button startButton;

    //当前选中的指示器
    private ImageView selectedIndicator;
    //选中的指示器移动的距离
    private int indicatorStep;

    /**
     * A fixed set of page views; the adapter adds and removes these same instances instead of
     * creating new ones.
     */
    private View[] pageViews = new View[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guid);
        initViews();
        initListeners();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.guid_viewpager);
        startButton = (Button) findViewById(R.id.guid_btn_start);
        indicatorContainer = (LinearLayout) findViewById(R.id.guid_indicator_container);
        selectedIndicator = (ImageView) findViewById(R.id.guid_iv_selected_indicator);
        initPages();
        addIndicators();
    }

    private void initPages() {
        ImageView imageView1 = new ImageView(this);
        imageView1.setBackgroundResource(R.drawable.guide_page_1);
        pageViews[0] = imageView1;
        ImageView imageView2 = new ImageView(this);
        imageView2.setBackgroundResource(R.drawable.guide_page_2);
        pageViews[1] = imageView2;
        viewPager.setAdapter(new GuidePagerAdapter());
    }

    private void addIndicators() {
        // The dot size is 10dp converted to pixels. At density 2 this is 20px, and each dot after
        // the first also gets a 20px left margin.
        int normalIndicatorSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        for (int i = 0; i < pageViews.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.guide_point_normal);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(normalIndicatorSize, normalIndicatorSize);
            if (i != 0) {
                layoutParams.leftMargin = normalIndicatorSize;
            }
            indicatorContainer.addView(imageView, layoutParams);
        }
    }

    private void initListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The selected dot's left margin follows the scroll. With a 40px step, being halfway
            // from page 0 to page 1 (offset 0.5) gives a margin of 40*0 + 40*0.5 = 20.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedIndicator.getLayoutParams();
                params.leftMargin = (int) (indicatorStep * position + indicatorStep * positionOffset);
                selectedIndicator.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int position) {
                // The start button is visible only on the last page, index 1 with two pages, and
                // hidden on the others.
                if (position == viewPager.getAdapter().getCount() - 1) {
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Child positions are known only after layout, so the step is taken from the first global
        // layout as the gap between the left edges of the first two dots. This needs at least two
        // dots. The listener then removes itself so the step is measured only once.
        selectedIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (indicatorStep == 0) {
                    indicatorStep = indicatorContainer.getChildAt(1).getLeft() - indicatorContainer.getChildAt(0).getLeft();
                }
                selectedIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide is finished after MainActivity is started, so going back does not
                // return to it.
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private class GuidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews != null ? pageViews.length : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pageViews[position];
            container.addView(pageViews[position]);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
