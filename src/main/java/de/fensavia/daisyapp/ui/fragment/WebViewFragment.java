/*
 * Shows browsing items in a WebView and steers every link the page opens. Links using the daisy
 * scheme stay in the app: config links start the calculator setting activity, and other daisy
 * links become a new BrowsingItem shown here. Every other link is handed to an external app. Each
 * shown item is also recorded in HistoryManager and in this fragment's own back and forward list,
 * which the history methods step through. Then the options menu is invalidated and the listener is
 * told. onCreateView must run first, since the navigation and history methods load through
 * webView.
 */
package de.fensavia.daisyapp.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.fensavia.daisyapp.R;
import de.fensavia.daisyapp.model.BrowsingItem;
import de.fensavia.daisyapp.model.FeeSchedule;
import de.fensavia.daisyapp.ui.activity.CalculatorSettingActivity;
import de.fensavia.daisyapp.ui.activity.TextSizeSettingActivity;
import de.fensavia.daisyapp.ui.activity.WebViewActivity;
import de.fensavia.daisyapp.util.HistoryManager;

import java.util.ArrayList;

public class WebViewFragment extends Fragment {

    /**
     * Called after showBrowsingItemInWebView, loadHistoryItemAtIndex and refresh, after the new
     * URL has been passed to loadUrl.
     */
    public interface OnBrowsingItemChangedListener {
        void onBrowsingItemChanged();
    }

    /**
     * Kept by this fragment, so a later onCreateView of the same fragment reuses it. Its client is
     * replaced on each creation.
     */
    private WebView webView;
    private BrowsingItem mCurrentBrowsingItem;
    private OnBrowsingItemChangedListener browsingItemChangedListener;
    /**
     * Items in visit order, with mCurrentHistoryIndex pointing at the one shown; only
     * BrowsingItems are added, which is what loadHistoryItemAtIndex casts to.
     */
    private final ArrayList<Object> mHistory = new ArrayList<>();
    /**
     * Also 0 while the list is empty; hasNextItemInHistory then compares 0 < -1 and returns false.
     */
    private int mCurrentHistoryIndex = 0;
    /**
     * When true, showing an item skips HistoryManager, the local history and the menu refresh; the
     * listener is still notified.
     */
    private boolean isInfoPage;

    /**
     * A new instance is set on each onCreateView, bound to the activity current at that time.
     */
    private class DaisyWebViewClient extends WebViewClient {

        private final Activity mActivity;
        private final WebViewFragment mWebViewFragment;

        public DaisyWebViewClient(@NonNull Activity activity, @NonNull WebViewFragment webViewFragment) {
            mActivity = activity;
            mWebViewFragment = webViewFragment;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() != null && uri.getScheme().equals("daisy")) {
                if (url.startsWith("daisy://config")) {
                    // A config link whose last path segment is not a known category is ignored.
                    FeeSchedule.PointValueCategory category = FeeSchedule.PointValueCategory.fromString(uri.getLastPathSegment());
                    if (category != null) {
                        Intent configIntent = new Intent(mActivity, CalculatorSettingActivity.class);
                        configIntent.putExtra("pointValueCategory", category);
                        // The current item must have an entry here, as its fee schedule is read
                        // without a null check.
                        configIntent.putExtra("feeSchedule", mCurrentBrowsingItem.getEntry().getFeeSchedule());

                        // The result comes back through the hosting activity.
                        mActivity.startActivityForResult(configIntent, WebViewActivity.CALCULATOR_SETTING_REQUEST);
                    }
                    return true;
                } else {
                    BrowsingItem browsingItem = null;
                    try {
                        String daisyPath = url.replace("daisy://", "");
                        browsingItem = new BrowsingItem(daisyPath);
                    } catch (BrowsingItem.InvalidPathException e) {
                        //This should never happen here
                        //If so we want to know because something is not well
                        throw new RuntimeException(e);
                    }
                    // Loads the item's own URL and records history.
                    mWebViewFragment.showBrowsingItemInWebView(browsingItem);
                    return true;
                }
            }

