/*
 * Settings screen that links rows to other screens and runs a logout flow and an app update check.
 * onCreate sets the layout, then bindingUI fills the views from stored preferences and
 * bindingEvent attaches the click handlers. Tapping the version row asks the update server for an
 * UpdateSchema. If its versionCode is newer, a dialog offers the APK: it is installed directly
 * when a file of the advertised size is already in the update directory, and otherwise a
 * DownloadAsyncTask fetches it and reports back through the AsyncExecutor callbacks onPreExecute,
 * onProgressUpdate and onPostExecute. The three dialogs are created lazily and then reused.
 */
package com.cyvolio.miner;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.Interface.AsyncExecutor;
import com.cyvolio.miner.api.UpdaterRestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.app.MinerApplication;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.bean.UpdateSchema;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.dialog.AppUpdateDialog;
import com.cyvolio.miner.dialog.XLOneButtonDialog;
import com.cyvolio.miner.dialog.XLTwoButtonDialog;
import com.cyvolio.miner.scanner.ScannerActivity;
import com.cyvolio.miner.util.AppInfoUtil;
import com.cyvolio.miner.util.GsonHelper;
import com.cyvolio.miner.util.LoginHelper;
import com.cyvolio.miner.util.PreferenceHelper;
import com.cyvolio.miner.util.StorageHelper;
import com.cyvolio.miner.view.UserGuideActivity;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements AsyncExecutor so the download task can drive mUpdateConfirm. Those callbacks assume
 * the update dialog already exists, which holds because a download only starts from its right
 * button.
 */
