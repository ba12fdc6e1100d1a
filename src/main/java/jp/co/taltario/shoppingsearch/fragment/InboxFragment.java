/*
 * Shows the in-app notification inbox. It reads all Leanplum inbox messages, keeps those whose
 * display end has not passed, lists them with an unread count, and routes a tapped message's URL
 * to the matching screen. The list is rebuilt when the fragment starts while the setting tab is
 * selected, and whenever a SettingRootFragmentHiddenChangedEvent reports the setting root becoming
 * visible. Login-only links go through LoginActivity under request codes 1 and 5. onActivityResult
 * then resumes the route, feeding time-sale results back into the same URL router.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumInboxMessage;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.timesale.TimeSaleActivity;
import jp.co.taltario.shoppingsearch.api.KeyVisualApi;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.entity.InboxMessage;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.event.RefreshUnreadBadgeEvent;
import jp.co.taltario.shoppingsearch.model.event.ScrollToHideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.SettingRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.transition.FavoriteTransition;
import jp.co.taltario.shoppingsearch.transition.PersonalCampaignTransition;
import jp.co.taltario.shoppingsearch.transition.WebViewTransition;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.InboxListAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InboxFragment extends BaseFragment {
    /**
     * Header search box, recreated on every header reset.
     */
    private KeywordSearch keywordSearch;
    /**
     * Replaced by a fresh adapter on each refresh. The click listener reads items from whichever
     * adapter is current.
     */
    private InboxListAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resetHeaderTitle();
        showHeaderIconsArea();
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).changeMenuIconToClose();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "notification");
        LeanplumAnalyiticsUtil.advanceTo("Notification");
        // The cast assumes the host is MainActivity. The isRegistered check stops a repeated
        // onStart from registering twice, which EventBus rejects.
        if (getActivity() != null && ((MainActivity) getActivity()).getSelectedTab() == MainActivity.BottomNavigationTabIndex.SETTING) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new ScrollToHideTabEvent(false));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the condition in onStart; if the selected tab changed between them, the
        // unregister is left to onDestroy.
        if (getActivity() != null && ((MainActivity) getActivity()).getSelectedTab() == MainActivity.BottomNavigationTabIndex.SETTING) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check avoids a second unregister when onStop has already done it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 returns from login for a login-only page and opens the URL in the WebView. Code 5
        // returns from login for a time sale and then launches the time-sale screen under code 6.
        // Code 6 returns key-visual content, whose link URL is routed again through
        // translateUrlScheme.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    String stringUrl = (String) data.getSerializableExtra("url");
                    new WebViewTransition(stringUrl).next(this);
                }
                break;
            case 5:
                if (data != null) {
                    String url = (String) data.getSerializableExtra("url");
                    Intent timeSaleIntent = TimeSaleActivity.newIntentWithUrlScheme(getContext(), url);
                    // newIntentWithUrlScheme may give null, in which case nothing is launched.
                    if (timeSaleIntent != null) {
                        startActivityForResult(timeSaleIntent, 6);
                    }
                }
                break;
            case 6:
                if (data != null) {
                    KeyVisualApi.KeyVisualContent content = (KeyVisualApi.KeyVisualContent) data.getParcelableExtra("KEYVISUAL");
                    String url = content.getLinkUrl();
                    translateUrlScheme(url);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void resetHeaderTitle() {
        // Besides the title, this rebuilds the search box and disables the back button.
        setHeaderTitle(getString(R.string.header_title_news));
        initKeywordSearch();
        setBackButtonEnabled(false);
    }


    /**
     * Rebuilds the whole list from the inbox each time. Only messages passing isActiveDate are
     * listed or counted. For example, three unread messages with one past its display end give a
     * count of two.
     */
    private void refresh() {
        List<LeanplumInboxMessage> leanplumInboxMessages = Leanplum.getInbox().allMessages();
        // Reverses the returned list in place before filtering, so rows appear opposite to the
        // inbox order.
        Collections.reverse(leanplumInboxMessages);
        List<InboxMessage> inboxMessages = new ArrayList<>();
        int unreadCount = 0;
        for (LeanplumInboxMessage leanplumInboxMessage : leanplumInboxMessages) {
            InboxMessage inboxMessage = new InboxMessage(leanplumInboxMessage);
            if (isActiveDate(inboxMessage)) {
                inboxMessages.add(inboxMessage);

                if (!inboxMessage.isRead()) {
                    unreadCount++;
                }
            }
        }
        // A new empty adapter is installed and filled below, so nothing from the previous refresh
        // remains.
        adapter = new InboxListAdapter(getContext(), new ArrayList<InboxMessage>());
        setUpListView();
        TextView errorTextView = (TextView) rootView.findViewById(R.id.error_text);

        TextView totalTextView = (TextView) findViewById(R.id.news_total);

        // With no active messages the error view is shown and the total label gets fixed text
        // instead of a count.
        if (inboxMessages.isEmpty()) {
            errorTextView.setVisibility(View.VISIBLE);
            adapter.addList(new ArrayList<InboxMessage>());
            totalTextView.setText("お知らせはありません。");

        } else {
            errorTextView.setVisibility(View.GONE);
            adapter.addList(inboxMessages);
            totalTextView.setText("未読" + unreadCount + "件");
        }

        // Stores the viewing time under inbox_viewed_date, using InboxMessage's own date format,
        // and only then posts RefreshUnreadBadgeEvent.
        String viewedDate = InboxMessage.newDateFormat().format(new Date());
        PreferencesHelper.commitString(
                getContext().getApplicationContext(), "inbox_viewed_date", viewedDate);
        EventBus.getDefault().post(new RefreshUnreadBadgeEvent());
    }

    private void setUpListView() {
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        setOnClick(listView);
    }

    private void setOnClick(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InboxMessage inboxMessage = (InboxMessage) adapter.getItem(position);
                // read() marks the message in Leanplum. If the wrapper still reports it unread,
                // the row's existing view is passed back through getView to redraw it.
                inboxMessage.getLeanplumInboxMessage().read();
                if (!inboxMessage.isRead()) {
                    View v = parent.getChildAt(position);
                    adapter.getView(position, v, parent);
                }
                String urlScheme = inboxMessage.getUrl();
                // A message without a URL is only marked read.
                if (urlScheme == null || urlScheme.isEmpty()) return;
                translateUrlScheme(urlScheme);
            }
        });
    }

    /**
     * Routes a notification URL. A TaltarioShoppingSearch or taltario.search prefix becomes the
     * scheme. Any other URL leaves the scheme empty, so the tests become ://browser/ and so on; a
     * plain https address matches none of them and falls to the last branch, opening unchanged in
     * the WebView. Branches are tested in order, so the specific hosts and the exact :// must stay
     * ahead of the generic :// branch.
     */
    private void translateUrlScheme(String url) {
        String scheme = "";
        if (url.startsWith("TaltarioShoppingSearch"))
            scheme = "TaltarioShoppingSearch";
        else if (url.startsWith("taltario.search"))
            scheme = "taltario.search";

        String refParam;
        if (url.startsWith(scheme + "://browser/")) {
            url = url.replace(scheme + "://browser/https/", "https://").replace(scheme + "://browser/http/", "http://");
            refParam = RefParamManager.addRefForNews(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(refParam));
            startActivity(intent);
            GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "notification", "open",
                    GoogleAnalyticsUtil.purgeProtocol(refParam));
        } else if (url.startsWith(scheme + "://login/")) {
            //ログインが必要なサイトをWebViewで表示
            url = url.replace(scheme + "://login/https/", "https://").replace(scheme + "://login/http/", "http://");
            refParam = RefParamManager.addRefForNews(url);
            // Logged-in users go straight to the WebView. Others log in first and come back
            // through onActivityResult with code 1, carrying the URL.
            if (getShoppingSearchApplication().getGlobalData().isLogin()) {
                new WebViewTransition(refParam).next(this);
            } else {
                Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                loginIntent.putExtra("URL", refParam);
                startActivityForResult(loginIntent, 1);
            }
            GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "notification", "open",
                    GoogleAnalyticsUtil.purgeProtocol(refParam));
        } else if (url.startsWith(scheme + "://timesale")) {
            // The raw URL, without a ref parameter, goes to TimeSaleActivity or through login
            // under code 5.
            if (getShoppingSearchApplication().getGlobalData().isLogin()) {
                Intent timeSaleIntent = TimeSaleActivity.newIntentWithUrlScheme(getContext(), url);
                if (timeSaleIntent != null) {
                    startActivityForResult(timeSaleIntent, 6);
                }
            } else {
                Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                loginIntent.putExtra("URL", url);
                startActivityForResult(loginIntent, 5);
            }
        } else if (url.startsWith(scheme + "://push-setting")) {
            startActivity(Util.newAppNotificationSettingsIntent(getContext()));
        } else if (url.startsWith(scheme + "://limited_banner")) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).moveToLimitedBanner();
            }
        } else if (url.startsWith(scheme + "://favorite")) {
            new FavoriteTransition().next(this);
        } else if (url.startsWith(scheme + "://item")) {
            String canonicalUrl = url.split("\\?").length > 0 ? url.split("\\?")[0] : url;
            String itemCode = canonicalUrl.substring(canonicalUrl.lastIndexOf("/") + 1);
            Item item = new Item();
            item.setItemCode(itemCode);
            item.setItemUrl(url);
            ItemUtil.showItem(item, this, "", "FROM_TOP");
        } else if (url.startsWith(scheme + "://campaign")) {
            try {
                // Decoding happens before splitting, so an encoded & or = inside a value becomes a
                // separator. On a decoding error the URL is used as is.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
            }
            // Takes the text after the first ? and before any second one. With no query the method
            // returns without navigating.
            String paramStr = url.split("\\?").length > 1 ? url.split("\\?")[1] : "";
            if (paramStr.isEmpty()) return;
            String[] params = paramStr.split("&");
            Map<String, String> map = new HashMap<>();
            for (String param : params) {
                // A pair without a value, such as area=, is dropped. A later duplicate key
                // overwrites an earlier one, and text after a second = in a pair is lost.
                String p[] = param.split("=");
                if (p.length > 1) {
                    map.put(p[0], p[1]);
                }
            }

            // All four keys must be present or nothing happens. The constructor takes end before
            // discount.
            if (map.get("area") != null && map.get("campaign") != null && map.get("discount") != null && map.get("end") != null) {
                PersonalCampaignTransition personalCampaignTransition = new PersonalCampaignTransition(
                        map.get("area"), map.get("campaign"), map.get("end"), map.get("discount")
                );
                personalCampaignTransition.next(this);
            }
        } else if (url.equals(scheme + "://")) {
            if (getActivity() == null) {
                return;
            }
            ((MainActivity) getActivity()).selectTabWithFragment(
                    MainActivity.BottomNavigationTabIndex.HOME, new HomeFragment());
            GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "notification", "open", "top");
        } else if (url.startsWith(scheme + "://")) {
            //一般サイトをWebViewで表示
            url = url.replace(scheme + "://https/", "https://").replace(scheme + "://http/", "http://");
            refParam = RefParamManager.addRefForNews(url);
            GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "notification", "open",
                    GoogleAnalyticsUtil.purgeProtocol(refParam));
            new WebViewTransition(refParam).next(this);
        } else {
            //一般サイトをWebViewで表示
            refParam = RefParamManager.addRefForNews(url);
            GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "notification", "open",
                    GoogleAnalyticsUtil.purgeProtocol(refParam));
            new WebViewTransition(refParam).next(this);
        }
    }

    /**
     * A missing or empty display end means the message is always active. Otherwise the end is
     * parsed as yyyy-MM-dd HH:mm:ss, and the message is active only while now is strictly before
     * it. An end at or before now, or one that fails to parse, hides the message.
     */
    private boolean isActiveDate(InboxMessage inboxMessage){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        Date now = new Date();
        try {
            if (inboxMessage.getDisplayEnd() != null && !inboxMessage.getDisplayEnd().isEmpty()){
                Date end = inboxMessage.getDisplayEnd() != null ? dateFormat.parse(inboxMessage.getDisplayEnd()) : null;
                if (end != null && now.before(end)){
                    return true;
                }
                else return false;
            } else {
                return true;
            }
        } catch (ParseException e){
            e.printStackTrace();
        }
        return false;
    }

    @Subscribe
    public void onSettingRootFragmentHiddenChangedEvent(SettingRootFragmentHiddenChangedEvent event) {
        // Hiding the setting root does nothing; only becoming visible triggers a rebuild.
        if (!event.isHidden()) {
            refresh();
        }
    }

    private void initKeywordSearch() {
        keywordSearch = newKeywordSearch(null, null);
        // init runs before the hint is set.
        keywordSearch.init();
        keywordSearch.setHint("キーワードや商品番号から探す");
    }


}
