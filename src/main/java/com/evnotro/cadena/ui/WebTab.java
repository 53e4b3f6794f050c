/*
 * Shows a tab's page in a web view that is made on the first load and kept for the life of the
 * fragment. onResume loads the URL from the "data" argument when the tab is marked visible, onStop
 * swaps the page for a blank one, and onDestroy tears the view and its helpers down. The web view
 * client sends link taps through a fixed chain of outside handlers and decides when the back
 * button shows. The chrome client swaps in full-screen custom views and answers location prompts,
 * and the key listener handles the hardware back key. Scroll gestures send local broadcasts that
 * show or hide a panel.
 */
package com.evnotro.cadena.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.evnotro.cadena.R;
import com.evnotro.cadena.support.ApplicationUtils;
import com.evnotro.cadena.support.NetworkUtils;

import java.util.Locale;

/**
 * Tab that shows its content in a WebView.
 */
public class WebTab extends Tab implements ObservableScrollViewCallbacks, View.OnClickListener {

    private static final String TAG = WebTab.class.getCanonicalName();
    private FrameLayout customViewContainer;
    private ProgressBar loadingWebViewContentProgress;
    /**
     * Set after the first reload in onResume; a full-screen tab skips reloading on every later
     * resume.
     */
    private boolean secondTime;
    private ObservableWebView webView;
    /**
     * The URL setUrl is given; taken from the "data" argument in extractBundle or from saved state
     * in onViewStateRestored.
     */
    private String link = CURRENT_URL;
    private CustomWebViewClient client;
    private CustomChromeClient webChromeClient;
    private LinearLayout backButtonLayout;
    private LinearLayout linearLayoutWebView;
    private LinearLayout noNetworkLayout;
    private boolean isMenuView = true;
    /**
     * True after a finger-down event and false once the content scrolls, so an upward gesture
     * hides the panel only if the page really moved during it.
     */
    private boolean scrollUpOnTop;
    /**
     * Decides in reload whether the page is loaded or replaced by the blank page.
     */
    private boolean isCurrentVisible;
    private BackListener backListener;
    /**
     * A full-screen tab keeps its page on stop, skips later reloads, moves the menu with the panel
     * and makes the back button step back in page history.
     */
    private boolean isFullScreenWebView;

