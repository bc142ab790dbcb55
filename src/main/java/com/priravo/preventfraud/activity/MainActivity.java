/*
 * Runs the main screen: three bottom tabs switch between a home, a news and an about fragment, all
 * placed in one container and swapped by hiding and showing rather than replacing. onCreate adds
 * only the home fragment. The other two are created on their first tab tap and kept after that.
 * Three overlay images sit on top until tapped, and tapping the third one notifies the registered
 * dismiss listeners. The back key goes first to whichever fragment last registered through
 * onFragmentSelected. Data that fragments send through onTriple is passed to the home fragment.
 */
package com.priravo.preventfraud.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.fragment.AboutFragment;
import com.priravo.preventfraud.fragment.BackHandledFragment;
import com.priravo.preventfraud.fragment.FragmentCallback;
import com.priravo.preventfraud.fragment.MainFragment;
import com.priravo.preventfraud.fragment.NewsFragment;
import com.priravo.preventfraud.view.GradientTextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, StringTripleCallback, FragmentCallback {

    private FragmentManager fragmentManager;

    /**
     * 首部悬浮图层
     */
    private ImageView shadowImage1;
    private ImageView shadowImage2;
    private ImageView shadowImage3;

    /**
     * 各栏子Fragment
     */
    private MainFragment mainFragment;
    /**
     * newsFragment and aboutFragment stay null until their tab is first tapped; after that the
     * same instance is hidden and shown, never replaced, so its state survives tab switches.
     */
    private NewsFragment newsFragment;
    private AboutFragment aboutFragment;

    /**
     * 记录当前栏目id
     */
    private int selectedTabId;

    /**
     * 底部栏目按钮栏
     */
    private LinearLayout mainTab;
    private LinearLayout newsTab;
    private LinearLayout aboutTab;

    /**
     * 当前页面中可操作的fragment
     */
    private BackHandledFragment backHandledFragment;

    /**
     * 创建主界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments are added anew below, so none is restored from a saved state.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();
        // The listener list must exist before any fragment calls addDismissListener, so it is
        // created here in onCreate; calling add or remove before onCreate would hit a null list.
        dismissListeners = new ArrayList<>();

        //添加首页Fragment
        addMainFragment();

        //初始化界面
        initViews();
    }

    /**
     * 默认添加首页Fragment
     */
    private void addMainFragment() {
        mainFragment = new MainFragment();
        fragmentManager.beginTransaction()
                .add(R.id.main_fragmentContainer, mainFragment)
                .commit();
    }

    /**
     * 初始化基础界面
     */
    private void initViews() {
        //初始化并设置悬浮图层控件
        shadowImage1 = (ImageView) findViewById(R.id.main_shadow_1);
        shadowImage2 = (ImageView) findViewById(R.id.main_shadow_2);
        shadowImage3 = (ImageView) findViewById(R.id.main_shadow_3);
        // When the application flag is set, the overlays are hidden at once and get no click
        // handling; otherwise each stays visible until tapped, and onClick hides it.
        if (MyApplication.getInstance().isFloatVisible()){
            shadowImage1.setVisibility(View.GONE);
            shadowImage2.setVisibility(View.GONE);
            shadowImage3.setVisibility(View.GONE);
        } else{
            shadowImage1.setOnClickListener(this);
            shadowImage2.setOnClickListener(this);
            shadowImage3.setOnClickListener(this);
        }

        //初始化栏目组控件
        mainTab = (LinearLayout) findViewById(R.id.main_tab_main);
        newsTab = (LinearLayout) findViewById(R.id.main_tab_news);
        aboutTab = (LinearLayout) findViewById(R.id.main_tab_about);
        // The home tab starts selected to match the fragment added in addMainFragment, so a first
        // tap on the home tab returns early in onClick.
        selectedTabId = R.id.main_tab_main;
        mainTab.setOnClickListener(this);
        newsTab.setOnClickListener(this);
        aboutTab.setOnClickListener(this);
    }

    /**
     * 隐藏所有已添加的子Fragment
     */
    private void hideFragments() {
        // mainFragment is assumed non-null because onCreate always adds it; each visible fragment
        // is hidden in its own transaction.
        if (!mainFragment.isHidden()) {
            fragmentManager.beginTransaction().hide(mainFragment).commit();
        }
        if (newsFragment != null && !newsFragment.isHidden()) {
            fragmentManager.beginTransaction().hide(newsFragment).commit();
        }
        if (aboutFragment != null && !aboutFragment.isHidden()) {
            fragmentManager.beginTransaction().hide(aboutFragment).commit();
        }
    }

    /**
     * 将栏目组的图标重置为未选中状态
     */
    private void resetTabIcons() {
        ((ImageView) mainTab.getChildAt(0)).setImageResource(R.drawable.navigation_main_normal);
        ((GradientTextView) mainTab.getChildAt(1)).setUseGradient(false);
        ((ImageView) newsTab.getChildAt(0)).setImageResource(R.drawable.navigation_news_normal);
        ((GradientTextView) newsTab.getChildAt(1)).setUseGradient(false);
        ((ImageView) aboutTab.getChildAt(0)).setImageResource(R.drawable.navigation_about_normal);
        ((GradientTextView) aboutTab.getChildAt(1)).setUseGradient(false);
    }

    /**
     * 设置当前可处理后退键的Fragment
     */
    @Override
    public void onFragmentSelected(BackHandledFragment backHandledFragment) {
        // The fragment registered here receives the next back press first; a later call replaces
        // it, and it stays null until some fragment registers.
        this.backHandledFragment = backHandledFragment;
    }

    /**
     * 点击后退键时调用此方法
     */
    @Override
    public void onBackPressed() {
        // If a registered fragment returns true from its own onBackPressed, the press ends there;
        // otherwise an empty back stack asks for confirmation to exit, and a non-empty one pops
        // one entry.
        if (backHandledFragment == null || !backHandledFragment.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Confirming through requestPermission shuts the whole app down via MyApplication,
                // not just this activity; onDenied leaves everything as it is.
                showConfirmDialog("此操作将完全退出小安反诈,并且不再实时保护您打开或安装恶意应用", "提示", new PermissionCallback() {
                    @Override
                    public void requestPermission() {
                        MyApplication.getInstance().exitApp();
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * 由Fragment回调,将数据交给首页Fragment展示
     */
    @Override
    public void onTriple(String riskCount, String interruptCount, String prevention) {
        // Fragments call this through StringTripleCallback, and the three strings pass unchanged
        // to the home fragment's showMessage.
        if (mainFragment != null) {
            mainFragment.showMessage(riskCount, interruptCount, prevention);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_tab_main:
                // Tapping the tab that is already selected does nothing, so no transactions run
                // and the icons are not redrawn.
                if (selectedTabId == view.getId()) {
                    return;
                }
                // Example: from the home tab, the first news tap hides the home fragment, finds
                // newsFragment null, adds a new one, highlights the news icon and sets
                // selectedTabId to the news tab.
                hideFragments();
                fragmentManager.beginTransaction().show(mainFragment).commit();

                // resetTabIcons casts each tab's child 0 to ImageView and child 1 to
                // GradientTextView, so the tab layouts must keep that child order; the chosen tab
                // is then highlighted again.
                resetTabIcons();
                ((ImageView) mainTab.getChildAt(0)).setImageResource(R.drawable.navigation_main_focus);
                ((GradientTextView) mainTab.getChildAt(1)).setUseGradient(true);

                selectedTabId = R.id.main_tab_main;
                break;
            case R.id.main_tab_news:
                if (selectedTabId == view.getId()) {
                    return;
                }
                //如果不存在子Fragment则添加,否则显示
                hideFragments();
                // Only the first visit adds the fragment; later visits show the instance that
                // hideFragments hid.
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    fragmentManager.beginTransaction()
                            .add(R.id.main_fragmentContainer, newsFragment)
                            .commit();
                } else {
                    fragmentManager.beginTransaction().show(newsFragment).commit();
                }

                resetTabIcons();
                ((ImageView) newsTab.getChildAt(0)).setImageResource(R.drawable.navigation_news_focus);
                ((GradientTextView) newsTab.getChildAt(1)).setUseGradient(true);

                selectedTabId = R.id.main_tab_news;
                break;
            case R.id.main_tab_about:
                if (selectedTabId == view.getId()) {
                    return;
                }
                hideFragments();
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                    fragmentManager.beginTransaction()
                            .add(R.id.main_fragmentContainer, aboutFragment)
                            .commit();
                } else {
                    fragmentManager.beginTransaction().show(aboutFragment).commit();
                }

                resetTabIcons();
                ((ImageView) aboutTab.getChildAt(0)).setImageResource(R.drawable.navigation_about_focus);
                ((GradientTextView) aboutTab.getChildAt(1)).setUseGradient(true);

                selectedTabId = R.id.main_tab_about;
                break;
            case R.id.main_shadow_1:
                shadowImage1.setVisibility(View.GONE);
                break;
            case R.id.main_shadow_2:
                shadowImage2.setVisibility(View.GONE);
                break;
            // Only the third overlay notifies listeners; the first two are just hidden.
            case R.id.main_shadow_3:
                shadowImage3.setVisibility(View.GONE);
                notifyDismissListeners();
                break;
            default:
                break;
        }
    }

    /**
     * Listeners registered from outside this activity, called each time the third overlay is
     * tapped; duplicates are allowed and get called once per registration.
     */
    private List<ActionCallback> dismissListeners;

    /**
     * 添加首部悬浮图层消失后响应的监听器
     */
    public void addDismissListener(ActionCallback listener) {
        dismissListeners.add(listener);
    }

    /**
     * 移除监听器
     */
    public void removeDismissListener(ActionCallback listener) {
        dismissListeners.remove(listener);
    }

    /**
     * 通知所有监听器
     */
    private void notifyDismissListeners() {
        // size() is read again on every pass, so a listener added during notification is also
        // called in the same pass.
        for (int i = 0; i < dismissListeners.size(); i++) {
            dismissListeners.get(i).onAction();
        }
    }
}
