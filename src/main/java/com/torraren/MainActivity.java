/*
 * Unpacks a bundled game archive to external storage on first run, then launches the game's
 * activity in another package. onCreate shows a blocking progress dialog and starts a worker
 * thread. The worker checks for the OBB folder and extracts the zip asset only if it is absent.
 * Whether or not extraction succeeds, the worker posts TASK_LOOP_COMPLETE to a main-thread
 * Handler, which dismisses the dialog, launches the game and finishes this activity.
 */
package com.torraren;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.abc.abc.WindowView;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {

	public static final int TASK_LOOP_COMPLETE = 0;
	// The game's OBB folder under the storage root: its existence marks the archive as unpacked.
	private static final String OBB_FOLDER = "Android/obb/com.hg.cloudsandsheep2freemod/";
	ProgressDialog pd;
	public static WindowView windowView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setView();
		super.onCreate(savedInstanceState);
		// The final false makes the dialog non-cancelable, so the user cannot dismiss it before
		// the launch.
		pd = ProgressDialog.show(MainActivity.this, "初始化", "首次运行游戏需要初始化，请耐心等待", true,false);
		new Thread(){ 
			public void run() {
				try {
					// SD卡中创建相应文件
					if (!fileIsExists()) {
						unZip();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// Posting from finally means the dialog is dismissed and the launch is
					// attempted even when unZip throws.
					messageListener.sendEmptyMessage(TASK_LOOP_COMPLETE);
				}
			}
		}.start();
	}
	public void setView() {
		// >>>个推
		PushManager.getInstance().initialize(this.getApplicationContext());
		windowView = new WindowView(this);
		// <<<个推
	}
	
	/**
	 * Returns false both when the folder is missing and when getSDPath throws because storage is
	 * unmounted; in that second case unZip then throws too, and run catches it.
	 */
	public boolean fileIsExists() {
		try {
			File obb = new File(getSDPath()+"/" + OBB_FOLDER);
			return obb.exists();
		} catch (Exception e) {
			return false;
		}

	}
	
	/**
	 * Created without a Looper argument, so it binds to the thread constructing the activity, the
	 * main thread, where dismissing the dialog is allowed.
	 */
	private Handler messageListener = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TASK_LOOP_COMPLETE:
				pd.dismiss();
				startActivity(new String[] { "com.hg.cloudsandsheep2freemod",
						"com.hg.android.cocos2dx.Application" });
				break;
			}
		}
	};
	public static String getSDPath() throws IOException { 
	    File sdDir = null; 
	    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
	    if(sdCardExist)   
	    {                               
	      sdDir = Environment.getExternalStorageDirectory();//获取根目录
	    }   
	    else
	    {
	      throw new IOException("SD card is not mounted");
	    }
	    return sdDir.toString(); 
	 
	 } 
	/**
	 * If the target package is not installed, the exception is only printed and this activity
	 * stays open with the dialog gone.
	 */
	private void startActivity(String[] packageAndClass) {
		Intent intent = new Intent();
		try {
			intent.setComponent(new ComponentName(packageAndClass[0], packageAndClass[1]));
			intent.setAction(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_LAUNCHER);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void unZip() throws IOException{
		String directory;
		// Entry names resolve against the storage root, so the archive must hold the
		// Android/obb/... path for fileIsExists to see it on the next run.
		directory = getSDPath()+'/';
		File dirFile = new File(directory);
		//如果目标目录不存在，则创建
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		ZipInputStream in = new ZipInputStream(getAssets().open("sjb.zip"));
		try {
			ZipEntry zipEntry = in.getNextEntry();
			byte[] buffer = new byte[1024 * 1024];
			int count = 0;
			while (zipEntry != null) {
				//如果是一个目录
				if (zipEntry.isDirectory()) {
					//文件夹
					File file = new File(directory + File.separator + zipEntry.getName());
					// mkdir creates one level only, so parent directories must come from earlier
					// entries.
					file.mkdir();
				} else {
					//文件
					File file = new File(directory + File.separator + zipEntry.getName());
					file.createNewFile();
					//将内容拷贝到目的文件
					FileOutputStream out = new FileOutputStream(file);
					try {
						// read stops at the end of the current entry, returning -1, so each file
						// gets only its own bytes.
						while ((count = in.read(buffer)) > 0) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
				}
				zipEntry = in.getNextEntry();
			}
		} catch (IOException e) {
			// 解压失败时删除不完整的游戏目录，下次运行时重新解压
			deleteDir(new File(directory + OBB_FOLDER));
			throw e;
		} finally {
			in.close();
		}
	}
	/**
	 * Children are deleted before their parent because File.delete cannot remove a non-empty
	 * directory.
	 */
	private static void deleteDir(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteDir(child);
			}
		}
		file.delete();
	}
}
