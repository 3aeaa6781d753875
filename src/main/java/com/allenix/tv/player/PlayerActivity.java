/*
 * Runs the full-screen watch screen for one movie or TV episode, driven by a TV remote. onCreate
 * reads the title and episode from the launching intent, builds the overlay controls, then starts
 * the first entry of the source list. A DIRECT source goes straight to ExoPlayer. Any other source
 * is first handed to StreamCatcher: success feeds the resolved URL, headers and user agent into
 * ExoPlayer, and failure loads the page in a WebView kept on the source's host. The engine fields
 * (catcher, player, playerView, webView) are shared by every method, and teardownEngines must
 * clear them before another source starts. Remote keys, the auto-hiding controls and resume saving
 * (on pause, next episode and destroy) all branch on which engine is live.
 */
package com.allenix.tv.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.allenix.tv.R;
import com.allenix.tv.data.Jobs;
import com.allenix.tv.data.Library;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.ui.Focus;
import com.allenix.tv.ui.Theme;
import com.allenix.tv.ui.Views;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The watch screen. Two engines, tried in order:
 *
 *  1. {@link StreamCatcher} — resolves the embed page to a playable media URL and
 *     hands it to {@link ExoPlayer}.
 *  2. {@link WebView} fallback — used only when the catch fails, and it stays on
 *     the provider's own host.
 */
public class PlayerActivity extends Activity
{

    /**
     * Intent extra keys; intentFor writes them and readIntent reads them back, so both must change
     * together. The item travels as a JSON string, not as a parcel.
     */
    public static final String EXTRA_ITEM = "item";
    public static final String EXTRA_SEASON = "season";
    public static final String EXTRA_EPISODE = "episode";
    public static final String EXTRA_EPISODE_COUNT = "episodeCount";
    public static final String EXTRA_EPISODE_NAME = "episodeName";

    /**
     * Interval at which the ticker refreshes the seek bar and the clock while the native player
     * runs.
     */
    private static final long TICK_MS = 500L;
    /**
     * Idle time after the last interaction before scheduleHide fades the controls out.
     */
    private static final long CONTROLS_TIMEOUT_MS = 4500L;
    /**
     * Step used by the rewind and forward buttons and the media keys; seekBy clamps the result to
     * the stream.
     */
    private static final long SKIP_MS = 10000L;

    /**
     * Current playback target. playNextEpisode changes episode in place, so season and episode
     * always describe what is on screen and which resume slot is saved.
     */
    private MediaItem item;
    private int season;
    private int episode;
    /**
     * Zero when the extra is missing; because episodes start at 1, the check episode <
     * episodeCount then fails and next-episode is disabled.
     */
    private int episodeCount;
    private String episodeName;

    private Library library;
    /**
     * sourceIndex is the source now playing. The sheet highlights it, and playNextEpisode reuses
     * it for the next episode.
     */
    private List<StreamSource> sources;
    private int sourceIndex;

    /**
     * Engine state: catcher is set only while a page is being resolved, player with playerView for
     * native playback, and webView for the embed fallback; teardownEngines nulls each one it
     * stops.
     */
    private StreamCatcher catcher;
    private ExoPlayer player;
    private PlayerView playerView;
    private WebView webView;

    // UI
    private FrameLayout root;
    /**
     * sourceSheet is non-null only while the sheet is open; that null check toggles it and keeps
     * the controls from auto-hiding.
     */
    private View controls;
    private View sourceSheet;
    private TextView titleView;
    private TextView subtitleView;
    private TextView clockView;
    private TextView playPause;
    private TextView statusView;
    private TextView shieldChip;
    private TextView sourceView;
    private TextView nextButton;
    private LinearLayout transportRow;
    private TvSeekBar seekBar;
    private ProgressBar buffering;

    /**
     * Kept in fields so Jobs.cancel can target the same Runnable instances later. controlsVisible
     * starts true because the controls layer is built fully visible.
     */
    private Runnable ticker;
    private Runnable hideControls;
    private boolean controlsVisible = true;

