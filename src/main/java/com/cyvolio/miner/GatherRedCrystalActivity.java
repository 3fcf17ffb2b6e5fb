/*
 * Shows how many red crystals are ungathered and offers one button that fetches and installs an
 * APK. A click resolves a fixed file name in the download directory. If that directory can't be
 * prepared, an error dialog appears; if the file is already there, it is installed at once;
 * otherwise a DownloadAsyncTask is started with this activity as its AsyncExecutor. The three
 * AsyncExecutor callbacks disable the button, show percent progress on its label, then restore it
 * and install the path they receive.
 */
package com.cyvolio.miner;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.miner.Interface.AsyncExecutor;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.dialog.XLOneButtonDialog;
import com.cyvolio.miner.util.StorageHelper;

import java.io.File;

public class GatherRedCrystalActivity extends BaseActivity implements AsyncExecutor {
	private long ungather_red_crystal;
	private LinearLayout ll_download_red_app;
	private TextView tv_button_text;
	
	private XLOneButtonDialog mErrorDialg = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_gather_red_crystal);
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getLong gives 0 when the key is missing, and without extras the field keeps
			// its default of 0, so the count then reads "0".
			ungather_red_crystal = bundle.getLong("ungather_crystal");
		}
		bindUI();
		bindEvent();
	}
	
	private void bindUI() {
		mTitleBar.tvTitle.setText(R.string.title_gather_red_crystal);
		mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);
		TextView tv_ungather_num = (TextView)findViewById(R.id.tv_ungather_num);
		ll_download_red_app = (LinearLayout)findViewById(R.id.ll_download_red_app);
		tv_button_text = (TextView)findViewById(R.id.tv_button_text);
		tv_ungather_num.setText(Long.toString(ungather_red_crystal));
	}
	
	private void bindEvent() {
		ll_download_red_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startDownload();
			}			
		});
	}
	
	/**
	 * 开始下载安装包
	 */
	private void startDownload() {
		String apkAbsPath = StorageHelper.getInstance().getDownloadDirPath() + 
				"/" + Const.RED_APP_NAME;
		Log.d(TAG, "apkAbsPath:" + apkAbsPath);
		if (!StorageHelper.getInstance().prepareDownloadDir()) {
			showErrorDialog(getString(R.string.sd_storage_failed),
					getString(R.string.one_btn_dialog_i_know));
			return;
		}
		
		File apkFile = new File(apkAbsPath);
		// An APK already at the target path is installed directly instead of being downloaded
		// again.
		if (apkFile.exists()) {
			installApk(apkAbsPath);
			return;
		}
		
		Uri uri =  Uri.parse(Const.RED_APP_DOWNLOAD_URL);
		DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(this);
		// The task receives the URL, the target directory and the file name, in that order.
		downloadAsyncTask.execute(new String[]{uri.toString(), 
				StorageHelper.getInstance().getDownloadDirPath(), Const.RED_APP_NAME});		
	}
	
	@Override
	public void onPreExecute() {
		Log.d(TAG, "DownloadAsync onPre");
		ll_download_red_app.setEnabled(false);
		
		String template = getString(R.string.crystal_red_app_downloading);
		// The percent sign is appended after formatting, so a progress of 42 yields the formatted
		// template followed by "%".
		String formated = String.format(template, 0) + "%";
		tv_button_text.setText(formated);
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		int progress = values[0];
		String template = getString(R.string.crystal_red_app_downloading);
		String formated = String.format(template, progress) + "%";
		tv_button_text.setText(formated);
	}

	@Override
	public void onPostExecute(String result) {
		Log.d(TAG, "DownloadAsync onPost");
		tv_button_text.setText(R.string.common_layout_button_confirm);
		ll_download_red_app.setEnabled(true);
		
		// result is passed straight to installApk as a file path; if no file exists there, nothing
		// is installed and the activity stays open with the button enabled again.
		installApk(result);
	}
	
	/**
	 * 安装 apk
	 */
	private boolean installApk(String apkAbsPath) {
		boolean success = false;
		File apkFile = new File(apkAbsPath);
		if (!apkFile.exists()) {
			success = false;
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
					"application/vnd.android.package-archive");
			startActivity(intent);
			
			success = true;
			finish();
		}
		
		return success;
	}	
	
	private void showErrorDialog(String content, String btnText) {
		// Built once and reused; content, button text and listener are reapplied on each call.
		if (mErrorDialg == null) {
			mErrorDialg = new XLOneButtonDialog(this, 3);
		}
		mErrorDialg.setBottomBtnStr(btnText);
		mErrorDialg.setContent(content);
		mErrorDialg
				.setBottomBtnListener(new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		if (!mErrorDialg.isShowing()) {
			mErrorDialg.show();
		}
	}	
}
