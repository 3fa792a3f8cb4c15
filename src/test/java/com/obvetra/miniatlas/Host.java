/*
 * Sets up and drives the Robolectric environment that the app tests run in. boot clears the
 * suggestion provider's static database fields, registers a provider and mounts external storage.
 * It also creates one UpdateService and routes every bind of that service to it. runUntil then
 * pumps the main looper in 50 ms steps, handing each startService intent for UpdateService to that
 * same instance, until a condition holds or 20 seconds pass. The dialog, click, next and row
 * helpers all wait through runUntil, and boot must run first in every test because it resets the
 * shared service, start counter and seen-connection set.
 */
package com.obvetra.miniatlas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.modeldata.SearchSuggestionProvider;
import com.weltabex.atividades.miniatlas.SplashActivity;
import com.weltabex.atividades.miniatlas.SuggestionProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part that Robolectric leaves to the test: a fresh process (the provider's static
 * database), the provider, mounted external storage, UpdateService bound and started, and the
 * main looper run until the app reaches a state.
 */
public final class Host {
    /**
     * Grows by one provider on every boot and is never cleared, so every provider created during
     * the run stays reachable.
     */
    private static final List<SuggestionProvider> PROVIDERS = new ArrayList<>();
    /**
     * The single UpdateService that boot creates; binds get its binder, and runUntil delivers
     * started intents to it.
     */
    private static UpdateService sService;
    /**
     * Start id passed to onStartCommand; boot sets it to 0, so the first delivered start gets id
     * 1.
     */
    private static int sStartId;
    /**
     * Identity-keyed, so connections are told apart by reference rather than equals; holds every
     * connection isBind has seen since the last boot.
     */
    private static final Set<ServiceConnection> sConnections = Collections.newSetFromMap(
            new IdentityHashMap<ServiceConnection, Boolean>());

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the device does before the launcher starts. */
    public static void boot() throws Exception {
        // Nulling both static fields makes the provider open its database afresh, as a new process
        // would; a missing field name makes getDeclaredField throw, and boot passes that on.
        for (String name : new String[] { "mDatabase", "mDatabaseHelper" }) {
            Field field = SearchSuggestionProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Kept, as a device's process keeps its provider: a collected one would close the database
        // that the provider's static fields share.
        PROVIDERS.add(Robolectric.setupContentProvider(SuggestionProvider.class, SuggestionProvider.class.getName()));
        // Per-boot state is reset here, so a connection or start count from an earlier test cannot
        // be mistaken for one of this test's.
        sConnections.clear();
        sStartId = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // create() runs onCreate only; the service is not started until runUntil sees a start
        // intent for it.
        sService = Robolectric.buildService(UpdateService.class).create().get();
        // Any bindService for UpdateService receives the binder from this same instance's
        // onBind(null), so bound and started calls reach one object.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), UpdateService.class), sService.onBind(null));
    }

    /** Starts the launcher activity as the device would. */
    public static SplashActivity launch() {
        // setup moves the activity through create, start, postCreate, resume and visible before
        // returning it.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Runs the main looper, and the services the app starts, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time; the condition is checked before each step, so a
        // condition that already holds returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // getNextStartedService removes the intent from the queue, so intents for other
            // services, and binds, are consumed here and dropped.
            Intent started = shadowOf(app()).getNextStartedService();
            // isBind runs only for UpdateService intents, because the && stops at the first false
            // operand.
            if (started != null && UpdateService.class.getName().equals(started.getComponent().getClassName())
                    && !isBind()) {
                // Flags are 0; with ++ before the read, the third delivered start gets id 3.
                sService.onStartCommand(started, 0, ++sStartId);
            }
            // idleFor advances the looper clock by 50 ms and runs every task due by then, so
            // delayed posts fire within simulated time; the real sleep gives background threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric lists a bindService among the started services too; a bind is the one that
     * brings a connection not seen before (bound, or already unbound again). A connection the
     * app binds a second time is not told apart.
     */
    private static boolean isBind() {
        // Example: the app binds with connection A, and Robolectric lists that intent; A is new,
        // so it is recorded and the intent counts as a bind. A later startService finds only A,
        // already seen, and is delivered.
        List<ServiceConnection> connections = new ArrayList<ServiceConnection>(
                shadowOf(app()).getBoundServiceConnections());
        connections.addAll(shadowOf(app()).getUnboundServiceConnections());
        for (ServiceConnection connection : connections) {
            if (sConnections.add(connection)) {
                return true;
            }
        }
        return false;
    }

    /** How many times the app has started UpdateService so far. */
    public static int updateStarts() {
        // Equals the number of start intents delivered since the last boot.
        return sStartId;
    }

    /** Waits for the next dialog to show and returns it. */
    public static AlertDialog dialog() {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; requiring
        // isShowing keeps an older, dismissed latest dialog from being returned.
        runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        // Nothing runs between the check and this read, so this is the dialog the condition
        // accepted.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the showing dialog, then waits for it to be gone. */
    public static void click(int button) {
        AlertDialog dialog = dialog();
        // getButton takes the DialogInterface.BUTTON_* constant; idle then runs the work the click
        // queued without moving the clock.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and creates that one as the device would. */
    public static <T extends Activity> T next(Activity from) {
        // The explicit type argument is needed because T would otherwise be inferred only from the
        // caller's assignment.
        return Host.<T>nextController(from).get();
    }

    /** Like next, with the controller that moves the new activity through its lifecycle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> nextController(Activity from) {
        // peek leaves the intent queued, so getNextStartedActivity on the next line removes
        // exactly the intent that ended the wait.
        runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The cast is unchecked: if the caller's T differs from the started class, the
            // ClassCastException appears at the caller's assignment.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // The new activity is built with the recorded intent, so it reads the same extras the
            // app passed.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of a list row, as its adapter draws it. */
    public static String rowText(ListView list, int position) {
        // With convertView null the adapter builds a fresh row rather than returning the one on
        // screen; the row must contain a TextView with id text.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    /** Taps a list row, then runs the main looper. */
    public static void clickRow(ListView list, int position) {
        // The list's item-click listener receives a freshly built row, the position and the
        // adapter's id for it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as a non-professional and returns its main screen. */
    public static <T extends Activity> T startAtlas() {
        // The first dialog is the professional question, and BUTTON_NEGATIVE answers no; T comes
        // from the caller, which is MainHandsetActivity on a phone and SplitActivity under tablet
        // qualifiers.
        SplashActivity splash = launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        return next(splash);
    }

    /** Opens the article pager on an article as the favorites and search lists do. */
    public static SingleFragmentActivity openArticle(int chapter, int index) {
        // These are the keys a list would put in its intent: the pager fragment type, then a
        // chapter and an article index.
        Intent intent = new Intent(app(), SingleFragmentActivity.class)
                .putExtra(SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.ARTICLE_PAGER_FRAGMENT)
                .putExtra(SingleFragmentActivity.CHAPTER_PARAMETER, chapter)
                .putExtra(SingleFragmentActivity.ARTICLE_PARAMETER, index);
        return Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
    }

    /** The view of the page the activity's simple_pager shows, once the main looper has run. */
    public static View currentPage(Activity activity) {
        // Idling first lets pending fragment transactions finish, so the pager's page views exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return currentPage((ViewPager) activity.findViewById(R.id.simple_pager_pager));
    }

    /** Opens the article pager from the main screen by its book, chapter and article rows. */
    public static SingleFragmentActivity openArticle(Activity main, int book, int chapter, int article) {
        // The book row starts a SingleFragmentActivity; the chapter and article rows are then both
        // clicked in that activity's list_view, which the caller expects to be replaced in place
        // after the chapter click.
        clickRow((ListView) main.findViewById(R.id.list), book);
        SingleFragmentActivity activity = next(main);
        clickRow((ListView) activity.findViewById(R.id.list_view), chapter);
        clickRow((ListView) activity.findViewById(R.id.list_view), article);
        return activity;
    }

    /** Taps an item of the activity's options menu, then runs the main looper. */
    public static void menu(Activity activity, int id) {
        // The failure message names the missing item by its resource entry name rather than by its
        // number.
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu.findItem(id) == null) {
            throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
        }
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on the view at one point, moved to another and lifted. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        // All three events share one down time and are 10 ms apart with meta state 0; the move
        // jumps to the end point in a single event.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The view that the fragment of the pager's current page made. */
    public static View currentPage(ViewPager pager) {
        // The current item's fragment is fetched through the adapter; the cast requires a
        // fragment-based adapter.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The support library wraps a fragment's view in a frame.
        return ((ViewGroup) page.getView()).getChildAt(0);
    }
}
