/*
 * The phone: NOT part of the app. It stands in for the Android device that hosts the app and is
 * the README's start command. Under Robolectric it starts the stand-in backend (stubs/server), keeps
 * the app's preferences between runs in target/phone/, launches the manifest's MAIN/LAUNCHER activity,
 * lets the splash run, opens the activities the app starts, and after each of the user's steps prints
 * the screen (activity, title, visible texts, toasts) and writes target/phone/screen-N.png.
 * Steps (-Dsteps="step; step; ..."): swipe [back] | tap ID_OR_TEXT | type ID TEXT | back | wait SECONDS
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static final File SAVED = new File("target/phone/shared_prefs");
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private int screens;
    private int toasts;

    @Test
    public void start() throws Exception {
        standin.StandIn.start();
        app = RuntimeEnvironment.getApplication();
        File prefs = new File(app.getDataDir(), "shared_prefs");
        copy(SAVED, prefs);
        app.reloadSharedPreferences();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(main.setClassName(app, app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name));
        open();
        settle(3);
        show("splash done");
        try {
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.isBlank()) {
                    try {
                        act(step.trim().split(" ", 3));
                    } catch (RuntimeException e) {
                        System.out.println("(" + step.trim() + ": " + e.getMessage() + ")");
                    }
                    settle(2);
                    show(step.trim());
                }
            }
        } finally {
            copy(prefs, SAVED);
        }
    }

    /** Runs the looper (and the replies from the stand-in) for some seconds, opening what the app starts. */
    private void settle(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            open();
        }
    }

    /** Does the activity manager's part: opens the activities started, closes the finished ones. */
    private void open() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            boolean first = stack.isEmpty();
            boolean paused = false;
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (!first) {
                    stack.peek().pause().stop();
                    paused = true;
                }
                // The first screen is shown before its animations run out (frames wait for the clock).
                ShadowChoreographer.setPaused(first);
                stack.push(Robolectric.buildActivity(type, next).setup());
                if (first) {
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                    show("start");
                    ShadowChoreographer.setPaused(false);
                }
            } catch (ClassNotFoundException | RuntimeException e) {
                System.out.println("(" + next.getComponent().getClassName() + " does not open: " + e + ")");
                if (paused) {
                    stack.peek().restart().resume();
                }
            }
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
    }

    private void act(String[] step) throws Exception {
        Activity top = stack.peek().get();
        switch (step[0]) {
            case "swipe":
                ViewPager pager = (ViewPager) find(ViewPager.class::isInstance);
                pager.setCurrentItem(pager.getCurrentItem() + (step.length > 1 ? -1 : 1));
                break;
            case "tap":
                View view = find(named(step[1]));
                while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    list.performItemClick(view, list.getPositionForView(view), 0);
                } else {
                    view.performClick();
                }
                break;
            case "type":
                TextView field = (TextView) find(named(step[1]));
                field.requestFocus();
                field.setText(step[2]);
                break;
            case "back":
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                settle(Integer.parseInt(step[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step[0]);
        }
    }

    private java.util.function.Predicate<View> named(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return v -> id != 0 ? v.getId() == id : v instanceof TextView && name.equals(((TextView) v).getText().toString());
    }

    private View find(java.util.function.Predicate<View> wanted) {
        List<View> views = new ArrayList<>();
        for (View root : windows()) {
            collect(root, views);
        }
        for (int i = views.size() - 1; i >= 0; i--) {
            if (wanted.test(views.get(i))) {
                return views.get(i);
            }
        }
        throw new IllegalArgumentException("nothing like that on the screen");
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** The top activity's window, then its dialogs and pop-ups. */
    private List<View> windows() {
        Activity top = stack.peek().get();
        List<View> roots = new ArrayList<>();
        View decor = top.getWindow().getDecorView();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context c = root.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if ((c == top || root == decor) && root.isAttachedToWindow()) {
                roots.add(root == decor ? 0 : roots.size(), root);
            }
        }
        return roots;
    }

    private void show(String step) throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== " + step + ": the app is closed");
            return;
        }
        Activity top = stack.peek().get();
        System.out.println("== " + step + ": " + top.getClass().getSimpleName() + " 「" + top.getTitle() + "」");
        List<View> views = new ArrayList<>();
        for (View root : windows()) {
            collect(root, views);
        }
        for (View v : views) {
            String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? "#" + app.getResources().getResourceEntryName(v.getId()) + " " : "";
            if (v instanceof ViewPager) {
                System.out.println("   " + id + "page " + (((ViewPager) v).getCurrentItem() + 1) + "/" + ((ViewPager) v).getAdapter().getCount());
            } else if (v instanceof TextView) {
                TextView t = (TextView) v;
                String text = t.getTransformationMethod() instanceof PasswordTransformationMethod
                        ? "•".repeat(t.length()) : t.getText().toString();
                if (!text.isEmpty() || t.getHint() != null) {
                    System.out.println("   " + id + (text.isEmpty() ? "(" + t.getHint() + ")" : text));
                }
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            canvas.save();
            if (root != decor) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                canvas.translate((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? lp.x : (decor.getWidth() - root.getWidth()) / 2,
                        (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? lp.y : (decor.getHeight() - root.getHeight()) / 2);
            }
            root.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/phone/screen-" + ++screens + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png);
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles() == null ? new File[0] : from.listFiles()) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
