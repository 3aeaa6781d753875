/*
 * Runs the whole TV interface in one activity. It builds a root layout holding a backdrop, a stage
 * for screens, a left nav rail, a spinner and a toast, then shows one screen at a time on the
 * stage. Rail choices go through navigate, which clears the back stack and builds a screen by id.
 * openDetails pushes the current screen before showing details, and onBackPressed restores pushed
 * screens, then falls back to home, then exits. Screens call back through Host for navigation,
 * playback, loading state and messages, and playing a TV item with no known episode count first
 * resolves an episode in the background.
 */
package com.allenix.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allenix.tv.data.Episode;
import com.allenix.tv.data.Jobs;
import com.allenix.tv.data.Library;
import com.allenix.tv.data.MediaItem;
import com.allenix.tv.data.Season;
import com.allenix.tv.data.Tmdb;
import com.allenix.tv.player.PlayerActivity;
import com.allenix.tv.screens.BrowseScreen;
import com.allenix.tv.screens.CollectionScreen;
import com.allenix.tv.screens.DetailsScreen;
import com.allenix.tv.screens.Host;
import com.allenix.tv.screens.SearchScreen;
import com.allenix.tv.ui.Backdrop;
import com.allenix.tv.ui.Focus;
import com.allenix.tv.ui.NavRail;
import com.allenix.tv.ui.Theme;
import com.allenix.tv.ui.Views;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;

/**
 * Single activity whose screens are views swapped inside one stage, with a
 * small back stack of detail screens.
 */
public class MainActivity extends Activity implements Host {

    /**
     * Caps the screens openDetails keeps: pushing a seventh drops the oldest from the deque's
     * tail, so back can step through at most six earlier screens.
     */
    private static final int BACK_STACK_LIMIT = 6;

    private Backdrop backdrop;
    private NavRail nav;
    private FrameLayout stage;
    private ProgressBar loading;
    private TextView toast;

    private Library library;

    /**
     * Earlier screens, newest at the head, kept as the same View objects so going back re-adds
     * them instead of building new ones.
     */
    private final Deque<View> backStack = new ArrayDeque<>();
    /**
     * Last id passed to navigate; onBackPressed uses it to decide between returning home and
     * exiting, and onResume uses it to rebuild the screen.
     */
    private String destination = "home";

    /**
     * Pending fade-out of the current toast, kept so a newer message can cancel it.
     */
    private Runnable hideToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme.init is called before buildShell, which reads Theme colours and sizes.
        Theme.init(this);

        library = new Library(this);

        buildShell();
        hideSystemUi();

