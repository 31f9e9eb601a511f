package ru.alrelia.host;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.android.vending.billing.PlayStoreBillingService;
import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.Backend;
import ru.alrelia.activity.LaunchActivity;
import ru.alrelia.exception.ExceptionHandler;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part, as the device and Android would do it, for the start and the tests: it runs
 * the backend stand-in and points the app's http traffic at it, moves between the activities the
 * app starts, runs the services it starts (Robolectric only records startService), binds the Play
 * Store billing stand-in, tells ShadowMediaPlayer about the downloaded audio files, and lets the
 * main looper, the clock and the background threads run.
 */
public class Host {
    /** Audio bytes per millisecond of the stand-in's files (32 kbit/s). */
    private static final int BYTES_PER_MS = 4;
    private static final Map<Field, Object> FIRST_STATICS = new LinkedHashMap<>();


    public final Backend backend;
    public final Application app = RuntimeEnvironment.getApplication();
    /** The activities the app moved to since the last (re)start, in order. */
    public final List<Class<? extends Activity>> shown = new ArrayList<>();
    /** Activities of other apps (camera, gallery, SDK logins, shares) that the app asked for. */
    public final List<Intent> outside = new ArrayList<>();
    /** Crashes that reached the system's handler after the app's own. */
    public final List<Throwable> crashes = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Integer> forResult = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() throws IOException {
        // Animations off, as the device's setting has it: each would otherwise run all its frames at
        // once, moving the app's clock on ahead of its real-time threads.
        ValueAnimator.setDurationScale(0);
        restoreStatics();
        app.onCreate();
        // A fresh install: nobody is signed in to VK or Facebook from an earlier test.
        VKSdk.logout();
        LoginManager.getInstance().logOut();
        catchCrashes();
        backend = Backend.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(backend.getPort()));
        bindBilling(Robolectric.setupService(PlayStoreBillingService.class).onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Google Play services' advertising-id service, which the Facebook SDK binds and waits
        // for, connects and knows no id.
        Intent advertisingId = new Intent("com.google.android.gms.ads.identifier.service.START");
        advertisingId.setPackage("com.google.android.gms");
        ComponentName advertisingIdService = new ComponentName("com.google.android.gms", "AdvertisingIdService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(advertisingId, advertisingIdService, new Binder());
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            if (connection.getClass().getName().startsWith("com.facebook.internal.AttributionIdentifiers")) {
                connection.onServiceConnected(advertisingIdService, new Binder());
            }
        }
    }

