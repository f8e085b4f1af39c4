/*
 * Lets the user fill in or edit a player enrollment profile (name, hero, record, intro, sex, up to
 * three positions, stage and avatar) and submit it through JoinMatchTask. When a "player" extra is
 * present, its fields prefill the form. submitInfo checks the inputs, copies them into the shared
 * PlayerInfo and starts the task. The task's completion arrives in onNetEnd, which saves the
 * returned id to preferences and opens PersonInfoActivity. The avatar comes from the gallery or
 * the camera and goes through the system crop screen; the cropped bitmap is Base64-encoded into
 * UserModify.current(), which onDestroy clears. Sex lives in isMan/sex, and each position lives in
 * its ImageView's tag, counted by selectedCount.
 */
package com.torsazo.talktvgame.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.JoinMatchTask;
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

public class PersonEditActivity extends BaseActivity implements OnClickListener,NetConnectionListener{

	private EditText editName;
	private EditText editHero;
	private EditText editRecord;
	private EditText editIntro;
	private TextView userText;
	private ImageView manImg;
	private ImageView womanImg;
	private ImageView positionImg1;
	private ImageView positionImg2;
	private ImageView positionImg3;
	private ImageView positionImg4;
	private ImageView positionImg5;
	private Spinner spinner;
	private TextView textSubmit;
	private ImageView headerIcon;
	private PicUtils pu;
	/**
	 * Filled in onActivityResult from the gallery URI, first through InfomationHelper and then
	 * through pu if that gives an empty path.
	 */
	private String theLarge = null;// 选择的图片路径
	private boolean isMan = true;
	Animation anim;
	PlayerInfo info = new PlayerInfo();
	Integer playerId = -1;
	int sex = 1;
	/**
	 * Filled in by JoinMatchTask; onNetEnd reads its code, and a positive value there is taken as
	 * the saved player id.
	 */
	ResultCode resultCode = new ResultCode();
	ImageLoaderHelper helper = new ImageLoaderHelper();

	JoinMatchTask joinMatchTask;

	/**
	 * Indexed 0 to 4 in the same order as positionImg1 to positionImg5, so setPositionImage swaps
	 * between the pair at the same index in this array and selectedImgs.
	 */
	int[] posImgs = { R.drawable.game_position1, R.drawable.game_position2,
			R.drawable.game_position3, R.drawable.game_position4,
			R.drawable.game_position5 };

	int[] selectedImgs = { R.drawable.game_position1_selected,
			R.drawable.game_position2_selected,
			R.drawable.game_position3_selected,
			R.drawable.game_position4_selected,
			R.drawable.game_position5_selected };

