package com.miravo.clip.library.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.BaseFragment;
import com.miravo.clip.library.fragment.LoadingFragment;
import com.miravo.clip.library.fragment.LocationFragment;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.ClipCell;
import com.miravo.clip.library.view.StationCell;
import com.miravo.library.LocalModel;
import com.miravo.stub.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android would: the backend stand-in, the MAMS URL setting, SplashActivity, then MainActivity. */
public class App
{
    public BackendServer server;
    public ActivityController<SplashActivity> splash;
    public ActivityController<MainActivity> main;

    /** Classes that keep process state in static fields; a new process starts them at their type's default, but for these
     *  (LocalBroadcastManager's lock is final, but Robolectric's instrumentation leaves it settable). */
    private static final Class<?>[] STATEFUL = { LocalModel.class, LibraryActivity.class, LocationFragment.class, LocalBroadcastManager.class, BusyView.class, ClipCell.class, StationCell.class };
    /**
     * Matched by field name in every STATEFUL class. For example, a static
     * lastLocationListPosition becomes -1, not 0.
     */
    private static final Map<String, Object> INITIALIZED = Map.of("mAuthorized", true, "lastLocationListPosition", -1, "mLock", new Object());

    public App() throws Exception
    {
        // Comes first: it resets LocalModel's statics and initializes it again, before the
        // preference below is set.
        newProcess();
        server = new BackendServer();
        // Port 0 lets the system pick a free port. url() then names it.
        server.start(0);
        LocalModel.setSharedPreference("LibraryActivity.MAMS_CUSTOM_URL", server.url());
    }

    /** Robolectric keeps static fields from test to test: give them the values of a newly started process. */
    private static void newProcess() throws Exception
    {
        for (Class<?> type : STATEFUL)
        {
            for (Field field : type.getDeclaredFields())
            {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                Class<?> kind = field.getType();
                // Reference fields become null. boolean becomes false, long 0L, float 0f, and any
                // other primitive becomes the Integer 0.
                Object value = !kind.isPrimitive() ? null : kind == boolean.class ? (Object)false : kind == long.class ? (Object)0L : kind == float.class ? (Object)0f : (Object)0;
                field.set(null, INITIALIZED.containsKey(field.getName()) ? INITIALIZED.get(field.getName()) : value);
            }
        }
        // and a new serial executor for the AsyncTasks, which a task left waiting by an earlier test would block
        Constructor<?> serialExecutor = Class.forName("android.os.AsyncTask$SerialExecutor").getDeclaredConstructor();
        serialExecutor.setAccessible(true);
        // AsyncTask.execute runs on sDefaultExecutor, so tasks from this test start on a fresh
        // queue.
        ReflectionHelpers.setStaticField(AsyncTask.class, "sDefaultExecutor", serialExecutor.newInstance());
        LocalModel.initialize(RuntimeEnvironment.getApplication());
    }

    /** Launches SplashActivity and lets its intents run to MainActivity and its first screen. */
    public MainActivity launch()
    {
        splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Splash finishes once it has sent its intent on.
        await(() -> splash.get().isFinishing(), 20000);
        // Paused as Android would when the next activity comes up.
        splash.pause();
        // Main gets the very intent Splash started, with its extras.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // LoadingFragment is itself a BaseFragment, so it is excluded to wait for the first real
        // page.
        await(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof BaseFragment
            && !(main.get().getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof LoadingFragment), 15000);
        settle(1000);
        return main.get();
    }

    /** Runs the main looper (see settle) until the condition holds or the time is up; returns the condition. */
    public static boolean await(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // Tested before each step, so a condition that already holds returns without running the
        // looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            settle(100);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper and its delayed messages while background tasks answer, for the given time; its clock
     *  moves on by at least that time, however busy the machine. */
    public static void settle(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // Ends only when both real time and looper time have reached millis. On a slow machine, if
        // each pass takes 300 ms, settle(1000) has used up its real time after 4 passes but
        // advanced only 400 ms, so it goes on to 10 passes. The 20 ms sleep lets other threads
        // answer.
        for (long advanced = 0; System.currentTimeMillis() < end || advanced < millis; advanced += 100)
        {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException ex) {}
        }
        // Runs whatever is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given type in a view tree. */
    public static <T> T find(View view, Class<T> type)
    {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
        {
            T found = find(((ViewGroup)view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible texts of a view tree. */
    public static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<String>();
        // Both GONE and INVISIBLE hide a view and all its children.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) texts.add(((TextView)view).getText().toString());
        if (view instanceof ViewGroup)
        {
            // Depth-first in child order, so the list follows the layout's order. The tests
            // compare it in that order.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
        }
        return texts;
    }

    /** Lets what the app still sends reach the server, closes MainActivity (its timers and tasks end with it), then stops the server. */
    public void stop()
    {
        // Gives pending events time to be sent before anything closes.
        settle(1000);
        try
        {
            // A RuntimeException while closing is swallowed, so the server below is still stopped.
            if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        }
        catch (RuntimeException ex)
        {
        }
        server.stop();
    }
}
