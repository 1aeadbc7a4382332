/*
 * Runs the app's activities and services under Robolectric as a stack of activity controllers.
 * launch builds and starts an activity, honouring the clear-task and clear-top flags, and pop
 * tears down the top one and hands its result to the one below. step repeats rounds until nothing
 * changes: it drains the main looper, pops finishing activities, and starts whatever activities or
 * services the app asked for. waitUntil polls step against wall-clock time so background threads
 * can progress, and screenText flattens the visible views, dialog and toast into text for
 * assertions. finish tears down the screens and waits for the IntentServices.
 */
package com.fenvetro.livit;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitUser;
import com.fenvetro.livit.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host the app runs in under Robolectric: it launches the activities and services the app
 * starts, keeps the back stack, hands results back and lets background work finish, as a device
 * would. Tests and the start command (LivitStart) drive the app through it.
 */
public class AppHost {

    /**
     * Wall-clock limit in milliseconds for every waitUntil, so 15000 allows 15 s of polling before
     * the test fails.
     */
    public static final long TIMEOUT = 15000;

    /**
     * Controllers from bottom to top; the last element is the current screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Parallel to stack: launch adds to both lists and pop removes from both, so entry i belongs
     * to activity i. A value of -1 means the activity was not started for a result.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Each service started through startService, kept so finish can wait on the IntentServices;
     * its size also numbers the start ids.
     */
    private final List<Service> services = new ArrayList<>();
    /**
     * Notes about intents aimed outside the app, buffered until printScreen writes and clears
     * them.
     */
    private final StringBuilder screens = new StringBuilder();
    /**
     * Text printed last, so printScreen skips a screen that has not changed.
     */
    private String lastScreen = "";
    /**
     * When set, each step ends by printing the screen.
     */
    public boolean print;
    // Started activities are kept by the instrumentation for all activities; any one reads them.
    private Activity lastCreated;

    /** A fresh app: no signed-in user kept in memory from an earlier run in this JVM. */
    public static void resetSession() throws Exception {
        // setAccessible lifts the access check on the declared field, and a static field takes
        // null as its target object, so set(null, null) empties it.
        Field field = LivitUser.class.getDeclaredField("currentUser");
        field.setAccessible(true);
        field.set(null, null);
    }

