/*
 * Builds and drives the slide-in menu screen: category rows generated from the global shop list
 * plus a SALE entry, a login-dependent member or guest block, a watch-history switch, and rows
 * that open web pages or settings. refresh runs on every start and walks the static rows, showing
 * or hiding them by the login state held in global data and binding their click listeners. Leaving
 * the menu always uses one pattern: register a one-shot back stack listener, pop the menu with
 * closeMenu, and only then open the target, so the next screen appears after the menu is gone.
 * Confirmation dialogs report back through EventBus, so onAlertResultEvent only receives results
 * between onStart and onStop. Whether the member menu is open is kept in the toggle image's tag.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.fragment.dialog.LicenseWebDialog;
import jp.co.taltario.shoppingsearch.model.Logout;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.SystemManager;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.entity.User;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.model.event.CartBadgeChangeEvent;
import jp.co.taltario.shoppingsearch.model.event.HideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.LogoutOnMenuEvent;
import jp.co.taltario.shoppingsearch.model.event.OnBackKeyListener;
import jp.co.taltario.shoppingsearch.model.event.WatchHistorySettingChangedOnMenuEvent;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.AnimatorUtil;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.ObservableScrollView;
import jp.co.taltario.shoppingsearch.view.WatchHistoryGridAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * メニュー画面
 */
public class MenuFragment extends BaseFragment implements OnBackKeyListener {

    /**
     * Dialog ids given to CommonAlertDialog when this fragment asks for confirmation;
     * onAlertResultEvent compares the result event's id with them to tell the two confirmations
     * apart, since both arrive as the same event type.
     */
    public static final String CONFIRM_WATCH_HISTORY_OFF = "confirm_watch_history_off";
    public static final String CONFIRM_LOGOUT = "confirm_logout";
    public static final String BACK_STACK_MENU = "Menu";

