package com.alnotra.alnotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnotra.alnotra.Activity.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import alnotra.stub.StubServer;

/**
 * The host's part for the tests and the start example: what Android's activity manager does on a
 * device. It starts the stand-in server on the port that alnotra.server names (the build reserves
 * one) and trusts its certificate, starts the activities the app asks for, pauses and resumes
 * them, hands results back to their callers and lets the main looper run.
 */
public final class Host {

    private static StubServer sServer;
    private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<>();
    /** An activity started for a result: its caller and the intent that started it. */
    private static final Map<Activity, Object[]> sCallers = new HashMap<>();
    /** Intents that no activity of the app answers (browser, store, share...). */
    public static final List<Intent> outsideIntents = new ArrayList<>();

    private Host() {
    }

    /** The stand-in server, started once; its state is loaded afresh. */
    public static StubServer server() {
        try {
            if (sServer == null) {
                String base = System.getProperty("alnotra.server");
                sServer = StubServer.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
                // the host trusts the stand-in's certificate, as a device trusts the service's
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(StubServer.keyStore());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trust.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            } else {
                sServer.reset();
            }
            return sServer;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the stand-in server holds now (unlike server(), this loads nothing afresh). */
    public static alnotra.stub.State state() {
        return sServer.state();
    }

    /**
     * The app's singletons hold what a running app holds; each test starts the app afresh, as
     * from a new process.
     */
    private static final String[] SINGLETONS = {
            "DataManager.CallanTrainingDataManager", "DataManager.CountryDataManager", "DataManager.GenreDataManager",
            "DataManager.HomeDataManager", "DataManager.LessonDataManager", "DataManager.MonthlyTestDataManager",
            "DataManager.PageStringDataManager", "DataManager.PreferencesManager", "DataManager.PriceDataManager",
            "DataManager.ReservationDataManager", "DataManager.SearchOptionDataManager",
            "DataManager.SpeakingTrainingDataManager", "DataManager.TextBookDataManager", "DataManager.UserDataManager",
            "DataManager.VersantDataManager", "Model.LessonProgressDataManager", "Network.SocketManager",
            "curation.DataManager.FavoriteDataManager", "curation.DataManager.PreferencesManager",
            "curation.DataManager.YouTubeDataManager"};

    /** The previous test's request queue: its answers must not reach the next test's app. */
    private static com.android.volley.RequestQueue sLastQueue;

    private static void resetApp() {
        if (sLastQueue != null && sLastQueue != AlnoTraApplication.getRequestQueue()) {
            sLastQueue.cancelAll(request -> true);
            sLastQueue.stop();
        }
        sLastQueue = AlnoTraApplication.getRequestQueue();
        // the image loader library's singleton outlives the app: set it up again for this app
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        AlnoTraApplication.initImageLoader(org.robolectric.RuntimeEnvironment.getApplication());
        try {
            for (String name : SINGLETONS) {
                Class<?> cls = Class.forName("com.alnotra.alnotra." + name);
                for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                        java.lang.reflect.Constructor<?> constructor = cls.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        field.setAccessible(true);
                        field.set(null, constructor.newInstance());
                    }
                }
            }
            java.lang.reflect.Field token = com.alnotra.alnotra.Network.NetworkHelper.class.getDeclaredField("sApiToken");
            token.setAccessible(true);
            token.set(null, null);
            // the file provider's roots, kept per authority, name the previous app's folders
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // the network-error dialog shown last, which blocks a new one while it is set
            java.lang.reflect.Field errorDialog = com.alnotra.alnotra.Util.DialogUtils.class.getDeclaredField("sErrorDialog");
            errorDialog.setAccessible(true);
            errorDialog.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sStack.clear();
        sCallers.clear();
        outsideIntents.clear();
    }

    /** A fresh install's first start: the launcher starts the app and its first screen shows. */
    public static Activity firstLaunch() {
        resetApp();
        return launch(null);
    }

    /** A returning user's start, signed out. */
    public static Activity launch() {
        return launchSignedIn(null);
    }

    /** A returning user's start, signed in with this e-mail's account of the stand-in server. */
    public static Activity launchSignedIn(String email) {
        resetApp();
        com.alnotra.alnotra.DataManager.PreferencesManager preferences =
                com.alnotra.alnotra.DataManager.PreferencesManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        preferences.addLaunchCount();
        if (email != null) {
            preferences.setApiToken(sServer.state().userByEmail(email).optJSONObject("server").optString("api_token"));
        }
        return launch(null);
    }

    /**
     * A returning user's start, signed in, who has seen the campaign popup of MainActivity's prompt
     * chain already: the app keeps the date to show it next (two days on here, so that no
     * zone the test sets brings it back today). No campaign comes over the screens, however late
     * the chain's answers come.
     */
    public static Activity launchSignedInCampaignSeen(String email) {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreference", android.content.Context.MODE_PRIVATE).edit()
                .putString("NextDialogShowDate_livecampaignsignedin", java.time.LocalDate.now().plusDays(2).toString()).commit();
        return launchSignedIn(email);
    }

    private static Activity launch(Object unused) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start(LaunchActivity.class, intent, null);
        // until the next screen shows, or a notice that waits for the person
        waitFor(() -> !(current() instanceof LaunchActivity) || ((LaunchActivity) current()).getSupportFragmentManager()
                .getFragments().stream().anyMatch(fragment -> fragment instanceof androidx.fragment.app.DialogFragment), 20000);
        return current();
    }