    public Activity startApp() {
        // Request code -1, so nothing receives a result when the splash screen is popped.
        return launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class), -1);
    }

    /**
     * Builds the activity named by the intent's component, takes it through setup() and drains the
     * main looper before returning it. requestCode is stored so that pop can hand this activity's
     * result back.
     */
    public Activity launch(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity; an
            // unknown class name fails as IllegalStateException.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        // CLEAR_TASK empties the whole stack first. CLEAR_TOP looks for the nearest existing
        // instance of the same class, counting from the top.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) pop();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // With stack [A, B, A, C] and target A, i is 2: C is popped, and the A at index 2 gets
            // onNewIntent and resumes instead of a new A being built.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i + 1) pop();
                    // The reused instance keeps the request code it was first started with; the
                    // requestCode passed in is ignored.
                    ActivityController<? extends Activity> existing = stack.get(i);
                    existing.newIntent(intent).resume();
                    idle();
                    return existing.get();
                }
            }
        }
        // The covered screen goes to paused and stopped; step later starts and resumes it again
        // when the screens above it finish.
        if (!stack.isEmpty()) top().pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        lastCreated = controller.get();
        // setup() runs create, start, postCreate, resume and visible in order.
        controller.setup();
        // Handlers posted during creation and resume have run before the caller sees the activity.
        idle();
        return controller.get();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** Destroys the top activity; one started for a result hands its result to the one below. */
    private void pop() {
        // Both lists lose their last entry together, which keeps them aligned.
        ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
        int requestCode = requestCodes.remove(requestCodes.size() - 1);
        Activity activity = controller.get();
        try {
            // An activity that already destroyed itself is not driven through the lifecycle again.
            // A teardown exception is only logged, so the rest of the stack can still be popped.
            if (!activity.isDestroyed()) controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            System.err.println("AppHost: destroying " + activity.getClass().getSimpleName() + ": " + e);
        }
        // A result goes only to the new top, and only for an activity started with a request code
        // of 0 or more. onActivityResult is called by reflection with the code and data that the
        // popped activity's shadow recorded.
        if (!stack.isEmpty() && requestCode >= 0) {
            ReflectionHelpers.callInstanceMethod(Activity.class, top().get(), "onActivityResult",
                    ClassParameter.from(int.class, requestCode),
                    ClassParameter.from(int.class, shadowOf(activity).getResultCode()),
                    ClassParameter.from(Intent.class, shadowOf(activity).getResultIntent()));
        }
    }

    /** The activity on top of the stack. */
    public Activity current() {
        // Null when the stack is empty, for example after finish.
        return stack.isEmpty() ? null : top().get();
    }

    /** Presses back on the current screen. */
    public void back() {
        current().onBackPressed();
        // step lets a finish() triggered by back pop this screen and resume the one below.
        step();
    }

    /** Runs the main looper, then launches what the app started and drops what it finished. */
    public void step() {
        idle();
        // Each round may finish a screen, start an activity or start a service, and each can cause
        // more, so rounds repeat until one changes nothing.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Scans from the top. For [A, B, C] with B finishing, i is 1: C and B are popped, and
            // A is started and resumed.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    while (stack.size() > i) pop();
                    if (!stack.isEmpty()) top().start().resume();
                    changed = true;
                    // Indices are stale after popping, so the scan starts over in the next round.
                    break;
                }
            }
            // Each round consumes at most one started intent. One with no component or another
            // package is only noted, not launched.
            ShadowActivity.IntentForResult next = shadowOf(lastCreated).getNextStartedActivityForResult();
            if (next != null) {
                if (next.intent.getComponent() == null
                        || !next.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    screens.append("[outside the app] ").append(next.intent).append('\n');
                } else {
                    launch(next.intent, next.requestCode);
                }
                changed = true;
            }
            // Services the app started are created and given their start command in the same step.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            // Runs what the new screens or services posted before deciding whether another round
            // is needed.
            idle();
        }
        if (print) printScreen();
    }

    public Service startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand gets flags 0 and a start id counting 1, 2, ... in the order services
            // were started in this host.
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get();
            services.add(service);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps the app until the condition holds, letting background threads run. */
    public void waitUntil(String what, BooleanSupplier condition) {
        // Uses a wall-clock deadline, because the awaited state often comes from real threads and
        // the server. Each round steps, checks, and sleeps 20 ms so those threads get time; a
        // timeout reports the current screen text.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; screen:\n" + screenText());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public <T extends Activity> T waitFor(Class<T> cls) {
        // isInstance means a subclass of cls also ends the wait.
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(current()));
        return cls.cast(current());
    }

    /** Waits until a view of the current screen shows the text. */
    public void waitForText(String text) {
        // A substring match over screenText, so the text can be part of a longer line, a dialog,
        // the toast or the header.
        waitUntil("\"" + text + "\"", () -> screenText().contains(text));
    }

    public Dialog dialog() {
        // Only the latest dialog is checked; an older one still showing beneath it is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The current screen's title and the texts it shows, with a showing dialog's and the last toast. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        Activity activity = current();
        if (activity != null) {
            sb.append("== ").append(activity.getClass().getSimpleName()).append(" ==\n");
            texts(activity.getWindow().getDecorView(), sb);
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            sb.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        // The latest toast shown is reported whether or not it would still be visible.
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // The return comes before the children are visited, so a hidden view hides its whole
        // subtree. Otherwise the traversal is depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Buttons are TextViews too, so their labels are listed. An empty EditText with hint
            // Title appears as [Title], and an empty text without a hint adds no line.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) sb.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
        }
    }

    private void printScreen() {
        String screen = screenText();
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
        // The outside-the-app notes are printed every time and then cleared, even when the screen
        // text is unchanged.
        System.out.print(screens);
        screens.setLength(0);
    }

    /** Closes the screens, then waits for the IntentServices, whose threads may still read the signed-in user. */
    public void finish() {
        while (!stack.isEmpty()) pop();
        // Only IntentServices are awaited, each until its shadow reports that it stopped itself.
        for (Service service : services) {
            if (service instanceof IntentService) {
                LivitTestBase.await(service.getClass().getSimpleName(), () -> shadowOf(service).isStoppedBySelf());
            }
        }
    }
}