        // Without a TMDB key the setup notice takes the stage instead of the home screen; the rail
        // is already wired to navigate, so picking a destination still builds that screen.
        if (!Tmdb.hasKey()) {
            showSetupNotice();
            return;
        }
        navigate("home");
    }

    /**
     * Child order sets drawing order: backdrop at the back, then the stage, the rail above it, and
     * the spinner and toast on top.
     */
    private void buildShell() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Theme.BG);

        backdrop = new Backdrop(this);
        root.addView(backdrop, Views.match());

        stage = new FrameLayout(this);
        // Clipping is turned off so child views of the stage can draw outside their own bounds.
        stage.setClipChildren(false);
        stage.setClipToPadding(false);
        // Left padding equal to the closed rail width keeps screens out from under the collapsed
        // rail, while the rail view itself is laid out 296dp wide over the stage.
        stage.setPadding(NavRail.closedWidth(), 0, 0, 0);
        root.addView(stage, Views.match());

        nav = new NavRail(this);
        nav.onDestination(this::navigate)
                .add("home", "Home", R.drawable.ic_home)
                .add("search", "Search", R.drawable.ic_search)
                .add("movies", "Movies", R.drawable.ic_movies)
                .add("series", "TV Shows", R.drawable.ic_series)
                .add("list", "My List", R.drawable.ic_bookmark)
                .add("history", "History", R.drawable.ic_history)
                .add("profile", "Profile", R.drawable.ic_profile);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                Theme.dp(296), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START);
        root.addView(nav, navParams);

        loading = new ProgressBar(this);
        loading.setIndeterminateTintList(ColorStateList.valueOf(Theme.ACCENT));
        loading.setVisibility(View.GONE);
        FrameLayout.LayoutParams spinParams = new FrameLayout.LayoutParams(
                Theme.dp(48), Theme.dp(48), Gravity.CENTER);
        root.addView(loading, spinParams);

        toast = Views.text(this, "", 15, Theme.TEXT, Theme.MEDIUM);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(Theme.dp(22), Theme.dp(12), Theme.dp(22), Theme.dp(12));
        toast.setBackground(Theme.surface(Theme.SURFACE, Theme.RADIUS_PILL, Theme.HAIRLINE_HI));
        // The toast stays in the layout at zero alpha; message fades it in and out rather than
        // adding or removing it.
        toast.setAlpha(0f);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastParams.bottomMargin = Theme.dp(39);
        root.addView(toast, toastParams);

        setContentView(root);
    }

    @Override
    public void navigate(String id) {
        destination = id;
        nav.setActive(id);
        backStack.clear();

        switch (id) {
            case "search":
                show(new SearchScreen(this, this));
                break;
            case "movies":
                show(new BrowseScreen(this, this, BrowseScreen.movies(), false));
                break;
            case "series":
                show(new BrowseScreen(this, this, BrowseScreen.series(), false));
                break;
            case "list":
                show(new CollectionScreen(this, this, CollectionScreen.Mode.FAVORITES));
                break;
            case "history":
                show(new CollectionScreen(this, this, CollectionScreen.Mode.HISTORY));
                break;
            case "profile":
                show(new CollectionScreen(this, this, CollectionScreen.Mode.PROFILE));
                break;
            case "home":
            default:
                show(new BrowseScreen(this, this, BrowseScreen.home(), true));
                break;
        }
    }

    @Override
    public void openDetails(MediaItem item) {
        // Only openDetails pushes, so the stack holds only screens that led to a details screen;
        // e.g. with six stored, pushing makes seven and the loop removes one from the tail.
        View current = currentScreen();
        if (current != null) {
            backStack.push(current);
            while (backStack.size() > BACK_STACK_LIMIT) backStack.removeLast();
        }
        show(new DetailsScreen(this, this, item));
    }

    /**
     * The previous screen is dropped unless the caller already pushed it; the new one fades in
     * over 260ms and gets initial focus.
     */
    private void show(View screen) {
        stage.removeAllViews();
        stage.addView(screen, Views.match());
        screen.setAlpha(0f);
        screen.animate().alpha(1f).setInterpolator(Focus.OUT_EXPO).setDuration(260).start();
        Focus.firstIn(screen);
    }

    private View currentScreen() {
        // The stage holds at most one child, because show and onBackPressed clear it before
        // adding.
        return stage.getChildCount() == 0 ? null : stage.getChildAt(0);
    }

    @Override
    public void onBackPressed() {
        // Back first pops detail history, then returns to home from any other destination, and
        // only on home with an empty stack lets the activity handle back.
        if (!backStack.isEmpty()) {
            View previous = backStack.pop();
            // A View can have only one parent, so the popped screen is detached from any parent
            // before being re-added to the stage.
            if (previous.getParent() instanceof ViewGroup) {
                ((ViewGroup) previous.getParent()).removeView(previous);
            }
            stage.removeAllViews();
            stage.addView(previous, Views.match());
            // Unlike show, a restored screen appears without the fade-in.
            Focus.firstIn(previous);
            return;
        }
        if (!"home".equals(destination)) {
            navigate("home");
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void play(MediaItem item, int season, int episode, int episodeCount, String episodeName) {
        // The watch is recorded before any lookup, so it is kept even if episode resolution later
        // fails.
        library.recordWatch(item);
        // An episodeCount of zero or less for a TV item means the episode is unknown; it is
        // resolved first and the player starts from the callback.
        if (item.isTv() && episodeCount <= 0) {
            resolveFirstEpisode(item);
            return;
        }
        Intent intent = PlayerActivity.intentFor(this, item, season, episode, episodeCount, episodeName);
        startActivity(intent);
    }

    /** Looks up the first listed season and its first episode in the background, then starts the player. */
    private void resolveFirstEpisode(MediaItem item) {
        setLoading(true);
        Jobs.run(() -> {
            // Uses the parsed full item when Tmdb.detail returns one, else the passed item. With
            // no seasons the season is 1 and the count 0; if season 1 then lists no episodes, the
            // episode stays 1 and the name stays null.
            JSONObject detail = Tmdb.detailJson(item.id, item.type);
            MediaItem full = Tmdb.detail(detail, item.type);
            Resolved resolved = new Resolved();
            resolved.item = full != null ? full : item;
            List<Season> seasons = Tmdb.seasons(detail);
            resolved.season = seasons.isEmpty() ? 1 : seasons.get(0).number;
            resolved.episodeCount = seasons.isEmpty() ? 0 : seasons.get(0).episodeCount;
            List<Episode> episodes = Tmdb.episodes(item.id, resolved.season);
            if (!episodes.isEmpty()) {
                resolved.episode = episodes.get(0).number;
                resolved.episodeName = episodes.get(0).name;
            }
            return resolved;
        }, resolved -> {
            // Both the success and error callbacks hide the spinner before doing anything else.
            setLoading(false);
            Intent intent = PlayerActivity.intentFor(this, resolved.item, resolved.season,
                    resolved.episode, resolved.episodeCount, resolved.episodeName);
            startActivity(intent);
        }, error -> {
            setLoading(false);
            message("Could not work out which episode to play.");
        });
    }

    @Override public Library library() { return library; }
    @Override public Backdrop backdrop() { return backdrop; }
    @Override public void setLoading(boolean value) { loading.setVisibility(value ? View.VISIBLE : View.GONE); }

    @Override
    public void message(String text) {
        // Cancelling the old fade-out keeps a quick second message from being hidden early:
        // messages at 0ms and 2000ms would otherwise see the first hide fire at 2600ms, only 600ms
        // into the second.
        Jobs.cancel(hideToast);
        toast.setText(text);
        toast.animate().alpha(1f).setDuration(180).start();
        // Each message creates a new hide action, so only the latest toast's fade-out stays
        // scheduled.
        hideToast = () -> toast.animate().alpha(0f).setDuration(240).start();
        Jobs.main(hideToast, 2600);
    }

    private void showSetupNotice() {
        // Shown through show, so it fills the stage like any other screen and gets initial focus.
        LinearLayout notice = Views.column(this);
        notice.setPadding(Theme.dp(Theme.SAFE_X), Theme.dp(140), Theme.dp(Theme.SAFE_X), 0);
        notice.addView(Views.eyebrow(this, "Setup", Theme.ACCENT));
        notice.addView(Views.display(this, "Add a TMDB key", 38), Views.linear(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 10));
        notice.addView(Views.body(this,
                "AlleNix TV reads the same TMDB catalogue as the website. "
                        + "Rebuild with:\n\nmvn package -DtmdbApiKey=YOUR_KEY",
                16, Theme.TEXT_MUTED), Views.linear(680, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        show(notice);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // MENU on key-up jumps focus to the active rail item and consumes the event.
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            nav.focusActive();
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            View focused = getCurrentFocus();
            // DPAD_LEFT goes to the rail only when focus is outside it and no view lies further
            // left, so left moves inside a screen still work normally.
            if (focused != null && !nav.hasFocus()
                    && focused.focusSearch(View.FOCUS_LEFT) == null) {
                nav.focusActive();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // System bars are hidden again on each resume, not only in onCreate.
        hideSystemUi();
        // Rebuild collection screens so they reflect list and history changes made elsewhere.
        if (currentScreen() instanceof CollectionScreen) {
            navigate(destination);
        }
    }

    private void hideSystemUi() {
        // API 30 and later use WindowInsetsController; older releases use the system UI visibility
        // flags on the decor view.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // Hidden bars can be shown briefly with a swipe and then hide again.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Result passed from the background lookup to the player start: season and episode default to
     * 1, episodeCount to 0 and episodeName to null unless TMDB supplies them.
     */
    private static class Resolved {
        MediaItem item;
        int season = 1;
        int episode = 1;
        int episodeCount;
        String episodeName;
    }
}
