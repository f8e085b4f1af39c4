/*
 * Lets the user choose between the first two storage roots from CommonUtils.getStoragePath, shown
 * as phone storage and SD card, each with its free and total space in GB. The choice is saved in
 * the "cache_path" preferences as a cache directory path, and the saved path's prefix decides
 * which option shows the selected image. After a click, DownloadUtils.sdCardfileDir is refreshed,
 * RESULT_OK is set and the activity closes.
 */
package com.torsazo.talktvgame.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.offlinelibrary.core.DownloadUtils;
import com.torsazo.offlinelibrary.util.CommonUtils;
import com.torsazo.talktvgame.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SettingOfCacheActivity extends Activity implements View.OnClickListener{
	TextView path1, path2, size1, size2;
	ImageView img1, img2;
	RelativeLayout layout1, layout2;
	String cachePath, storageName;
	SharedPreferences sp;
	ArrayList<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_cache_position);
		initViews();
		sp = getSharedPreferences("cache_path", MODE_PRIVATE);
		paths = CommonUtils.getStoragePath(this);
		// The code needs getStoragePath to return at least two entries; index 0 is labelled phone
		// storage and index 1 the SD card.
		size1.setText(getSize(paths.get(0)));
		size2.setText(getSize(paths.get(1)));
		path1.setText(getResources().getString(R.string.phone_storage));
		path2.setText(getResources().getString(R.string.sdcard));
		setSelectImage();
	}

	private void initViews(){
		path1 = (TextView) findViewById(R.id.item_cache_position1);
		path2 = (TextView) findViewById(R.id.item_cache_position2);
		size1 = (TextView) findViewById(R.id.item_cache_size1);
		size2 = (TextView) findViewById(R.id.item_cache_size2);
		img1 = (ImageView) findViewById(R.id.item_cache_img1);
		img2 = (ImageView) findViewById(R.id.item_cache_img2);
		layout1 = (RelativeLayout) findViewById(R.id.item_cache_layout1);
		layout2 = (RelativeLayout) findViewById(R.id.item_cache_layout2);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
	}

	private void setSelectImage(){
		String saveDuanPath = sp.getString("path", "");
		// The trailing "/" prevents a root such as "R" from also matching "R2/...". Any other
		// value, including the empty default, marks the second option as selected.
		if(saveDuanPath.startsWith(paths.get(0) + "/")){
			img1.setImageResource(R.drawable.cache_path_select);
			img2.setImageResource(R.drawable.cache_path_unselect);
		}else{
			img1.setImageResource(R.drawable.cache_path_unselect);
			img2.setImageResource(R.drawable.cache_path_select);
		}
	}

	public String getSize(String storagePath){
		String describe = "";
		String sdcard = Environment.getExternalStorageState();
		// When external storage is not mounted, both rows get an empty description, even the
		// phone-storage path.
		if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
			StatFs statFs = new StatFs(storagePath);
			long nTotalBlocks = statFs.getBlockCount();
			long nAvailablelocks = statFs.getAvailableBlocks();
			long nBlocSize = statFs.getBlockSize();
			// Bytes are blocks times block size. For example, 1,000,000 blocks of 4096 bytes give
			// 4,096,000,000 bytes, which is shown as "3.81" GB after dividing by 1024³.
			long nSDTotalSize = nTotalBlocks * nBlocSize;
			long nSDFreeSize = nAvailablelocks * nBlocSize;
			DecimalFormat df = new DecimalFormat("#0.00");
			String total =  df.format(nSDTotalSize/1024.0/1024/1024);
			String free=df.format(nSDFreeSize/1024.0/1024/1024);
			String cache = String.format(getString(R.string.cache_space), free, total);
			// Breaks the formatted text so that the total appears on a second line.
			String cacheInfo = cache.replace("总量", "\n总量");
			describe = cacheInfo;
		}
		return describe;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.item_cache_layout1:
			// Built as storage root + "/" + the cache_dir string + "/cache", so it starts with the
			// root-plus-slash prefix that setSelectImage checks.
			cachePath = paths.get(0) + "/" + getResources().getString(R.string.cache_dir) +"/cache";
			storageName = getResources().getString(R.string.phone_storage);
			break;
		case R.id.item_cache_layout2:
			cachePath = paths.get(1) + "/" + getResources().getString(R.string.cache_dir) +"/cache";
			storageName = "SD卡";
			break;
		}
		// The path and its display name are written in two separate commits.
		sp.edit().putString("path", cachePath).commit();
		sp.edit().putString("pathName", storageName).commit();
		// Runs after both commits. ProgramCacheActivity builds each record's fileLocation from
		// sdCardfileDir, so records queued later use the new location.
		DownloadUtils.sdCardfileDir = CommonUtils.getCachePath(this);
		setSelectImage();
		setResult(RESULT_OK);
		finish();
	}

	
}
