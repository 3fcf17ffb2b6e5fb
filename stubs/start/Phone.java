/*
 * The phone: NOT part of the app. It stands in for the Android device that hosts the app and is
 * the README's start command. Under Robolectric it starts the stand-in backend (stubs/server), keeps
 * the app's preferences between runs in target/phone/, launches the manifest's MAIN/LAUNCHER activity,
 * lets the splash run, opens the activities the app starts (handing their results back) and prints what
 * it asks of other apps, and after each of the user's steps prints the screen (activity, title, visible
 * texts, wheels, toasts) and writes target/phone/screen-N.png. It has a back camera.
 * Steps (-Dsteps="step; step; ..."): swipe [back] | tap ID_OR_TEXT | type ID [TEXT] | turn ID VALUE |
 * touch ID X Y (percent of its size) | show TEXT (a QR code to the camera) | back | wait SECONDS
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
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.BackCamera.class)
public class Phone {
    private static final File SAVED = new File("target/phone/shared_prefs");
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    // The request code each open activity was started with (-1: no result wanted).
    private final Map<Activity, Integer> requests = new HashMap<>();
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
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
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
                        act(step.trim().split(" ", 2));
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

    /** Runs the looper (and the replies from the stand-in) for some seconds, opening what the app starts and drawing frames. */
    private void settle(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            open();
            if (!stack.isEmpty()) {
                draw();
            }
        }
    }

    /** Does the activity manager's part: opens the activities started, closes the finished ones. */
    private void open() throws Exception {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            Intent next = started.intent;
            // An intent with no component is only printed and dropped. Android would resolve it to
            // another app, or throw ActivityNotFoundException when no app handles it.
            if (next.getComponent() == null) {
                // Another app's part, such as the installer of a downloaded apk.
                System.out.println("(to another app: " + next.getAction() + " " + next.getData() + " " + next.getType() + ")");
                continue;
            }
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
                requests.put(stack.peek().get(), started.requestCode);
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
            ActivityController<? extends Activity> done = stack.pop();
            (done.get().isResumed() ? done.pause() : done).stop().destroy();
            if (!stack.isEmpty()) {
                Activity under = stack.peek().restart().get();
                // The result reaches the activity that asked for it before it resumes.
                int request = requests.remove(done.get());
                if (request >= 0) {
                    shadowOf(under).callOnActivityResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                }
                if (!under.isFinishing()) {
                    stack.peek().resume();
                }
            }
        }
    }

    private void act(String[] step) throws Exception {
        String rest = step.length > 1 ? step[1] : "";
        String[] args = rest.split(" ", 2);
        switch (step[0]) {
            case "swipe":
                ViewPager pager = (ViewPager) find(ViewPager.class::isInstance);
                pager.setCurrentItem(pager.getCurrentItem() + (rest.isEmpty() ? 1 : -1));
                break;
            case "tap":
                // The touch goes to the first clickable view from the one named outwards, or to its list row.
                View view = find(named(rest));
                while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (!view.isEnabled()) {
                    System.out.println("(" + rest + " is disabled)");
                } else if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    list.performItemClick(view, list.getPositionForView(view), 0);
                } else {
                    view.performClick();
                }
                break;
            case "type":
                TextView field = (TextView) find(named(args[0]));
                field.requestFocus();
                field.setText(args.length > 1 ? args[1] : "");
                break;
            case "turn":
                turn((NumberPicker) find(named(args[0])), args[1]);
                break;
            case "touch":
                View spot = find(named(args[0]));
                String[] at = args[1].split(" ");
                touch(spot, spot.getWidth() * Float.parseFloat(at[0]) / 100, spot.getHeight() * Float.parseFloat(at[1]) / 100);
                break;
            case "show":
                if (BackCamera.opened == null || shadowOf(BackCamera.opened).isReleased()) {
                    throw new IllegalStateException("the camera is off");
                }
                // The app gets one preview frame per show step. On Android, preview callbacks keep
                // coming for every frame while the preview runs.
                shadowOf(BackCamera.opened).invokePreviewCallback(frame(BackCamera.opened.getParameters().getPreviewSize(), rest));
                break;
            case "back":
                // The key goes to the top window: a dialog or pop-up, else the activity.
                List<View> roots = windows();
                roots.get(roots.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                roots.get(roots.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                settle(Integer.parseInt(rest));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step[0]);
        }
    }

    /** Turns a wheel a notch at a time, each a tap below or above its middle, until it shows the value. */
    private void turn(NumberPicker wheel, String value) {
        String[] shown = wheel.getDisplayedValues();
        int to = shown == null ? Integer.parseInt(value) : wheel.getMinValue() + Arrays.asList(shown).indexOf(value);
        if (to < wheel.getMinValue() || to > wheel.getMaxValue()) {
            throw new IllegalArgumentException("the wheel has no " + value);
        }
        for (int i = wheel.getMinValue(); i < wheel.getMaxValue() && wheel.getValue() != to; i++) {
            touch(wheel, wheel.getWidth() / 2f, wheel.getValue() < to ? wheel.getHeight() - 1 : 1);
            for (int frame = 0; frame < 5; frame++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                draw();
            }
        }
    }

    /** A finger put down and lifted at x, y of the view. */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A preview frame (NV21) of the camera with the text as a QR code in its middle. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        int side = Math.min(size.width, size.height) * 5 / 6;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    nv21[(y + (size.height - side) / 2) * size.width + x + (size.width - side) / 2] = 0;
                }
            }
        }
        return nv21;
    }

    /** The phone's camera: Robolectric's, remembering the one the app opened. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        private static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            return opened = ShadowCamera.open(id);
        }
    }

    private java.util.function.Predicate<View> named(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return v -> id != 0 ? v.getId() == id : v instanceof TextView && name.equals(((TextView) v).getText().toString());
    }

    /** The topmost view in sight that is wanted, else one that its scroll view scrolls into sight. */
    private View find(java.util.function.Predicate<View> wanted) {
        for (boolean inSight : new boolean[] {true, false}) {
            List<View> views = new ArrayList<>();
            for (View root : windows()) {
                collect(root, views, inSight);
            }
            for (int i = views.size() - 1; i >= 0; i--) {
                View v = views.get(i);
                if (wanted.test(v) && (inSight || v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true)
                        && v.getGlobalVisibleRect(new Rect()))) {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("nothing like that on the screen");
    }

    private static void collect(View view, List<View> views, boolean inSight) {
        if (view.getVisibility() == View.VISIBLE && (!inSight || view.getGlobalVisibleRect(new Rect()))) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views, inSight);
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
            collect(root, views, true);
        }
        for (View v : views) {
            String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? "#" + app.getResources().getResourceEntryName(v.getId()) + " " : "";
            if (v instanceof ViewPager) {
                System.out.println("   " + id + "page " + (((ViewPager) v).getCurrentItem() + 1) + "/" + ((ViewPager) v).getAdapter().getCount());
            } else if (v instanceof NumberPicker) {
                NumberPicker wheel = (NumberPicker) v;
                String[] shown = wheel.getDisplayedValues();
                System.out.println("   " + id + "wheel " + (shown == null ? wheel.getValue() : shown[wheel.getValue() - wheel.getMinValue()]));
            } else if (v instanceof TextView) {
                TextView t = (TextView) v;
                String text = t.getTransformationMethod() instanceof PasswordTransformationMethod
                        ? "•".repeat(t.length()) : t.getText().toString();
                if (t instanceof CompoundButton) {
                    text = (((CompoundButton) t).isChecked() ? "[on] " : "[off] ") + text;
                }
                if (!text.isEmpty() || t.getHint() != null || t.onCheckIsTextEditor()) {
                    System.out.println("   " + id + (text.isEmpty() ? "(" + (t.getHint() == null ? "" : t.getHint()) + ")" : text));
                }
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/phone/screen-" + ++screens + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png);
    }

    /** A frame of the screen: the top activity's window with its dialogs and pop-ups over it. */
    private Bitmap draw() {
        View decor = stack.peek().get().getWindow().getDecorView();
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
        return bitmap;
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles() == null ? new File[0] : from.listFiles()) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