    private static final String IS_CURRENT_VISIBLE = "IS_CURRENT_VISIBLE";
    private static final String CURRENT_URL = "";
    /**
     * Unloads the page while keeping the view and its history, so reload can step back to the page
     * that was showing.
     */
    private static final String WEB_BLANK = "about:blank";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_tab_web, container, false);
        linearLayoutWebView = view.findViewById(R.id.webViewLayout);
        loadingWebViewContentProgress = linearLayoutWebView.findViewById(R.id.loadingWebViewContent);
        noNetworkLayout = view.findViewById(R.id.noNetworkLayout);
        backButtonLayout = view.findViewById(R.id.backButtonLayout);
        customViewContainer = view.findViewById(R.id.customViewContainer);
        // Hidden until the web view client finds page history to step back through.
        backButtonLayout.setVisibility(View.GONE);
        ImageView backButton = backButtonLayout.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated: " + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps visibility and the page being shown so onViewStateRestored can bring them back.
        outState.putBoolean(IS_CURRENT_VISIBLE, isCurrentVisible);
        if(webView!=null) {
            outState.putString(CURRENT_URL, webView.getUrl());
        } else {
            outState.putString(CURRENT_URL, "");
        }
        Log.d(TAG, "onSaveInstanceState: " + outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored: " + savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null){
            isCurrentVisible = savedInstanceState.getBoolean(IS_CURRENT_VISIBLE, false);
            // This restored link is replaced by the "data" argument when reload calls
            // extractBundle and arguments are present.
            link = savedInstanceState.getString(CURRENT_URL, "");
        }
    }

    @Override
    public void setCurrentVisible(boolean isCurrentVisible) {
        this.isCurrentVisible = isCurrentVisible;
    }

    public void setFullScreenWebView(boolean isFullScreenWebView) {
        this.isFullScreenWebView = isFullScreenWebView;
    }

    public boolean isMenuView() {
        return isMenuView;
    }

    public void setMenuView(boolean menuView) {
        isMenuView = menuView;
    }

    private void extractBundle() {
        Bundle extras = getArguments();
        if (extras != null) {
            Log.d(TAG, "extractBundle: " + extras);
            // The "data" key is the URL put in by the pager adapter's getBundle.
            this.link = extras.getString("data");
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        if (webView != null) webView.onResume();
        // A non-full-screen tab reloads on each resume; a full-screen one only on the first.
        if(isFullScreenWebView && secondTime) return;
        reload();
        secondTime = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        if(isFullScreenWebView) return;
        // Swapping to the blank page stops whatever the page was doing while the tab is hidden.
        if(webView != null) webView.loadUrl(WEB_BLANK);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        // No web view means no page was ever loaded, so there is nothing to tear down.
        if (webView == null) return;
        destroyWebView();
        client.removeWebTab();
        client = null;
    }

    private void destroyWebView() {
        // Detaches listeners and clients before destroy, then clears the references the helper
        // objects hold so they no longer point at the destroyed view or this tab.
        if(getView()!=null) getView().setOnKeyListener(null);
        webView.setScrollViewCallbacks(null);
        webView.stopLoading();
        webView.setScrollViewCallbacks(null);
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webChromeClient.removeCustomViewContainer();
        webChromeClient.removeWebView();
        webChromeClient.removeWebTab();
        webView.destroy();
        if (backListener != null) backListener.removeWebView();
        backListener = null ;
    }

    @Override
    public void reload() {
        Log.d(TAG, "reload: ");
        if(backButtonLayout != null) {
            backButtonLayout.setVisibility(View.GONE);
        }
        if(isCurrentVisible) {
            if (webView != null && WEB_BLANK.equals(webView.getUrl())) {
                webView.goBack();
            } else {
                extractBundle();
                if(NetworkUtils.isConnected(getContext())) {
                    setUrl(link);
                } else {
                    if(webView!=null) webView.setVisibility(View.INVISIBLE);
                    if(noNetworkLayout!=null) noNetworkLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if(webView!=null) webView.loadUrl(WEB_BLANK);
        }
    }

    /**
     * Call this method to set url to the WebView.
     *
     * @param url Is the url to load.
     */
    public void setUrl(String url) {
        Log.d(TAG, "setUrl: " + url);
        // Without a context the fragment is detached and no view can be made.
        if (getContext() == null) return;
        if(noNetworkLayout != null) noNetworkLayout.setVisibility(View.GONE);
        // The web view is made on the first load only; later loads reuse it.
        if (webView == null) {
            scrollUpOnTop = false;
            setupWebView();
        }
        if (webView != null) {
            // An offline reload hid the web view; a load shows it again.
            webView.setVisibility(View.VISIBLE);
            webView.setScrollViewCallbacks(this);
            webView.scrollVerticallyTo(1);
            if (loadingWebViewContentProgress != null)
                loadingWebViewContentProgress.setVisibility(View.VISIBLE);
            // A load is always started here, whether or not the web view was just made.
            webView.loadUrl(url);
        }
    }

    private void setupWebView() {
        try {
            // A failure while building the view is only logged, leaving webView as it was,
            // possibly null, so setUrl may skip loading.
            initWebView();
        } catch (Exception e){
            Log.e(TAG, "setupWebView: ", e);
        }

    }


    private void initWebView() {
        webView = new ObservableWebView(getContext());
        // Together with LOAD_NO_CACHE, each load fetches the page from the network.
        webView.clearCache(true);
        webView.clearHistory();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The chrome client gets both layouts so it can swap the web view layout for the custom
        // view container and back.
        webChromeClient = new CustomChromeClient(customViewContainer, webView, this, linearLayoutWebView, backButtonLayout);
        backListener = new BackListener(webView, webChromeClient);
        // The key listener is attached only when the fragment's view exists, which holds when
        // setUrl runs after onCreateView.
        if (getView() != null) getView().setOnKeyListener(backListener);
        linearLayoutWebView.addView(webView);
        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(webChromeClient);
        client = new CustomWebViewClient(this);
        webView.setWebViewClient(client);
    }

    @Override
    public boolean canGoBack() {
        Log.d(TAG, "canGoBack");
        // False until the first load has made the web view.
        return webView != null && webView.canGoBack();
    }

    @Override
    public void goBack() {
        Log.d(TAG, "goBack");
        // A shown custom view is closed first; only when none is shown does the page step back,
        // hiding the back button once no earlier page remains.
        if(!webChromeClient.onBackPressed()){
            if (webView.canGoBack()) {
                webView.goBack();
                if (!webView.canGoBack()) backButtonLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        scrollUpOnTop = false;
    }

    @Override
    public void onDownMotionEvent() {
        scrollUpOnTop = true;
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Panel changes apply only inside HomeActivity and only when it has its content fragment.
        if (!(getActivity() instanceof HomeActivity)) return;

        HomeActivity homeActivity = ((HomeActivity) getActivity());
        if (homeActivity == null) return;
        if(homeActivity.getHomeContentFragment() == null) return;
        // An upward gesture that moved the page hides the panel; a downward one shows it.
        if (scrollState == ScrollState.UP && !scrollUpOnTop) {
            hidePanel();
        } else if (scrollState == ScrollState.DOWN) {
            showPanel();
        }
    }

    private void hidePanel() {
        Intent intent = new Intent("panel-event");
        intent.putExtra("panel-show-hide", HomeContentFragment.PANEL_HIDE);
        // A detached fragment sends nothing and leaves the menu unchanged.
        if(getContext() == null) return;
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        showMenu(false);
    }

    private void showPanel() {
        Intent intent = new Intent("panel-event");
        intent.putExtra("panel-show-hide", HomeContentFragment.PANEL_SHOW);
        if(getContext() == null) return;
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        showMenu(true);
    }

    private void showMenu(boolean panelShown) {
        // Only a full-screen tab moves the menu: a shown panel plays the down animation and hides
        // the menu, a hidden panel plays the up animation and shows it.
        if(!isFullScreenWebView) return;
        if(!(getActivity() instanceof HomeActivity)) return;
        HomeActivity homeActivity = (HomeActivity) getActivity();
        if(homeActivity != null) {
            if (panelShown) homeActivity.showDownAnimation();
            else homeActivity.showUpAnimation();
            homeActivity.showMenu(!panelShown);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            // A full-screen tab steps back inside the page; any other tab passes back to the
            // activity.
            if(isFullScreenWebView) {
                goBack();
            } else if(getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        private WebTab webTab;
        /**
         * Set when this client itself loads a site link, and cleared when a loaded resource has
         * the site host and "rd=1" in its URL.
         */
        private boolean showBack;

        CustomWebViewClient(WebTab webTab) {
            this.webTab = webTab;
        }

        void removeWebTab() {
            webTab = null;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // On a load error inside HomeActivity, the news fragment is asked to refresh its tabs
            // before the default handling.
            if(webTab.getActivity() instanceof HomeActivity) {
                HomeActivity homeActivity = ((HomeActivity) webTab.getActivity());
                if (homeActivity == null) return;
                if (homeActivity.getNewsFragment() != null) {
                    homeActivity.getNewsFragment().refreshTabs();
                }
            }
            super.onReceivedError(webView, errorCode, description,failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (url.contains("ralvonor.com") && url.contains("rd=1")) {
                showBack = false;
            }
            // The back button shows only while showBack holds and the page has history to go back
            // to.
            if (showBack) {
                WebTab.this.backButtonLayout.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
            } else {
                WebTab.this.backButtonLayout.setVisibility(View.GONE);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Both the older and the request-based overloads lead into the same routing method.
            if(view.getContext() == null) return false;
            return customShouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if(view.getContext() == null) return false;
            return customShouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        private boolean customShouldOverrideUrlLoading(final WebView view, String url) {
            final Context context = view.getContext();
            if (context == null) return false;
            // A null URL is reported as handled, so the web view does not load it.
            if (url == null) return true;
            boolean instructionExecuted = false;

            // Handlers are tried in a fixed order and the first that returns true ends the chain,
            // so a URL matching several goes to the earliest.
            instructionExecuted = ApplicationUtils.openExternalUrl(context, url);

            if (!instructionExecuted) {
                instructionExecuted = ApplicationUtils.openInternalBrowser(context, url);
            }

            if (!instructionExecuted) {
                instructionExecuted = ApplicationUtils.openAudioUrl(context, url);
            }

            if (!instructionExecuted) {
                instructionExecuted = ApplicationUtils.sharedViaWhatsapp(context, url);
            }

            if (!instructionExecuted) {
                instructionExecuted = ApplicationUtils.openVideoUrl(context, url);
            }

            if (!instructionExecuted) {
                instructionExecuted = ApplicationUtils.openMensajero(context, url);
            }

            // A site link no handler took gets the origen=app parameter unless already present:
            // "…/a" becomes "…/a?origen=app" and "…/a?x=1" becomes "…/a?x=1&origen=app".
            if(!instructionExecuted && url.contains("ralvonor.com")) {
                final String params = url.contains("?") ? "&" : "?";
                if(!url.toLowerCase(Locale.ROOT).contains("origen=app")) {
                    url = url + params + "origen=app";
                }
                // Loading here and returning true makes the web view drop its own load of the
                // unchanged URL.
                view.loadUrl(url);
                showBack = true;
                instructionExecuted = true;
            }

            // False lets the web view load the URL itself.
            return instructionExecuted;
        }
    }

    /**
     * Static, so it reaches the tab only through its field, which onDestroy clears.
     */
    private static class CustomChromeClient extends WebChromeClient {

        FrameLayout customViewContainer;
        LinearLayout linearLayoutWebView;
        View mCustomView;
        CustomViewCallback customViewCallback;
        WebTab webTab;
        LinearLayout backButtonLayout;
        WebView webView;

        void removeCustomViewContainer() {
            customViewContainer = null;
        }

        void removeWebView() {
            webView = null;
        }

        void removeWebTab() {
            webTab = null;
        }

        private CustomChromeClient(FrameLayout customViewContainer, WebView webView, WebTab webTab, LinearLayout linearLayoutWebView, LinearLayout backButtonLayout) {
            this.customViewContainer = customViewContainer;
            this.webView = webView;
            this.webTab = webTab;
            this.linearLayoutWebView = linearLayoutWebView;
            this.backButtonLayout = backButtonLayout;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
            linearLayoutWebView.setVisibility(View.GONE);
            // If a custom view is already shown, the new one is refused by telling its callback at
            // once that it is hidden.
            if (mCustomView != null) {
                Log.d(TAG, "onShowCustomView: customView is not null");
                callback.onCustomViewHidden();
                return;
            }
            // The panel is hidden so the custom view takes the full screen.
            webTab.hidePanel();
            customViewContainer.addView(view);
            mCustomView = view;
            customViewCallback = callback;
            customViewContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Returns whether a custom view was closed, which BackListener uses to decide if the back
         * key is consumed.
         */
        boolean hideCustomView() {
            Log.d(TAG, "hideCustomView");
            boolean isCustomViewRemoved = false;
            if (mCustomView != null) {
                Log.d(TAG, "hideCustomView: customview not null");
                onHideCustomView();
                isCustomViewRemoved = true;
            }
            return isCustomViewRemoved;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            Log.d(TAG, "onHideCustomView");
            // With no custom view shown there is nothing to remove or report.
            if (mCustomView == null) {
                Log.d(TAG, "onHideCustomView: customview null");
                return;
            }
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            mCustomView = null;
            // The callback is told after the view is removed, then the web view layout is shown
            // again.
            customViewCallback.onCustomViewHidden();
            customViewContainer.setVisibility(View.GONE);
            linearLayoutWebView.setVisibility(View.VISIBLE);
        }

        boolean onBackPressed() {
            // Returns true only when a custom view was closed, letting goBack skip stepping back
            // in history.
            if (mCustomView != null) {
                onHideCustomView();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            final Context context = webView.getContext();
            int fineLocPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            // With neither fine nor coarse location granted, HomeActivity is asked to request it;
            // elsewhere the origin is denied. With either granted the origin is allowed, and both
            // replies ask the web view to retain the choice.
            if (fineLocPermission != PackageManager.PERMISSION_GRANTED && coarseLocPermission != PackageManager.PERMISSION_GRANTED) {
                FragmentActivity activity = webTab.getActivity();
                if (activity instanceof HomeActivity) {
                    ((HomeActivity)activity).askWebViewGPSPermission(origin, callback);
                } else callback.invoke(origin, false, true);
            } else {
                callback.invoke(origin, true, true);
            }
        }

    }

    private static class BackListener implements View.OnKeyListener {

        WebView webView;
        CustomChromeClient webChromeClient;

        void removeWebView() {
            webView = null;
        }

        BackListener(WebView webView, CustomChromeClient webChromeClient) {
            this.webView = webView;
            this.webChromeClient = webChromeClient;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d(TAG, "onKey");
            // One press acts once, on its key up. The key is consumed when it closes a custom view
            // or steps the page back in its history; otherwise it goes on to the activity.
            if (webView != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if(!webChromeClient.hideCustomView()) {
                    if (webView.canGoBack()) {
                        Log.d(TAG, "onKey: back");
                        webView.goBack();
                        return true;
                    }
                } else {
                    return true;
                }
            }
            // After removeWebView clears webView, every key goes on to the activity.
            return false;
        }
    }

}
