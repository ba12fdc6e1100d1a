/*
 * Drives one session through the app's web pages in a fixed order, because each step depends on
 * the login state the previous step left. It goes from My page as a guest, to the stand-alone web
 * screen whose login link logs in and reloads the page, to My page as a member whose logout link
 * logs out, and ends on the catalogue as a guest. Links are exercised by calling the page's
 * WebViewClient.shouldOverrideUrlLoading directly. A true result shows that the client took the
 * link over instead of letting the WebView load it.
 */
package jp.co.taltario.shoppingsearch.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.taltario.shoppingsearch.main.Screens.child;
import static jp.co.taltario.shoppingsearch.main.Screens.tap;
import static jp.co.taltario.shoppingsearch.main.Screens.waitFor;
import static jp.co.taltario.shoppingsearch.main.Screens.webView;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.AppDriver;
import jp.co.taltario.shoppingsearch.activity.LoginActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.activity.WebViewActivity;
import jp.co.taltario.shoppingsearch.fragment.MyPageFragment;
import jp.co.taltario.shoppingsearch.fragment.WebViewFragment;
import jp.co.taltario.shoppingsearch.model.Urls;

/**
 * Web pages inside the app: My page (a reload view for a guest, the member page once logged in), the catalogue page, the
 * stand-alone web screen; a page's login link asks for the login first and then opens the page, its logout link logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void pagesWithTheirLoginAndLogoutHooks() {
        // Null means the app is started without a link.
        AppDriver app = Screens.launch(null);
        MainActivity main = (MainActivity) app.current();

        // My page as a guest: the reload view instead of the page
        tap(app, main.findViewById(R.id.tab_my_page));
        waitFor(app, "my page", () -> child(main) instanceof MyPageFragment);
        MyPageFragment myPage = (MyPageFragment) child(main);
        // This MyPageFragment instance is reused in the member step below, so that step relies on
        // the tab switch showing this same instance again.
        waitFor(app, "the reload view", () -> myPage.getView().findViewById(R.id.reload_view).getVisibility() == View.VISIBLE);

        // the web screen (as the time-sale screens open it): its login link asks for the login, then loads the page
        main.startActivity(new Intent(main, WebViewActivity.class).putExtra("URL", "https://www.taltario.co.jp/member/order"));
        waitFor(app, "the web screen", () -> app.current() instanceof WebViewActivity);
        WebViewActivity web = (WebViewActivity) app.current();
        WebView webPage = webView(web.getWindow().getDecorView());
        // The URL is matched by prefix, so anything the screen appends to the extra still passes.
        waitFor(app, "its page", () -> webPage.getUrl() != null && webPage.getUrl().startsWith("https://www.taltario.co.jp/member/order"));
        // The URL is kept so it can be compared with what the login screen receives and with what
        // is reloaded after login.
        String orderPage = webPage.getUrl();
        assertTrue(shadowOf(webPage).getWebViewClient().shouldOverrideUrlLoading(webPage, "https://www.taltario.co.jp/auth"));
        waitFor(app, "the login screen", () -> app.current() instanceof LoginActivity);
        LoginActivity login = (LoginActivity) app.current();
        // The login screen must carry the page it came from, so it can be opened again afterwards.
        assertEquals(orderPage, login.getIntent().getStringExtra("URL"));
        Screens.logIn(app, login);
        // Without this call, Robolectric would never deliver the login result to the web screen
        // and the reload checked next would not happen.
        Screens.returnResult(web, login);
        // getLastLoadedUrl is the last URL passed to loadUrl, so this proves the login result made
        // the screen load the order page again.
        assertEquals(orderPage, shadowOf(webPage).getLastLoadedUrl());
        // Finishing the web screen brings the main activity back for the tab steps.
        web.finish();

        // My page as the member: the member page; its logout link logs out
        tap(app, main.findViewById(R.id.tab_home));
        // Leaving the tab and coming back makes My page render again, now with the login state
        // set.
        tap(app, main.findViewById(R.id.tab_my_page));
        waitFor(app, "the member page", () -> myPage.getView().findViewById(R.id.reload_view).getVisibility() == View.GONE);
        WebView memberPage = webView(myPage.getView());
        // The member page loads into the fragment's own WebView, which webView finds without an
        // id.
        waitFor(app, "the member page loaded", () -> memberPage.getUrl() != null && memberPage.getUrl().startsWith("https://www.shop.example/member/"));
        assertTrue(shadowOf(memberPage).getWebViewClient().shouldOverrideUrlLoading(memberPage, "https://www.shop.example/auth?logout"));
        // Both conditions are required: the login state must be cleared and the logout link must
        // have been loaded in the same WebView.
        waitFor(app, "the logout", () -> !Screens.isLogin()
                && "https://www.shop.example/auth?logout".equals(shadowOf(memberPage).getLastLoadedUrl()));

        // the catalogue page as a guest: its login link asks for the login with the page to come back to
        tap(app, main.findViewById(R.id.tab_catalog));
        // Excluding MyPageFragment keeps the wait from passing while My page is still current.
        waitFor(app, "the catalogue", () -> child(main) instanceof WebViewFragment && !(child(main) instanceof MyPageFragment));
        WebView catalogue = webView(child(main).getView());
        waitFor(app, "the catalogue page", () -> catalogue.getUrl() != null && catalogue.getUrl().startsWith(Urls.CATALOGUE_URL));
        assertTrue(shadowOf(catalogue).getWebViewClient().shouldOverrideUrlLoading(catalogue, "https://www.shop.example/auth"));
        // The earlier login activity object is excluded so that the finished one is not mistaken
        // for the new one.
        waitFor(app, "the login screen", () -> app.current() instanceof LoginActivity && app.current() != login);
        // The new login screen must receive the catalogue's current URL as the page to come back
        // to.
        assertEquals(catalogue.getUrl(), app.current().getIntent().getStringExtra("URL"));
    }
}
