/*
 * Shows a news feed as a pull-to-refresh, load-more RecyclerView whose optional header is an
 * auto-scrolling image banner. onCreateView requests the banner first. BannerCallback builds one
 * ImageView per item and then requests the first list page, and setupBanner builds the header only
 * when at least one banner item was parsed. NewsListCallback creates the adapter on the first list
 * response and afterwards replaces or appends rows in newsList. pageNumber is shared by both swipe
 * listeners and the list callback, and userTouching is shared by the banner's touch listener and
 * AutoScrollHandler.
 */
package com.priravo.preventfraud.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.NewsPageActivity;
import com.priravo.preventfraud.adapter.HeaderFooterAdapter;
import com.priravo.preventfraud.adapter.NewsAdapter;
import com.priravo.preventfraud.api.RequestHelper;
import com.priravo.preventfraud.api.ServerApi;
import com.priravo.preventfraud.model.NewsInfo;
import com.priravo.preventfraud.view.MyLineDivider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class NewsFragment extends BackHandledFragment {

    private RecyclerView recyclerView;
    private SwipeToLoadLayout refreshLayout;

    private NewsAdapter newsAdapter;
    private NewsListCallback newsListCallback; // 获取新闻的请求

    /**
     * Rows shown by the list. The adapter is built from this list, and each later response changes
     * it in place.
     */
    private ArrayList<NewsInfo> newsList = new ArrayList<>();
    /**
     * Page to request next, where 1 is the first page. Refresh resets it, load-more raises it, and
     * a failed later page lowers it again.
     */
    private int pageNumber = 1;

    private View headerView;
    private ViewPager bannerPager;
    /**
     * Pixel distance between neighbouring dots. It stays 0 until the dots are laid out and
     * measured, and it stays 0 with a single banner item.
     */
    private int indicatorSpacing = 0; // 轮播条点点之间的间距
    /**
     * May hold more views than there are banner items, because small sets are padded with copies;
     * each ImageView's tag carries its NewsInfo.
     */
    private List<ImageView> bannerViews = new ArrayList<>(); // 存放轮播图视图
    /**
     * Real number of banner items before padding, used for the dots and the selected-dot position.
     */
    private int bannerCount = 0;
    /**
     * Set by the banner's touch listener and read by AutoScrollHandler, which skips an automatic
     * advance while a finger is down.
     */
    private boolean userTouching = false; // 用户是否正在触摸


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        view.setClickable(true);
        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
        refreshLayout = (SwipeToLoadLayout) view.findViewById(R.id.news_swipeLayout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // 添加分割线
        recyclerView.addItemDecoration(new MyLineDivider(2, Color.parseColor("#EAEAEA")));
        // 初始化下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts again from the first page, and its response replaces the list
                // instead of appending to it.
                pageNumber = 1;
                requestNews();
            }

        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Raised before the request; NewsListCallback lowers it again if that page fails.
                pageNumber++;
                requestNews();
            }
        });

        // One instance serves every list request, from first load, refresh and load-more alike.
        newsListCallback = new NewsListCallback();

        // 先加载轮播图
        ServerApi.listNews("1", "1", "5", new BannerCallback());

        return view;
    }

    /**
     * 请求新闻列表
     */
    private void requestNews() {
        // pageNumber is the only argument that changes between calls.
        ServerApi.listNews("2", String.valueOf(pageNumber), "20", newsListCallback);
    }

    /**
     * 设置轮播图，并开启了自动播放轮播图的 AutoScrollHandler
     */
    private void setupBanner() {
        // With no parsed banner items no header is built, and the list is shown without one.
        if (bannerCount == 0) {
            return;
        }

        // The first message is posted at the end of setup, so the first automatic advance comes 5
        // seconds later.
        AutoScrollHandler handler = new AutoScrollHandler(NewsFragment.this);

        headerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_news_header, null);
        final TextView pageDescription = (TextView) headerView.findViewById(R.id.newsHeader_pageDescription);
        final LinearLayout indicatorContainer = (LinearLayout) headerView.findViewById(R.id.newsHeader_indicator_container);

        final View indicator = headerView.findViewById(R.id.newsHeader_selected_indicator);
        // 设置默认显示第一个轮播图
        bannerPager = (ViewPager) headerView.findViewById(R.id.newsHeader_viewPager);
        // bannerViews is non-empty here because bannerCount is above 0.
        pageDescription.setText(((NewsInfo) bannerViews.get(0).getTag()).getTitle());
        indicator.setVisibility(View.VISIBLE);
        int dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // One dot per real item, 8dp square, and each dot after the first gets a left margin of
        // one dot width.
        for (int i = 0; i < bannerCount; i++) {
            View view = new View(getContext());
            view.setBackgroundResource(R.drawable.guide_point_normal);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            if (i != 0)
                lp.leftMargin = dotSize;
            indicatorContainer.addView(view, lp);
        }
        bannerPager.setAdapter(new BannerPagerAdapter());
        // Worked example: with 4 views, 10000 / 12 = 833 and 4 * 833 = 3332. That start is a
        // multiple of the view count, so it shows the first item about a third of the way in, with
        // room to swipe both ways.
        int item = bannerViews.size() * (10000 / (bannerViews.size() * 3)); // 10000 是BannerPagerAdapter中返回的大小,这样处理是为了让左右滑动尽量久点才到尽头,这样用户有种能一直左右滑动的感觉
        bannerPager.setCurrentItem(item);

        // 根据 ViewPager 的滑动事件设置选中点的移动距离
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position % bannerCount != bannerCount - 1) { // 最后一页滑回第一页时不移动选中点
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
                    // Worked example: spacing 48, bannerCount 3, position 4 and offset 0.5 give 48
                    // * 1 + 24 = 72, halfway from dot 1 to dot 2.
                    lp.leftMargin = (int) (indicatorSpacing * (position % bannerCount) + indicatorSpacing * positionOffset);
                    indicator.setLayoutParams(lp);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The padded size still picks the right title because copies repeat the items in
                // order. For 2 items padded to [A, B, A, B], position 5 gives index 1, which is B,
                // the same as 5 % 2.
                int location = position % bannerViews.size();
                pageDescription.setText(((NewsInfo) bannerViews.get(location).getTag()).getTitle());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 根据所有的圆点的ViewTreeObserver对圆点的移动距离进行动态设定
        indicatorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (indicatorSpacing == 0 && bannerCount > 1) {
                    // The spacing is measured once from the first two dots' left edges. That
                    // equals one dot width plus the margin. A single dot never moves.
                    indicatorSpacing = indicatorContainer.getChildAt(1).getLeft() - indicatorContainer.getChildAt(0).getLeft();
                }
                // Removed after the first layout pass, so the spacing is measured at most once.
                indicatorContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // ViewPager 轮播图滑动时
        bannerPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        userTouching = true;
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        userTouching = false;
                        break;
                }
                // Returning false leaves the event to the ViewPager, so swiping still works; only
                // the flag is recorded.
                return false;
            }
        });

        // banner自动滚动
        handler.sendEmptyMessageDelayed(0, 5000);

    }

    /**
     * 打开新闻详情页面
     */
    private void openNewsPage(NewsInfo newsInfo) {
        Intent intent = new Intent(getContext(), NewsPageActivity.class);
        intent.putExtra("NewsInfo", newsInfo);
        startActivity(intent);
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * 获取新闻的请求的回调
     */
    private class NewsListCallback implements RequestHelper.RequestCallback {

        @Override
        public void onError(String error) {
            LogUtil.i("新闻加载失败:" + error);
            Toast.makeText(getContext(), "新闻加载失败", Toast.LENGTH_SHORT).show();
            // A failed later page is asked for again by the next load-more.
            if (pageNumber > 1) {
                pageNumber--;
            }
        }

        @Override
        public void onSuccess(String json) {
            try {
                ArrayList<NewsInfo> tempNewsList = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(json);
                // Any code other than "0000" leaves tempNewsList empty. When refreshLayout.isRefreshing() is
                // true, that still clears the shown list.
                if (jsonObject.get("code").equals("0000")) {
                    JSONArray dataArray = jsonObject.getJSONObject("data").getJSONArray("list");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        NewsInfo news = new NewsInfo();
                        news.setSummary(data.getString("abstracts"));
                        news.setNewsId(data.getString("news_id"));
                        news.setSource(data.getString("source"));
                        if (data.has("pic_src")) {
                            news.setImageUrl(data.getString("pic_src"));
                        }
                        news.setPubTime(data.getString("pub_time"));
                        news.setUrl(data.getString("url"));
                        news.setTitle(data.getString("title"));
                        tempNewsList.add(news);
                    }
                }

                // The first successful response creates the adapter, and later ones only change
                // newsList and notify the adapter.
                if (recyclerView.getAdapter() != null) {
                    if (refreshLayout.isRefreshing()) {
                        newsList.clear();
                        newsList.addAll(tempNewsList);
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        newsList.addAll(tempNewsList);
                        // The insert range starts after the header and the rows already held.
                        // Example: a header, 20 items held and 20 new ones give positions 21 to 40.
                        recyclerView.getAdapter().notifyItemRangeInserted(recyclerView.getAdapter().getItemCount() - tempNewsList.size(),tempNewsList.size());
                    }
                } else {
                    newsList.addAll(tempNewsList);

                    // 开始设置 recyclerView
                    newsAdapter = new NewsAdapter(getContext(), newsList);
                    newsAdapter.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener<NewsInfo>() {
                        @Override
                        public void onItemClick(View view, NewsInfo newsInfo) {
                            // 打开新闻详情page
                            openNewsPage(newsInfo);
                        }
                    });
                    // 添加轮播图
                    if (headerView != null) {
                        newsAdapter.setHeaderView(headerView);
                    }
                    recyclerView.setAdapter(newsAdapter);
                }

            } catch (Exception e) {
                // A malformed response is handled like onError: the page number is rolled back so
                // the next load-more asks for it again.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinished() {
            // Stops whichever of the two spinners is active, whatever the response was.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            if (refreshLayout.isLoadingMore()) {
                refreshLayout.setLoadingMore(false);
            }
        }
    }

    /**
     * 获取轮播图新闻的请求的回调
     */
    private class BannerCallback implements RequestHelper.RequestCallback {

        @Override
        public void onError(String error) {
            LogUtil.i("轮播图加载失败:" + error);
            Toast.makeText(getContext(), "网络异常", Toast.LENGTH_SHORT).show();
            // The list is loaded without the banner.
            requestNews();
        }

        @Override
        public void onSuccess(String json) {
            try {

                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.get("code").equals("0000")) {
                    JSONArray dataArray = jsonObject.getJSONObject("data").getJSONArray("list");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        NewsInfo news = new NewsInfo();
                        news.setSummary(data.getString("abstracts"));
                        news.setNewsId(data.getString("news_id"));
                        news.setSource(data.getString("source"));
                        // Unlike the list, pic_src is required here. An item without it throws,
                        // which skips the remaining items and leaves bannerCount at 0.
                        news.setImageUrl(data.getString("pic_src"));
                        news.setPubTime(data.getString("pub_time"));
                        news.setUrl(data.getString("url"));
                        news.setTitle(data.getString("title"));
                        bannerViews.add(createBannerView(news));
                    }
                    bannerCount = bannerViews.size();
                    // Small sets are padded with copies in the same order: 1 item gives 4 views, 2
                    // give 4 and 3 give 6. This gives nearby pages separate ImageView objects,
                    // since one view cannot be in the container twice, while bannerCount keeps the
                    // real count.
                    if (bannerCount == 1) {
                        NewsInfo news = (NewsInfo) bannerViews.get(0).getTag();
                        bannerViews.add(createBannerView(news));
                        bannerViews.add(createBannerView(news));
                        bannerViews.add(createBannerView(news));
                    } else if (bannerCount == 2) {
                        NewsInfo news = (NewsInfo) bannerViews.get(0).getTag();
                        bannerViews.add(createBannerView(news));
                        news = (NewsInfo) bannerViews.get(1).getTag();
                        bannerViews.add(createBannerView(news));
                    } else if (bannerCount == 3) {
                        NewsInfo news = (NewsInfo) bannerViews.get(0).getTag();
                        bannerViews.add(createBannerView(news));
                        news = (NewsInfo) bannerViews.get(1).getTag();
                        bannerViews.add(createBannerView(news));
                        news = (NewsInfo) bannerViews.get(2).getTag();
                        bannerViews.add(createBannerView(news));
                    }

                } else {
                    // Any other code leaves bannerCount at 0, so setupBanner adds no header.
                    LogUtil.i("轮播图数据解析失败:" + jsonObject.getString("message"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // requestNews runs before setupBanner, and both run even after a parse exception.
                requestNews();
                setupBanner();
            }
        }

        /**
         * The NewsInfo stored as the tag is what the title text, the image loading and the click
         * handler read back.
         */
        private ImageView createBannerView(NewsInfo newsInfo) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setTag(newsInfo);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNewsPage((NewsInfo) v.getTag());
                }
            });
            return imageView;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinished() {

        }
    }


    /**
     * 轮播图的ViewPager的数据适配器
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A fixed count far above the number of views makes the pager seem endless. Each
            // position is folded back onto a view with % bannerViews.size().
            return 10000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int location = position % bannerViews.size(); // getCount 返回 10000，用 % 映射到实际的轮播图视图
            ImageView imageView = bannerViews.get(location);

            // Views are reused as positions wrap, so an image is requested only while that view
            // has no drawable yet.
            if (imageView.getDrawable() == null) {
                // 加载图片
                ImageLoader.getInstance().displayImage(((NewsInfo) bannerViews.get(location).getTag()).getImageUrl(), imageView);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int location = position % bannerViews.size();
            // Removes the same view that instantiateItem added for this position, so it can be
            // added again for a later position.
            container.removeView(bannerViews.get(location));
        }
    }

    /**
     * 控制轮播图的自动轮播
     */
    private static class AutoScrollHandler extends Handler {

        /**
         * The reference is weak so a pending delayed message does not keep the fragment alive, and
         * the static nested class holds no implicit reference to it either.
         */
        private WeakReference<NewsFragment> fragmentRef;

        public AutoScrollHandler(NewsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            NewsFragment fragment = fragmentRef.get();
            // Once the fragment is gone, or isDetached() is true, no further message is posted and the
            // auto-scroll stops.
            if (fragment != null && !fragment.isDetached()) {
                if (!fragment.userTouching) {
                    int currentItem = fragment.bannerPager.getCurrentItem();
                    int count = 10000;
                    // Wraps to 0 after the last page; 10000 matches BannerPagerAdapter.getCount().
                    currentItem = (currentItem + 1) % count; // 这样可以保证图片是一直向右滑动
                    fragment.bannerPager.setCurrentItem(currentItem);
                }
                // Rescheduled even while the user is touching, so auto-scroll resumes on the first
                // 5-second tick after the finger is lifted.
                sendEmptyMessageDelayed(0, 5000); // 5s后继续执行
            }

        }
    }

}