            // Reached for every scheme other than daisy, and also when the URL has no scheme.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app opens this link.
            }
            return true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again on every view creation, so a recreated view goes back to the argument item
        // and records it in history once more.
        Bundle arguments = requireArguments();
        mCurrentBrowsingItem = arguments.getParcelable("browsingItem");
        isInfoPage = requireArguments().getBoolean("isInfoPage", false);
        // A kept WebView skips this setup, so these settings are applied only once per fragment
        // instance.
        if (webView == null) {
            webView = (WebView) inflater.inflate(R.layout.web_view_fragment_layout, container, false);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            // Settings are applied only when this fragment's WebView is first inflated.
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        // The text size may have been changed since the WebView was inflated.
        webView.getSettings().setTextZoom(TextSizeSettingActivity.getTextZoom(inflater.getContext()));
        // Replaces the client of a reused WebView so links go to the current activity.
        webView.setWebViewClient(new DaisyWebViewClient(getActivity(), this));
        if (mCurrentBrowsingItem != null) {
            showBrowsingItemInWebView(mCurrentBrowsingItem);
        }
        return webView;
    }

    /**
     * Loads first, then records history, so the menu refresh sees the new history index; the
     * listener runs last.
     */
    public void showBrowsingItemInWebView(@NonNull BrowsingItem browsingItem) {
        mCurrentBrowsingItem = browsingItem;
        webView.loadUrl(mCurrentBrowsingItem.getURL());
        if (!isInfoPage) {
            HistoryManager.addBrowsingItem(mCurrentBrowsingItem);
            addItemToBrowsingHistory(mCurrentBrowsingItem);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
        //notify listener for item change
        if (browsingItemChangedListener != null) {
            browsingItemChangedListener.onBrowsingItemChanged();
        }
    }

    /**
     * Needs a current item, since its page type is read without a null check.
     */
    public void switchToPageType(@NonNull BrowsingItem.PageType pageType) {
        if (pageType == mCurrentBrowsingItem.getPageType()) {
            //current page has already the specified page type
            return;
        }
        mCurrentBrowsingItem = new BrowsingItem(mCurrentBrowsingItem.getEntry(), pageType);
        showBrowsingItemInWebView(mCurrentBrowsingItem);
    }

    /**
     * The entry chain wins: the paragraph chain is used only when there is no entry or the entry
     * has no next one. A next entry always opens as a REGULAR page.
     */
    public void showNextItem() {
        if (mCurrentBrowsingItem != null && mCurrentBrowsingItem.getEntry() != null && mCurrentBrowsingItem.getEntry().getNextEntry() != null) {
            mCurrentBrowsingItem = new BrowsingItem(mCurrentBrowsingItem.getEntry().getNextEntry(), BrowsingItem.PageType.REGULAR);
            showBrowsingItemInWebView(mCurrentBrowsingItem);
        } else if (mCurrentBrowsingItem != null && mCurrentBrowsingItem.getParagraph() != null && mCurrentBrowsingItem.getParagraph().getNextParagraph() != null) {
            mCurrentBrowsingItem = new BrowsingItem(mCurrentBrowsingItem.getParagraph().getNextParagraph());
            showBrowsingItemInWebView(mCurrentBrowsingItem);
        }
    }

    /**
     * When the item has an entry, only the entry's next link decides the result; the paragraph is
     * checked only for items without an entry.
     */
    public boolean hasNextItem() {
        if (mCurrentBrowsingItem != null && mCurrentBrowsingItem.getEntry() != null) {
            if (mCurrentBrowsingItem.getEntry().getNextEntry() == null) {
                return false;
            }
            return true;
        } else if (mCurrentBrowsingItem != null && mCurrentBrowsingItem.getParagraph() != null) {
            if (mCurrentBrowsingItem.getParagraph().getNextParagraph() == null) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors showNextItem going backwards, with the entry chain again taking precedence.
     */
    public void showPreviousItem() {
        if (mCurrentBrowsingItem != null && mCurrentBrowsingItem.getEntry() != null && mCurrentBrowsingItem.getEntry().getPreviousEntry() != null) {
            mCurrentBrowsingItem = new BrowsingItem(mCurrentBrowsingItem.getEntry().getPreviousEntry(), BrowsingItem.PageType.REGULAR);
            showBrowsingItemInWebView(mCurrentBrowsingItem);
        } else if (mCurrentBrowsingItem != null && mCurrentBrowsingItem.getParagraph() != null && mCurrentBrowsingItem.getParagraph().getPreviousParagraph() != null) {
            mCurrentBrowsingItem = new BrowsingItem(mCurrentBrowsingItem.getParagraph().getPreviousParagraph());
            showBrowsingItemInWebView(mCurrentBrowsingItem);
        }
    }

    public boolean hasPreviousItem() {
        if (mCurrentBrowsingItem != null && mCurrentBrowsingItem.getEntry() != null) {
            if (mCurrentBrowsingItem.getEntry().getPreviousEntry() == null) {
                return false;
            }
            return true;
        } else if (mCurrentBrowsingItem != null && mCurrentBrowsingItem.getParagraph() != null) {
            if (mCurrentBrowsingItem.getParagraph().getPreviousParagraph() == null) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The index is decremented before loading; e.g. with three items at index 2 it loads index 1,
     * and index 2 stays reachable going forward.
     */
    public void goBackInHistory() {
        if (hasPreviousItemInHistory()) {
            loadHistoryItemAtIndex(--mCurrentHistoryIndex);
        }
    }

    public boolean hasPreviousItemInHistory() {
        return mCurrentHistoryIndex > 0;
    }

    public boolean hasNextItemInHistory() {
        // E.g. three items at index 1 gives 1 < 2, true; at index 2 it gives false.
        return mCurrentHistoryIndex < mHistory.size() - 1;
    }

    /**
     * Pre-increment, so the item after the current one is loaded and the index ends on it.
     */
    public void goForwardInHistory() {
        if (hasNextItemInHistory()) {
            loadHistoryItemAtIndex(++mCurrentHistoryIndex);
        }
    }

    public BrowsingItem getCurrentBrowsingItem() {
        return mCurrentBrowsingItem;
    }

    public void setOnBrowsingItemChangedListener(@Nullable OnBrowsingItemChangedListener listener) {
        browsingItemChangedListener = listener;
    }

    /**
     * Reloads the same URL without touching either history, e.g. to pick up new settings.
     */
    public void refresh() {
        webView.loadUrl(mCurrentBrowsingItem.getURL());
        if (browsingItemChangedListener != null) {
            browsingItemChangedListener.onBrowsingItemChanged();
        }
    }

    /**
     * New items cut off the forward part; e.g. history [A, B, C] at index 0 plus D gives [A, D]
     * with index 1.
     */
    private void addItemToBrowsingHistory(@NonNull Object item) {
        if (hasNextItemInHistory()) {
            //remove the elements after the current position - if back is pressed and a new entry is loaded
            mHistory.subList(mCurrentHistoryIndex + 1, mHistory.size()).clear();
        }
        mHistory.add(item);
        mCurrentHistoryIndex = mHistory.size() - 1;
    }

    /**
     * Moves only the current item and leaves mHistory unchanged; it records the item in
     * HistoryManager whatever isInfoPage holds.
     */
    private void loadHistoryItemAtIndex(int index) {
        mCurrentBrowsingItem = (BrowsingItem) mHistory.get(index);
        webView.loadUrl(mCurrentBrowsingItem.getURL());
        //record loaded item in the history manager
        HistoryManager.addBrowsingItem(mCurrentBrowsingItem);
        if (browsingItemChangedListener != null) {
            browsingItemChangedListener.onBrowsingItemChanged();
        }
        // The menu is refreshed after the listener, so anything the listener changes is also
        // reflected.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Blanks the WebView so it does not keep showing the old page.
        webView.loadUrl("about:blank");
    }
}
