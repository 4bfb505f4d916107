package com.brimerex.installs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
    private ActivityController<MainActivity> controller;
    protected User user;

    @Before
    public void startServer() throws Exception {
        // Each test has its own storage folders, and the camera's file provider keeps the first
        // test's folders in a static cache.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is reached by reflection. A different field name
        // makes getDeclaredField throw.
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
        // The endpoint is read back from the server instead of being built from the port passed
        // in.
        server = InstallsServer.start(0, "stubs/server/data.json");
        // Set before signIn and startApp, so the very first request already goes to this server.
        System.setProperty("installs.endpoint", server.endpoint());
        // Must come after the server starts, because the user is read from it.
        signIn("U-100");
    }

    @After
    public void stopServer() {
        // Answers still on their way are let in before the app and the server go, so that none
        // reaches the next test's screens.
        for (int i = 0; i < 10; i++) {
            // Ten rounds give 500 ms of looper time and about 300 ms of real time. The sleep lets
            // background threads post their answers, and the idle delivers them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(30);
        }
        // Null when the test never started the app.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // Cleared so the next test sets its own endpoint before anything reads it.
        System.clearProperty("installs.endpoint");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the helpers and lambdas that wait need no throws clause.
            throw new RuntimeException(e);
        }
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected void signIn(String usrObjGuid) {
        user = User.fromGson(server.user(usrObjGuid).toString());
        Utility.updateSharedPrefsUserBundleCache(context(), user);
    }

    /** Starts MainActivity, closing one started before, and waits until the Jobs tab lists today's jobs. */
    protected MainActivity startApp() {
        // Only one MainActivity lives at a time; jobList ignores a fragment that belongs to an
        // earlier one.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Job 1001 is one of today's jobs in the server data, so its row means the list has
        // loaded.
        waitFor(() -> rowTexts(jobList()).contains("1001"));
        return activity;
    }

    /** Runs the main looper, while the server and background threads work, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // A 60 s wall-clock cap. Each round advances the looper 50 ms and then sleeps 10 ms of
        // real time.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked after idling, so work already posted is counted before the timeout check.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            sleep(10);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline, and a connected Wi-Fi network reads as online.
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected ListView jobList() {
        JobListFragment fragment = JobListFragment.getInstance();
        // Null rather than a stale list while the fragment has no view or belongs to an earlier
        // activity. rowTexts turns that null into an empty list.
        return fragment == null || fragment.getView() == null || fragment.getActivity() != activity ? null : (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** The texts of the rows a list shows, as its adapter draws them. */
    protected static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Empty rather than failing, so waitFor can keep polling until the list appears.
        if (list == null || list.getAdapter() == null) return texts;
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the texts come from the
            // adapter, not from what is laid out.
            texts.addAll(shownTexts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    /** Clicks the first row of the list that shows the text. */
    protected static void clickRow(ListView list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (shownTexts(adapter.getView(i, null, list)).contains(text)) {
                // No row view is passed; the click carries only the position and the id.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row shows " + text);
    }

    /** The texts of the visible text views under a view. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden or gone views are skipped along with their children.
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
        // Unlike shownTexts, this also searches hidden views and returns the first match, depth
        // first.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until a screen of the type is on top of the activity's screens, and returns it. */
    protected <T extends Fragment> T onTop(Class<T> type) {
        waitFor(() -> {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            // The last fragment in the manager's list counts as the top one. It must also have a
            // view, so callers can use getView.
            return !fragments.isEmpty() && type.isInstance(fragments.get(fragments.size() - 1))
                    && fragments.get(fragments.size() - 1).getView() != null;
        });
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return type.cast(fragments.get(fragments.size() - 1));
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected String string(int resource) {
        return context().getString(resource);
    }

    /** A JPEG of the given size, as the camera or the gallery would hand over. */
    protected static File jpeg(File file, int width, int height) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap at quality 90; the callers ask for 1600×1200.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /** Runs the CameraActivity the app started, answering the camera app's intent as the camera would. */
    protected void takePhoto() {
        // Takes the next intent started for a result, so it must be called right after the app
        // opens the camera.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to the file that EXTRA_OUTPUT names, in CameraActivity's pictures
        // folder, before the result is delivered.
        jpeg(new File(camera.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), 1600, 1200);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // CameraActivity's own result is forwarded to MainActivity, as Android would hand it back.
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Answers the gallery picker the app started with the photo. */
    protected void pickFromGallery(File photo) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Chooses an item of the latest list dialog, e.g. "Take Photo". */
    protected static void chooseDialogItem(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Answers the app's oldest open request for permissions as the user would, allowing or denying all it asks. */
    protected void answerPermissionPrompt(boolean allow) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granted in the application first, so later permission checks by the app pass.
        if (allow) shadowOf((Application) context()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // One result per requested permission, all the same.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The JPEG with its EXIF orientation set, as a camera that was held turned writes it. */
    protected static File oriented(File jpeg, int orientation) {
        try {
            ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return jpeg;
    }

    /** Recreates the activity as a rotation does, its screens restored from their saved state. */
    protected MainActivity recreate() {
        // The field is replaced; views and fragments taken from the old activity are stale after
        // this.
        activity = controller.recreate().get();
        return activity;
    }
}