    /** Binds what LaunchActivity, MainActivity and IabHelper get for the Play Store's billing intent. */
    public void bindBilling(IBinder binder) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), binder);
    }

    public void close() {
        stopAll();
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the app as the launcher does and lets it run until it rests. */
    public Activity launch() {
        show(new Intent(Intent.ACTION_MAIN).setClass(app, LaunchActivity.class), -1);
        idle();
        return top();
    }

    /** A new process: activities and services go, static state is as at the first start, the saved settings stay. */
    public Activity restart() {
        stopAll();
        shown.clear();
        restoreStatics();
        app.onCreate();
        catchCrashes();
        return launch();
    }

    private void stopAll() {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** Runs until the app has nothing left to do at once: its background tasks are quiet for a moment (three seconds at most). */
    public void idle() {
        long[] quietSince = {System.currentTimeMillis()};
        run(() -> {
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 150;
        }, 3000, false);
    }

    /** Lets time pass on the app's clock, running what falls due. */
    public void advance(long millis) {
        for (long step = 0; step < millis; step += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, millis - step)));
            pump();
        }
        idle();
    }

    /** Runs the app, its clock and its background work until the condition holds; fails after ten seconds. */
    public void until(BooleanSupplier condition) {
        run(condition, 10000, true);
    }

    private void run(BooleanSupplier condition, long timeoutMillis, boolean mustHold) {
        long start = System.currentTimeMillis();
        long end = start + timeoutMillis;
        long startUptime = SystemClock.uptimeMillis();
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                if (mustHold) {
                    throw new AssertionError("the app did not get there; it rests on " + top());
                }
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The app's clock keeps pace with the real one, as the app's real-time threads expect
            // (MusicService's progress ticks): frames that moved it on already are not given twice.
            long behind = System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - startUptime);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
        }
    }

    /** Hands the activity that asked another app for a result what that app answers. */
    public void answer(Activity activity, Intent asked, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(asked, resultCode, data);
        idle();
    }

    /** The user goes to the home screen: the app's screen stops and saves its state. */
    public void leave() {
        stack.get(stack.size() - 1).pause().stop().saveInstanceState(new Bundle());
    }

    /** The user comes back to the app from the home screen. */
    public void comeBack() {
        stack.get(stack.size() - 1).restart().resume();
        idle();
    }

    /** The user turns the device: the screen is made anew from its saved state. */
    public void rotate() {
        stack.get(stack.size() - 1).recreate();
        idle();
    }

    public void back() {
        top().onBackPressed();
        idle();
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        if (top() != null) {
            // As the screen would, draw a frame: views that scroll or slide advance while drawn. A
            // new bitmap each time: Robolectric appends every drawing to the bitmap's description.
            top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        tellMediaPlayer();
        startActivities();
        runServices();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                if (i == stack.size() - 1) {
                    finishTop();
                } else {
                    stack.remove(i).destroy();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startActivities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult started = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
            int requestCode = started == null ? -1 : started.requestCode;
            ComponentName component = intent.getComponent();
            if (component == null || !component.getClassName().startsWith("ru.alrelia.")) {
                outside.add(intent);
            } else {
                show(intent, requestCode);
            }
        }
    }

    private void show(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().getClass() == type && type.getSimpleName().equals("MainActivity")) {
                while (top() != controller.get()) {
                    finishTop();
                }
                controller.newIntent(intent);
                return;
            }
        }
        System.out.println("activity: " + type.getSimpleName());
        shown.add(type);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        if (requestCode >= 0) {
            forResult.put(controller, requestCode);
        }
        controller.setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private void finishTop() {
        ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
        Activity activity = controller.get();
        controller.pause();
        Integer requestCode = forResult.remove(controller);
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode != null) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(below.get()).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume();
            System.out.println("activity: " + below.get().getClass().getSimpleName());
        }
        controller.stop().destroy();
    }

    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("ru.alrelia.")) {
                continue;
            }
            Class<? extends Service> type = classOf(intent).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                // As Android does, a service that stopped itself goes before a later start makes a new one.
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent() == null ? null : classOf(intent));
            if (controller != null) {
                controller.destroy();
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey());
                entry.getValue().destroy();
            } else {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, entry.getKey());
                running.add(info);
            }
        }
        // ActivityManager lists the services that run, as the app asks it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The downloaded files play for as long as their bytes last. */
    private void tellMediaPlayer() {
        File[] files = new File(app.getCacheDir(), "music_files").listFiles();
        for (File file : files == null ? new File[0] : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo((int) (file.length() / BYTES_PER_MS), 0));
        }
    }

    /** What follows the app's crash handler is the system's, which records the crash. */
    private void catchCrashes() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof ExceptionHandler) {
            set(field(ExceptionHandler.class, "defaultUEH"), handler, (Thread.UncaughtExceptionHandler) (t, e) -> crashes.add(e));
        }
    }

    /** Static fields of the app's classes go back to the values they had at the first start. */
    private static void restoreStatics() {
        if (FIRST_STATICS.isEmpty()) {
            for (Class<?> type : appClasses()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        // Robolectric ran Application.onCreate before this: settings cached then
                        // belong to that test's app, so they start unset in the next one.
                        Object value = get(field);
                        FIRST_STATICS.put(field, value instanceof android.content.SharedPreferences ? null : copy(value));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : FIRST_STATICS.entrySet()) {
            set(entry.getKey(), null, copy(entry.getValue()));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) {
        if (value instanceof HashMap) {
            return new HashMap((Map) value);
        }
        if (value instanceof ArrayList) {
            return new ArrayList((Collection) value);
        }
        return value;
    }

    private static List<Class<?>> appClasses() {
        List<Class<?>> classes = new ArrayList<>();
        try {
            Path root = Paths.get(ClassLoader.getSystemResource("ru/alrelia/R.class").toURI()).getParent().getParent().getParent();
            try (Stream<Path> paths = Files.walk(root.resolve("ru/alrelia"))) {
                for (Object path : paths.filter(p -> p.toString().endsWith(".class")).toArray()) {
                    String name = root.relativize((Path) path).toString().replace('/', '.').replaceAll("\\.class$", "");
                    if (!name.startsWith("ru.alrelia.R$") && !name.equals("ru.alrelia.R")) {
                        classes.add(Class.forName(name));
                    }
                }
            }
        } catch (URISyntaxException | IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return classes;
    }

    /**
     * Android's resource table reads a name given as "@type/entry" as "type/entry"; Robolectric's
     * does not, and EnterActivity and LoadActivity look their logo frames up that way.
     */
    @Implements(Resources.class)
    public static class Identifiers extends ShadowResources {
        @RealObject private Resources resources;

        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) {
            return reflector(ResourcesReflector.class, resources)
                    .getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            int getIdentifier(String name, String defType, String defPackage);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object get(Field field) {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