public class AppSettingsActivity extends BaseActivity implements AsyncExecutor {
	private LinearLayout mLlScan;
	private TextView mTvUserLogout;
	private LinearLayout mLlWelcome;
	private LinearLayout mLlUserGuide;
	private LinearLayout mLlFeedback;
	private LinearLayout mLlVersion;
	private TextView mTvAppVersionName;
	private LinearLayout mLlAppUpdateHint;
	private LinearLayout mLlDevelopSwitch;
	private SwitchButton mSwbUseDevelop;
	/**
	 * Each dialog is built on first use and reused on later calls; mLogoutConfim is set back to
	 * null after a confirmed logout.
	 */
	private XLOneButtonDialog mErrorDialg = null;
	private XLTwoButtonDialog mLogoutConfim = null;
	private AppUpdateDialog mUpdateConfirm = null;
	/**
	 * Set only when a download starts; the cancel listener checks it for null before cancelling.
	 */
	private DownloadAsyncTask downloadAsyncTask;
	/**
	 * Counts taps on the title; the fifth tap reveals the developer switch and resets the count to
	 * 0.
	 */
	private int useDevelop = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_app_settings);
		super.onCreate(savedInstanceState);
		bindingUI();
		bindingEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("dev123", "AppSettingsActivity destoryed");
	}

	private void bindingUI() {
		mTitleBar.tvTitle.setText(R.string.title_app_settings);
		mTitleBar.tvHeaderRight.setVisibility(View.INVISIBLE);
		TextView tv_appsettings_nickname = (TextView) findViewById(R.id.tv_appsettings_nickname);
		mLlScan = (LinearLayout) findViewById(R.id.ll_appsettings_scan);
		mTvUserLogout = (TextView) findViewById(R.id.tv_appsettings_logout);
		mLlWelcome = (LinearLayout) findViewById(R.id.ll_appsettings_welcome);
		mLlUserGuide = (LinearLayout) findViewById(R.id.ll_appsettings_userguide);
		mLlFeedback = (LinearLayout) findViewById(R.id.ll_appsettings_feedback);
		mLlVersion = (LinearLayout) findViewById(R.id.ll_appsettings_version);
		mTvAppVersionName = (TextView) findViewById(R.id.tv_app_version_name);
		mLlAppUpdateHint = (LinearLayout) findViewById(R.id.ll_app_update_hint);

		mLlDevelopSwitch = (LinearLayout) findViewById(R.id.ll_develop_switch);
		mSwbUseDevelop = (SwitchButton) findViewById(R.id.swb_use_develop);
		// The switch starts from the stored DEVELOP_USE flag and is off when nothing is stored.
		mSwbUseDevelop.setChecked(PreferenceHelper.getInstance().getBoolean(Const.DEVELOP_USE, false));

		// The switch row stays hidden unless DEVELOP_SHOW was stored earlier by the five-tap
		// gesture. INVISIBLE keeps the row's space in the layout.
		if (PreferenceHelper.getInstance().getBoolean(Const.DEVELOP_SHOW, false)) {
			mLlDevelopSwitch.setVisibility(View.VISIBLE);
		} else {
			mLlDevelopSwitch.setVisibility(View.INVISIBLE);
		}

		// The nickname comes from preferences with a null default.
		tv_appsettings_nickname.setText(PreferenceHelper.getInstance().getString(Const.NICK_NAME, null));
		mTvAppVersionName.setText(AppInfoUtil.getVersionName(this));
		mLlAppUpdateHint.setVisibility(View.INVISIBLE);
	}

	private void bindingEvent() {
		mTitleBar.tvTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps one to four only count. The fifth sets useDevelop to 5, which shows the
				// toast, resets the counter and stores DEVELOP_SHOW so the row is also visible on
				// later visits.
				++useDevelop;
				if (useDevelop >= 5) {
					showToast(R.string.app_develop_switch_show);
					useDevelop = 0;
					mLlDevelopSwitch.setVisibility(View.VISIBLE);
					PreferenceHelper.getInstance().setBoolean(Const.DEVELOP_SHOW, true);
				}
			}
		});
		mLlScan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppSettingsActivity.this, ScannerActivity.class);
				startActivity(intent);
			}
		});

		mTvUserLogout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showConfirmDialog();
			}
		});

		mLlWelcome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppSettingsActivity.this, WelcomeActivity.class);
				startActivity(intent);
			}
		});

		mLlUserGuide.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppSettingsActivity.this, UserGuideActivity.class);
				startActivity(intent);
			}
		});

		mLlFeedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppSettingsActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});

		mLlVersion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The waiting dialog shown here is dismissed by both the success and the failure
				// callbacks in checkUpdate.
				showWaitingDialog(R.string.app_update_check);
				checkUpdate();
			}
		});

		mSwbUseDevelop.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores each toggle at once under DEVELOP_USE, the same key bindingUI reads to
				// set the switch.
				PreferenceHelper.getInstance().setBoolean(Const.DEVELOP_USE, isChecked);

			}
		});
	}

	private void showConfirmDialog() {
		if (mLogoutConfim == null) {
			// The dialog is built only once, but its title, content and both listeners are set
			// again on every call.
			mLogoutConfim = new XLTwoButtonDialog(this, 1);
		}

		mLogoutConfim.setTitle(R.string.tips);
		mLogoutConfim.setContent(getString(R.string.user_logout_confirm));
		mLogoutConfim.setLeftBtnListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		mLogoutConfim.setRightBtnListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Order: dismiss, clear the device list, log out, finish all activities, then open
				// LoginActivity with FLAG_ACTIVITY_CLEAR_TOP.
				dialog.dismiss();
				DeviceManager.getInstance().removeAllDevices();
				LoginHelper.getInstance().logout(10);
				MinerApplication.getInstance().finishAllActivity();
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(AppSettingsActivity.this, LoginActivity.class);
				startActivity(intent);
				// Dropping the reference makes the next showConfirmDialog build a new dialog.
				if (mLogoutConfim != null) {
					mLogoutConfim = null;
				}
			}
		});
		// The isShowing check keeps a repeated tap from calling show on a dialog that is already
		// visible.
		if (!mLogoutConfim.isShowing()) {
			mLogoutConfim.show();
		}
	}

	/* check whether a confirm for update is needed by communicating with server */
	private void checkUpdate() {
		UpdaterRestClient.checkUpdate(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Only versionCode decides the outcome. For example, server 12 against installed
				// 11 opens the update dialog, while a server value of 11 or lower shows the
				// newest-version toast.
				UpdateSchema updateSchema = GsonHelper.getGsonInstance().fromJson(response.toString(),
						UpdateSchema.class);
				dismissWaitingDialog();
				int versionCode = AppInfoUtil.getVersionCode(AppSettingsActivity.this);
				if (updateSchema.getVersionCode() > versionCode) {
					showUpdateConfirmDialog(updateSchema);
				} else {
					showToast(R.string.app_version_newest);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				dismissWaitingDialog();
				showToast(R.string.network_failed);
				Log.e(TAG, "statusCode:" + statusCode + " errorResponse:" + errorResponse);
				Log.e(TAG, "Throwable message:" + throwable.getMessage());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A failure with a plain string body is routed to the JSON failure handler with a
				// null body, so both failure paths dismiss the waiting dialog and show the same
				// toast.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	private void showUpdateConfirmDialog(final UpdateSchema updateSchema) {
		if (mUpdateConfirm == null) {
			mUpdateConfirm = new AppUpdateDialog(this);
		}

		mUpdateConfirm.setContentTitle(updateSchema.getVersionName());
		mUpdateConfirm.setContent(updateSchema.getDescription());
		// Converts bytes to MiB with one decimal: 5,767,168 / 1,048,576 = 5.5, shown as "5.5".
		// String.format uses the default locale, so the decimal separator can differ.
		double sizeMB = (double) updateSchema.getApkSize() / (double) (1024 * 1024);
		mUpdateConfirm.setApkSizeDesc(String.format("%.1f", sizeMB));

		mUpdateConfirm.setLeftBtnListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		mUpdateConfirm.setRightBtnListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				String apkName = updateSchema.getApkName();
				// The target path joins the update directory and the apkName sent by the server.
				String apkAbsPath = StorageHelper.getInstance().getUpdateDirPath() + "/" + apkName;
				Log.d(TAG, "apkAbsPath:" + apkAbsPath);
				// prepare for sdcard and dir
				if (!StorageHelper.getInstance().prepareUpdateDir()) {
					// If the directory cannot be prepared, the update dialog closes and an error
					// dialog takes its place.
					dialog.dismiss();
					showErrorDialog(getString(R.string.sd_storage_failed), getString(R.string.one_btn_dialog_i_know));
				} else {
					File apkFile = new File(apkAbsPath);
					// Rejects an apkName that resolves outside the update directory, such as one
					// with "../"; this case closes the dialog and shows the network failure toast.
					if (!isInsideDir(StorageHelper.getInstance().getUpdateDirPath(), apkFile)) {
						dialog.dismiss();
						showToast(R.string.network_failed);
					} else if (apkFile.exists() && (apkFile.length() == updateSchema.getApkSize())) {
						installApk(apkAbsPath);
					} else {
						Uri uri = Uri.parse(updateSchema.getUrl());
						// The task receives the URL, the directory and the file name as three
						// strings. Progress and completion come back through this activity's
						// AsyncExecutor methods.
						downloadAsyncTask = new DownloadAsyncTask(AppSettingsActivity.this);
						downloadAsyncTask.execute(uri.toString(), StorageHelper.getInstance().getUpdateDirPath(),
								apkName);
					}
				}

			}
		});

		mUpdateConfirm.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.e(TAG, "dialog onCancel");
				if (downloadAsyncTask != null) {
					// A cancel, such as a back press, asks any running download to stop with
					// cancel(false). The dialog then gets its buttons back and becomes cancelable
					// by outside touch again, so it can be reused.
					downloadAsyncTask.cancel(false);
				}
				mUpdateConfirm.showLeftRightButtons();
				mUpdateConfirm.hideProgressButton();
				mUpdateConfirm.setCanceledOnTouchOutside(true);
			}
		});

		if (!mUpdateConfirm.isShowing()) {
			mUpdateConfirm.show();
		}
	}

	private void showErrorDialog(String content, String btnText) {
		if (mErrorDialg == null) {
			mErrorDialg = new XLOneButtonDialog(this, 3);
		}
		mErrorDialg.setBottomBtnStr(btnText);
		mErrorDialg.setContent(content);
		mErrorDialg.setBottomBtnListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (!mErrorDialg.isShowing()) {
			mErrorDialg.show();
		}
	}

	/**
	 * Resolves both paths to canonical form, which follows ".." and symlinks, then does a prefix
	 * check that includes a trailing separator. With base /sd/update, /sd/update/a.apk passes,
	 * while /sd/updateX/a.apk and /sd/a.apk fail. An IOException during resolution counts as
	 * outside.
	 */
	private static boolean isInsideDir(String dirPath, File file) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void dismissUpdateConfirmDialog() {
		// The null check is needed because the dialog is only created in showUpdateConfirmDialog.
		if (mUpdateConfirm != null) {
			mUpdateConfirm.dismiss();
		}
	}

	@Override
	public void onPreExecute() {
		Log.d(TAG, "DownloadAsync onPre");
		// Runs as the download starts and swaps the buttons for a progress display. Outside-touch
		// cancel is turned off because a cancel would trigger the listener that cancels the
		// download.
		mUpdateConfirm.hideLeftRightButtons();
		mUpdateConfirm.showProgressButton();
		mUpdateConfirm.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		// Only the first value is used as the percentage: the template is filled with it and "%"
		// is appended, so 42 fills the template and ends in "42%".
		int progress = values[0];
		String template = getString(R.string.app_update_download_progress);
		String formated = String.format(template, progress) + "%";
		mUpdateConfirm.updateProgressButton(formated);
	}

	@Override
	public void onPostExecute(String result) {
		Log.d(TAG, "DownloadAsync onPost");
		// result is used as the path of the downloaded file. The buttons are restored before
		// dismissal so a later show starts in its normal state.
		mUpdateConfirm.hideProgressButton();
		mUpdateConfirm.showLeftRightButtons();
		dismissUpdateConfirmDialog();
		installApk(result);
	}

	/**
	 * Returns false without acting if no file is at the path, and true once the install intent has
	 * been started.
	 */
	public boolean installApk(String apkAbsPath) {
		File apkFile = new File(apkAbsPath);
		if (!apkFile.exists()) {
			return false;
		}

		// invoke system to install the apk file
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
		startActivity(intent);
		return true;
	}
}