    public static Activity current() {
        return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).get();
    }

    /**
     * Lets the main looper run (the clock moves on with it), then starts the activities the app
     * asked for and closes those it finished.
     */
    public static void pump() {
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed) {
            changed = finishDone() | startRequested();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pumps until the condition holds; false when it doesn't within the time, by the clock and by
     * the looper's clock (20 ms a pump), so that a slow machine gives the app's timers that time.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        for (long moved = 0; ; moved += 20) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (moved >= millis && System.currentTimeMillis() > end) {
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

    /** Pumps for a while, e.g. to let a request that changes nothing on screen come back. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    private static boolean startRequested() {
        ShadowActivity.IntentForResult next;
        boolean started = false;
        while ((next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            Class<? extends Activity> cls = activityClass(intent);
            if (cls == null) {
                outsideIntents.add(intent);
                continue;
            }
            Activity caller = next.requestCode >= 0 ? current() : null;
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!sStack.isEmpty()) {
                    close(sStack.remove(sStack.size() - 1));
                }
                caller = null;
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && indexOf(cls) >= 0) {
                int index = indexOf(cls);
                while (sStack.size() > index + 1) {
                    close(sStack.remove(sStack.size() - 1));
                }
                ActivityController<? extends Activity> top = sStack.get(index);
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    top.newIntent(intent).restart().resume();
                    started = true;
                    continue;
                }
                close(sStack.remove(index));
            }
            start(cls, intent, caller == null ? null : new Object[]{caller, intent});
            started = true;
        }
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return started;
    }

    private static void start(Class<? extends Activity> cls, Intent intent, Object[] caller) {
        if (!sStack.isEmpty()) {
            ActivityController<? extends Activity> top = sStack.get(sStack.size() - 1);
            if (!top.get().isFinishing()) {
                top.pause().stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        sStack.add(controller);
        if (caller != null) {
            sCallers.put(controller.get(), caller);
        }
        controller.setup();
    }

    private static boolean finishDone() {
        boolean changed = false;
        for (int i = sStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = sStack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == sStack.size() - 1;
            sStack.remove(i);
            close(controller);
            Object[] caller = sCallers.remove(activity);
            if (caller != null && !((Activity) caller[0]).isFinishing()) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !sStack.isEmpty()) {
                ActivityController<? extends Activity> top = sStack.get(sStack.size() - 1);
                if (!top.get().isFinishing()) {
                    top.restart().resume();
                }
            }
            changed = true;
        }
        return changed;
    }

    private static void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static int indexOf(Class<? extends Activity> cls) {
        for (int i = sStack.size() - 1; i >= 0; i--) {
            if (sStack.get(i).get().getClass() == cls && !sStack.get(i).get().isFinishing()) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(BuildConfig.APPLICATION_ID)) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ---- what a person does and sees ----

    /** The dialog showing on top, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view with this id on the top dialog, or else on the current screen. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(int id) {
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            view = current().findViewById(id);
        }
        return (T) view;
    }

    public static void click(int id) {
        View view = view(id);
        if (view == null) {
            throw new AssertionError("no view " + current().getResources().getResourceEntryName(id) + " on " + current());
        }
        view.performClick();
        pump();
    }

    /**
     * Back twice, the second press while the first one's toast shows. For an app that targets
     * below API 30 the platform gives a text toast its view (Robolectric's makeText leaves it out)
     * and puts it up in a window.
     */
    public static void backTwice(Activity activity) {
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Toast toast = ShadowToast.getLatestToast();
        if (activity.getApplicationInfo().targetSdkVersion < 30) {
            toast.setView(new TextView(activity));
            activity.getWindowManager().addView(toast.getView(), new WindowManager.LayoutParams());
        }
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump();
    }

    public static void type(int id, String text) {
        EditText edit = view(id);
        edit.setText(text);
        pump();
    }

    /** The texts shown on the screen (the top dialog's first), in layout order. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        collect(current().getWindow().getDecorView(), texts);
        return texts;
    }

    public static boolean shows(String text) {
        for (String shown : texts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The first shown text view below the view whose text holds the text, or null. */
    public static TextView find(View view, String text) {
        return find(view, text, false);
    }

    /** The first shown text view below the view whose text is the text, or null. */
    public static TextView findWhole(View view, String text) {
        return find(view, text, true);
    }

    private static TextView find(View view, String text, boolean whole) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = String.valueOf(((TextView) view).getText()).trim();
            if (whole ? shown.equals(text) : shown.contains(text)) {
                return (TextView) view;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text, whole);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text, or the list row or clickable view that holds it. */
    public static void clickText(View root, String text) {
        click(find(root, text), text);
    }

    /** Taps the text view whose text is the text, or the list row or clickable view that holds it. */
    public static void clickWholeText(View root, String text) {
        click(findWhole(root, text), text);
    }

    private static void click(View view, String text) {
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on the screen");
        }
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        pump();
    }

    /** Whether a row of the list (its adapter's views) shows the text. */
    public static boolean hasRow(AdapterView<?> list, String text) {
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** Taps the row of the list that shows the text, or the view in it that takes the tap. */
    public static void clickRow(AdapterView<?> list, String text) {
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View view = find(row, text);
            while (view != null && view != row && !view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            if (view != null) {
                if (view != row) {
                    view.performClick();
                } else {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                pump();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

}