    //-------------------------------------------------------------------------------
    // Fragment
    //-------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the returned view is also kept in the
        // inherited rootView field.
        rootView = inflater.inflate(R.layout.fragment_menu, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Setup here runs once per view creation, so the category rows and listeners added below
        // are built once; state that depends on login or saved settings is applied later by
        // refresh in onStart.
        super.onViewCreated(view, savedInstanceState);

        // 検索欄タップでメニューを閉じる
        findCommonViewById(R.id.app_bar).findViewById(R.id.search_keyword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only when something is on the back stack. The listener then removes itself,
                // so a single tap on the shared search field closes the menu once and the field no
                // longer refers to this fragment.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    closeMenu(getFragmentManager());
                }
                v.setOnClickListener(null);
            }
        });

        // The back button belongs to the activity, outside this fragment's layout, so it is looked
        // up on the activity and its touch handling is taken over while the menu is shown.
        if (isBackButtonEnabled()) {
            final View backButton = getActivity().findViewById(R.id.back_layout);
            backButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acting on ACTION_DOWN and returning true consumes the whole gesture, so the
                    // button's own click never fires directly; onBack replays it with performClick
                    // after the menu has been popped. The listener removes itself after the first
                    // press, and closeMenu clears it as well.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onBack(backButton);
                        backButton.setOnTouchListener(null);
                    }
                    return true;
                }
            });
        }

        // Must be assigned before onStart, because refresh scrolls this view back to the top on
        // every start.
        obScrollView = view.findViewById(R.id.scroll);

        // Category rows are appended here rather than in refresh, so they are built once per view;
        // calling setUpCategoryList again on the same view would add a second set of rows.
        setUpCategoryList((ViewGroup) findViewById(R.id.category_list));

        final View memberMenuLayout = findViewById(R.id.member_menu_layout);
        final ImageView memberToggle = (ImageView) findViewById(R.id.member_info_button);
        // Starts with the member menu expanded and no animation; this sets the toggle's tag to
        // close_member_info, which refresh later reads to keep the same state.
        openMemberInfo(memberToggle, memberMenuLayout, false);
    }

    @Override
    public void onStart() {
        // After the base start, the fragment subscribes for dialog results; the isRegistered check
        // avoids EventBus's error on registering the same subscriber twice.
        super.onStart();
        // EventBus 登録
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Runs on every start, so rows reflect the current login and watch-history state each time
        // the menu becomes visible again.
        refresh();
    }

    @Override
    public void onStop() {
        // Once unregistered, dialog results posted while the fragment is stopped are not delivered
        // to onAlertResultEvent.
        super.onStop();
        // EventBus 解除
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // The search field belongs to the shared app bar and outlives this view, so its click
        // listener, which refers to this fragment, is cleared before the view goes away.
        View searchKeyword = findCommonViewById(R.id.search_keyword);
        if (searchKeyword != null) {
            searchKeyword.setOnClickListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the base class disables fragment animations, an empty Animation with zero duration
        // is returned so the transition completes at once instead of using the one the superclass
        // would choose.
        if (BaseFragment.isDisableFragmentAnimations()) {
            Animation animation = new Animation() {};
            animation.setDuration(0);
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Left empty, along with updateHeaderNavigationRightView, so showing the menu leaves the
     * header as the underlying screen set it.
     */
    @Override
    public void resetHeaderTitle() {
    }

    @Override
    public void updateHeaderNavigationRightView() {
    }

    //-------------------------------------------------------------------------------
    // OnBackKeyListener
    //-------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same path as a press on the on-screen back
        // button: close the menu, then click that button. Nothing happens when back button
        // handling is disabled or the fragment is detached.
        if (isBackButtonEnabled() && getActivity() != null) {
            onBack(getActivity().findViewById(R.id.back_layout));
        }
    }

    //-------------------------------------------------------------------------------
    // 内部メソッド
    //-------------------------------------------------------------------------------
    /**
     * 画面更新.
     */
    private void refresh() {
        // Login state is read once so every row in this pass is set up against the same value.
        final boolean LOGIN = getShoppingSearchApplication().getGlobalData().isLogin();

        // スクロール位置を初期化
        obScrollView.smoothScrollTo(0, 0);

        // Only direct children of the list are visited; children whose id is 0 are skipped, a
        // child tagged section is treated as a header, and every other child is passed to
        // setUpRow, which matches it by id.
        final ViewGroup VIEW_GROUP = (ViewGroup) findViewById(R.id.list);
        View view;
        for (int index = 0; index < VIEW_GROUP.getChildCount(); index++) {
            view = VIEW_GROUP.getChildAt(index);
            if (view.getId() == 0) {
                continue;
            }
            if (view.getTag() != null && "section".equals(view.getTag())) {
                setUpSection(view, LOGIN);
            } else {
                setUpRow(view, LOGIN);
            }
        }

        // The two fixed headers sit outside the list, so they are labelled separately;
        // setUpSection gives each the same text as its in-list counterpart.
        setUpSection(findViewById(R.id.section_categories_fixed), LOGIN);
        setUpSection(findViewById(R.id.section_others_fixed), LOGIN);
    }

    /**
     * アラートダイアログの結果のイベントを受けるメソッド
     *
     * @param event イベント
     */
    @Subscribe
    public void onAlertResultEvent(CommonAlertDialog.CommonAlertDialogOnResultEvent event) {
        // Dispatch is on the dialog id; a result with any other id skips both branches and only
        // has its dialog dismissed below.
        if (event.getId().equals(CONFIRM_WATCH_HISTORY_OFF)) {
            // Confirmed switch-off: the setting is saved as disabled, the site's local storage
            // flag is rewritten through a hidden WebView, and the stored history is deleted for
            // this device and visitor.
            if (event.getResultCode() == Dialog.BUTTON_POSITIVE) {
                getShoppingSearchApplication().getGlobalData().saveWatchHistoryValid(false);
                updateLocalStorage(false);

                String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
                boolean isLogin = getShoppingSearchApplication().getGlobalData().isLogin();
                // The visitor id comes from the logged-in user, or for guests from the
                // visitor_id_guest preference; the device id is read from the duid preference.
                String visitorId = isLogin ? getShoppingSearchApplication().getGlobalData().getUser().getVisitorId() : PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest");

                // 閲覧履歴削除
                WatchHistoryItem.Companion.deleteAllWatchHistory(getContext(), duid, visitorId, isLogin, new WatchHistoryGridAdapter.OnItemRemovedCallback() {
                    // Both callbacks post the same disabled event, so whichever one the deletion
                    // reports, subscribers learn that history is now off.
                    @Override
                    public void onItemRemoved(WatchHistoryItem item) {
                        // 閲覧履歴有効無効設定変更イベント
                        EventBus.getDefault().post(new WatchHistorySettingChangedOnMenuEvent(false));
                    }

                    @Override
                    public void onAllItemsRemoved() {
                        // 閲覧履歴有効無効設定変更イベント
                        EventBus.getDefault().post(new WatchHistorySettingChangedOnMenuEvent(false));
                    }
                });

            } else {
                // Cancelled: the toggle is set back to on. Because setUpRow installed a change
                // listener on this toggle, setChecked(true) fires it, which saves the setting as
                // enabled, posts the enabled event and rewrites the local storage flag.
                final ToggleButton valid = (ToggleButton) findViewById(R.id.watch_history_toggle);
                valid.setChecked(true);
            }

        } else if (event.getId().equals(CONFIRM_LOGOUT)) {
            if (event.getResultCode() == Dialog.BUTTON_POSITIVE) {
                // The loading view covers the logout request; cancellation, completion and a
                // synchronous exception each dismiss it.
                showLoadingView();
                try {
                    Logout logout = new Logout();
                    logout.logout(getShoppingSearchApplication(), getFragmentManager(), new Logout.LogoutCallback() {
                        @Override
                        public void onCancel() {
                            dismissLoadingView();
                        }

                        @Override
                        public void callback() {
                            // 完了のトースト
                            Toast.makeText(getContext(), getString(R.string.msg_logout_succeeded),
                                    Toast.LENGTH_LONG).show();

                            // refresh rebuilds the rows with the now logged-out state, showing the
                            // guest block and hiding the member block and the logout row.
                            refresh();
                            // Other subscribers are told that the cart badge changed, with an
                            // empty value, and that logout happened from the menu.
                            EventBus.getDefault().post(new CartBadgeChangeEvent(""));
                            EventBus.getDefault().post(new LogoutOnMenuEvent());

                            dismissLoadingView();
                        }
                    });
                } catch (Exception e) {
                    // The loading view is removed before the exception propagates, so a
                    // synchronous failure does not leave it on screen.
                    dismissLoadingView();
                    throw e;
                }
            }
        }

        // The dialog is dismissed after either branch returns normally, whatever id the event
        // carried.
        event.getDialog().dismiss();
    }

    /**
     * 戻る.
     */
    private void onBack(final View backButton) {
        // Without a fragment manager the fragment is not attached, and nothing is done.
        final FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        // One-shot listener: it removes itself on the first back stack change, which closeMenu's
        // pop causes, and then clicks the activity's back button so the screen underneath handles
        // back after the menu is gone.
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                manager.removeOnBackStackChangedListener(this);
                // 戻るボタンのクリックも実行
                backButton.performClick();
            }
        });
        closeMenu(manager);
    }

    /**
     * Fragment を閉める
     *
     * @param manager Fragment Manager
     */
    public void closeMenu(FragmentManager manager) {
        // With an empty back stack nothing is popped, but the menu icon and the back button are
        // still reset below.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
        // Only MainActivity has a menu icon to switch back; other host activities skip this step.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).changeMenuIconToClose();
        }

        // 画面遷移時に、メニュー表示を解除する処理
        final View backButton = getActivity().findViewById(R.id.back_layout);
        // Removes the touch takeover installed in onViewCreated so the back button behaves
        // normally once the menu is closed. getActivity() is dereferenced here, so the fragment
        // must still be attached when closeMenu is called.
        backButton.setOnTouchListener(null);
    }

    /**
     * Labels section headers by id; the in-list and fixed versions of each section get the same
     * fixed text, and headers with any other id are left unchanged.
     */
    private void setUpSection(View view, boolean isLogin) {
        switch (view.getId()) {
            case R.id.section_categories:
            case R.id.section_categories_fixed:
                setRowText(view, "商品カテゴリ");
                break;
            case R.id.section_others:
            case R.id.section_others_fixed:
                setRowText(view, "カスタマーサービス");
                break;
            default:
                break;
        }
    }

    /**
     * Configures one menu row by its id. For a guest, user is an empty User and visibility is
     * GONE; when logged in, user is the global user and visibility is VISIBLE, which the logout
     * row and its separator use. Rows with ids not listed are left as laid out.
     */
    private void setUpRow(final View view, boolean isLogin) {
        User user = new User();
        int visibility = View.GONE;
        if (isLogin) {
            user = getShoppingSearchApplication().getGlobalData().getUser();
            visibility = View.VISIBLE;
        }
        switch (view.getId()) {
            // Member block: shown only when logged in; each child with a non-zero id is handed to
            // setUpLoginedRow to fill in points, rank and member links.
            case R.id.logined_layout:
                if (isLogin) {
                    view.setVisibility(View.VISIBLE);
                    final ViewGroup VIEW_GROUP = (ViewGroup) view;
                    View innerView;
                    for (int index = 0; index < VIEW_GROUP.getChildCount(); index++) {
                        innerView = VIEW_GROUP.getChildAt(index);
                        if (innerView.getId() == 0) {
                            continue;
                        }
                        setUpLoginedRow(innerView, user);
                    }
                    // The member menu is looked up from the fragment root, while the toggle is
                    // looked up inside this row.
                    final View memberMenuLayout = findViewById(R.id.member_menu_layout);
                    final ImageView memberToggle = view.findViewById(R.id.member_info_button);
                    // The tag records the current state: close_member_info means the menu is open.
                    // The same state is re-applied with animation, so the menu stays as the user
                    // left it across refreshes.
                    if ("close_member_info".equals(memberToggle.getTag())) {
                        openMemberInfo(memberToggle, memberMenuLayout, true);
                    } else {
                        closeMemberInfo(memberToggle, memberMenuLayout, true);
                    }
                    // Each click flips the state read from the tag, and open and close both
                    // rewrite it, so the next click goes the other way: tag close_member_info
                    // leads to closeMemberInfo, which sets open_member_info.
                    memberToggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("close_member_info".equals(v.getTag())) {
                                closeMemberInfo(memberToggle, memberMenuLayout, true);
                            } else {
                                openMemberInfo(memberToggle, memberMenuLayout, true);
                            }
                        }
                    });
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            // Guest block: shown only when logged out, with login and sign-up entries.
            case R.id.logouted_layout:
                if (!isLogin) {
                    view.setVisibility(View.VISIBLE);

                    View loginButton = view.findViewById(R.id.login_button);
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            // Request code 1 is what onActivityResult checks to pick up a url
                            // returned by LoginActivity.
                            startActivityForResult(intent, 1);
                        }
                    });

                    // Sign-up opens a registration page in the in-app web view, following the same
                    // close-then-open pattern as setOnWebRowClickListener.
                    view.findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String URL = "https://www.shop-site.example/member/register-customer?transitionTo=/app/&appNo=20";
                            FragmentManager fragmentManager = getFragmentManager();
                            // Without a fragment manager there is no menu entry to pop, so the web
                            // view is opened at once.
                            if(fragmentManager == null){
                                WebViewTransition transition = new WebViewTransition(URL);
                                if (getActivity() instanceof AppCompatActivity) {
                                    transition.next((AppCompatActivity) getActivity());
                                }
                            }else{
                                final FragmentManager manager = getFragmentManager();
                                // The activity is captured before closeMenu pops this fragment,
                                // since getActivity() may return null once the fragment is
                                // removed; the listener then opens the page on the captured
                                // activity.
                                final Activity activity = getActivity();
                                manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                                    @Override
                                    public void onBackStackChanged() {
                                        manager.removeOnBackStackChangedListener(this);
                                        WebViewTransition transition = new WebViewTransition(URL);
                                        if (activity instanceof AppCompatActivity) {
                                            transition.next((AppCompatActivity) activity);
                                        }
                                    }
                                });
                                closeMenu(manager);
                            }
                        }
                    });
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            // Watch-history switch: turning it on applies at once; turning it off asks for
            // confirmation first and is completed or reverted in onAlertResultEvent.
            case R.id.watch_history:
                boolean enabled = getShoppingSearchApplication().getGlobalData().isWatchHistoryValid();
                final ToggleButton valid = (ToggleButton) view.findViewById(R.id.watch_history_toggle);
                valid.setChecked(enabled);
                valid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Switching on saves the flag, posts the enabled event and writes the flag
                        // into the site's local storage. Switching off only shows the dialog;
                        // nothing is saved until the positive result arrives.
                        if (b) {
                            getShoppingSearchApplication().getGlobalData().saveWatchHistoryValid(true);

                            // 閲覧履歴有効無効設定変更イベント
                            EventBus.getDefault().post(new WatchHistorySettingChangedOnMenuEvent(true));

                            updateLocalStorage(true);

                        } else {
                            // 確認アラート表示
                            CommonAlertDialog
                                    .newDefaultConfirm(CONFIRM_WATCH_HISTORY_OFF, "", getString(R.string.setting_message_history))
                                    .show(getFragmentManager(), "CommonAlertDialog");
                        }
                    }
                });
                break;
            // Notification row: the sub text shows a gray description, the arrow is hidden, and a
            // tap starts the intent built by Util.newAppNotificationSettingsIntent.
            case R.id.notification:
                setRowText(view, getString(R.string.menu_notification));

                TextView list_sub_text = view.findViewById(R.id.list_sub_text);
                list_sub_text.setText(getString(R.string.menu_notification_description));
                list_sub_text.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_gray, null));
                view.findViewById(R.id.list_arrow).setVisibility(View.GONE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = Util.newAppNotificationSettingsIntent(getContext());
                        startActivity(intent);
                    }
                });
                break;
            // The guide, transaction-law, terms and request rows each open a web page whose URL
            // has the default ref parameter added by RefParamManager.
            case R.id.guide:
                setRowText(view, getString(R.string.menu_guide));
                setOnWebRowClickListener(view, RefParamManager.addRefDefault("https://www.shop-site.example/s/all/PL18MI107/"));
                break;
            case R.id.transaction_law:
                setRowText(view, getString(R.string.menu_transaction_law));
                setOnWebRowClickListener(view, RefParamManager.addRefDefault("https://www.shop-site.example/userguide/about/tokutei.html"));
                break;
            case R.id.terms_of_use:
                setRowText(view, getString(R.string.menu_terms_of_use));
                setOnWebRowClickListener(view, RefParamManager.addRefDefault("https://app.shop-site.example/code/search/index.html"));
                break;
            case R.id.request:
                setRowText(view, getString(R.string.menu_request));
                setOnWebRowClickListener(view, RefParamManager.addRefDefault("https://www.shop-site.example/koe/"));
                break;
            // Version row: the version name from SystemManager is shown as sub text, the arrow is
            // hidden, and a tap opens the license dialog.
            case R.id.version:
                setRowText(view, getString(R.string.menu_version));

                String version = SystemManager.getVersionName(ShoppingSearchApplication.getContext());

                TextView list_sub_text_version = view.findViewById(R.id.list_sub_text);
                list_sub_text_version.setText(version);
                view.findViewById(R.id.list_arrow).setVisibility(View.GONE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LicenseWebDialog.newInstance().show(getFragmentManager());
                    }
                });
                break;
            // The logout row and its separator line are shown or hidden together, using the
            // visibility computed from the login state.
            case R.id.logout_line:
                view.setVisibility(visibility);
                break;
            case R.id.logout:
                setRowText(view, getString(R.string.menu_logout));
                view.setVisibility(visibility);
                // A click listener is installed only when logged in; its confirmation's positive
                // result runs the logout in onAlertResultEvent.
                if (isLogin) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonAlertDialog
                                    .newDefaultConfirm(CONFIRM_LOGOUT, "", getString(R.string.msg_logout_confirm))
                                    .show(getFragmentManager(), "CommonAlertDialog");
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the result of the LoginActivity started from the login button: if the result carries
     * a url extra, that page is opened in the in-app web view after the menu has closed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the login launch; the result code is not examined, only whether
        // data carries a url.
        if (requestCode == 1 && data != null) {
            final String url = (String) data.getSerializableExtra("url");
            if (url != null) {
                final FragmentManager manager = getFragmentManager();
                // Without a fragment manager the page opens immediately; otherwise the activity is
                // captured before closeMenu and the page opens from a one-shot back stack listener
                // after the pop.
                if (manager == null) {
                    WebViewTransition transition = new WebViewTransition(url);
                    if (getActivity() instanceof AppCompatActivity) {
                        transition.next((AppCompatActivity) getActivity());
                    }
                } else {
                    final Activity activity = getActivity();
                    manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            manager.removeOnBackStackChangedListener(this);
                            WebViewTransition transition = new WebViewTransition(url);
                            if (activity instanceof AppCompatActivity) {
                                transition.next((AppCompatActivity) activity);
                            }
                        }
                    });
                    closeMenu(manager);
                }
            }
        }
    }

    /**
     * Fills the logged-in block: member points and rank in member_info_layout, and web links in
     * member_menu_layout. Views with other ids are ignored.
     */
    private void setUpLoginedRow(View view, User user) {
        switch (view.getId()) {
            case R.id.member_info_layout:
                View memberPoint = view.findViewById(R.id.member_point);
                setRowText(memberPoint, getString(R.string.menu_member_point));
                memberPoint.setVisibility(View.VISIBLE);
                // %1$,3d formats with locale grouping separators and a minimum width of 3, so a
                // balance of 12345 becomes 12,345 in a locale using commas, and 5 becomes two
                // spaces followed by 5.
                String pointText = String.format("%1$,3d", user.getBalancePoint());

                TextView list_sub_text = memberPoint.findViewById(R.id.list_sub_text);
                list_sub_text.setText(pointText);

                View memberMonthPoint = view.findViewById(R.id.member_month_point);
                setRowText(memberMonthPoint, getString(R.string.menu_member_month_point));
                memberMonthPoint.setVisibility(View.VISIBLE);
                // The expiring points use the same format in the month row.
                String monthPointText = String.format("%1$,3d", user.getExpirePoint());

                TextView list_sub_text_month = memberMonthPoint.findViewById(R.id.list_sub_text);
                list_sub_text_month.setText(monthPointText);

                // ランクから表示文字列を取得
                Map<String, String> rankMap = getShoppingSearchApplication().getCustomerRankMap(user.getCustomerRankId());
                // The rank map comes from the application, looked up by customer rank id; its name
                // gets the ステージ suffix, and magnification and shipping go to the description and
                // fee texts. When no map exists for that rank, all three are cleared so values
                // from an earlier fill are not left showing.
                if (rankMap != null) {
                    ((TextView) view.findViewById(R.id.user_rank)).setText(rankMap.get("name") + "ステージ");
                    ((TextView) view.findViewById(R.id.user_rank_description)).setText(rankMap.get("magnification"));
                    ((TextView) view.findViewById(R.id.user_rank_shipping_fee)).setText(rankMap.get("shipping"));
                } else {
                    ((TextView) view.findViewById(R.id.user_rank)).setText("");
                    ((TextView) view.findViewById(R.id.user_rank_description)).setText("");
                    ((TextView) view.findViewById(R.id.user_rank_shipping_fee)).setText("");
                }
                break;
            // Each child with a non-zero id is matched to a member web page; my_page adds its own
            // ref parameter, while the others use the default one.
            case R.id.member_menu_layout:
                final ViewGroup VIEW_GROUP = (ViewGroup) view;
                View menuView;
                for (int index = 0; index < VIEW_GROUP.getChildCount(); index++) {
                    menuView = VIEW_GROUP.getChildAt(index);
                    if (menuView.getId() == 0) {
                        continue;
                    }
                    switch (menuView.getId()) {
                        case R.id.my_page:
                            setRowText(menuView, getString(R.string.menu_other_menu));
                            setOnWebRowClickListener(menuView, RefParamManager.addRef("https://www.shop-site.example/member/", "ref=app_search_setting_mypage"));
                            break;
                        case R.id.user_info:
                            setRowText(menuView, getString(R.string.menu_member_info));
                            setOnWebRowClickListener(menuView, RefParamManager.addRefDefault("https://www.shop-site.example/member/update-customer?transitionTo=/member/"));
                            break;
                        case R.id.order_history:
                            setRowText(menuView, getString(R.string.menu_order_history));
                            setOnWebRowClickListener(menuView, RefParamManager.addRefDefault("https://www.shop-site.example/member/order"));
                            break;
                        case R.id.change_mail:
                            setRowText(menuView, getString(R.string.menu_change_mail));
                            setOnWebRowClickListener(menuView, RefParamManager.addRefDefault("https://www.shop-site.example/member/change-email-input"));
                            break;
                        case R.id.change_password:
                            setRowText(menuView, getString(R.string.menu_change_password));
                            setOnWebRowClickListener(menuView, RefParamManager.addRefDefault("https://www.shop-site.example/member/update-password"));
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collapses the member menu. With animation, AnimatorUtil's height-out animation runs from its
     * own starting point; without it, the overload is given the current layout height and 0. The
     * tag then becomes open_member_info, meaning the next toggle opens the menu.
     */
    private void closeMemberInfo(final ImageView memberToggle, final View memberMenuLayout, final boolean ANIMATION) {
        if (ANIMATION) {
            final Animator CLOSE_MEMBER_INFO_ANIM = AnimatorUtil.heightOutAnimation(memberMenuLayout);
            CLOSE_MEMBER_INFO_ANIM.start();
        } else {
            final Animator CLOSE_MEMBER_INFO_ANIM = AnimatorUtil.heightOutAnimation(memberMenuLayout, memberMenuLayout.getLayoutParams().height, 0);
            CLOSE_MEMBER_INFO_ANIM.start();
        }
        // 開閉状態に合わせて画像を切り替える
        memberToggle.setImageResource(R.drawable.member_info_down);
        memberToggle.setTag("open_member_info");
    }

    /**
     * Expands the member menu to a height computed from its child count. With 5 children and a row
     * height of 48px, rows = (5 + 1) / 2 = 3 and HEIGHT = 48 × 3 + (3 − 1) × 1 = 146. The integer
     * division rounds an odd child count up to a full row, and the total is truncated to int.
     */
    private void openMemberInfo(final ImageView memberToggle, final View memberMenuLayout, final boolean ANIMATION) {
        // 2 子ビューで 1 行とし、行の高さと区切り線 1px 分を合計する
        final int HEIGHT =
                (int) (memberMenuLayout.getResources().getDimension(R.dimen.list_row_height) * (((((ViewGroup) memberMenuLayout).getChildCount() + 1) / 2)) + (((((ViewGroup) memberMenuLayout).getChildCount() + 1) / 2) - 1) * 1F);
        if (ANIMATION) {
            final Animator OPEN_MEMBER_INFO_ANIM = AnimatorUtil.heightInAnimation(memberMenuLayout, HEIGHT);
            OPEN_MEMBER_INFO_ANIM.start();
        } else {
            final Animator OPEN_MEMBER_INFO_ANIM = AnimatorUtil.heightInAnimation(memberMenuLayout, HEIGHT, 0);
            OPEN_MEMBER_INFO_ANIM.start();
        }
        // 開閉状態に合わせて画像を切り替える
        memberToggle.setImageResource(R.drawable.member_info_up);
        // Tag close_member_info marks the menu as open; setUpRow and the toggle listener read it
        // to decide the next action.
        memberToggle.setTag("close_member_info");
    }

    /**
     * Builds one row and one separator line per shop, taken from the global shop list, followed by
     * a SALE entry; the entry is appended to a new list, so the global list is not changed.
     */
    private void setUpCategoryList(ViewGroup categoryList) {
        List<Shop> shopList = new ArrayList<>();
        shopList.addAll(getShoppingSearchApplication().getGlobalData().getShopList());
        // SALE を追加する
        Shop sale = new Shop();
        // The SALE entry is recognised by this id, which tags its row sale; a click on that row
        // then builds a sale search condition instead of a shop one.
        sale.setId("SHSaleRoot");
        sale.setName("SALE");
        sale.setIconName("category_sale");
        shopList.add(sale);

        Context context = getContext();
        View listRow;
        View bottomLine;
        String shopId;
        for (final Shop shop : shopList) {
            listRow = LayoutInflater.from(context).inflate(R.layout.list_row_simple, null, false);
            bottomLine = LayoutInflater.from(context).inflate(R.layout.list_line, null, false);
            categoryList.addView(listRow);
            categoryList.addView(bottomLine);

            shopId = shop.getId();
            if ("SHSaleRoot".equals(shopId)) {
                listRow.setTag("sale");
            }

            setRowText(listRow, shop.getDisplayName());
            // The height is set in pixels because inflating with a null parent drops the layout
            // size from the XML root; after addView the row has default layout params, so
            // getLayoutParams() is not null here.
            listRow.getLayoutParams().height = categoryList.getResources().getDimensionPixelSize(R.dimen.list_row_height);

            // 各カテゴリ画面へのクリックリスナーを登録
            final View ROW_VIEW = listRow;
            listRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final FragmentManager FRAGMENT_MANAGER = getFragmentManager();
                    // Acts only when something is on the back stack; otherwise the tap does
                    // nothing. The category screen is opened from a one-shot back stack listener,
                    // so the content is replaced after the menu has been popped.
                    if (FRAGMENT_MANAGER.getBackStackEntryCount() > 0) {
                        FRAGMENT_MANAGER.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                            @Override
                            public void onBackStackChanged() {
                                FRAGMENT_MANAGER.removeOnBackStackChangedListener(this);

                                // The selection is sent to analytics as SALE or the shop id, then
                                // CategoryFragment is shown with the matching search condition.
                                if ("sale".equals(ROW_VIEW.getTag())) {
                                    GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "menu", "select_category", "SALE");
                                    // セール商品画面へ遷移
                                    SearchCondition condition = SearchCondition.createSaleSearchCondition();
                                    replaceFragment(CategoryFragment.newInstance(condition));
                                } else {
                                    GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "menu", "select_category", shop.getId());
                                    // カテゴリ商品画面へ遷移
                                    SearchCondition condition = SearchCondition.createShopSearchCondition(shop);
                                    replaceFragment(CategoryFragment.newInstance(condition));
                                }
                            }
                        });
                        closeMenu(FRAGMENT_MANAGER);
                        // popBackStack is asynchronous, so HideTabEvent(false) is posted before
                        // the listener above replaces the fragment.
                        EventBus.getDefault().post(new HideTabEvent(false));
                    }
                }
            });
        }
    }

    /**
     * Every row passed here must contain a TextView with the id list_text.
     */
    private void setRowText(View row, String text) {
        ((TextView) row.findViewById(R.id.list_text)).setText(text);
    }

    /**
     * Shared handler for rows that open a web page: with a fragment manager, the page opens from a
     * one-shot back stack listener after closeMenu pops the menu, using the activity captured
     * beforehand; without one, it opens at once. In both cases it opens only if the host is an
     * AppCompatActivity.
     */
    private void setOnWebRowClickListener(View row, final String URL) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                if(fragmentManager == null){
                    WebViewTransition transition = new WebViewTransition(URL);
                    if (getActivity() instanceof AppCompatActivity) {
                        transition.next((AppCompatActivity) getActivity());
                    }
                }else {
                    final FragmentManager manager = getFragmentManager();
                    final Activity activity = getActivity();
                    manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            manager.removeOnBackStackChangedListener(this);
                            WebViewTransition transition = new WebViewTransition(URL);
                            if (activity instanceof AppCompatActivity) {
                                transition.next((AppCompatActivity) activity);
                            }
                        }
                    });
                    closeMenu(manager);
                }
            }
        });
    }

    /**
     * Writes the watch-history flag into the site's DOM local storage by loading a page in an
     * invisible WebView. VALUE is concatenated into the script, so it is stored as the string true
     * or false.
     */
    private void updateLocalStorage(final boolean VALUE) {
        // LocalStorage 変更用 WebView を生成
        final WebView webView = new WebView(getContext());
        // JavaScript must be on for evaluateJavascript to run the script, and DOM storage must be
        // on for localStorage to exist in this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The write runs in onPageFinished, after the page has loaded, so localStorage belongs to
        // that page's origin.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // webView から閲覧履歴有効フラグにアクセスする
                webView.evaluateJavascript("javascript:localStorage.setItem('nol.readhistory.record-flag','" + VALUE + "');", null);
            }
        });

        // アクセス用のヘッダーと Cookie 設定
        Map<String, String> requestHeaders = new HashMap<>();
        // The headers go to loadUrl and the cookies are set on the site's domain before loading,
        // so the request carries both.
        requestHeaders.put("X-Efs-Device-Div", "20");
        requestHeaders.put("X-APP-MODE", "ap");
        HttpUtil.setCookie("https://www.shop-site.example", "dview=ap");
        HttpUtil.setCookie("https://www.shop-site.example", "ddevicediv=ap20");

        // サイズ 0 で画面に追加
        webView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        // The WebView is added to the watch_history row at zero size, so it stays invisible.
        final ViewGroup LAYOUT = (ViewGroup) findViewById(R.id.watch_history);
        // A helper WebView left by an earlier call sits at the end of the row and is removed
        // first, so repeated toggles do not accumulate WebViews.
        View view = LAYOUT.getChildAt(LAYOUT.getChildCount() - 1);
        if (view instanceof WebView) {
            LAYOUT.removeView(view);
        }

        LAYOUT.addView(webView);
        // Loading starts after the WebViewClient is set and the view is added, so the client above
        // receives onPageFinished for this load.
        webView.loadUrl("https://www.shop-site.example/s/all/PL18MI107/", requestHeaders);
    }

    //-------------------------------------------------------------------------------
    // メンバ変数
    //-------------------------------------------------------------------------------
    private ObservableScrollView obScrollView;

}
