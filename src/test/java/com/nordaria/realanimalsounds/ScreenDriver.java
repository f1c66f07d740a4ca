/*
 * Drives a sound screen for the screen tests through user actions: taps, context and options
 * menus, transport clicks and rotation. Each action is followed by settle(), which alternately
 * idles the main looper and delivers every service intent the app started, until both are empty.
 * The running map is shared by start, service, settle and finish: settle adds each Service that is
 * started later, and finish destroys them all, so a test must call finish at its end. webSounds
 * replaces the player's list with one served by a local HTTP server, then stops and restarts the
 * screen so that it takes that list over.
 */
package com.nordaria.realanimalsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs a sound screen as a user runs it, for the seven screens' tests. The screen is started from
 * the launcher (MainActivity, a tap on the screen's row, then the activity built from the intent
 * that tap started) and binds a real SoundboardService and AudioCacheService. Every intent the app
 * starts reaches its service as on a device: a Service's goes to its one running instance
 * (created by the first intent), an IntentService's (a playlist manager, SetRingtoneService) is
 * handled at once by a new instance. Every sound plays as a 3 s track; an AsyncTask runs at once
 * on the thread that executes it, its result still posted to the main thread.
 */
final class ScreenDriver<T extends Activity> {

    /**
     * The app's package, the shared prefix of the soundboard action.
     */
    private static final String PREFIX = "com.nordaria.realanimalsounds.";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<T> controller;
    /** The bound player. */
    final SoundboardService player;
    /** The bound cache. */
    final AudioCacheService cache;
    /** The running instance of each started or bound Service, by class name. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Kept so that settle can recognise these two binds among the started intents and skip them.
     */
    private final Intent bindPlayer;
    private final Intent bindCache;
    /**
     * Grows by one for each intent that settle delivers to a running Service.
     */
    private int startId;
    /** The server of the web sounds, if the screen has them. */
    private HttpServer server;
    /**
     * Holds back the second half of /slow.wav until finish counts it down, or until 10 s pass.
     */
    private final CountDownLatch slowDownloadGoesOn = new CountDownLatch(1);
    /** How often the web sounds' stream status page was asked for. */
    final AtomicInteger statusPageAsked = new AtomicInteger();

    /** Starts the screen of the given class from the launcher and lets it settle. */
    static <T extends Activity> ScreenDriver<T> launch(Class<T> screen) {
        return new ScreenDriver<>(screen);
    }

    private ScreenDriver(Class<T> screen) {
        // Every media source reports a duration of 3000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Runs each AsyncTask's background work inline on the thread that calls execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        bindPlayer = new Intent(PREFIX + "soundboard.action.START", null, app, SoundboardService.class);
        // The services are created before the screen, so the screen's bindService calls connect to
        // these instances' binders.
        player = start(SoundboardService.class, bindPlayer);
        // Registers the binder so that a bind with an intent equal to bindPlayer connects to this
        // player.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer,
                new ComponentName(app, SoundboardService.class), player.onBind(bindPlayer));
        bindCache = new Intent(app, AudioCacheService.class);
        cache = start(AudioCacheService.class, bindCache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getString(app.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        // Taps the row whose text equals the screen's title string, as a user picks it in the
        // launcher.
        for (int row = 0; row < screens.getCount(); row++) {
            if (title.equals(screens.getItemAtPosition(row))) {
                screens.performItemClick(null, row, row);
            }
        }
        // The screen is built from the intent that the tap started, so it gets whatever that
        // intent carries.
        controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        // Delivers the services that the screen started during its setup, and what they posted.
        settle();
    }

    private <S extends Service> S start(Class<S> type, Intent intent) {
        ServiceController<S> service = Robolectric.buildService(type, intent).create();
        // Keyed by class name, so that settle, service() and finish find this instance.
        running.put(type.getName(), service);
        return service.get();
    }

    /** The running instance of a Service the app started, or null. */
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> service = running.get(type.getName());
        return (service != null) ? type.cast(service.get()) : null;
    }

    /** Destroys the screen and the services, so none of them reaches the next test. */
    void finish() {
        // The screen goes through pause, stop and destroy before the services are destroyed.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        // Releases a held slow download first, so its handler does not wait out the 10 s before
        // the server stops.
        slowDownloadGoesOn.countDown();
        if (server != null) {
            // A delay of 0 stops the server at once.
            server.stop(0);
        }
    }

