package com.brimerex.installs;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.server.InstallsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server on 127.0.0.1, caches a user as sign-in would, and starts the app the
 * way Android does; helpers read what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected InstallsServer server;
    protected MainActivity activity;
    protected User user;

    @Before
    public void startServer() {
        server = InstallsServer.start(0, "stubs/server/data.json");
        System.setProperty("installs.endpoint", server.endpoint());
        signIn("U-100");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("installs.endpoint");
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected void signIn(String usrObjGuid) {
        user = User.fromGson(server.user(usrObjGuid).toString());
        Utility.updateSharedPrefsUserBundleCache(context(), user);
    }

    /** Starts MainActivity and waits until the Jobs tab lists today's jobs. */
    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rowTexts(jobList()).contains("1001"));
        return activity;
    }

    /** Runs the main looper, while the server and background threads work, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected ListView jobList() {
        JobListFragment fragment = JobListFragment.getInstance();
        return fragment == null || fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** The texts of the rows a list shows, as its adapter draws them. */
    protected static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        if (list == null || list.getAdapter() == null) return texts;
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.addAll(shownTexts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    /** Clicks the first row of the list that shows the text. */
    protected static void clickRow(ListView list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (shownTexts(adapter.getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row shows " + text);
    }

    /** The texts of the visible text views under a view. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static View viewWithText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected String string(int resource) {
        return context().getString(resource);
    }
}
