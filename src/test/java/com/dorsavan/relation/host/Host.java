package com.dorsavan.relation.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.volley.RequestQueue;
import com.dorsavan.relation.app.MessengerService;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.BroadcastManager;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.hubs.HubConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/**
 * The host's part of the device and the system under Robolectric: the replacement server on this
 * machine, the phone's line number, services that startService only records run for real, the real
 * MessengerService binder handed to bindService, the looper run until a condition holds, and the
 * screens rendered to PNG files.
 */
public final class Host {

    /** A loopback address of its own (-Drelation.test.host) lets test runs side by side. */
    public static final String HOST = System.getProperty("relation.test.host", "127.0.0.1");
    private static final Map<Class<?>, Service> sServices = new HashMap<>();

    private Host() {
    }

    /** Points the app at this machine and starts the replacement server with its seeded state. */
    public static void startServer() throws Exception {
        System.setProperty("relation.server.host", HOST);
        ReplacementServer.start(HOST);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setPhone(String number) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(number);
    }

    /**
     * Runs each service that was started since the last call (the system would create and start
     * it), and hands every binding to MessengerService the real binder.
     */
    public static void runServices() {
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
        }
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            if (sBound.add(connection)) {
                Intent bind = new Intent(app(), MessengerService.class);
                Service service = service(MessengerService.class, bind);
                connection.onServiceConnected(new ComponentName(app(), MessengerService.class), service.onBind(bind));
            }
        }
    }

    private static final Set<ServiceConnection> sBound = new HashSet<>();

    @SuppressWarnings("unchecked")
    public static void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(cls, intent);
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls, Intent intent) {
        Service service = sServices.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            sServices.put(cls, service);
        }
        return (T) service;
    }

    /** Ends a test's run: the app ends as its process would, the server stops. */
    public static void stop() throws Exception {
        endApp();
        ReplacementServer.stop();
        reset();
    }

    /**
     * The app's process ends: its hub connection, broadcast listeners, database and pending requests
     * (all static, so kept across tests in one JVM) go, so no late answer reaches the next test.
     */
    public static void endApp() throws Exception {
        HubConnection conn = (HubConnection) field(MessengerService.class, "conn").get(null);
        if (conn != null) {
            conn.stop();
            for (int i = 0; i < 500 && conn.getState() != ConnectionState.Disconnected; i++) {
                Thread.sleep(20);
            }
            field(MessengerService.class, "conn").set(null, null);
        }
        for (Field f : BroadcastManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                if (f.get(null) instanceof List) {
                    ((List<?>) f.get(null)).clear();
                } else {
                    f.set(null, null);
                }
            }
        }
        SQLiteDatabase database = (SQLiteDatabase) field(RoomDatabaseHelper.class, "mDatabase").get(null);
        if (database != null) {
            database.close();
            field(RoomDatabaseHelper.class, "mDatabase").set(null, null);
        }
        Object volley = field(VolleySingleton.class, "mInstance").get(null);
        if (volley != null) {
            ((RequestQueue) field(VolleySingleton.class, "mRequestQueue").get(volley)).cancelAll(request -> true);
        }
    }

    /** A field of the app's, made readable and writable. */
    public static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Forgets the services of the previous test (each test has a new application). */
    public static void reset() {
        sServices.clear();
        sBound.clear();
    }

    /** Runs the main looper (and started services) until the condition holds, at most timeoutMs. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the looper for a while, for replies that have no condition to wait on. */
    public static void settle(long millis) {
        idleUntil(() -> false, millis);
    }

    /** Starts an activity from an intent the app made, as the system would. */
    public static <T extends Activity> T launch(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<T> cls = classOf(intent);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What drives a launched screen through the system's steps (stop, recreate, destroy). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T screen) throws Exception {
        return (ActivityController<T>) field(ShadowActivity.class, "controller").get(shadowOf(screen));
    }

    /** The next activity the app started, launched; null when none. */
    public static Activity launchNextStarted() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : launch(next);
    }

    /** Draws an activity's window, and a dialog showing over it, to target/screens/<name>.png. */
    public static File render(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        decor.draw(canvas);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            View top = dialog.getWindow().getDecorView();
            top.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
