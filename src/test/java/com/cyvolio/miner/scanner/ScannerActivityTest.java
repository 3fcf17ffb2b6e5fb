/*
 * Drives ScannerActivity with synthetic camera frames. showCode draws a QR code into a preview
 * buffer and hands it to the shadow camera. For a binding code the scanner starts
 * DeviceBindingActivity and finishes, and scanToBinding builds that screen from the recorded
 * intent. The tests cover binding through to the home list, refusal of other codes, a miner bound
 * to another account, and two failing bind requests. setUp signs in a blue account, clears the
 * shared DeviceManager and registers a camera before the scanner is built.
 */
package com.cyvolio.miner.scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.DeviceBindingActivity;
import com.cyvolio.miner.LoginTestHelper;
import com.cyvolio.miner.MainActivity;
import com.cyvolio.miner.R;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    private ScannerActivity scanner;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        LoginTestHelper.signIn("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
        DeviceManager.getInstance().removeAllDevices();
        // ShadowCamera reports only cameras that have been added, so camera 0 is registered before
        // the scanner starts.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
    }

    /** Hands the camera a preview frame (NV21 at the shadow camera's 640x480) showing text as a QR code. */
    private void showCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 is a full-size luma plane of 640*480 bytes followed by half as many chroma bytes,
        // 640*480*3/2 = 460800 in all. Filling with 0xff whitens the luma plane, and the code is
        // drawn into luma only.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (code.get(x, y)) {
                    // Dark modules become 0, shifted 120 columns and 40 rows so the 400x400 code
                    // is centred: (640-400)/2 = 120 and (480-400)/2 = 40. The module at (0,0)
                    // lands at byte 40*640+120 = 25720.
                    nv21[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        shadowOf(scanner.mCamera).invokePreviewCallback(nv21);
    }

    /** Scans a binding code and opens the binding screen the scanner goes on to. */
    private DeviceBindingActivity scanToBinding(String text) throws Exception {
        showCode(text);
        // await polls until an intent is recorded. peek leaves it in place for
        // getNextStartedActivity below.
        XLUserUtilTestHelper.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        assertTrue(scanner.isFinishing());
        return Robolectric.buildActivity(DeviceBindingActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_content);
        // A latest dialog without a dlg_content view gives null instead of throwing, so await can
        // keep polling until the result dialog is the latest.
        return content == null ? null : content.getText().toString();
    }

    @Test
    public void unboundMinersCodeLeadsToBindingAndTheHomeScreen() throws Exception {
        // A nickname with a space, as users pick them.
        PreferenceHelper.getInstance().setString(Const.NICK_NAME, "蓝钻 用户");
        // This binding code leads to the unbound-miner screen: the serial after d= appears as
        // SN:M3001, and the nickname appears unchanged, space included.
        DeviceBindingActivity binding = scanToBinding("http://bind-a.example/b?d=M3001");
        assertEquals("新矿机", text(binding, R.id.tv_miner_name));
        assertEquals("SN:M3001", text(binding, R.id.tv_miner_serial_number));
        assertEquals("该矿机尚未绑定，将绑定到账号 蓝钻 用户", text(binding, R.id.tv_miner_desc1));

        binding.findViewById(R.id.ll_device_binding).performClick();
        // The bind result comes back in a dialog, and its bottom button leads home.
        XLUserUtilTestHelper.await(() -> "绑定成功".equals(dialogText()));
        assertEquals("完成", text(binding, R.id.tv_device_bind));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_btn).performClick();
        Intent home = shadowOf(binding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The extra is read with a default of true, so false here shows the binding screen set it
        // explicitly.
        assertFalse(home.getBooleanExtra("need_login", true));
        assertTrue(binding.isFinishing());
        // The account's nickname reached the ubus service as it is.
        try (InputStream in = new URL("http://standin.example/miner_settings/device?device_id=M3001").openStream()) {
            // The device record is decoded as UTF-8, so the Chinese characters and the space
            // compare exactly.
            assertEquals("蓝钻 用户", JsonParser.parseString(new String(in.readAllBytes(), "UTF-8"))
                    .getAsJsonObject().get("account_name").getAsString());
        }

        ListView devices = (ListView) Robolectric.buildActivity(MainActivity.class, home).setup().get()
                .findViewById(R.id.lv_devices);
        // await polls until the home list holds all six expected devices, then one of them must
        // carry M3001's device id.
        XLUserUtilTestHelper.await(() -> devices.getCount() == 6);
        boolean listed = false;
        for (int i = 0; i < devices.getCount(); i++) {
            listed |= "M3001".equals(((Device) devices.getItemAtPosition(i)).getDeviceId());
        }
        assertTrue(listed);
    }

    @Test
    public void otherCodesAreRefusedAndScanningGoesOnToAnotherAccountsMiner() throws Exception {
        showCode("http://bind-a.example/c?d=M3001");
        // The /c path is not a binding code, so the scanner shows a toast and starts nothing.
        assertEquals("不是有效的矿机二维码", ShadowToast.getTextOfLatestToast());
        showCode("http://bind-a.example/c?d=M3001");
        // Scanning the same refused code again at once adds no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // Two seconds of main-looper time pass before the next scan, and the refused code still
        // has started no activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(scanner).getNextStartedActivity());

        DeviceBindingActivity binding = scanToBinding("http://bind-b.example/b?d=M3002");
        // A code from the other host opens the screen for another account's miner, with serial and
        // bind row hidden. INVISIBLE keeps their layout space.
        assertEquals("这台矿机已绑定到其他账号", text(binding, R.id.tv_miner_name));
        assertEquals(View.INVISIBLE, binding.findViewById(R.id.tv_miner_serial_number).getVisibility());
        assertEquals(View.INVISIBLE, binding.findViewById(R.id.ll_device_binding).getVisibility());
    }

    @Test
    public void bindingWithTheServiceDownSaysSoAndLeavesTheRowToRetry() throws Exception {
        DeviceBindingActivity binding = scanToBinding("http://bind-a.example/b?d=M3001");
        // This request makes the ubus service report itself unavailable before bind is tapped.
        new URL("http://standin.example/ubus/unavailable?on=true").openStream().close();
        binding.findViewById(R.id.ll_device_binding).performClick();
        XLUserUtilTestHelper.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The progress dialog closes, a toast names the error, and the button keeps its bind
        // label, so the user can tap again.
        assertEquals(binding.getString(R.string.remote_broker_service_not_avail), ShadowToast.getTextOfLatestToast());
        assertEquals("绑定", text(binding, R.id.tv_device_bind));
    }

    @Test
    public void refusedBindingShowsItsCodeAndLeavesTheRowToRetry() throws Exception {
        DeviceBindingActivity binding = scanToBinding("http://bind-a.example/b?d=M3001");
        // An expired session makes the bind request fail with the code shown in the dialog, and
        // nothing further is started.
        XLUserUtilTestHelper.setSessionLifetime(0);
        Thread.sleep(5);
        binding.findViewById(R.id.ll_device_binding).performClick();
        XLUserUtilTestHelper.await(() -> dialogText() != null);
        assertEquals("绑定失败，错误码：-32002", dialogText());
        assertEquals("绑定", text(binding, R.id.tv_device_bind));
        assertNull(shadowOf(binding).getNextStartedActivity());
    }
}
