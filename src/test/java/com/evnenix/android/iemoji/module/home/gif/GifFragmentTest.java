/*
 * Exercises the home feed's paging against the local server's template list, read from
 * templates.json. It checks paging on scroll, the end toast, the offline database fallback, the
 * error layout, pull to refresh, the older fragment and recreation. Template repository and
 * database singletons outlive a single test, so setUp and the offline test reset them through
 * reflection. Connectivity is switched through the ConnectivityManager shadow. The feed is
 * asserted by binding each adapter position directly.
 */
package com.evnenix.android.iemoji.module.home.gif;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evnenix.android.iemoji.Host;
import com.evnenix.android.iemoji.R;
import com.evnenix.android.iemoji.common.network.LocalTemplateProtocolService;
import com.evnenix.android.iemoji.common.repository.TemplateRepository;
import com.evnenix.android.iemoji.database.TemplateProtocolDatabase;
import com.evnenix.android.iemoji.module.home.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The home feed (GifFragment/GifPresenter) against the stand-in server's 13 templates. */
@RunWith(RobolectricTestRunner.class)
public class GifFragmentTest {

    /**
     * Lets a test switch the active network to null, which means offline.
     */
    private ShadowConnectivityManager network;
    /**
     * The network info from before any test changed it, kept so that a test can go back online.
     */
    private NetworkInfo online;

    @Before
    public void setUp() throws Exception {
        Host.server();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        network = shadowOf(manager);
        online = manager.getActiveNetworkInfo();
        // Each test starts with a repository that reads this test's database file.
        reopenFeedStore();
    }

    /**
     * TemplateRepository and TemplateProtocolDatabase are process singletons that outlive a test:
     * give the repository a new local service on this test's template_protocol.db, read afresh
     * from the file.
     */
    private static void reopenFeedStore() throws Exception {
        Field db = TemplateProtocolDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        // Clearing the static instance makes the next access open template_protocol.db again
        // instead of reusing the cached one.
        db.set(null, null);
        Field local = TemplateRepository.class.getDeclaredField("localService");
        local.setAccessible(true);
        local.set(TemplateRepository.Companion.getInstance(), new LocalTemplateProtocolService());
    }

    @Test
    public void feedShowsServerPagesOnScrollUntilTheEndToast() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.template_list);
        SwipeRefreshLayout spinner = main.findViewById(R.id.load_more);
        List<String> server = serverTitles();
        // The first page holds 10 templates, shown in the server's order.
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 10, 20000);
        assertEquals(server.subList(0, 10), titles(list));
        assertFalse(spinner.isRefreshing());

        scrollDown(list);
        // The second page brings the remaining 3 of the 13.
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 13, 20000);
        assertEquals(server, titles(list));

        // Page 3 is empty: the end toast, and no later scroll sends another request.
        scrollDown(list);
        String end = main.getString(R.string.template_fetch_reach_end);
        Host.waitUntil(() -> end.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(spinner.isRefreshing());
        // Later scrolls must not add any toast.
        int toasts = ShadowToast.shownToastCount();
        // Scrolling up and back down fires the scroll listener again at the bottom.
        list.scrollBy(0, -300);
        scrollDown(list);
        assertFalse(spinner.isRefreshing());
        // The looper is idled for 500 ms, so a request started by that scroll would have time to
        // show a toast.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void offlineFeedComesBackFromTheDatabase() throws Exception {
        // An online first run stores page 1 in the database.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView firstList = first.findViewById(R.id.template_list);
        Host.waitUntil(() -> firstList.getAdapter().getItemCount() == 10, 20000);

        // The reset makes the offline run read what the first run wrote to the file, not an
        // in-memory copy.
        reopenFeedStore();
        network.setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.template_list);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 10, 20000);
        assertEquals(serverTitles().subList(0, 10), titles(list));

        // Only the first page was stored: the next one is empty and says there is no network.
        scrollDown(list);
        String noNetwork = main.getString(R.string.template_fetch_no_network);
        Host.waitUntil(() -> noNetwork.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyOfflineFeedShowsTheErrorLayoutUntilAPullLoadsIt() throws Exception {
        // Going offline before the first load leaves nothing stored to fall back on.
        network.setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = main.findViewById(R.id.error_layout);
        RecyclerView list = main.findViewById(R.id.template_list);
        Host.waitUntil(() -> error.getVisibility() == View.VISIBLE, 20000);
        assertEquals(main.getString(R.string.template_fetch_no_network), ShadowToast.getTextOfLatestToast());

        network.setActiveNetworkInfo(online);
        // Reflection calls the SwipeRefreshLayout's registered refresh listener directly, as a
        // pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.load_more))).onRefresh();
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 10, 20000);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void olderHomeScreenShowsTheFeedThroughTheSamePresenter() throws Exception {
        // A bare FragmentActivity hosts the older home.template GifFragment, which uses the same
        // presenter.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new com.evnenix.android.iemoji.module.home.template.GifFragment())
                .commitNow();
        RecyclerView list = host.findViewById(R.id.template_list);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 10, 20000);
        assertEquals(serverTitles().subList(0, 10), titles(list));
        assertFalse(((SwipeRefreshLayout) host.findViewById(R.id.load_more)).isRefreshing());
    }

    @Test
    public void aRecreatedHomeKeepsOneFeed() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.recreate(); // a rotation
        RecyclerView list = home.get().findViewById(R.id.template_list);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 10, 20000);
        // After recreate the restored fragment must not sit next to a second new one. Exactly one
        // GifFragment means the feed was not loaded twice.
        assertEquals(1, home.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof GifFragment).count());
    }

    /** Lays the list out, then scrolls it down as far as it goes (the app's scroll listener runs). */
    private static void scrollDown(RecyclerView list) {
        // The idle lets pending layout and adapter updates run before the scroll.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // 100000 px is far more than the content height, so the list stops at its last row.
        list.scrollBy(0, 100000);
    }

    /** The titles the feed's rows show, bound through the app's adapter. */
    private static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a fresh holder, so rows that are off screen are read
            // too.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static List<String> serverTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        // The titles come in the array order of templates.json, which is the order the feed is
        // expected to show.
        try (FileReader reader = new FileReader(Host.server().dataDir() + "/templates.json")) {
            for (JsonElement template : new JsonParser().parse(reader).getAsJsonArray()) {
                titles.add(template.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }
}