    /**
     * Builds the launch intent. The item is serialised with toJson, and readIntent must be able to
     * rebuild it with MediaItem.fromSaved.
     */
    public static Intent intentFor(Context context, MediaItem item,
                                   int season, int episode, int episodeCount, String episodeName)
    {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(EXTRA_ITEM, item.toJson().toString());
        intent.putExtra(EXTRA_SEASON, season);
        intent.putExtra(EXTRA_EPISODE, episode);
        intent.putExtra(EXTRA_EPISODE_COUNT, episodeCount);
        intent.putExtra(EXTRA_EPISODE_NAME, episodeName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        Theme.init(this);
        // Keeps the display awake for as long as this window is shown, so a long film does not
        // trigger the screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        library = new Library(this);
        // Bails out before any UI exists when the extras are unusable; the return stops the rest
        // of onCreate from running with a null item.
        if (!readIntent()) { finish(); return; }

        sources = StreamSource.forItem(item);
        buildUi();

        // The UI is still built so the message has a status line to appear in; no engine is
        // started and the controls stay idle.
        if (sources.isEmpty())
        {
            showStatus("No playable source is configured for this title.");
            return;
        }
        startSource(0);
    }

    /**
     * Returns false on a missing item extra, on any parse exception, or when the item or its type
     * is null. Season and episode default to 1, and the episode count defaults to 0.
     */
    private boolean readIntent()
    {
        try
        {
            String json = getIntent().getStringExtra(EXTRA_ITEM);
            if (json == null) return false;
            item = MediaItem.fromSaved(new JSONObject(json));
            season = getIntent().getIntExtra(EXTRA_SEASON, 1);
            episode = getIntent().getIntExtra(EXTRA_EPISODE, 1);
            episodeCount = getIntent().getIntExtra(EXTRA_EPISODE_COUNT, 0);
            episodeName = getIntent().getStringExtra(EXTRA_EPISODE_NAME);
            return item != null && item.type != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // ---- UI --------------------------------------------------------------

    private void buildUi()
    {
        // Root is a stack: engine views are later inserted at index 0 so they sit below the
        // buffering spinner and the controls layer added here.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        // Centred 56dp spinner, shown while a page resolves, during player buffering and while the
        // embed page loads.
        buffering = new ProgressBar(this);
        buffering.setIndeterminateTintList(ColorStateList.valueOf(Theme.ACCENT));
        buffering.setVisibility(View.GONE);
        root.addView(buffering, new FrameLayout.LayoutParams(
            Theme.dp(56), Theme.dp(56), Gravity.CENTER));

        controls = buildControls();
        root.addView(controls, Views.match());

        // Created before the first scheduleHide call so the initial auto-hide has a task to post.
        hideControls = () -> setControlsVisible(false);
        scheduleHide();
    }

    private View buildControls()
    {
        // Builds the overlay: a gradient scrim, the top bar pinned to the top and a bottom column,
        // and stores the views later methods update.
        FrameLayout layer = new FrameLayout(this);

        // Gradient behind the text so the titles and controls stay readable over bright video.
        View scrim = new View(this);
        scrim.setBackground(Theme.scrimUp(
            Theme.black(0.94f), Theme.black(0.72f),
            Theme.black(0.10f), Theme.black(0.55f)));
        layer.addView(scrim, Views.match());

        layer.addView(buildTopBar(), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = Views.column(this);
        bottom.setPadding(Theme.dp(Theme.SAFE_X), 0, Theme.dp(Theme.SAFE_X), Theme.dp(33));
        layer.addView(bottom, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        bottom.addView(Views.eyebrow(this, "Now playing", Theme.ACCENT));

        titleView = Views.display(this, "", 32);
        titleView.setMaxLines(1);
        bottom.addView(titleView, Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));

        subtitleView = Views.text(this, "", 16, Theme.TEXT_MUTED, Theme.MEDIUM);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        bottom.addView(subtitleView, Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));

        statusView = Views.text(this, "", 15, Theme.ACCENT_SOFT, Theme.REGULAR);
        statusView.setVisibility(View.GONE);
        bottom.addView(statusView, Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));

        // The bar reports seeks through seekBy, so they share the same clamping and progress
        // refresh as the skip buttons.
        seekBar = new TvSeekBar(this);
        seekBar.setOnSeek(this::seekBy);
        bottom.addView(seekBar, Views.linear(ViewGroup.LayoutParams.MATCH_PARENT, 24, 0, 18, 0, 0));

        LinearLayout meta = Views.row(this);
        clockView = Views.text(this, "0:00 / 0:00", 14, Theme.TEXT_MUTED, Theme.MEDIUM);
        meta.addView(clockView, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weighted Space takes the free width and pushes the source name to the right end of the
        // row.
        meta.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
        sourceView = Views.text(this, "", 14, Theme.TEXT_MUTED, Theme.MEDIUM);
        meta.addView(sourceView, Views.linear(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottom.addView(meta, Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

        transportRow = Views.row(this);
        // Lets the buttons draw beyond the row's bounds instead of being cut off at its edges.
        transportRow.setClipChildren(false);
        bottom.addView(transportRow, Views.linear(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 0));

        transportRow.addView(iconButton(R.drawable.ic_rewind, "Back 10 seconds",
            v -> seekBy(-SKIP_MS)), Views.linear(56, 56));

        playPause = Views.button(this, "Pause", Views.ButtonStyle.PRIMARY);
        playPause.setOnClickListener(v -> togglePlayback());
        transportRow.addView(playPause, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, 56, 12, 0, 0, 0));

        transportRow.addView(iconButton(R.drawable.ic_forward, "Forward 10 seconds",
            v -> seekBy(SKIP_MS)), Views.linear(56, 56, 12, 0, 0, 0));

        // Hidden until startSource shows it for a TV item with a later episode.
        nextButton = Views.button(this, "Next Episode", Views.ButtonStyle.GHOST);
        nextButton.setOnClickListener(v -> playNextEpisode());
        nextButton.setVisibility(View.GONE);
        transportRow.addView(nextButton, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, 56, 20, 0, 0, 0));

        return layer;
    }

    /**
     * Builds the top row: back button, app label, the shield chip and the Sources button.
     */
    private View buildTopBar()
    {
        LinearLayout bar = Views.row(this);
        bar.setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(Theme.SAFE_Y), Theme.dp(Theme.SAFE_X), Theme.dp(16));

        bar.addView(iconButton(R.drawable.ic_back, "Back", v -> finish()),
            Views.linear(48, 48));

        LinearLayout titles = Views.column(this);
        TextView app = Views.text(this, "AlleNix", 15, Theme.TEXT_MUTED, Theme.MEDIUM);
        app.setLetterSpacing(Theme.TRACK_LABEL);
        titles.addView(app);
        bar.addView(titles, Views.linear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 16, 0));
        ((LinearLayout.LayoutParams) titles.getLayoutParams()).weight = 1;

        // Its text is replaced through setShield when an engine starts, so it names the active
        // mode.
        shieldChip = Views.text(this, "Ad-free", 13, Theme.ACCENT, Theme.MEDIUM);
        shieldChip.setGravity(Gravity.CENTER);
        shieldChip.setPadding(Theme.dp(12), Theme.dp(6), Theme.dp(14), Theme.dp(6));
        shieldChip.setBackground(Theme.surface(Theme.accent(0.14f), Theme.RADIUS_PILL,
            Theme.accent(0.35f)));
        withIcon(shieldChip, R.drawable.ic_shield, Theme.ACCENT, 14);
        bar.addView(shieldChip, Views.linear(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 12, 0));

        TextView sources = Views.button(this, "Sources", Views.ButtonStyle.GHOST);
        withIcon(sources, R.drawable.ic_sources, Theme.TEXT, 16);
        sources.setOnClickListener(v -> toggleSourceSheet());
        bar.addView(sources, Views.linear(ViewGroup.LayoutParams.WRAP_CONTENT, 48));

        return bar;
    }

    /**
     * Text-less ghost button with a centred icon; the content description is its only label for
     * accessibility.
     */
    private TextView iconButton(int icon, String label, View.OnClickListener click)
    {
        TextView button = Views.button(this, "", Views.ButtonStyle.GHOST);
        button.setContentDescription(label);
        button.setPadding(0, 0, 0, 0);
        withIcon(button, icon, Theme.TEXT, 22);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(click);
        return button;
    }

    /**
     * Tints the icon, sizes it in dp and puts it at the start side. A missing drawable leaves the
     * view unchanged. The padding is read from the current text, so callers must set the text
     * first, as updatePlayPause does.
     */
    private void withIcon(TextView view, int icon, int color, int sizeDp)
    {
        Drawable drawable = getDrawable(icon);
        if (drawable == null) return;
        drawable.setTint(color);
        drawable.setBounds(0, 0, Theme.dp(sizeDp), Theme.dp(sizeDp));
        view.setCompoundDrawablesRelative(drawable, null, null, null);
        view.setCompoundDrawablePadding(view.getText().length() == 0 ? 0 : Theme.dp(8));
    }

    // ---- Source selection ------------------------------------------------

    private void startSource(int index)
    {
        // An out-of-range index only shows a message; it returns before teardownEngines, so
        // whatever engine was running keeps going.
        if (index < 0 || index >= sources.size())
        {
            showStatus("No more sources to try.");
            return;
        }
        sourceIndex = index;
        StreamSource source = sources.get(index);
        String url = source.url(item, season, episode);

        titleView.setText(item.title);
        subtitleView.setText(subtitle());
        sourceView.setText(source.name);
        // Example: episode 3 of 10 shows the button, while episode 10 of 10, a movie, or a count
        // of 0 hides it.
        nextButton.setVisibility(item.isTv() && episode < episodeCount ? View.VISIBLE : View.GONE);
        hideStatus();

        // Stops and removes the previous engine before a new one adds its view at index 0; without
        // it the old audio and views would stay live.
        teardownEngines();

        if (source.kind == StreamSource.Kind.DIRECT)
        {
            startNative(url, null, null);
        }
        else
        {
            resolveThenPlay(source, url);
        }
        // Reveals the controls so the new title, subtitle and source name are seen, and restarts
        // the hide timer.
        setControlsVisible(true);
    }

    /**
     * Shows the spinner and a status line, then lets StreamCatcher load the page; its callback
     * picks either native playback or the embed fallback.
     */
    private void resolveThenPlay(StreamSource source, String pageUrl)
    {
        buffering.setVisibility(View.VISIBLE);
        showStatus("Finding a stream…");

        catcher = new StreamCatcher(this, new StreamCatcher.Callback()
        {
            @Override public void onResolved(StreamCatcher.Resolved resolved)
            {
                // Clears the field before stopping, so teardownEngines finds no catcher and stop
                // runs only once on this path.
                StreamCatcher resolver = catcher;
                catcher = null;
                if (resolver != null) resolver.stop();
                hideStatus();
                startNative(resolved.url, resolved.headers, resolved.userAgent);
            }

            @Override public void onFailed()
            {
                StreamCatcher resolver = catcher;
                catcher = null;
                if (resolver != null) resolver.stop();
                // Falls back to showing the same page inside a WebView on the provider's host.
                startEmbed(source, pageUrl);
            }
        });
        catcher.start(pageUrl);
        // The catcher's view goes in at index 0, under the spinner and controls, so its page never
        // covers them.
        root.addView(catcher.view(), 0, Views.match());
    }

    // ---- Source sheet ----------------------------------------------------

    private void toggleSourceSheet()
    {
        // One method both opens and closes the sheet; a second press of Sources closes it.
        if (sourceSheet != null) { closeSourceSheet(); return; }

        LinearLayout sheet = Views.column(this);
        sheet.setBackground(Theme.surface(Theme.BG_SOFT, Theme.RADIUS_LG, Theme.HAIRLINE_HI));
        sheet.setPadding(Theme.dp(20), Theme.dp(20), Theme.dp(20), Theme.dp(20));

        sheet.addView(Views.eyebrow(this, "Source", Theme.TEXT_MUTED));
        sheet.addView(Views.heading(this, "Play from", 22), Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 14));

        for (int i = 0; i < sources.size(); i++)
        {
            StreamSource source = sources.get(i);
            final int index = i;
            // Each row says whether the source plays in the native player or through the filtered
            // web page.
            String mark = source.kind == StreamSource.Kind.DIRECT
                ? source.name + "  ·  Native, ad-free"
                : source.name + "  ·  Ads blocked";
            // The last argument tells the button whether this row is the source now playing.
            TextView row = Views.button(this, mark, Views.ButtonStyle.GHOST, i == sourceIndex);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Closing first removes the sheet and restarts auto-hide before the chosen source
            // begins.
            row.setOnClickListener(v -> { closeSourceSheet(); startSource(index); });
            sheet.addView(row, Views.linear(ViewGroup.LayoutParams.MATCH_PARENT, 52, 0, 0, 0, 8));
        }

        // A 360dp panel at the right edge, centred vertically, inset by the safe horizontal
        // margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Theme.dp(360),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        params.rightMargin = Theme.dp(Theme.SAFE_X);
        // Set before setControlsVisible, so scheduleHide sees an open sheet and does not post the
        // hide, and the seek bar does not steal focus from Focus.firstIn.
        sourceSheet = sheet;
        root.addView(sheet, params);
        setControlsVisible(true);
        Focus.firstIn(sheet);
    }

    /**
     * Restarts the auto-hide timer that was held off while the sheet was open.
     */
    private void closeSourceSheet()
    {
        if (sourceSheet == null) return;
        root.removeView(sourceSheet);
        sourceSheet = null;
        scheduleHide();
    }

    // ---- Engines ---------------------------------------------------------

    private void startNative(String url, Map<String, String> headers, String userAgent)
    {
        // The built-in controller is off and the view cannot take focus, so remote keys reach this
        // activity's own controls instead.
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setFocusable(false);
        root.addView(playerView, 0, Views.match());

        // Every media request goes through httpFactory, so any headers and user agent from the
        // resolved stream apply to manifests and segments alike.
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory(headers, userAgent)))
            .build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener()
        {
            @Override public void onPlaybackStateChanged(int state)
            {
                buffering.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // At the end of a stream, a TV item with a later episode plays it; anything else
                // closes the screen.
                if (state == Player.STATE_ENDED) onPlaybackFinished();
                updatePlayPause();
            }

            @Override public void onIsPlayingChanged(boolean isPlaying) { updatePlayPause(); }

            @Override public void onPlayWhenReadyChanged(boolean play, int reason) { updatePlayPause(); }

            // A playback error only reports; it does not move on to the next source, so the user
            // picks one from the sheet.
            @Override public void onPlayerError(PlaybackException error)
            {
                buffering.setVisibility(View.GONE);
                showStatus("That source failed. Open Sources to pick another.");
            }
        });

        player.setMediaItem(androidx.media3.common.MediaItem.fromUri(Uri.parse(url)));
        player.prepare();

        // Resume where it was left.
        long resume = library.resumeOf(item, season, episode);
        if (resume > 0)
        {
            player.seekTo(resume);
            showStatus("Resuming from " + formatTime(resume));
        }
        player.setPlayWhenReady(true);

        // Restores the transport views that startEmbed hides, since the source may switch back
        // from web to native.
        seekBar.setVisibility(View.VISIBLE);
        transportRow.setVisibility(View.VISIBLE);
        clockView.setVisibility(View.VISIBLE);
        setShield("Ad-free");
        startTicker();
        seekBar.requestFocus();
    }

    /**
     * Timeouts are 15 s for connect and read. Cross-protocol redirects allow hops between http and
     * https. A null user agent keeps the library default, and null or empty headers add nothing.
     */
    private DefaultHttpDataSource.Factory httpFactory(Map<String, String> headers, String userAgent)
    {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000);
        if (userAgent != null) factory.setUserAgent(userAgent);
        if (headers != null && !headers.isEmpty()) factory.setDefaultRequestProperties(headers);
        return factory;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startEmbed(StreamSource source, String pageUrl)
    {
        // Computed once per embed; every main-frame navigation is checked against this host.
        final String allowedHost = source.host(item, season, episode);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // With multiple windows off, plus onCreateWindow returning false below, page scripts
        // cannot open new windows.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebChromeClient(new WebChromeClient()
        {
            // Refuse all pop-up windows.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog,
                                                    boolean isUserGesture, Message resultMsg)
            {
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                        WebResourceRequest request)
            {
                // A non-null response from AdBlock replaces the real one; null lets the WebView
                // fetch the resource normally.
                WebResourceResponse blocked = AdBlock.intercept(request);
                return blocked != null ? blocked : super.shouldInterceptRequest(view, request);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                              WebResourceRequest request)
            {
                Uri uri = request.getUrl();
                // Returning true cancels a navigation. Sub-frames are cancelled only when AdBlock
                // flags the URL, while the main frame is cancelled whenever it leaves the allowed
                // host.
                if (!request.isForMainFrame()) return AdBlock.shouldBlock(uri);
                // The main frame stays on the provider.
                return !AdBlock.isSameProvider(allowedHost, uri);
            }

            // Older String overload with no frame information, so both checks apply to every
            // navigation.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                return AdBlock.shouldBlock(uri) || !AdBlock.isSameProvider(allowedHost, uri);
            }

            @Override public void onPageFinished(WebView view, String url)
            {
                // Disable pop-up APIs and strip full-screen overlay links from the page.
                view.evaluateJavascript(AdBlock.HARDENING_SCRIPT, null);
                buffering.setVisibility(View.GONE);
            }
        });

        // Placed at index 0, beneath the spinner and the controls overlay.
        root.addView(webView, 0, Views.match());
        buffering.setVisibility(View.VISIBLE);
        webView.loadUrl(pageUrl);

        // The page has its own player, so the native transport is hidden; togglePlayback and
        // seekBy also do nothing here because player is null.
        seekBar.setVisibility(View.GONE);
        transportRow.setVisibility(View.GONE);
        clockView.setVisibility(View.GONE);
        setShield("Ads filtered");
        showStatus("Could not lift the stream out of this source, so its own player is showing. "
            + "Ads are filtered, but open Sources to try another.");
    }

    // ---- Transport -------------------------------------------------------

    private void togglePlayback()
    {
        // No-op without the native player, so media keys in web mode only reveal the controls.
        if (player == null) return;
        player.setPlayWhenReady(!player.getPlayWhenReady());
        updatePlayPause();
    }

    /**
     * Clamps to the stream. Example: at 5,000 ms, minus 10,000 gives −5,000, which becomes 0. At
     * 95,000 ms of a 100,000 ms stream, plus 10,000 gives 105,000, which becomes 100,000. An
     * unknown duration is negative, so only the lower clamp applies.
     */
    private void seekBy(long deltaMs)
    {
        if (player == null) return;
        long duration = player.getDuration();
        long target = player.getCurrentPosition() + deltaMs;
        if (duration > 0) target = Math.min(duration, target);
        player.seekTo(Math.max(0, target));
        // Refreshes the bar and clock at once instead of waiting up to one tick, then restarts the
        // hide timer.
        updateProgress();
        scheduleHide();
    }

    private void updatePlayPause()
    {
        if (player == null) return;
        // Follows playWhenReady rather than isPlaying, so a stream that is buffering but meant to
        // play still shows Pause.
        boolean playing = player.getPlayWhenReady();
        playPause.setText(playing ? "Pause" : "Play");
        withIcon(playPause, playing ? R.drawable.ic_pause : R.drawable.ic_play, Theme.BG, 20);
    }

    private void playNextEpisode()
    {
        // Does nothing for movies or the last episode. The position is saved before episode is
        // incremented, so it lands under the episode being left. The same source index is reused.
        if (!item.isTv() || episode >= episodeCount) return;
        saveResume();
        episode += 1;
        episodeName = null;
        startSource(sourceIndex);
    }

    private void onPlaybackFinished()
    {
        if (item.isTv() && episode < episodeCount)
        {
            playNextEpisode();
        }
        else
        {
            finish();
        }
    }

    /**
     * Cancels any earlier ticker first so two loops never run; the Runnable reposts itself with
     * TICK_MS delay after each refresh.
     */
    private void startTicker()
    {
        Jobs.cancel(ticker);
        ticker = new Runnable()
        {
            @Override public void run()
            {
                updateProgress();
                Jobs.main(this, TICK_MS);
            }
        };
        Jobs.main(ticker);
    }

    private void updateProgress()
    {
        if (player == null) return;
        // The player reports an unknown duration as negative; clamping to zero makes the clock
        // show 0:00 instead.
        long position = Math.max(0, player.getCurrentPosition());
        long duration = Math.max(0, player.getDuration());
        seekBar.setProgress(position, duration, player.getBufferedPosition());
        clockView.setText(formatTime(position) + "  /  " + formatTime(duration));
    }

    // ---- Controls visibility --------------------------------------------

    private void setControlsVisible(boolean visible)
    {
        // Guards calls made before buildUi has created the overlay.
        if (controls == null) return;
        // Already in the requested state: a visible request only restarts the hide timer.
        if (controlsVisible == visible) { if (visible) scheduleHide(); return; }
        controlsVisible = visible;
        controls.animate()
            .alpha(visible ? 1f : 0f)
            .setInterpolator(Focus.OUT_EXPO)
            .setDuration(220)
            .withStartAction(() -> controls.setVisibility(View.VISIBLE))
            .withEndAction(() -> { if (!visible) controls.setVisibility(View.INVISIBLE); })
            .start();
        if (visible)
        {
            scheduleHide();
            // Focus returns to the seek bar only in native mode with the sheet closed, so it never
            // pulls focus out of the sheet.
            if (player != null && sourceSheet == null) seekBar.requestFocus();
        }
        else
        {
            Jobs.cancel(hideControls);
            // In web mode focus goes to the page, so D-pad keys reach the provider's player while
            // the controls are hidden.
            if (webView != null) webView.requestFocus();
        }
    }

    /**
     * Always cancels first, so repeated calls push the deadline back instead of stacking hides; an
     * open sheet keeps the controls up.
     */
    private void scheduleHide()
    {
        Jobs.cancel(hideControls);
        if (sourceSheet != null) return;
        Jobs.main(hideControls, CONTROLS_TIMEOUT_MS);
    }

    private void setShield(String text)
    {
        if (shieldChip != null) shieldChip.setText(text);
    }

    private void showStatus(String message)
    {
        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);
    }

    private void hideStatus() { statusView.setVisibility(View.GONE); }

    // ---- Remote ----------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key-down events are handled here; key-ups and early events pass through unchanged.
        if (controls == null || event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK)
        {
            // Back unwinds in order: close the sheet, then go back in the web page's history, then
            // fall through to the default, which closes the screen.
            if (sourceSheet != null) { closeSourceSheet(); return true; }
            if (webView != null && webView.canGoBack()) { webView.goBack(); return true; }
            return super.dispatchKeyEvent(event);
        }

        switch (code)
        {
            // Media keys are always consumed and always reveal the controls, even in web mode
            // where the playback calls do nothing.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
            {
                togglePlayback();
                setControlsVisible(true);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY ->
            {
                if (player != null && !player.getPlayWhenReady()) togglePlayback();
                setControlsVisible(true);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE ->
            {
                if (player != null && player.getPlayWhenReady()) togglePlayback();
                setControlsVisible(true);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
            {
                seekBy(SKIP_MS);
                setControlsVisible(true);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND ->
            {
                seekBy(-SKIP_MS);
                setControlsVisible(true);
                return true;
            }
            // No setControlsVisible here; when an episode starts, startSource reveals the controls
            // itself.
            case KeyEvent.KEYCODE_MEDIA_NEXT ->
            {
                playNextEpisode();
                return true;
            }
        }

        // In web mode every other key goes on to the page, so its own player can use the D-pad.
        if (webView != null)
        {
            // Other keys go to the provider's own page.
            setControlsVisible(true);
            return super.dispatchKeyEvent(event);
        }

        // While hidden in native mode, the first press only reveals the controls and is consumed,
        // so it cannot also seek or activate a button.
        if (!controlsVisible)
        {
            setControlsVisible(true);
            return true;
        }
        scheduleHide();
        return super.dispatchKeyEvent(event);
    }

    // ---- Lifecycle -------------------------------------------------------

    @Override
    protected void onPause()
    {
        // Saves the position and pauses before leaving the foreground; the WebView is paused as
        // well.
        if (player != null) { saveResume(); player.setPlayWhenReady(false); }
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (webView != null) webView.onResume();
        // Coming back always reveals the controls, so the user sees where playback stands.
        setControlsVisible(true);
    }

    @Override
    protected void onDestroy()
    {
        // saveResume has to run before teardownEngines, because after the player is released
        // nothing is left to read.
        Jobs.cancel(ticker);
        Jobs.cancel(hideControls);
        saveResume();
        teardownEngines();
        super.onDestroy();
    }

    private void saveResume()
    {
        // Only native playback is recorded; with the web fallback there is no player, so no
        // position is saved.
        if (player == null) return;
        library.saveResume(item, season, episode, player.getCurrentPosition(), player.getDuration());
    }

    /**
     * Safe to call repeatedly: each engine is stopped only if its field is set, then nulled.
     */
    private void teardownEngines()
    {
        Jobs.cancel(ticker);
        if (catcher != null) { catcher.stop(); catcher = null; }
        if (player != null) { player.release(); player = null; }
        if (playerView != null) { root.removeView(playerView); playerView = null; }
        if (webView != null)
        {
            webView.stopLoading();
            // Loading about:blank before destroy stops the page's media and scripts rather than
            // leaving them running in the discarded view.
            webView.loadUrl("about:blank");
            root.removeView(webView);
            webView.destroy();
            webView = null;
        }
        if (buffering != null) buffering.setVisibility(View.GONE);
    }

    // ---- Formatting ------------------------------------------------------

    private String subtitle()
    {
        // Movies use the item's own meta line. TV shows give season and episode, plus the name
        // when one is known; playNextEpisode clears it, so later episodes omit it.
        if (!item.isTv()) return item.metaLine(0, 0);
        String line = "Season " + season + "  ·  Episode " + episode;
        if (episodeName != null && !episodeName.isEmpty()) line += "  ·  " + episodeName;
        return line;
    }

    /**
     * Truncates to whole seconds and drops hours when zero. Examples: 3,725,000 ms gives 3,725 s,
     * shown as 1:02:05, and 65,000 ms gives 1:05. Locale.US keeps ASCII digits.
     */
    private static String formatTime(long millis)
    {
        long total = Math.max(0, millis / 1000);
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                     : String.format(Locale.US, "%d:%02d", m, s);
    }
}
