/*
 * Screen for creating or editing a team: it fills the form from a TeamInfo passed in the intent,
 * checks the name and stage on submit, and hands the TeamInfo to CreateTeamTask, whose completion
 * arrives in onNetEnd. The header image goes through a chain of activity results: a gallery pick
 * or camera capture, then a crop request, whose returned bitmap is Base64-encoded into
 * UserModify.current().pic_Base64 and shown in the header view. createTeamTask also acts as a
 * guard against a second submission while a request is pending; onNetEnd clears it, and onDestroy
 * cancels it and clears the shared Base64 string.
 */
package com.torsazo.talktvgame.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.CreateTeamTask;
import com.torsazo.talktvgame.temp.InfomationHelper;
import com.torsazo.talktvgame.temp.JSONMessageType;
import com.torsazo.talktvgame.temp.MediaInfoUtils;
import com.torsazo.talktvgame.temp.UserModify;
import com.torsazo.talktvgame.utils.Base64;
import com.torsazo.talktvgame.utils.BitmapUtils;
import com.torsazo.talktvgame.utils.FileInfoUtils;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;
import com.torsazo.talktvgame.utils.PicUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class TeamEditActivity extends BaseActivity implements View.OnClickListener,
		NetConnectionListener {

	public static final String IMAGE_UNSPECIFIED = "image/*";

	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 1;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 2;
	public static final int PHOTORESOULT = 4;

	/**
	 * Filesystem path of the gallery image, resolved in onActivityResult before it is sent to
	 * cropping.
	 */
	private String theLarge = null;
	private PicUtils pu;
	/**
	 * Cropped bitmap returned by the crop activity.
	 */
	private Bitmap result;

	EditText eName, eIntro;
	TextView uName, submitText;
	Spinner spinner;
	ImageView headerIcon;
	/**
	 * Comes from the intent extra, else from stored preferences, else 0.
	 */
	int playerId;
	String eLevel;
	/**
	 * Spinner position, also used as the index into stageIds; position 0 is treated by
	 * generateInfo as "no stage chosen".
	 */
	int levelId;
	/**
	 * Stays 0 unless a team was passed in; copied into info.id before every submit.
	 */
	int teamId;
	SharedPreferences sp;
	ImageLoaderHelper helper;

	CreateTeamTask createTeamTask;

	TeamInfo info = new TeamInfo();
	/**
	 * Filled by the task; onNetEnd reads a positive code as the new team id.
	 */
	ResultCode resultCode = new ResultCode();
	Animation anim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_edit);
		setTitle("编辑信息");
		helper = new ImageLoaderHelper();
		sp = getSharedPreferences(Constants.PLAYER, MODE_PRIVATE);
		playerId = getIntent().getIntExtra("playerId",
				sp.getInt("playerId", 0));

		initViews();

		pu = new PicUtils(this, this);
		anim = AnimationUtils.loadAnimation(this, R.anim.leftright);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item,
				EnrollMainActivity.stageValues);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				eLevel = EnrollMainActivity.stageValues.get(position);
				levelId = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// Without a "team" extra, info stays an empty TeamInfo and teamId stays 0.
		if (getIntent().getSerializableExtra("team") != null) {
			info = (TeamInfo) getIntent().getSerializableExtra("team");
			initData();
		}
	}

	private void initData() {
		teamId = info.id;

		eName.setText(info.name);
		eIntro.setText(info.intro);
		uName.setVisibility(View.GONE);
		// A stage that matches no entry falls back to position 0, so the user must pick a stage
		// again before submitting.
		spinner.setSelection(getStageId(info.stage), true);
		helper.loadImage(headerIcon, info.pic,R.drawable.enroll_team_default);
	}

	/**
	 * Linear search comparing stage with each trimmed entry; only the entries are trimmed, so "B"
	 * matches "B " at index 2 of ["x", "A", "B "], but " B" matches nothing. A missing list or no
	 * match returns 0. stage must not be null, since equals is called on it.
	 */
	private int getStageId(String stage) {
		if (EnrollMainActivity.stageValues != null) {
			for (int i = 0; i < EnrollMainActivity.stageValues.size(); i++) {
				if (stage.equals(EnrollMainActivity.stageValues.get(i).trim())) {
					return i;
				}
			}
		}
		return 0;

	}

	private void initViews() {
		eName = (EditText) findViewById(R.id.person_edit_name);
		uName = (TextView) findViewById(R.id.team_edit_uname);
		uName.setVisibility(View.GONE);
		eIntro = (EditText) findViewById(R.id.person_edit_intro);
		submitText = (TextView) findViewById(R.id.person_edit_submit);
		spinner = (Spinner) findViewById(R.id.person_edit_spinner);
		headerIcon = (ImageView) findViewById(R.id.person_edit_header);
		// Shows the default team image until a picture is loaded or cropped.
		helper.loadImage(headerIcon, "",R.drawable.enroll_team_default);

		headerIcon.setOnClickListener(this);
		submitText.setOnClickListener(this);
	}

	/**
	 * 检查参数，并生成info
	 */
	public void generateInfo() {
		// Checks run in order: empty name, then a trimmed length over 6 characters, then stage
		// position 0; only the first failure is reported.
		String name = eName.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入战队名称", Toast.LENGTH_SHORT).show();
			eName.startAnimation(anim);
		} else if (name.length() > 6) {
			Toast.makeText(this, "战队名称最多6个字", Toast.LENGTH_SHORT).show();
		} else if (levelId == 0) {
			Toast.makeText(this, "请选择赛段", Toast.LENGTH_SHORT).show();
			spinner.startAnimation(anim);
		} else {
			info.name = name;
			// stageIds and stageValues are read with the same position, so both lists must stay
			// aligned.
			info.stageId = EnrollMainActivity.stageIds.get(levelId);
			info.matchId = Constants.MATCHID;

			info.intro = eIntro.getText().toString().trim();
			info.pic = null;
			info.id = teamId;

			// While a request is pending, further taps on submit do nothing.
			if (createTeamTask == null) {
				createTeamTask = new CreateTeamTask(this, "createTeam");
				createTeamTask.execute1(this, info, playerId, resultCode);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.person_edit_header:
			CharSequence[] items = { getString(R.string.album),
					getString(R.string.photography) };
			ChooseImage(items);
			break;
		case R.id.person_edit_submit:

			generateInfo();
			break;
		default:
			break;
		}

	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {

	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		// Only the "createTeam" callback is handled; code and msg are ignored and the outcome is
		// taken from resultCode.
		if (method.equals("createTeam")) {
			if (resultCode.code > 0) {
				// A positive code is stored as the team id, and the player is marked as leader of
				// a team.
				sp.edit().putInt("teamId", resultCode.code).commit();
				sp.edit().putBoolean("isTeamLeader", true)
						.putBoolean("hasTeam", true).commit();
				Intent intent = new Intent(TeamEditActivity.this,
						TeamInfoActivity.class);
				intent.putExtra("teamId", resultCode.code);
				startActivity(intent);
				// Reports success to the caller before this screen closes and the team screen
				// opens.
				setResult(RESULT_OK);
				finish();
			}
			// Cleared on success and failure alike, so a failed request can be submitted again.
			createTeamTask = null;
		}
	}

	public void ChooseImage(CharSequence[] items) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.choose_picture)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							// 调用图库
							Intent innerIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							innerIntent.setType("image/*");
							startActivityForResult(innerIntent,
									REQUEST_CODE_GETIMAGE_BYSDCARD);
						} else if (item == 1) {
							// 调用照相机拍照
							Intent camara = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							String camerName = InfomationHelper.getFileName();
							String fileName = "TalkTV"
									+ camerName + ".tmp";

							File fileDir = new File(
									JSONMessageType.USER_PIC_SDCARD_FOLDER);
							// mkdir creates only the last directory level, so the parent
							// directories must already exist.
							if (!fileDir.exists())
								fileDir.mkdir();

							File camerFile = new File(
									JSONMessageType.USER_PIC_SDCARD_FOLDER, fileName);
							// The target path is kept on the current user so the camera branch of
							// onActivityResult can find the captured file.
							UserInfo.getCurretnUser().picPath = camerFile
									.getAbsolutePath();
							Uri originalUri = Uri.fromFile(camerFile);

							camara.putExtra(MediaStore.EXTRA_OUTPUT,
									originalUri);
							startActivityForResult(camara,
									REQUEST_CODE_GETIMAGE_BYCAMERA);
						}
					}
				}).create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnIntent) {
		// A cancelled or failed result at any step is ignored, which leaves the previous header
		// image in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GETIMAGE_BYSDCARD:
				if (imageReturnIntent != null) {
					Uri thisUri = imageReturnIntent.getData();
					// The non-standard Uri resolution is tried first; an empty path falls back to
					// PicUtils.
					String thePath = InfomationHelper
							.getAbsolutePathFromNoStandardUri(thisUri);
					// 如果是标准Uri
					if (TextUtils.isEmpty(thePath)) {
						theLarge = pu.getAbsoluteImagePath(thisUri);
					} else {
						theLarge = thePath;
					}
					String fileFormat = FileInfoUtils.getFileFormat(theLarge);
					String type = MediaInfoUtils.getContentType(fileFormat);

					// Only files whose extension maps to the "photo" content type go on to
					// cropping.
					if (!"photo".equals(type)) {
						Toast.makeText(TeamEditActivity.this, R.string.choose_picture1,
								Toast.LENGTH_SHORT).show();
					} else {

						Uri fileUri = Uri
								.fromFile(new File(theLarge));
						startPhotoZoom(fileUri);
					}

				}

				break;
			case REQUEST_CODE_GETIMAGE_BYCAMERA:
				// Reads the path stored when the camera was launched.
				Uri uri = Uri.fromFile(new File(UserInfo
						.getCurretnUser().picPath));
				startPhotoZoom(uri);

				break;
			case PHOTORESOULT:// 处理结果
				// Reached only after startPhotoZoom; the bitmap arrives in the "data" extra
				// because return-data is set.
				Bundle extras = imageReturnIntent.getExtras();
				if (extras != null) {
					result = extras.getParcelable("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					result.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					// The Base64 text is built from BitmapUtils.bitmapToBytes of the cropped
					// bitmap and kept in the shared UserModify object.
					String picBase64 = new String(Base64.encode(BitmapUtils.bitmapToBytes(result), 0,
							BitmapUtils.bitmapToBytes(result).length));
					UserModify.current().pic_Base64 = picBase64;

					headerIcon.setImageDrawable(new BitmapDrawable(result));
				}
				break;
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 1:1 crop scaled to 150x150, returned inline rather
		// than as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared Base64 picture so a later screen does not pick up this one's image.
		if (!TextUtils.isEmpty(UserModify.current().pic_Base64))
			UserModify.current().pic_Base64 = "";

		if (createTeamTask != null) {
			// Stops a pending create request so it does not call back into a destroyed activity.
			createTeamTask.cancel(true);
		}
	}
}
