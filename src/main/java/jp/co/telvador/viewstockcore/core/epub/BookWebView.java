/*
 * Shows one content file of an epublib Book at a time. Each navigation rewrites that file into a
 * sibling temp XHTML file, adding spans, a search-hit mark, script tags and a font style, and then
 * loads the copy. Selecting text opens a quick-action menu for dictionary lookup, copy, and adding
 * or deleting highlights and memos, which are stored through BookDatabaseHelper. highlight()
 * redraws stored highlights by sending JavaScript that rewrites span contents. The WebViewClient
 * and onScrollChanged share the fields beforeStrs, strs, flg, isOtherPage, isScrollBack and
 * beforeUrl to follow anchors and restore scroll offsets. Call setBookWebViewDelege and render
 * before any navigation, because the delegate is called without a null check.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brandontate.androidwebviewselection.BTWebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvador.viewstockcore.KaLibApp;
import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.DictionarySetting;
import jp.co.telvador.viewstockcore.db.BookDatabaseHelper;
import jp.co.telvador.viewstockcore.db.HighlightData;
import jp.co.telvador.viewstockcore.ui.reading.BookWebViewDelege;
import jp.co.telvador.viewstockcore.ui.reading.EpubReadingActivity;
import jp.co.telvador.viewstockcore.ui.reading.ScaleImageView;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Identifier;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

/**
 * Reader view built on BTWebView's selection handling. It exposes a JsObject to page scripts as
 * "MemoInterface" and overrides the selection menu, long-press, touch and page-load handling.
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class BookWebView extends BTWebView
{

    // File name written next to the current content file. A loaded URL that contains it is the
    // rewritten copy rather than a raw link into the book, which is how highlightForJumpInBook
    // tells the two apart.
    static final String TEMP_MIEW_XHTML_FILE_NAME = "miewkalib.xhtml";

    private Book book;

    // Built from the book in render. It supplies TOC titles for new highlights and resolves TOC
    // hrefs in flatten.
    private PageTurnerSpine spine;

    // Index into book.getContents() of the content shown. getBaseUrl, getManifestId and
    // getPageNumber (index plus one) all read it.
    private int tocIndex;

    // Extraction root. It is joined directly with "OEBPS/", "contents/" and similar names, so it
    // must end with a path separator.
    private String exctactAbsPath;

    private String highlightJs;

    // Anchor such as "#sec2" appended to the next temp-file load when flg is false, then cleared.
    // An empty value means no anchor.
    String jumpToReferredName = "";

    // True while the image popup from onLongClick is showing. It stops a second long-press from
    // opening another popup.
    private boolean dialogOpen = false;

    // Direction and scroll offset of the last chapter move. navigateBackToc and navigateForwardToc
    // update it, and setTocIndex resets its offsets to zero.
    private lastPosition lastpos = new lastPosition();

    private lastPosition current = null;

    // Set by checkIsSearching after each load: true when the loaded URL's anchor is the search-hit
    // id "font_id_for_highlight".
    private boolean isSearching = false;

    private String fontFamily;

    public boolean isBackShow = false;

    private int preIndex;

    private boolean isFirstOpen = true;

    // Vertical scroll offset as a decimal string, waiting to be restored after a load. The empty
    // string means nothing is pending.
    public String beforeStrs = "";

    public boolean isWebBack = false;

    public boolean isScrollBack = false;

    public boolean isOtherPage = false;

    // When true, the next temp-file load omits jumpToReferredName. onPageFinished then restores
    // beforeStrs and sets this back to false.
    public boolean flg = false;

    public String beforeUrl = "";

    // Stored highlights that overlap the current selection. setDuplicateHighlightDatas fills it
    // when the menu opens, and it decides which menu items appear and what the edit and delete
    // actions act on.
    private List<HighlightData> duplicateHighlightDatas = new ArrayList<HighlightData>();

    Location lastKnownLocation;

    /**
     * webView 表示中DOM内にあるspanのうちいくつのspanにハイライトタグの挿入実行が行われたか？
     */
    int nodeLoopCount = 0;
    
    // Span id to jump to on the next load. callJumpToJsForSelectFromHighlightList reads it once
    // and clears it.
    public String needToLocateSpanNo;

    // Vertical offset captured by onScrollChanged after an anchor load.
    // navigateTocWithSearchResult and onPageFinished reset it to null so the next scroll records
    // it again.
    public String strs;

    String bookId;

    private BookWebViewDelege bookWebViewDelege;

    private GestureDetector gestureDetector;

    private BookWebViewNavGestureListener bookWebViewNavGestureListener;

    private Activity parentActivity;

    // Keeps the scroll bookkeeping that onPageFinished sets up. On an anchor into another page it
    // saves the old top offset once into beforeStrs. When strs is still null and an anchor scroll
    // was flagged, it either records oldt in strs (same page) or clears isOtherPage (other page).
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.isOtherPage && this.beforeStrs == "")
        {
            this.beforeStrs = Integer.toString(oldt);
        }

        if (strs == null)
        {
            if (isScrollBack)
            {
                isScrollBack = false;
                if (this.isOtherPage == false)
                {
                    strs = Integer.toString(oldt);

                }
                else
                {
                    isOtherPage = false;
                }
            }
        }
        else
        {
            // strs already holds an offset, so a pending anchor-scroll flag is simply dropped.
            isScrollBack = false;
        }
    }

    // Every typed ActionMode request gets an inert mode from dummyActionMode; the callback is
    // never invoked, so no callback-built menu appears from this path.
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type)
    {
        return dummyActionMode();
    }

    // Returns an ActionMode whose setters do nothing and whose getters all return null. Callers
    // get a non-null mode without any menu or title behind it.
    public ActionMode dummyActionMode()
    {
        return new ActionMode()
        {

            @Override
            public void setTitle(CharSequence title)
            {

            }

            @Override
            public void setTitle(int resId)
            {

            }

            @Override
            public void setSubtitle(CharSequence subtitle)
            {

            }

            @Override
            public void setSubtitle(int resId)
            {

            }

            @Override
            public void setCustomView(View view)
            {

            }

            @Override
            public void invalidate()
            {

            }

            @Override
            public void finish()
            {

            }

            @Override
            public Menu getMenu()
            {
                return null;
            }

            @Override
            public CharSequence getTitle()
            {
                return null;
            }

            @Override
            public CharSequence getSubtitle()
            {
                return null;
            }

            @Override
            public View getCustomView()
            {
                return null;
            }

            @Override
            public MenuInflater getMenuInflater()
            {
                return null;
            }
        };
    }

    // Scroll offset plus the direction a chapter move came from. FromDirection.left is recorded
    // after moving forward and right after moving back.
    static class lastPosition
    {

        public enum FromDirection
        {
            left, right,
        }

        int x = 0;

        int y = 0;

        FromDirection from = FromDirection.left;
    }

    // Sets up scrollbars, the navigation gesture detector and the MemoInterface bridge, and
    // installs the WebViewClient that drives page tracking. The context must be an Activity,
    // because it is cast to one here and in many UI-thread posts.
    public BookWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);

        bookWebViewNavGestureListener = new BookWebViewNavGestureListener(context, this);

        gestureDetector = new GestureDetector(context, bookWebViewNavGestureListener);

        parentActivity = (Activity)getContext();

        addJavascriptInterface(new JsObject(), "MemoInterface");
        setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.startsWith("http://") || url.startsWith("https://"))
                {
                    openWebPage(url);

                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {

                // The URL is mapped to an index in the flattened TOC, and setTocIndex only stores
                // it on the first page of the session; later loads just set isBackShow.
                int pageNumber = getPageNumberFromHref(url);
                if (pageNumber >= 0)
                {
                    BookWebView.this.setTocIndex(pageNumber);
                }

                super.onPageStarted(view, url, favicon);
                // Any anchor except the literal "#null" is treated as a jump to another position,
                // which onScrollChanged then records.
                if (url.indexOf("#") != -1 && url.indexOf("#null") == -1)
                {
                    isOtherPage = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Load errors are handed to the delegate, so it must be set before any page loads.
                bookWebViewDelege.parseEntryError(errorCode, description);
            }

            @Override
            public void onPageFinished(WebView view, final String url)
            {
                super.onPageFinished(view, url);
                // Runs the page's memo scripts, follows in-book links, and updates isSearching
                // before the scroll bookkeeping below.
                callJsOnPageFinished(view, url);
                highlightForJumpInBook(url);
                checkIsSearching(url);

                // beforePage and urlPage drop the anchor so the previous and current documents can
                // be compared. An empty beforeUrl (first load) leaves beforePage empty.
                String beforePage = "";
                if (beforeUrl != "")
                {
                    if (beforeUrl.indexOf("#") != -1)
                    {
                        beforePage = beforeUrl.split("#")[0];
                    }
                    else
                    {
                        beforePage = beforeUrl;
                    }
                }

                String urlPage = url;
                if (url.indexOf("#") != -1)
                {
                    urlPage = url.split("#")[0];
                }

                // A saved offset is restored only when flg requested it, and only once, since flg
                // is cleared here. The delay is 100 ms from Android M onward, 80 ms on Lollipop up
                // to M, and 400 ms below Lollipop.
                if (beforeStrs != "" && flg == true)
                {
                    flg = false;

                    int scrollDelayMillis = 100;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        scrollDelayMillis = 80;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        {
                            scrollDelayMillis = 400;
                        }
                    }

                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // Checked again inside the runnable because other code may have
                            // cleared beforeStrs during the delay.
                            if (BookWebView.this.beforeStrs != "")
                            {
                                view.scrollTo(0, Integer.parseInt(BookWebView.this.beforeStrs));
                                BookWebView.this.beforeStrs = "";
                                isOtherPage = false;
                            }

                        }
                    }, scrollDelayMillis);
                }

                if (url.indexOf("#") != -1 && url.indexOf("#null") == -1)
                {
                    isBackShow = true;
                    if (isOtherPage == false)
                    {
                        isScrollBack = true;
                    }

                    // Same document before and after the anchor, so this is an in-page jump. The
                    // pending restore is cancelled and the next scroll is treated as an anchor
                    // scroll whose offset goes into strs.
                    if (beforePage.equals(urlPage))
                    {
                        isOtherPage = false;
                        beforeStrs = "";
                        isScrollBack = true;
                    }
                    strs = null;
                }
                // Saved for the next onPageFinished, which compares the documents to spot in-page
                // jumps.
                beforeUrl = url;
                bookWebViewDelege.parseEntryComplete(true);

            }

            public void checkIsSearching(String url)
            {
                String pageHref = getPageHref(url);
                String referredName = getReferredName(pageHref);
                isSearching = "font_id_for_highlight".equals(referredName);
            }

            /**
             * ブック内リンクへのジャンプと判断した場合、参照名を保持して該当ページへ移動する。
             * 
             * @param url
             * @return 参照名。ページのhrefが取れない場合は空文字
             */
            public String highlightForJumpInBook(final String url)
            {
                String pageHref = getPageHref(url);
                if (pageHref == null)
                {
                    return "";
                }
                String referredName = getReferredName(pageHref);
                boolean isAlreadyFormattedForViewStock = url.contains(TEMP_MIEW_XHTML_FILE_NAME);
                boolean isJumpInBook = !isAlreadyFormattedForViewStock && url.contains("file://");

                if (isJumpInBook)
                {
                    jumpToReferredName = "#" + referredName;

                    int page = 0;
                    // Calls navigateTo for each content index whose href occurs in the last two
                    // path parts. navigateTo rewrites that file and loads it with
                    // jumpToReferredName appended.
                    for (Resource item : book.getContents())
                    {
                        if (pageHref.contains(item.getHref()))
                        {
                            try
                            {
                                navigateTo(page);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        page++;
                    }
                }

                return referredName;
            }

            /**
             * 最後の「#」以降の参照名を返す。なければ null
             * @param pageHref
             * @return
             */
            private String getReferredName(String pageHref)
            {
                String referredName = null;
                if (pageHref != null)
                {
                    String[] linkTokens = pageHref.split("#");
                    if (linkTokens.length > 1)
                    {
                        referredName = linkTokens[linkTokens.length - 1];
                    }
                }
                return referredName;
            }

            
            private String getPageHref(final String url)
            {
                String[] components = url.split("/");
                String pageHref = null;
                if (components.length > 2)
                {
                    pageHref = components[components.length - 2] + "/" + components[components.length - 1];
                }
                return pageHref;
            }

            // Both functions are expected to come from the scripts that appendJsLibs added to the
            // page. They run through a javascript: URL after every load.
            private void callJsOnPageFinished(WebView view, final String url)
            {
                String js = "javascript:";

                js += "addInputMemoDialog();";
                js += "refreshMemoPinImagePosition();";

                Log.v(KaLibApp.APP_NAME, "call js onPageFinished  :  " + js);
                Log.v(KaLibApp.APP_NAME, "url :  " + url);
                view.loadUrl(js);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale)
            {
                if (oldScale != newScale)
                {
                    Log.v(KaLibApp.APP_NAME, "oldScale -> newScale :  " + oldScale + " -> " + newScale);
                }
            }

        });
    }

    // Removes ASCII and full-width punctuation and whitespace, so a selection made only of such
    // characters ends up empty. Example: "（今日）、" becomes "今日".
    public String filter(String str)
    {
        String regEx = "[`~!@#$%^&*()\\-+={}':;,\\[\\].<>/?￥%…（）_+|【】‘；：”“’。，、？\\s]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.replaceAll("").trim();
    }

    @Override
    protected void showContextMenu(Rect rect)
    {
        ActionItem dictItem;
        ActionItem copyItem;

        // Bails out for a null selection, a selection of punctuation or spaces only, an empty
        // selection, a menu already open, or a rectangle with no width.
        if (mSelectedText == null)
        {
            return;
        }

        if (filter(mSelectedText).length() == 0)
            return;

        // 選択した文字列が空文字の場合は何も処理しない
        if (mSelectedText.length() == 0)
            return;

        // 2重に開かないようにする
        if (mContextMenuVisible)
            return;

        if (rect.right <= rect.left)
        {
            return;
        }

        // The dictionary item is offered only if some active dictionary has an entry containing
        // the selected text. Each dictionary's database is opened, queried with a bound LIKE
        // argument and closed in turn.
        DictionarySetting dictSetting = new DictionarySetting(mContext);
        DictionarySetting.DictItem[] dictList = dictSetting.getList();

        Boolean hasDictEntry = false;
        if (dictList != null)
        {
            for (int i = 0; i < dictList.length; i++)
            {
                // 有効辞書がある場合のみメニュー項目を表示する
                if (dictList[i].isActive)
                {
                    DBHelper dbhelper = new DBHelper(mContext, dictList[i].DictName);
                    SQLiteDatabase db = dbhelper.getReadableDatabase();

                    Cursor c = db.query("dict_table", new String[]
                            {
                                    "entry", "fullentry", "yomi", "explanation", "jp_EUR", "abbreviation"
                            }, "entry LIKE '%' || ? || '%'", new String[]
                            {
                                mSelectedText
                            }, null, null, "fullentry ASC");
                    c.moveToFirst();

                    if (c.getCount() > 0)
                    {
                        hasDictEntry = true;
                    }
                    c.close();
                    dbhelper.close();
                }
            }
        }

        dictItem = new ActionItem();
        dictItem.setTitle("辞書");
        dictItem.setActionId(1);
        dictItem.setIcon(this.getResources().getDrawable(R.drawable.menu_search));

        copyItem = new ActionItem();
        copyItem.setTitle("コピー");
        copyItem.setActionId(2);
        copyItem.setIcon(this.getResources().getDrawable(R.drawable.menu_eraser));

        mContextMenu = new QuickAction(getContext());
        mContextMenu.setOnDismissListener(this);

        if (hasDictEntry)
            mContextMenu.addActionItem(dictItem);

        Log.v(" BTWebViewMiew  mSelectedHtml ", mSelectedHtml);

        // The overlapping highlights must be loaded before addHighlightButton, which picks the
        // items from them.
        setDuplicateHighlightDatas();
        addHighlightButton();

        setupPopupMenuClickListener();

        // Set before showing. The click listener clears it again, so a second showContextMenu call
        // is ignored while the menu is up.
        mContextMenuVisible = true;
        mContextMenu.show(this, rect);
    }

    public void setupPopupMenuClickListener()
    {
        mContextMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
        {

            // Action ids: 1 dictionary lookup, 2 copy, 3 new highlight, 4 delete highlights
            // without memo, 5 new highlight with memo input, 6 memo input for the first
            // overlapping highlight, 7 delete highlights that carry a memo.
            public void onItemClick(QuickAction source, int pos, int actionId)
            {
                mContextMenuVisible = false;

                if (actionId == 1)
                {
                    // 辞書引きの処理

                    Intent intent = new Intent(mContext, DictListActivity.class);
                    intent.putExtra("entry", mSelectedText);
                    mContext.startActivity(intent);

                }
                else if (actionId == 2)
                {
                    // コピーの処理
                    ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(mSelectedText);
                }
                else if (actionId == 3)
                {
                    processClickHighlightButton();
                }
                else if (actionId == 4)
                {
                    processClickDeleteHighlightButton(false);
                }
                else if (actionId == 5)
                {
                    processClickMemoButton();
                }
                else if (actionId == 6)
                {
                    processClickEditMemoButton();
                }
                else if (actionId == 7)
                {
                    processClickDeleteHighlightButton(true);
                }
            }
        });
    }

    // Opens the memo input for the first overlapping highlight only. When the list is empty,
    // nothing is shown.
    protected void processClickEditMemoButton()
    {
        endSelectionMode();
        BookDatabaseHelper dbHelperImpl = new BookDatabaseHelper(mContext);
        Iterator<HighlightData> it = duplicateHighlightDatas.iterator();

        if (it.hasNext())
        {
            HighlightData data = it.next();
            useJsShowInputMemoDiv(data);
        }
        dbHelperImpl.close();
    }

    // Sends the highlight as JSON, escaped for a single-quoted JavaScript literal, to the page's
    // showInputMemoDiv. loadUrl is posted to the UI thread because WebView calls must run there.
    public void useJsShowInputMemoDiv(final HighlightData data)
    {
        ((Activity)mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final String showInputMemoDiv = "javascript: showInputMemoDiv('" + escapeForJsString(data.toJSON()) + "');";
                Log.d("BookWebView showInputMemoDiv js ->", showInputMemoDiv);
                loadUrl(showInputMemoDiv);
            }
        });
    }

    // Chooses items from the overlaps. With none, it offers Highlight (3) and Memo (5). If the
    // first overlap has no memo, it offers Delete highlight (4), plus Memo (6) when exactly one
    // overlaps. If the first overlap has a memo, it offers Delete memo (7), plus Edit memo (6)
    // when exactly one overlaps.
    private void addHighlightButton()
    {
        ActionItem highlightItem = new ActionItem();
        highlightItem.setActionId(3);

        ActionItem deleteHighlightItem = new ActionItem();
        deleteHighlightItem.setActionId(4);

        ActionItem editMemoItem = new ActionItem();
        editMemoItem.setActionId(6);

        ActionItem editMemoItem2 = new ActionItem();
        editMemoItem2.setActionId(6);

        ActionItem deleteMemoItem = new ActionItem();
        deleteMemoItem.setActionId(7);

        if (duplicateHighlightDatas.size() > 0)
        {
            if (duplicateHighlightDatas.get(0).memo == null)
            {
                if (duplicateHighlightDatas.size() == 1)
                {
                    editMemoItem2.setTitle("メモ");
                    mContextMenu.addActionItem(editMemoItem2);
                }

                deleteHighlightItem.setTitle("ハイライト削除");
                mContextMenu.addActionItem(deleteHighlightItem);
            }
            else
            {
                if (duplicateHighlightDatas.size() == 1)
                {
                    editMemoItem.setTitle("メモ編集");
                    mContextMenu.addActionItem(editMemoItem);
                }

                deleteMemoItem.setTitle("メモ削除");
                mContextMenu.addActionItem(deleteMemoItem);
            }
        }
        else
        {
            highlightItem.setTitle("ハイライト");
            mContextMenu.addActionItem(highlightItem);

            ActionItem memoItem = new ActionItem();
            memoItem.setActionId(5);

            memoItem.setTitle("メモ");
            mContextMenu.addActionItem(memoItem);
        }
    }

    // Builds a candidate highlight from the selected HTML and asks the database which stored
    // highlights it overlaps.
    private void setDuplicateHighlightDatas()
    {
        HighlightData data = generateRelationHighlight(mSelectedHtml);
        BookDatabaseHelper dbHelperImpl = new BookDatabaseHelper(mContext);
        duplicateHighlightDatas = dbHelperImpl.getDuplicateHighlightDatas(data);
        dbHelperImpl.close();
    }

    // Stores a new highlight built from the current selection and returns the stored record. Its
    // highlightNo is what the memo input is keyed on.
    protected HighlightData saveHighlight()
    {
        BookDatabaseHelper dbHelperImpl = new BookDatabaseHelper(mContext);
        HighlightData data = dbHelperImpl.saveHighlight(generateRelationHighlight(mSelectedHtml));
        dbHelperImpl.close();
        return data;
    }

    public void openWebPage(String url)
    {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Nothing happens when no installed app can handle the link.
        if (intent.resolveActivity(mContext.getPackageManager()) != null)
        {
            mContext.startActivity(intent);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {

        super.onLongClick(v);

        if (this.dialogOpen)
        {
            return true;
        }

        WebView webView = (WebView)v;
        WebView.HitTestResult result = webView.getHitTestResult();
        String url = result.getExtra();

        if (url == null)
        {
            return true;
        }
        Log.d("WebView LogClick", url);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dWidth = displayMetrics.widthPixels;
        int dHeight = displayMetrics.heightPixels;

        final Dialog dialog = new Dialog(webView.getContext());

        @SuppressWarnings("ConstantConditions")
        final View dialogView = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_image_popup, null);

        final ScaleImageView imageView = (ScaleImageView)dialogView.findViewById(R.id.ImageView_dialog);

        dialog.setContentView(dialogView);

        WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
        layout.width = dWidth;
        layout.height = dHeight;
        dialog.getWindow().setAttributes(layout);

        int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.95);
        int height = (int)(getResources().getDisplayMetrics().heightPixels * 0.95);

        dialog.getWindow().setLayout(width, height);

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The dialog listeners keep dialogOpen in step with the dialog. Dismissal also
                // ends the text selection started by the long press.
                dialogOpen = true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialogOpen = false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                dialogOpen = false;
                endSelectionMode();
            }
        });

        url = url.replace("file://", "");

        File file = new File(url);

        if (file.exists())
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // 幅1000pixel・高さ1600pixelを基準に縮小率を決める
            int scalePower = Math.max((options.outWidth / 1000) + 1, (options.outHeight / 1600) + 1);
            options.inJustDecodeBounds = false;
            options.inSampleSize = scalePower; // 画像サイズを1/scalePowerに抑える
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
            dialog.setTitle("ピンチアウトで画像拡大");
            dialog.show();
        }
        else
        {
            Log.d("WebView LogClick", "file not found.");
        }

        return true;

    }

    @SuppressLint("Override")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The navigation gesture detector sees every event before the base class, and its own
        // return value is ignored.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Any Throwable from the base dispatch is logged, and the event is reported as consumed.
        try
        {
            return super.dispatchTouchEvent(event);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return true;
    }

    // A negative tocIndex keeps the index already set, for example to re-render the current
    // chapter. The search result, if any, is marked in the loaded page.
    public void render(Book book, String exctactAbsPath, int tocIndex, SearchResult searchResult) throws IOException
    {
        this.book = book;
        this.spine = new PageTurnerSpine(this.book);
        this.exctactAbsPath = exctactAbsPath;
        if (tocIndex >= 0)
        {
            this.tocIndex = tocIndex;
        }
        navigateTocWithSearchResult(this.tocIndex, searchResult);
    }

    public List<SpineReference> getTableOfSpines()
    {
        return book.getSpine().getSpineReferences();
    }

    public int getContentsCount()
    {
        return book.getContents().size();
    }

    // Produces the TOC depth-first, with one "-" per level of nesting prefixed to each title.
    public List<BookView.TocEntry> getTableOfContents()
    {
        List<BookView.TocEntry> flattened = new ArrayList<BookView.TocEntry>();
        flatten(book.getTableOfContents().getTocReferences(), flattened, 0);
        return flattened;
    }

    // References without a resource get no entry of their own, but their children are still
    // visited. Example: a second-level child titled "Intro" becomes "-Intro", with its href
    // resolved through the spine.
    private void flatten(List<TOCReference> tocReferences, List<BookView.TocEntry> result, int indent)
    {
        if (tocReferences == null || tocReferences.isEmpty())
        {
            return;
        }
        for (TOCReference tocRef : tocReferences)
        {
            String indentString = "";
            for (int i = 0; i < indent; i++)
            {
                indentString += "-";
            }
            if (tocRef.getResource() != null)
            {
                result.add(new BookView.TocEntry(indentString + tocRef.getTitle(), spine.resolveTocHref(tocRef.getCompleteHref())));
            }

            flatten(tocRef.getChildren(), result, indent + 1);
        }
    }

    public int getPosition()
    {
        return 0;
    }

    public void setPosition(int position)
    {
    }

    public void setFontSize(int size)
    {
        getSettings().setDefaultFontSize(size);
    }

    public int getFontSize()
    {
        return getSettings().getDefaultFontSize();
    }

    public String getBookTitle()
    {
        return book.getTitle();
    }

    // Joins author strings with "," and no space. Example: two authors give "A,B".
    public String getAuthors()
    {
        String authorNames = "";
        List<Author> authors = book.getMetadata().getAuthors();
        for (int i = 0; i < authors.size(); i++)
        {
            if (i != 0)
            {
                authorNames += ",";
            }
            authorNames += authors.get(i).toString();
        }

        if (authorNames.endsWith(", "))
        {
            authorNames = authorNames.substring(0, authorNames.length() - 2);
        } // 末尾の「, 」を削る
        return authorNames;
    }

    public String getPublishers()
    {
        String pubs = "";
        List<String> publishers = book.getMetadata().getPublishers();
        for (int i = 0; i < publishers.size(); i++)
        {
            if (i != 0)
            {
                pubs += ",";
            }
            pubs += publishers.get(i);
        }
        return pubs;
    }

    public String getIdentifiers()
    {
        String ids = "";
        List<Identifier> idlist = book.getMetadata().getIdentifiers();
        for (int i = 0; i < idlist.size(); i++)
        {
            if (i != 0)
            {
                ids += ",";
            }
            ids += idlist.get(i).toString();
        }
        return ids;
    }

    public int getPreIndex()
    {
        return preIndex;
    }

    // Remembers the previous index for getPreIndex, tells the delegate a load has started, and
    // clears the anchor-scroll state. It then rewrites and loads the chapter's temp file.
    // Selection mode is ended because the old page's selection no longer applies.
    public void navigateTocWithSearchResult(int tocIndex, SearchResult searchResult) throws IOException
    {
        preIndex = getTocIndex();

        this.tocIndex = tocIndex;

        bookWebViewDelege.parseEntryStart();

        if (isScrollBack)
        {
            isScrollBack = false;
        }

        if (strs != null)
        {
            strs = null;
        }

        final String baseUrl = getBaseUrl(tocIndex);
        Log.v(KaLibApp.APP_NAME, "loadDataWithBaseURL baseUrl :  " + baseUrl);
        loadUrlUseTempXHTMLFile(baseUrl.replace("file:///", "/"), searchResult);
        changeToStandWebViewSetting();

        endSelectionMode();
    }

    // First posts JavaScript that unwraps every highlight element back to plain text and removes
    // memo pins and memo divs. It then reapplies each stored highlight against the spans read from
    // the chapter's temp file on disk. A highlight whose endNodeNo exceeds the span count is
    // skipped.
    public void highlight(List<HighlightData> highlightDatas) throws IOException
    {
        highlightJs = "javascript: ";
        highlightJs += "$('.font_id_for_highlight').each(function(i){$(this).replaceWith(document.createTextNode($(this).text()));});";
        highlightJs += "$('.vsMemoPin').each(function(i){$(this).remove();});";
        highlightJs += "$('.showVsMemoDiv').each(function(i){$(this).remove();});";

        ((Activity)mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadUrl(highlightJs);
            }
        });

        ArrayList<Element> spans = getVsSpansForThisTocIndex();

        for (HighlightData data : highlightDatas)
        {
            if (spans.size() >= data.endNodeNo)
            {
                addHighlightTag(spans, data);
            }
        }
    }

    // Reads the temp copy of the current chapter rather than the original file, so the span ids
    // match what the WebView shows.
    private ArrayList<Element> getVsSpansForThisTocIndex() throws IOException
    {
        String tempXHTMLFilePath = getBaseUrl(tocIndex).replace("file:///", "/");
        String htmlContent = ViewStockHtmlHelper.getCurrentHTMLContent(generateTempXHTMLFile(tempXHTMLFilePath));

        Document document = Jsoup.parse(htmlContent);
        document.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
        return ViewStockHtmlHelper.getAllViewStockSpans(document);
    }

    // Span numbers are 1-based, so node n uses spans.get(n - 1). Example: beginNodeNo 3 with
    // offset 5 and endNodeNo 4 wraps span 3 from character 5 and span 4 through the end helper.
    // nodeLoopCount counts the spans actually processed, so the memo pin is added only once.
    private void addHighlightTag(ArrayList<Element> spans, HighlightData data)
    {
        nodeLoopCount = 0;

        /* ハイライト開始ノードから終了ノードまでループ */
        for (int ii = data.beginNodeNo; ii <= data.endNodeNo; ii++)
        {
            if (ii < 1)
            {
                continue;
            }
            Element span = spans.get(ii - 1); //spansの番号（0起算）と誌面表示のspan番号（1起算）とが１つずれているための -1
            String spanStyleContent = span.attr("wholeText");

            // Skips spans holding the search-hit font tag after their first character, so the
            // search mark is not overwritten.
            if (span.html().indexOf(generateFontTagForSearchWord()) > 0)
            {
                continue;
            }

            if (spanStyleContent.trim().equals(""))
            {
                continue;
            }

            nodeLoopCount++;

            String tempWrappedContent = spanStyleContent;

            // If the offsets do not fit the text, the exception is logged and the span keeps its
            // unwrapped text.
            try
            {
                if (ii == data.endNodeNo)
                {// 最後のノードでは「終点の場所」にも注意しなければならない
                    tempWrappedContent = ViewStockHtmlHelper.appendHighlightFontTagForEndNode(data, spanStyleContent);

                }
                else
                {
                    tempWrappedContent = appendHighlightFontTag(data, ii, spanStyleContent);
                }
            }
            catch (StringIndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }

            useJsChangeHtmlSourceWith(span, tempWrappedContent);

            useJsAddMemoProcess(data, ii);

            // The page gets the wrapped HTML first, so addMemoPin can find the temporary pin
            // marker. The marker is then removed and the span rewritten again.
            String finalWrappedContent = removeTempMemoPinFromHtmlSource(data, span, tempWrappedContent);

            // The wrapped HTML is stored back on the parsed span. A later highlight over the same
            // span in this pass then wraps on top of it instead of the original text.
            span.attr("wholeText", finalWrappedContent);
        }
    }

    private String appendHighlightFontTag(HighlightData data, int ii, String spanStyleContent)
    {
        String tempWrappedContent;

        int startOffset = 0;
        if (ii == data.beginNodeNo)
        {
            startOffset = data.beginNodeNoOffset;
        }
        tempWrappedContent = ViewStockHtmlHelper.wrapWithViewStockSpan(spanStyleContent, data, startOffset);
        return tempWrappedContent;
    }

    private String removeTempMemoPinFromHtmlSource(HighlightData data, Element span, String finalWrappedContent)
    {
        finalWrappedContent = finalWrappedContent.replace(ViewStockHtmlHelper.generateTempLocationTagForMemoPin(data), "");
        useJsChangeHtmlSourceWith(span, finalWrappedContent);
        return finalWrappedContent;
    }

    private void addMemoProcessInHtmlSource(HighlightData data, int ii, Element span, String tempWrappedContent)
    {
        useJsChangeHtmlSourceWith(span, tempWrappedContent);

        useJsAddMemoProcess(data, ii);
    }

    /**
     * メモ付きハイライトの最初に処理したノードで、JSでメモピンを追加する
     * @param highlightData
     * @param ii
     */
    private void useJsAddMemoProcess(final HighlightData highlightData, int ii)
    {
        // Only highlights with a memo get a pin, and only on the first span actually processed
        // (nodeLoopCount 1).
        if (highlightData.memo == null || nodeLoopCount != 1)
        {
            return;
        }

        ((Activity)mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final String addMemoPinJs = "javascript: addMemoPin(" + highlightData.highlightNo + ");";
                Log.d("BookWebView addMemoPin js ->", addMemoPinJs);
                loadUrl(addMemoPinJs);
            }
        });
    }

    // Replaces the inner HTML of the span with this id through jQuery, then repositions memo pins,
    // because the text layout may have moved them.
    private void useJsChangeHtmlSourceWith(Element span, final String tempWrappedContent)
    {
        final String escapedReplaceText = escapeForJsString(tempWrappedContent);

        final String highlightJs = "javascript: $('#" + span.attr("id") + "').html('" + escapedReplaceText
                + "');refreshMemoPinImagePosition();";
        Log.d("BookWebView highlight js ->", highlightJs);

        ((Activity)mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadUrl(highlightJs);
            }
        });
    }

    /**
     * The text as the inside of a single-quoted JavaScript string: backslashes first, then quotes
     * and line breaks, so that the script reads back the same text.
     */
    private static String escapeForJsString(String text)
    {
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void navigateTo(int pageIndex) throws IOException
    {
        navigateTocWithSearchResult(pageIndex, null);
    }

    // Posts a reload of the current temp file to the UI thread. navigateTo then rewrites the
    // chapter and loads it again, also notifying the delegate and clearing scroll state.
    public void reloadAtCurrentTocIndex() throws IOException
    {
        ((Activity)mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String baseUrl = getBaseUrl(tocIndex);
                    loadUrlUseTempXHTMLFile(baseUrl.replace("file:///", "/"), null);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });

        // 書籍の内容をリロードする
        navigateTo(tocIndex);
    }

    // Clamps at the first chapter: from index 0 it reloads index 0. If the previous move was
    // forward (from left), that stored position is copied into current. lastpos then records this
    // page's offset with direction right.
    public void navigateBackToc() throws IOException
    {
        int to = tocIndex - 1;
        if (to < 0)
        {
            to = 0;
        }

        current = new lastPosition();
        if (lastpos.from == lastPosition.FromDirection.left)
        {
            current.from = lastpos.from;
            current.x = lastpos.x;
            current.y = lastpos.y;
        }

        lastpos.from = lastPosition.FromDirection.right;

        lastpos.x = getScrollX();
        lastpos.y = getScrollY();

        navigateTo(to);
    }

    // Clamps at the last content index, mirroring navigateBackToc with the directions swapped.
    public void navigateForwardToc() throws IOException
    {
        int to = tocIndex + 1;
        if (to > book.getContents().size() - 1)
        {
            to = book.getContents().size() - 1;
        }

        current = new lastPosition();
        if (lastpos.from == lastPosition.FromDirection.right)
        {
            current.from = lastpos.from;
            current.x = lastpos.x;
            current.y = lastpos.y;
        }

        lastpos.from = lastPosition.FromDirection.left;

        lastpos.x = getScrollX();
        lastpos.y = getScrollY();

        navigateTo(to);
    }

    public String getFontFamily()
    {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily)
    {
        this.fontFamily = fontFamily;
    }

    public int getPageNumber()
    {
        return getTocIndex() + 1;
    }

    public int getTocIndex()
    {
        return tocIndex;
    }

    // After the first call, tocIndex is not changed here and only isBackShow is set. The action
    // bar is refreshed only when the host is an EpubReadingActivity.
    public void setTocIndex(int tocIndex)
    {
        if (isFirstOpen)
        {
            this.isFirstOpen = false;
            this.isBackShow = false;
            this.tocIndex = tocIndex;
        }
        else
        {
            this.isBackShow = true;
        }
        this.lastpos.x = 0;
        this.lastpos.y = 0;

        if (parentActivity instanceof EpubReadingActivity)
        {
            ((EpubReadingActivity)parentActivity).updateActionBar();
        }
    }

    // Called from page scripts as MemoInterface. These methods run off the UI thread, so changes
    // to the view's scrolling are posted through runOnUiThread.
    class JsObject
    {

        /**
         * Detaches the touch and long-press listeners so the page, for example an open memo box,
         * gets gestures without the view scrolling or opening menus. enableWebViewScroll restores
         * them.
         */
        @JavascriptInterface
        public void disableWebViewScroll()
        {
            Log.v("disableWebViewScroll", "disableWebViewScroll");
            setOnTouchListener(null);
            setOnLongClickListener(null);
            ((Activity)mContext).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setOverScrollMode(OVER_SCROLL_NEVER);
                }
            });
        }

        @JavascriptInterface
        public void enableWebViewScroll()
        {
            Log.v("enableWebViewScroll", "enableWebViewScroll");
            setOnTouchListener(BookWebView.this);
            setOnLongClickListener(BookWebView.this);
            ((Activity)mContext).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setOverScrollMode(OVER_SCROLL_ALWAYS);
                }
            });
        }

        /**
         * The JSON must carry bookId, manifestId, pageNumber and highlightNo. If it cannot be
         * read, nothing is deleted, but highlights are still re-rendered.
         */
        @JavascriptInterface
        public void deleteMemo(String data)
        {
            BookDatabaseHelper dbHelperImpl = new BookDatabaseHelper(mContext);
            try
            {
                JSONObject jsonData = new JSONObject(data);
                String bookId = jsonData.get("bookId").toString();
                String manifestId = jsonData.get("manifestId").toString();
                int pageNumber = jsonData.getInt("pageNumber");
                int highlightNo = jsonData.getInt("highlightNo");
                dbHelperImpl.logicDeleteHighlight(bookId, manifestId, pageNumber, highlightNo);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            dbHelperImpl.close();
            ((EpubReadingActivity)mContext).useLocalDatasRenderHighlight();
        }

        /**
         * Keys the update the same way as deleteMemo and stores memoText on that highlight, then
         * has the activity re-render all highlights.
         */
        @JavascriptInterface
        public void saveMemo(String data, String memoText)
        {
            BookDatabaseHelper dbHelperImpl = new BookDatabaseHelper(mContext);
            try
            {
                JSONObject jsonData = new JSONObject(data);
                String bookId = jsonData.get("bookId").toString();
                String manifestId = jsonData.get("manifestId").toString();
                int pageNumber = jsonData.getInt("pageNumber");
                int highlightNo = jsonData.getInt("highlightNo");
                dbHelperImpl.updateMemoText(bookId, manifestId, pageNumber, highlightNo, memoText);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            dbHelperImpl.close();
            ((EpubReadingActivity)mContext).useLocalDatasRenderHighlight();
        }
    }

    public BookWebViewDelege getBookWebViewDelege()
    {
        return bookWebViewDelege;
    }

    public void setBookWebViewDelege(BookWebViewDelege bookWebViewDelege)
    {
        this.bookWebViewDelege = bookWebViewDelege;
    }

    public Book getBook()
    {
        return book;
    }

    public void setBook(Book book)
    {
        this.book = book;
    }

    public void setBookId(String bookId)
    {
        this.bookId = bookId;
    }

    public String getBookId()
    {
        return bookId;
    }

    // Builds an unsaved highlight for the current chapter. The database assigns the next
    // highlightNo for this book, manifest id and page. Location JSON and the current time are
    // attached, with highlight set and no memo.
    protected HighlightData generateRelationHighlight(String html)
    {
        BookDatabaseHelper dbHelperImpl = new BookDatabaseHelper(mContext);

        String manifestId = getManifestId();
        int pageNumber = getPageNumber();
        HighlightData data = new HighlightData(this.bookId, spine.getTocTitle(tocIndex),
                getGPSInfo(), dbHelperImpl.generateHighlightNo(this.bookId, manifestId, pageNumber), manifestId, html,
                pageNumber, dbHelperImpl.getTimeNowtoMillis(),
                // isMemoFlag
                false,
                // isHighlightFlag
                true,
                // memo
                null);
        dbHelperImpl.close();
        return data;
    }

    // Overwrites the file with the string's bytes in the platform default charset. Any failure is
    // only logged.
    public void writeFile(String data, String fileName)
    {
        try
        {
            BufferedOutputStream fos_out =

            new BufferedOutputStream(new FileOutputStream(fileName));

            fos_out.write(data.getBytes());

            fos_out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Pipeline: read the source, add spans (timing logged), mark the search hit, append script
    // tags, append the highlight-list jump, inject the font style into the head and append the
    // search jump. The result is written as miewkalib.xhtml in the source's folder and loaded from
    // there.
    @SuppressWarnings("ConstantConditions")
    public void loadUrlUseTempXHTMLFile(String filePath, SearchResult searchResult) throws IOException
    {
        String htmlContent = ViewStockHtmlHelper.getCurrentHTMLContent(filePath);

        long begin = System.currentTimeMillis();
        ViewStockHtmlHelper htmlHelper = new ViewStockHtmlHelper();
        String spannedHtml = htmlHelper.appendSpan(htmlContent, filePath, mContext);

        long now = System.currentTimeMillis();
        Log.e("appendSpan", "" + (now - begin));

        spannedHtml = appendMarkForHighlightSearchKeyword(searchResult, htmlContent, spannedHtml);
        spannedHtml = appendJsLibs(spannedHtml);
        spannedHtml = callJumpToJsForSelectFromHighlightList(spannedHtml);
        spannedHtml = changeDefaultFontToArial(spannedHtml);
        if (searchResult != null)
        {
            spannedHtml = callJumpToJsForSearchKeyword(spannedHtml);
        }

        String xhtmlContent = spannedHtml;

        if (xhtmlContent != null)
        {
            java.io.File file = new File(filePath);
            String tmpXHTMLFilePath = file.getParent() + "/" + TEMP_MIEW_XHTML_FILE_NAME;
            writeFile(xhtmlContent, tmpXHTMLFilePath);
            // With flg set, the anchor is left in jumpToReferredName because onPageFinished
            // restores a saved offset instead. Otherwise the anchor is used once and cleared.
            if (flg)
            {
                loadUrl("file://" + tmpXHTMLFilePath);
            }
            else
            {
                loadUrl("file://" + tmpXHTMLFilePath + this.jumpToReferredName);
                this.jumpToReferredName = "";
            }
        }
    }

    private String changeDefaultFontToArial(String xhtmlContent)
    {
        String addStyle = "<style type=\"text/css\">@font-face { font-family: 'myFont'; src: url('file:///android_asset/arial_s.ttf')} body {font-family: 'myFont';}</style>";
        xhtmlContent = addStringInHtmlHead(xhtmlContent, addStyle);
        return xhtmlContent;
    }

    private String callJumpToJsForSearchKeyword(String xhtmlContent)
    {
        // Jumping to the hash of the search-hit font tag scrolls the page to the marked keyword
        // once the page loads.
        String addScript = "<script>window.location.hash = '#font_id_for_highlight';</script>";

        xhtmlContent = addStringBeforeEndBodyTag(xhtmlContent, addScript);
        return xhtmlContent;
    }

    private String callJumpToJsForSelectFromHighlightList(String xhtmlContent)
    {
        // Consumed once: the span id is cleared so later loads do not jump again.
        if (this.needToLocateSpanNo != null)
        {
            String addScript;
            addScript = "<script>window.location.hash = '#" + this.needToLocateSpanNo + "';</script>";
            this.needToLocateSpanNo = null;

            xhtmlContent = addStringBeforeEndBodyTag(xhtmlContent, addScript);
        }
        return xhtmlContent;
    }

    // Example: "/root/OEBPS/Text/c1.xhtml" maps to "/root/OEBPS/Text/miewkalib.xhtml", the same
    // path loadUrlUseTempXHTMLFile writes.
    protected String generateTempXHTMLFile(String filePath)
    {
        java.io.File file = new File(filePath);
        String tmpXHTMLFilePath = file.getParent() + "/" + TEMP_MIEW_XHTML_FILE_NAME;
        return tmpXHTMLFilePath;
    }

    protected String generateTempXHTMLFileForHighlight(String filePath)
    {
        java.io.File file = new File(filePath);
        String tmpXHTMLFilePath = file.getParent() + "/" + "miewkalib_highlight.xhtml";
        return tmpXHTMLFilePath;
    }

    private String appendJsLibs(String xhtmlContent)
    {
        String addScript = "<script src='file:///android_asset/jquery.js'></script>"
                + "<script src='file:///android_asset/rangy-core.js'></script>"
                + "<script src='file:///android_asset/rangy-serializer.js'></script>"
                + "<script src='file:///android_asset/android.selection.js'></script>";

        xhtmlContent = addStringBeforeEndBodyTag(xhtmlContent, addScript);
        return xhtmlContent;
    }

    // Inserts before the first "</body>". It returns null when the tag is missing or at index 0.
    protected String addStringBeforeEndBodyTag(String xhtmlContent, String targetString)
    {
        int insertIndex = xhtmlContent.indexOf("</body>");
        if (insertIndex <= 0)
        {
            return null;
        }
        String before = xhtmlContent.substring(0, insertIndex);
        String after = xhtmlContent.substring(insertIndex, xhtmlContent.length());
        xhtmlContent = before + targetString + after;
        return xhtmlContent;
    }

    // Same as addStringBeforeEndBodyTag but for the first "</head>", with the same null result.
    protected String addStringInHtmlHead(String xhtmlContent, String targetString)
    {
        int insertIndex = xhtmlContent.indexOf("</head>");
        if (insertIndex <= 0)
        {
            return null;
        }
        String before = xhtmlContent.substring(0, insertIndex);
        String after = xhtmlContent.substring(insertIndex, xhtmlContent.length());
        xhtmlContent = before + targetString + after;
        return xhtmlContent;
    }

    // The hit is given by its offset in the raw HTML, so its position in the spanned HTML is found
    // by ordinal. Example: if searchResult.start is the third occurrence in the raw text, the
    // third occurrence in the spanned text is wrapped in the yellow font tag.
    private String appendMarkForHighlightSearchKeyword(SearchResult searchResult, String htmlContent, String spannedHtml)
    {
        if (searchResult != null)
        {
            ArrayList<Integer> hitsInPage = ViewStockHtmlHelper.getIndexOfList(htmlContent, searchResult.searchStr, true);
            ArrayList<Integer> hitsInSpannedPage = ViewStockHtmlHelper.getIndexOfList(spannedHtml, searchResult.searchStr, true);

            int index = hitsInSpannedPage.get(hitsInPage.indexOf(searchResult.start));
            
            String before = spannedHtml.substring(0, index);
            String fontTag = generateFontTagForSearchWord();
            String keyword = spannedHtml.substring(index, searchResult.searchStr.length() + index);
            String fontEndTag = "</font>";
            String after = spannedHtml.substring(index + searchResult.searchStr.length());
            
            spannedHtml = before + fontTag + keyword + fontEndTag + after;
        }
        
        return spannedHtml;
    }

    public String getNeedToLocateSpanNo()
    {
        return this.needToLocateSpanNo;
    }

    public void setNeedToLocateSpanNo(String needToLocateSpan)
    {
        this.needToLocateSpanNo = needToLocateSpan;
    }

    public void setNeedToLocateSpanNo(int needToLocateSpanNo)
    {
        this.needToLocateSpanNo = ViewStockHtmlHelper.generateVSSpanNo(needToLocateSpanNo);
    }
    
    // Returns the resource id of the content at tocIndex, or "" with a log line when no book is
    // set.
    private String getManifestId()
    {
        if (book == null)
        {
            Log.e(" BookWebView getManifestId() ", "set Book for BookWebView");
            return "";
        }
        Resource resource = book.getContents().get(this.getTocIndex());
        return resource.getId();
    }

    // Returns JSON in the form {"gpsInfo":{…}} built from the last location. The zero-filled
    // default is used when no location was set or the JSON cannot be built.
    private String getGPSInfo()
    {
        if (lastKnownLocation == null)
        {
            return "{\"gpsInfo\":{\"longitude\":\"0.000000\",\"latitude\":\"0.000000\",\"accuracy\":\"0.000000\",\"altitude\":\"0.000000\"}}";
        }

        JSONObject root = new JSONObject();

        JSONObject gpsInfo = new JSONObject();
        try
        {
            gpsInfo.put("longitude", lastKnownLocation.getLongitude());
            gpsInfo.put("latitude", lastKnownLocation.getLatitude());
            gpsInfo.put("accuracy", lastKnownLocation.getAccuracy());
            gpsInfo.put("altitude", lastKnownLocation.getAltitude());

            root.put("gpsInfo", gpsInfo);

            return root.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return "{\"gpsInfo\":{\"longitude\":\"0.000000\",\"latitude\":\"0.000000\",\"accuracy\":\"0.000000\",\"altitude\":\"0.000000\"}}";
    }

    // Turns off zoom and lays pages out at overview width. It is posted to the UI thread because
    // navigation can be called from other threads.
    private void changeToStandWebViewSetting()
    {
        ((Activity)mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getSettings().setBuiltInZoomControls(false); // ピンチイン/ピンチアウト操作を不許可にする

                getSettings().setSupportZoom(false); // ズーム操作を不許可にする

                getSettings().setLoadWithOverviewMode(true);

                getSettings().setUseWideViewPort(true);

                getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

            }
        });
    }

    private String getBaseUrl(int index)
    {
        String path = this.book.getContents().get(index).getHref();
        return this.getBaseUrl(path);
    }

    public void processClickHighlightButton()
    {
        endSelectionMode();
        saveHighlight();
        ((EpubReadingActivity)mContext).useLocalDatasRenderHighlight();
    }

    public void processClickMemoButton()
    {
        endSelectionMode();
        HighlightData data = saveHighlight();
        ((EpubReadingActivity)mContext).useLocalDatasRenderHighlight();
        useJsShowInputMemoDiv(data);
    }

    // delMemo true deletes only overlapping highlights that have a memo, false only those without.
    // Highlights are then re-rendered from local data.
    public void processClickDeleteHighlightButton(boolean delMemo)
    {
        endSelectionMode();
        BookDatabaseHelper dbHelperImpl = new BookDatabaseHelper(mContext);
        Iterator<HighlightData> it = duplicateHighlightDatas.iterator();

        while (it.hasNext())
        {
            HighlightData data = it.next();
            if (delMemo && data.memo != null)
            {
                dbHelperImpl.logicDeleteHighlight(data);
            }
            if (!delMemo && data.memo == null)
            {
                dbHelperImpl.logicDeleteHighlight(data);
            }
        }
        dbHelperImpl.close();
        ((EpubReadingActivity)mContext).useLocalDatasRenderHighlight();
    }

    public void setGPSInfo(Location location)
    {
        this.lastKnownLocation = location;

    }

    private String getBaseUrl(String localPath)
    {
        String path = "";
        String entity = localPath.substring(localPath.lastIndexOf('/') + 1, localPath.length());

        path = this.exctactAbsPath + "OEBPS" + "/";

        if (!new File(path).exists())
        {
            path = this.exctactAbsPath + "contents" + "/";
            if (!new File(path).exists())
            {
                path = this.exctactAbsPath + "EPUB" + "/";
                if (!new File(path).exists())
                {
                    path = this.exctactAbsPath + "OPS" + "/";
                }
            }
        }

        path += localPath.replace(entity, "");
        return "file://" + path + entity;
    }

    // Compares only raw paths, so anchors and queries are ignored. It returns the index of the
    // first flattened TOC entry that resolves to the same file, or -1 when parsing fails or
    // nothing matches. Each entry's path lookup checks the disk.
    private int getPageNumberFromHref(String url)
    {
        URI pageUri = null;
        try
        {
            pageUri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            return -1;
        }
        List<BookView.TocEntry> tocEntries = getTableOfContents();
        for (int i = 0; i < tocEntries.size(); i++)
        {

            String baseUrl = getBaseUrl(tocEntries.get(i).getHref());

            try
            {
                URI tocUri = new URI(baseUrl);
                if (pageUri.getRawPath().equals(tocUri.getRawPath()))
                {
                    return i;
                }
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
        }
        return -1;
    }

    // Opening tag of the search-hit mark. Its id is the anchor used for the search jump and the
    // value checkIsSearching looks for.
    private String generateFontTagForSearchWord()
    {
        String fontTagHtml = "<font id=\"font_id_for_highlight\" color=\"#000000\" style=\"background-color:#FFFF00\">";
        return fontTagHtml;
    }

    // Untyped ActionMode requests get null.
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        return null;
    }

}
