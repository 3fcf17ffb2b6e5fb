/*
 * Robolectric tests of the red-app download from the service: the button's progress texts, the
 * saved file's size, and the install intent started when the download completes. A second visit
 * must reuse the saved file, and a cut-short download must install nothing. setUp deletes the
 * download target before each test, so no file carries over.
 */
package com.cyvolio.miner;

import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class GatherRedCrystalActivityTest {
    /** The size of the data file's red_app. */
    private static final long SERVED_SIZE = 307200;
    /**
     * The download target, built in setUp and read by the assertions.
     */
    private File apk;

    @Before
    public void setUp() {
        StandIn.start();
        apk = new File(StorageHelper.getInstance().getDownloadDirPath(), Const.RED_APP_NAME);
        // Also deletes the path with .tmp appended, so no file under either name survives from an
        // earlier test.
        apk.delete();
        new File(apk.getPath() + ".tmp").delete();
    }

    private GatherRedCrystalActivity open() {
        // The long extra 1234 must show on screen as "1234".
        Intent intent = new Intent().putExtra("ungather_crystal", 1234L);
        return Robolectric.buildActivity(GatherRedCrystalActivity.class, intent).setup().get();
    }

    /** Taps the download button and returns the button texts until the download ends. */
    private List<String> download(GatherRedCrystalActivity screen) throws Exception {
        // Records every text the button takes. The button is disabled for the download, and its
        // re-enabling marks the end of the download.
        final List<String> texts = new ArrayList<String>();
        ((TextView) screen.findViewById(R.id.tv_button_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        screen.findViewById(R.id.ll_download_red_app).performClick();
        assertFalse(screen.findViewById(R.id.ll_download_red_app).isEnabled());
        await(() -> screen.findViewById(R.id.ll_download_red_app).isEnabled());
        return texts;
    }

    @Test
    public void downloadsShowsProgressAndInstallsThenInstallsTheFileAlreadyThere() throws Exception {
        GatherRedCrystalActivity screen = open();
        assertEquals("1234", ((TextView) screen.findViewById(R.id.tv_ungather_num)).getText().toString());
        List<String> texts = download(screen);
        // Worked order: the first text is the 0% one, the second-to-last is the 100% one, and the
        // last is the closing button text.
        assertEquals("正在下载 0%", texts.get(0));
        assertEquals("正在下载 100%", texts.get(texts.size() - 2));
        assertEquals("确定", texts.get(texts.size() - 1));
        // The saved file must have exactly SERVED_SIZE bytes.
        assertEquals(SERVED_SIZE, apk.length());
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getPath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(screen.isFinishing());

        // Another visit installs the downloaded file at once, without downloading it again.
        screen = open();
        screen.findViewById(R.id.ll_download_red_app).performClick();
        // The button stays enabled because no download starts; the install intent points at the
        // same file.
        assertTrue(screen.findViewById(R.id.ll_download_red_app).isEnabled());
        assertEquals("file://" + apk.getPath(), shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aDownloadCutShortInstallsNothing() throws Exception {
        // Calls the service's red_app_cut path with bytes=100000 before the screen opens. The test
        // then expects no 100% text, no saved file and no install.
        new URL("http://standin.example/red_app_cut?bytes=100000").openStream().close();
        GatherRedCrystalActivity screen = open();
        List<String> texts = download(screen);
        assertFalse(texts.contains("正在下载 100%"));
        assertEquals("确定", texts.get(texts.size() - 1));
        assertFalse(apk.exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
