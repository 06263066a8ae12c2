/*
 * Checks the server for a newer app build and, once the user confirms, downloads, verifies and
 * installs it. checkUpdate sends an async version request whose result reaches
 * handleVersionResult, which posts to handler to show the update dialog or a toast. startDownload
 * shows a progress dialog and runs downloadApk in a background task. That loop and the cancel
 * dialog share the volatile downloading flag, and downloadUrl must have been set by a version
 * result first. handler and mainHandler use the looper of the constructing thread, so the manager
 * must be built on the UI thread.
 */
package com.syvovio.activity.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.AppVersion;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpConnectionFactory;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;
import com.syvovio.task.BackgroundTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {

	/** APP 更新版本查询接口 */
	private AppManagerApi appManagerApi;
	/** 下载url */
	private String downloadUrl;
	/** 下载保存路径 */
	private String savePath;
	/** 版本versionCode */
	private int versionCode = (-1);
	/** 下载过程中 true */
	private volatile boolean downloading = false;
	/** 所在的activity */
	private Activity activity;
	/** 下载进度框 */
	private ProgressDialog progressDialog;
	/**
	 * Bound to the constructing thread's looper; downloadApk posts its failure handling here from
	 * the background thread.
	 */
	private Handler mainHandler = new Handler();
	/** 下载遇到网络问题 */
	private final int downloadRetryCode = 30001;

	/** 日志TAG */
	private final String logTag = "UpdateManager";

	/** 
	 * 构造函数
	 *
	 * @param activity 所在的activity
	 */
	public UpdateManager(Activity activity) {

		appManagerApi = (AppManagerApi) ApiServerProvider.ApiClientFactory
				.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);

		this.activity = activity;
	}

	/**
	 * 版本检测结果及下载失败的处理
	 */
	Handler handler = new Handler() {
		// has_version_update carries the user-facing version string in msg.obj.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 有更新
			case R.string.has_version_update:
				String userver = (String) msg.obj;
				showUpdateDialog(R.string.has_version_update, userver);
				break;
			// 无更新
			case R.string.no_version_update:
				showToast(activity.getResources().getString(
						R.string.no_version_update));
				break;
			case downloadRetryCode:
				showRetryDialog();
				break;

			case R.string.download_apk_failed:
				showToast(activity.getResources().getString(R.string.download_apk_failed));
				break;
			// 其他
			default:
				break;
			}
		}
	};

	/**
	 * 处理返回的版本检测结果
	 *
	 * @param versionResult  服务端返回的版本检测结果
	 */
	public void handleVersionResult(AppVersion versionResult) {
		// Compares the server's DevVer with the installed versionCode and stores the download URL
		// for startDownload. With installed 12, DevVer 13 posts has_version_update, while DevVer
		// 12 or lower posts no_version_update. A null result posts nothing. Because getVersionCode
		// yields 0 on failure, any positive DevVer then counts as newer.
		if (null != versionResult) {
			int currentVersionCode = getVersionCode();
			this.versionCode = currentVersionCode;
			downloadUrl = versionResult.getDownLoadURL();
			//如果服务端版本大于本地
			if (versionResult.getDevVer() > currentVersionCode) {
				// 发送通知来处理
				Message msg = Message.obtain();
				msg.what = R.string.has_version_update;
				msg.obj = versionResult.getUserVer();
				this.handler.sendMessage(msg);
			} else {
				this.handler.sendEmptyMessage(R.string.no_version_update);
			}
		}
	}

	/**
	 * 检查应用版本是否有更新
	 */
	public void checkUpdate() {
		//如果没有网络
		if (!isNetworkAvailable()) {
			showToast(activity.getResources().getString(R.string.err_net_connected));
			return;
		} else {
			requestLatestVersion();
		}
	}

	/**
	 * 请求最新版本信息
	 */
	private void requestLatestVersion() {

		int currentVersionCode = getVersionCode();
		this.versionCode = currentVersionCode;
		// parseResponse is the only result path. It passes non-null data with a state of 0 or more
		// to handleVersionResult and treats null data as no update. It posts nothing for a null
		// response or a negative state, and its return value is always null.
		this.appManagerApi.getAppVersionInfoAsync(1, currentVersionCode, 1,
				new ResponseHandler() {

					@Override
					public AppVersion parseResponse(ResponseBean response, ApiRequest request) {

						if (null == response)
							return null;
						Logger.logInfo(logTag, "response.getData()"
								+ response.getData() + "response.getState() = "
								+ response.getState() + "");

						try {
							AppVersion versionResult = null;
							// 解析返回数据
							if (null != response.getData()) {

								if (response.getState() >= 0) {

									versionResult = (AppVersion) response
											.getData();
									handleVersionResult(versionResult);
								}
							} else {
								handler.sendEmptyMessage(R.string.no_version_update);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Logger.logError(logTag, "e.getMessage()"
									+ e.getMessage());
						}
						return null;
					}

				});
	}

	/**
	 * 显示是否升级的对话框
	 *
	 * @param version 版本
	 */
	private void showUpdateDialog(int title, String version) {

		// Confirming rechecks the network and starts the download only if it is available. The
		// dialog closes in both cases, and cancel just closes it.
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.style.appdialog);
		dialog.setTitleRes(R.string.update_version)
				.setMessage("检测到最新版本(" + version + ")，请及时更新！")
				.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isNetworkAvailable()) {
							startDownload();
						} else {
							showToast(activity.getResources().getString(
									R.string.err_net_connected));
						}
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel_quxiao, null).show();

	}

	/**
	 * 正式开始下载最新版本
	 * 
	 */
	private void startDownload() {

		// API levels up to 10 lack the Holo themes, so they get the default progress dialog.
		if (android.os.Build.VERSION.SDK_INT <= 10) {
			progressDialog = new ProgressDialog(activity);
		} else {
			progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
		}

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(activity.getResources().getString(
				R.string.loading_update));
		progressDialog.show();

		// Back cannot dismiss the dialog; a released Back key instead asks whether to cancel the
		// download.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					Logger.logInfo(logTag, "KEYCODE_BACK");
					// 弹出取消下载的确认对话框			
					confirmCancelDownload();
				}

				return false;
			}
		});
		// downloadApk returns null on cancel or failure, and its failures already post the retry
		// dialog, so only a non-null file continues here. A file that fails the package check is
		// deleted and reported as a failed download, as is any exception thrown in this task.
		BackgroundTask.execute(new Runnable() {

			@Override
			public void run() {
				try {
					File apkFile = downloadApk(downloadUrl,progressDialog);
					Thread.sleep(3000);
					if (null != apkFile) {
						progressDialog.dismiss();
						if (matchesInstalledPackage(apkFile)) {
							installApk(apkFile);
						} else {
							apkFile.delete();
							handler.sendEmptyMessage(R.string.download_apk_failed);
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(R.string.download_apk_failed);
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 检查apk的包名和签名是否与当前应用一致
	 */
	private boolean matchesInstalledPackage(File apkFile) {
		// Requires the archive's package name to equal this app's. Its signature array must also
		// equal the installed one element by element, in the same order. Missing archive info,
		// missing signatures or a failed lookup all yield false.
		PackageManager pm = activity.getPackageManager();
		String packageName = activity.getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !packageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 安装新版本apk
	 */
	protected void installApk(File apkFile) {

		// Hands the file to the system installer as a file Uri with the APK MIME type; NEW_TASK
		// starts it in its own task.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),	
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * 从服务器下载最新版本
	 *
	 * @param urlString 下载最新版本连接
	 * @param progressDialog 下载进度 对话框
	 * @return 下载完成的文件，取消或失败时为null
	 */
	public File downloadApk(final String urlString, final ProgressDialog progressDialog) {
		// Streams the URL to updata.apk in the files directory, replacing any earlier file.
		// Returns that file, or null when the download is cancelled or fails. The progress maximum
		// is the response's content length, which is -1 when the server sends none. On failure the
		// streams are closed, and a progress-dialog dismiss plus a retry message are posted to
		// mainHandler.
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		File file = null;
		try {
			String dataPath;

			// savePath is the app's internal files directory, which other apps cannot write, so the
			// file whose signatures are checked is the one that is installed.
			dataPath = this.activity.getFilesDir().getPath();
			savePath = dataPath;
			Logger.logInfo("UpdateManager", "dataPath:" + savePath);

			URL url = null;

			// 构造URL
			url = new URL(urlString);
			downloading = true;
			// 打开连接
			HttpURLConnection httpURLConnection = HttpConnectionFactory
					.getInstance().openConnection(url);
			httpURLConnection.setConnectTimeout(5 * 1000);
			int updataLenMax = httpURLConnection.getContentLength();
			progressDialog.setMax(updataLenMax);
			// 获取输入流
			is = httpURLConnection.getInputStream();

			file = new File(savePath, "updata.apk");

			if (file.exists()) {
				file.delete();
			}

			Logger.logInfo("UpdateManager", "file1.getPath():" + file.getPath());
			// 获取输出流
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);

			bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len = 0;
			int ProgressSet = 0;
			// Progress is pushed once every 16 reads. With 40 full 1 KB reads, the bar updates
			// after reads 16 and 32 (16 KB and 32 KB), and the last 8 KB is not shown.
			int updataCheckCount = 16;

			// The read happens before the flag check, so when the cancel dialog clears
			// downloading, the chunk just read is not written.
			while (-1 != (len = bis.read(buffer)) && true == downloading) {
				fos.write(buffer, 0, len);
				ProgressSet += len;
				// 设置progressDialog的值	
				if (--updataCheckCount == 0) {
					progressDialog.setProgress(ProgressSet);
					updataCheckCount = 16;
				}
			}

			fos.close();
			bos.close();
			bis.close();
			is.close();

			// 如果下载取消了则删除下载的文件
			if (false == downloading) {
				file.delete();
				file = null;
			} else {
				//下载完毕
				downloading = false;
				// 允许系统安装程序读取该文件
				file.setReadable(true, false);
			}

		} catch (Exception e) {
			Logger.logError(logTag, "e.getMessage()=[" + e.getMessage()+"]");
			e.printStackTrace();
			downloading = false;
			// 下载失败时不返回文件
			file = null;
			//需要特殊处理
			Logger.logError(logTag, "网络异常处理");
			// If closing a stream throws, the dismiss and retry message run directly on this
			// background thread instead of being posted.
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
				mainHandler.post(new Runnable() {

					@Override
					public void run() {

						progressDialog.dismiss();
						Message msg = Message.obtain();
						msg.what = downloadRetryCode;
						handler.sendMessage(msg);
					}
				});

			} catch (Exception ex) {
				ex.printStackTrace();
				progressDialog.dismiss();
				Message msg = Message.obtain();
				msg.what = downloadRetryCode;
				handler.sendMessage(msg);
			}

		}

		return file;
	}

	/**
	 * 弹出取消下载的确认对话框
	 * 
	 */
	private void confirmCancelDownload() {

		// Confirming clears downloading, which ends the download loop and deletes the partial
		// file, and cancels the progress dialog. Declining sets the flag back to true so the
		// download continues.
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.style.appdialog);

		dialog.setTitleRes(R.string.prompt)
				.setMessage(R.string.sure_to_cancel)
				.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						downloading = false;
						progressDialog.cancel();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel_quxiao, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						downloading = true;
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 由于网络而提示失败是否重试下载的对话框
	 * 
	 */
	private void showRetryDialog() {
		// Confirming restarts the whole download with the same downloadUrl and a new progress
		// dialog.
		String content = activity.getResources().getString(R.string.network_problem_download_apk_failed);
		showToast(content);
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.style.appdialog);

		dialog.setTitleRes(R.string.prompt)
				.setMessage(R.string.load_failed)
				.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startDownload();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel_quxiao, null).show();
	}

	/**
	 * 显示Toast
	 *
	 * @param content Toast内容
	 */
	private void showToast(String content) {

		ToastUtil.show(content);
	}

	/**
	 * 获取应用版本
	 * @return 应用的versionCode，获取失败时为0
	 */
	private int getVersionCode() {
		int versionCode = 0;

		try {
			versionCode = activity.getApplicationContext().getPackageManager()
					.getPackageInfo(activity.getApplicationContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * 判断是否有网络
	 *
	 * @return 联网：true
	 */
	private boolean isNetworkAvailable() {

		// 得到连接管理器对象
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active; the resulting exception is
		// caught and reported as no network.
		try {
			if (connectivityManager.getActiveNetworkInfo().isAvailable()) {
				Logger.logInfo("UpdateManager", "当前的网络连接可用");
				return true;
			} else {
				Logger.logInfo("UpdateManager", "当前的网络连接不可用");
				return false;
			}
		} catch (Exception e) {
			return false;
		}

	}

}