    /**
     * Hands the player the screen's list as sounds a server of the test serves, and brings the
     * screen back to the front, which takes the player's list over when it binds it again: the
     * screen's first sound, Radio (a live stream whose status page says 12 listeners, or answers
     * 404), Call (a web file), Slow Call (a web file whose second half is sent only when the test
     * finishes), Shell (/sdcard/shell.wav) and a sound with neither title nor address. The list is
     * saved too, as the player's autoplay loads it.
     */
    ScreenDriver<T> webSounds(final boolean statusPageWorks) throws IOException {
        // Every web file, and the stream, is served with cow.wav's bytes.
        final byte[] call = SetRingtoneServiceTest.read(app.getAssets().open("sounds/cow.wav"));
        // Port 0 takes any free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = call;
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                // Counted on every request, whether or not the page then answers.
                statusPageAsked.incrementAndGet();
                body = "<html><body>12,1,40,100,9,128,Morning Song</body></html>".getBytes("ISO-8859-1");
                if (!statusPageWorks) {
                    // -1 means a response with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends half, flushes, and sends the rest; for /slow.wav the client holds the
                // first half while the handler waits for the latch.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (exchange.getRequestURI().getPath().equals("/slow.wav")) {
                    slowDownloadGoesOn.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // the app went away
            }
        });
        server.start();

        Playlist web = new Playlist();
        // Keeps the player's list id and its first track, so that only the added sounds differ
        // from the list the screen knows.
        web.id = player.getPlaylist().id;
        web.tracks.add(player.getPlaylist().getItem(0));
        web.tracks.add(new AudioItem(url("/stream"), "Radio", "A radio", AudioItem.TrackType.STREAM));
        web.tracks.add(new AudioItem(url("/call.wav"), "Call", "", AudioItem.TrackType.REMOTE));
        web.tracks.add(new AudioItem(url("/slow.wav"), "Slow Call", "", AudioItem.TrackType.REMOTE));
        web.tracks.add(new AudioItem("/sdcard/shell.wav", "Shell", "The sea in a shell", AudioItem.TrackType.FILE));
        // A sound with an empty address and title.
        web.tracks.add(new AudioItem("", "", "", AudioItem.TrackType.ASSET));
        player.setPlaylist(web);
        controller.pause().stop();
        settle(); // an expandable list is saved as the screen stops, and loaded as it starts again
        // Written after the stop has settled, so the web list replaces the file saved as the
        // screen stopped, before the restart loads it.
        new Playlist.PlaylistLoader(web).write(app, screen().getClass().getSimpleName() + "_playlist.json");
        controller.restart().resume();
        settle();
        return this;
    }

    /** The address of a web sound. */
    String url(String path) {
        // The port is the one the server took at start; it is valid only after webSounds.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    T screen() {
        return controller.get();
    }

    /** Runs what is waiting on the main thread and every started service, until nothing is left. */
    void settle() {
        boolean busy = true;
        // Main-thread work can start services and services can post to the main thread, so the
        // outer loop repeats until a whole pass delivers no intent.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.filterEquals(bindPlayer) || intent.filterEquals(bindCache)) {
                    continue; // Robolectric lists a bind among the started intents
                }
                busy = true;
                Class<? extends Service> type = serviceClass(intent.getComponent().getClassName());
                if (type == null) {
                    // Any started component that is not one of the app's Service classes fails the
                    // test.
                    throw new AssertionError("started a service the app does not have: " + intent);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // An IntentService gets a new instance that handles the intent at once; none
                    // is kept in running.
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                } else {
                    if (!running.containsKey(type.getName())) {
                        // The first intent creates the Service, and every later intent goes to
                        // that same instance.
                        start(type, intent);
                    }
                    running.get(type.getName()).get().onStartCommand(intent, 0, ++startId);
                }
            }
        }
    }

    /**
     * Runs the app until the condition holds, for work on threads of its own (a download): ten
     * seconds at most.
     */
    void settleUntil(String what, BooleanSupplier condition) {
        // 1000 rounds with a 10 ms sleep make the ten-second limit; settling before and after each
        // sleep delivers at once what the other thread has finished.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
        // Checked once more, because the loop also ends when the rounds run out.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("no " + what);
        }
    }

    /** The app's Service of that name, or null for another kind of component. */
    private static Class<? extends Service> serviceClass(String name) {
        try {
            Class<?> type = Class.forName(name);
            // An activity or a receiver yields null here, and so does a class that cannot be
            // found.
            return Service.class.isAssignableFrom(type) ? type.asSubclass(Service.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The screen's sound list, laid out. */
    RecyclerView list() {
        // Measured and laid out on every call, so that holders exist for the rows that fit in 800
        // px.
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int position) {
        // Only rows laid out within the 800 px have a holder.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position) {
        row(position).performClick();
        settle();
    }

    /** Long-presses a row and chooses the context-menu item with that title. */
    void chooseFromContextMenu(int position, String title) {
        row(position).performLongClick();
        // The long press shows the context menu as an AlertDialog, the latest dialog shown.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                // Clicks the first item whose text matches.
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** Clicks a view of the screen (a transport button). */
    void click(int id) {
        screen().findViewById(id).performClick();
        settle();
    }

    /** The options menu as the toolbar holds it, prepared anew. */
    Menu optionsMenu() {
        // Invalidating and then idling lets the screen prepare the menu again before the toolbar's
        // menu is read.
        screen().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses an options-menu item, one of a submenu included, as the toolbar does. */
    void chooseOption(int id) {
        MenuItem item = optionsMenu().findItem(id);
        // Calls the screen's handler directly, as the toolbar would on a tap.
        screen().onOptionsItemSelected(item);
        settle();
    }

    /** Turns the device a quarter: the screen is recreated from its saved state, the services stay. */
    void rotate() {
        // The rotation is set before recreate, so the new instance sees the turned display.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        settle();
    }

    /** A context-menu item of that group for that row, as the screens add them. */
    static MenuItem contextItem(int group, int row) {
        // The item's id carries the row and its group chooses the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** Runs a context-menu action; groups 6 and 11 to 19 are handled though no menu adds them yet. */
    void contextAction(int group, int row) {
        screen().onContextItemSelected(contextItem(group, row));
        settle();
    }

    /** The text of a field of the open track-info dialog, or null when the field is hidden. */
    String trackInfo(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility other than VISIBLE counts as hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The text of the share the screen started last. */
    String sharedText() {
        // Taking the next started activity consumes it, so a second call sees the one started
        // after it.
        Intent share = shadowOf(screen()).getNextStartedActivity();
        if (!Intent.ACTION_SEND.equals(share.getAction()) || !"text/plain".equals(share.getType())) {
            throw new AssertionError("no share: " + share);
        }
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the user lets the app change system settings (the write-settings screen's switch). */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The device has its storage mounted and knows the placeholder sounds' type (.wav). */
    static void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps the ".wav" extension to "audio/x-wav" in the shadow MimeTypeMap.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
    }
}