	/**
	 * Number of position images whose tag is non-null; setPositionImage keeps it at 3 or below.
	 */
	int selectedCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_edit);
		setTitle("编辑信息");
		initViews();
		pu = new PicUtils(this, this);
		anim = AnimationUtils.loadAnimation(this, R.anim.leftright);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item,
				EnrollMainActivity.stageValues);
		spinner.setAdapter(adapter);
		// The listener records both the label and its index; index 0 counts as "no stage chosen"
		// in submitInfo.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				eLevel = EnrollMainActivity.stageValues.get(position);
				stagePosition = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Without the extra, info stays a fresh PlayerInfo and the form starts empty.
		if (getIntent().getSerializableExtra("player") != null) {
			info = (PlayerInfo) getIntent().getSerializableExtra("player");
			initData();
		}

		textSubmit.setOnClickListener(this);
	}

	private void initData() {
		editName.setText(info.name);
		editHero.setText(info.hero);
		editRecord.setText(info.record);
		editIntro.setText(info.intro);
		helper.loadImage(headerIcon, info.icon,
				R.drawable.enroll_person_default);
		spinner.setSelection(getStagePosition(info.level), true);
		// Sex and positions are shown as saved, or a save would reset them.
		isMan = info.sex != 2;
		setSexImg();
		ImageView[] positionImgs = { positionImg1, positionImg2, positionImg3,
				positionImg4, positionImg5 };
		// Each "N号位" substring in the saved string selects image N-1 through setPositionImage,
		// which also sets its tag and raises selectedCount. For example, "1号位,4号位" selects images
		// 0 and 3.
		for (int i = 0; i < positionImgs.length; i++) {
			if (info.position != null && info.position.contains((i + 1) + "号位")) {
				setPositionImage(positionImgs[i], i);
			}
		}
	}

	/**
	 * Returns the index of the first stage whose trimmed label equals level, or 0 when there is no
	 * match or no list. submitInfo uses the same index into stageIds, so the two lists must stay
	 * parallel.
	 */
	private int getStagePosition(String level) {
		if (EnrollMainActivity.stageValues != null) {
			for (int i = 0; i < EnrollMainActivity.stageValues.size(); i++) {
				if (level.equals(EnrollMainActivity.stageValues.get(i).trim()))
					return i;
			}
		}
		return 0;
	}

	private void initViews() {
		editName = (EditText) findViewById(R.id.person_edit_name);
		editHero = (EditText) findViewById(R.id.person_edit_hero);
		editRecord = (EditText) findViewById(R.id.person_edit_record);
		editIntro = (EditText) findViewById(R.id.person_edit_intro);
		userText = (TextView) findViewById(R.id.person_edit_username);
		userText.setText(UserInfo.getCurretnUser().name);
		spinner = (Spinner) findViewById(R.id.person_edit_spinner);
		textSubmit = (TextView) findViewById(R.id.person_edit_submit);
		manImg = (ImageView) findViewById(R.id.pe_man);
		womanImg = (ImageView) findViewById(R.id.pe_woman);
		headerIcon = (ImageView) findViewById(R.id.person_edit_header);
		// Shows the default drawable with an empty address before any player data is known;
		// initData reloads the header with the saved icon.
		helper.loadImage(headerIcon, "", R.drawable.enroll_person_default);
		headerIcon.setOnClickListener(this);
		manImg.setOnClickListener(this);
		womanImg.setOnClickListener(this);
		positionImg1 = (ImageView) findViewById(R.id.pe_position1);
		positionImg2 = (ImageView) findViewById(R.id.pe_position2);
		positionImg3 = (ImageView) findViewById(R.id.pe_position3);
		positionImg4 = (ImageView) findViewById(R.id.pe_position4);
		positionImg5 = (ImageView) findViewById(R.id.pe_position5);
		positionImg1.setOnClickListener(this);
		positionImg2.setOnClickListener(this);
		positionImg3.setOnClickListener(this);
		positionImg4.setOnClickListener(this);
		positionImg5.setOnClickListener(this);
	}

	private String eName;
	private String eHero;
	private String eRecord;
	private String eLevel;
	int stagePosition;

	/**
	 * The checks run in order (empty name, name longer than 6 characters, no stage), and the first
	 * failure stops the submit with a toast.
	 */
	private void submitInfo() {
		eName = editName.getText().toString().trim();
		eHero = editHero.getText().toString().trim();
		eRecord = editRecord.getText().toString().trim();
		if (TextUtils.isEmpty(eName)) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			editName.startAnimation(anim);
			return;
		} else if (eName.length() > 6) {
			Toast.makeText(this, "昵称做多6个字", Toast.LENGTH_SHORT).show();
			return;
		} else if (stagePosition == 0) {
			Toast.makeText(this, "请选择赛段", Toast.LENGTH_SHORT).show();
			spinner.startAnimation(anim);
			return;
		} else {
			info.name = eName;
			info.sex = sex;
			info.hero = eHero;
			info.record = eRecord;
			info.level = eLevel;
			// The stage id is found by looking up eLevel's index again in stageValues and reading
			// stageIds at that index.
			info.stageId = EnrollMainActivity.stageIds
					.get(getStagePosition(eLevel));
			info.intro = editIntro.getText().toString().trim();
			info.position = getPosition();
			// The id comes from the intent's "playerId" extra if present, otherwise from the saved
			// preference, otherwise 0.
			info.id = getIntent().getIntExtra(
					"playerId",
					getSharedPreferences(Constants.PLAYER, MODE_PRIVATE)
							.getInt("playerId", 0));
			// Blocks a second submit while a task is running; onNetEnd resets the field to null so
			// the button works again after a result.
			if (joinMatchTask == null) {
				joinMatchTask = new JoinMatchTask(this, "joinMatch");
				joinMatchTask.execute1(this, info, resultCode);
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
		case R.id.pe_man:
			isMan = true;
			setSexImg();
			break;
		case R.id.pe_woman:
			isMan = false;
			setSexImg();
			break;
		case R.id.pe_position1:
			setPositionImage(v, 0);
			break;
		case R.id.pe_position2:
			setPositionImage(v, 1);
			break;
		case R.id.pe_position3:
			setPositionImage(v, 2);
			break;
		case R.id.pe_position4:
			setPositionImage(v, 3);
			break;
		case R.id.pe_position5:
			setPositionImage(v, 4);
			break;
		case R.id.person_edit_submit:
			submitInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * A null tag means unselected. Tapping an unselected image selects it unless three are already
	 * chosen; in that case only a toast is shown and nothing changes. Tapping a selected image
	 * clears it.
	 */
	public void setPositionImage(View view, int position) {
		if (view.getTag() == null) {
			if (selectedCount < 3) {
				selectedCount++;
				view.setTag("yes");
				((ImageView) view).setImageResource(selectedImgs[position]);
			} else {
				Toast.makeText(this, "最多选取3个位置", Toast.LENGTH_SHORT).show();
			}
		} else {
			selectedCount--;
			view.setTag(null);
			((ImageView) view).setImageResource(posImgs[position]);
		}

	}

	/**
	 * Builds the comma-separated label list from the tags in image order.
	 */
	public String getPosition() {
		StringBuilder sb = new StringBuilder();
		sb.append(positionImg1.getTag() == null ? "" : "1号位,");
		sb.append(positionImg2.getTag() == null ? "" : "2号位,");
		sb.append(positionImg3.getTag() == null ? "" : "3号位,");
		sb.append(positionImg4.getTag() == null ? "" : "4号位,");
		sb.append(positionImg5.getTag() == null ? "" : "5号位,");
		// Drops the trailing comma. For example, with images 2 and 5 tagged, "2号位,5号位," becomes
		// "2号位,5号位"; with none tagged the result is "".
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	/**
	 * Maps isMan to sex code 1 (man) or 2 (woman). initData treats any saved sex other than 2 as
	 * man.
	 */
	public void setSexImg() {
		if (isMan) {
			manImg.setImageResource(R.drawable.uc_sex_male);
			womanImg.setImageResource(R.drawable.uc_female_deselected);
			sex = 1;
		} else {
			manImg.setImageResource(R.drawable.uc_male_deselected);
			womanImg.setImageResource(R.drawable.uc_sex_female);
			sex = 2;
		}
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {

	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {

	}

	@Override
	public void onNetEnd(int code, String msg, String method,
			boolean isLoadMore) {
		// The decision uses the resultCode field filled by the task, not the code parameter; msg
		// is shown when the value is 0 or less.
		if (resultCode.code > 0) {
			Log.e("msg", "info.id--" + resultCode.code);
			// commit() writes synchronously, so the stored id is in place before
			// PersonInfoActivity starts.
			getSharedPreferences(Constants.PLAYER, Context.MODE_PRIVATE).edit()
					.putInt("playerId", resultCode.code).commit();
			Intent intent = new Intent(this, PersonInfoActivity.class);
			intent.putExtra("playerId", resultCode.code);
			intent.putExtra("type", 1);
			startActivity(intent);
			// The result is set before finish so the calling activity receives RESULT_OK.
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(PersonEditActivity.this, msg, Toast.LENGTH_SHORT)
					.show();
		}
		// Reset on success and on failure alike, so submitInfo can start a new task.
		joinMatchTask = null;
	}

	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * PHOTORESOULT tags the crop result, and the two constants below tag the gallery and camera
	 * results; onActivityResult switches on these three values.
	 */
	public static final int PHOTORESOULT = 4;
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0x1;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 0x2;

	/**
	 * 选择头像
	 */
	public void ChooseImage(CharSequence[] items) {
		AlertDialog imageDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.choose_picture)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {// "相册"选项
							Intent i = new Intent("android.intent.action.GET_CONTENT");
							i.setType(IMAGE_UNSPECIFIED);
							startActivityForResult(i,REQUEST_CODE_GETIMAGE_BYSDCARD );
						} else if (item == 1) {// "相机"选项
							Intent intent1 = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The capture is written to the file given in EXTRA_OUTPUT, so its
							// path is kept in UserInfo.getCurretnUser().picPath for the camera
							// branch of onActivityResult to read back.
							String camerName = InfomationHelper.getFileName();
							String mOutPutFileName = "TalkTV" + camerName+ ".tmp";
							File dir1 = new File(JSONMessageType.USER_PIC_SDCARD_FOLDER);
							if (!dir1.exists()) {// 路径不存在，则创建
								// mkdir creates only the last folder level, so the parent path
								// must already exist.
								dir1.mkdir();
							}
							File outPutFile = new File(
									JSONMessageType.USER_PIC_SDCARD_FOLDER,
									mOutPutFileName);

							UserInfo.getCurretnUser().picPath = outPutFile
									.getAbsolutePath();

							Uri originalUri = Uri.fromFile(outPutFile);
							intent1.putExtra(MediaStore.EXTRA_OUTPUT,
									originalUri);
							startActivityForResult(intent1,
									REQUEST_CODE_GETIMAGE_BYCAMERA);
						}
					}
				}).create();
		imageDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GETIMAGE_BYSDCARD:
				if (data != null) {
					Uri thisUri = data.getData();
					// A non-empty path from InfomationHelper is used as is; an empty one makes the
					// code fall back to pu.getAbsoluteImagePath.
					String thePath = InfomationHelper.getAbsolutePathFromNoStandardUri(thisUri);
					if (TextUtils.isEmpty(thePath)) {
						theLarge = pu.getAbsoluteImagePath(thisUri);
					} else {
						theLarge = thePath;
					}
					String theType = FileInfoUtils.getFileFormat(theLarge);
					String fileFormat = MediaInfoUtils.getContentType(theType);
					// Only files whose extension MediaInfoUtils maps to "photo" go on to cropping;
					// any other type gets a toast.
					if ("photo".equals(fileFormat)) {
						Uri uri = Uri.fromFile(new File(theLarge));
						startPhotoZoom(uri);
					} else {
						Toast.makeText(this, R.string.choose_picture1,Toast.LENGTH_SHORT).show();
						break;
					}
				}
				break;
			case REQUEST_CODE_GETIMAGE_BYCAMERA:
				Uri uri = Uri.fromFile(new File(UserInfo.getCurretnUser().picPath));
				startPhotoZoom(uri);
				break;
			case PHOTORESOULT:
				// Crop result: the cropped bitmap comes back in the extras under "data" because
				// startPhotoZoom sets return-data.
				Bundle extras = data.getExtras();
				if (extras != null) {
					/** 把剪裁后的图片设置到ImageView中 */
					result = extras.getParcelable("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					result.compress(CompressFormat.JPEG, 100, baos);
					// Base64-encodes the bytes from BitmapUtils.bitmapToBytes and keeps them in
					// UserModify.current().pic_Base64; the header then shows the same bitmap.
					String encoded = new String(Base64.encode(BitmapUtils.bitmapToBytes(result), 0,BitmapUtils.bitmapToBytes(result).length));
					UserModify.current().pic_Base64 = encoded;
					headerIcon.setImageDrawable(new BitmapDrawable(result));
				}
				break;
			default:
				break;
			}
		}
	}

	private Bitmap result;

	/**
	 * 系统裁剪方法
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a 1:1 crop scaled to 150×150 and returned inline; the
		// result comes back under PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the encoded avatar so the shared UserModify does not keep this screen's picture
		// after it closes.
		if (!TextUtils.isEmpty(UserModify.current().pic_Base64)) {
			UserModify.current().pic_Base64 = "";
		}
		if (joinMatchTask != null) {
			// Cancels a join request still in flight when the screen is destroyed.
			joinMatchTask.cancel(true);
		}
	}

}
