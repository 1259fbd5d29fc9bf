/*
 * Shows and edits the buyer's profile: nickname, sex, phone and avatar. On creation the fields are
 * filled from values cached in the "config" DataKeeper. executeGetPersonalDetails then asks the
 * server for current details and writes nickname and sex back into that cache. The nickname and
 * sex dialogs write the cache first and then call executeUserData, which reads everything it sends
 * from the cache. A photo goes from setRandomUri through the camera to onActivityResult, which
 * shrinks it, shows a thumbnail and uploads the file. The two profile requests start the title
 * fragment's loading indicator and stop it in both callbacks.
 */
package com.solnono.emarketbuyer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.CircleImageView;
import com.solnono.emarketbuyer.control.buyerCommonHelp;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.PersonalDetailsEntity;
import com.solnono.emarketbuyer.util.CommonFileHttp;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.FormFile;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;
import com.litesuits.common.utils.BitmapUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class PersonActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener {

	private TextView title, registertv, nickname, sextv,phone;
	private CircleImageView civ;
	private ImageView iv;
	/**
	 * Request code that onActivityResult matches to recognise the camera's result.
	 */
	private final static int PHOTO_REQUEST_CAMERA = 1;
	private buyerTitleFragment mFragment1;
	/**
	 * File URI the camera writes into. setRandomUri sets it, onSaveInstanceState keeps it across
	 * recreation, and onActivityResult reads the photo from it.
	 */
	private Uri mImageUri = null;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		// the photo file the camera is writing, if this screen was recreated meanwhile
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("mImageUri");
		}
		FragmentManager fm = getSupportFragmentManager();
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.persornal_activity_fragment_title);

		// A recreated activity gets its fragment back from the FragmentManager, so a new one is
		// added only when none was found.
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.persornal_activity_fragment_title, mFragment1).addToBackStack(null)
					.commit();
		}
		// Assigned on both paths, so a restored fragment also reports its title clicks to this
		// activity.
		mFragment1.listener = this;
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("个人信息");
		registertv = (TextView) findViewById(R.id.fragment_title_tv03);
		registertv.setVisibility(View.GONE);
		iv = (ImageView) findViewById(R.id.fragment_title_iv02);
		iv.setVisibility(View.GONE);
		civ = (CircleImageView) findViewById(R.id.persornal_civ_head);
		phone = (TextView) findViewById(R.id.persornal_tv_phone);
		nickname = (TextView) findViewById(R.id.persornal_tv_name);
		sextv = (TextView) findViewById(R.id.persornal_tv_sex);
		// Cached values appear at once; on success executeGetPersonalDetails replaces nickname and
		// sex with what the server returns.
		nickname.setText(getKeeperVal("v_nickname"));
		sextv.setText(getKeeperVal("v_sex"));
		phone.setText(getKeeperVal("v_username"));
		executeGetPersonalDetails();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target if the system destroys this activity while the camera app is in
		// front; onCreate reads it back.
		outState.putParcelable("mImageUri", mImageUri);
	}
	/**
	 * Nickname editor. Clearing these flags and asking for visible soft input lets the text field,
	 * which setContentView places after show(), take focus and raise the keyboard.
	 */
	public void modify(View view) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// Shown before the window content is replaced, so the custom layout goes into an already
		// built dialog window.
		dlg.show();
		dlg.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Window window = dlg.getWindow();

		window.setContentView(R.layout.modify_name);

		final TextView edit = (TextView) window.findViewById(R.id.modify_edit);
		edit.setFocusable(true);
		Button ok = (Button) window.findViewById(R.id.modify_btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tmp = edit.getText().toString();
				// Empty input saves and sends nothing, but the dialog closes either way. The cache
				// is written before executeUserData because that method takes user_name from the
				// cache.
				if (!tmp.equals("")) {

					DataKeeper keeper = new DataKeeper(PersonActivity.this, "config");
					keeper.put("v_nickname", tmp);
					nickname.setText(tmp);
					executeUserData();
				}dlg.cancel();

			}
		});
		Button cancel = (Button) window.findViewById(R.id.modify_btn_cancle);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}


	/**
	 * Sex picker. The static buyerCommonHelp.sexIndex holds the current choice for all three
	 * listeners. A cached value that is neither 男 nor 女 leaves the previous sexIndex as the
	 * preselection.
	 */
	public void sexSelect(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("请选择性别");

		final String[] sex = { "男", "女" };

		DataKeeper keep = new DataKeeper(this, "config");
		String sextmp = keep.get("v_sex", "");
		if (sextmp.equals("男"))
			buyerCommonHelp.sexIndex = 0;
		else if (sextmp.equals("女"))
			buyerCommonHelp.sexIndex = 1;
		// Snapshot restored on cancel, so a choice that was tapped and then cancelled does not
		// carry into the next opening.
		final int sexTmp = buyerCommonHelp.sexIndex;

		builder.setSingleChoiceItems(sex, buyerCommonHelp.sexIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						buyerCommonHelp.sexIndex = which;
					}
				});
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataKeeper keeper = new DataKeeper(
								PersonActivity.this, "config");
						// The cache is written first, because executeUserData reads the sex from
						// the cache and sends it as M or F.
						keeper.put("v_sex", sex[buyerCommonHelp.sexIndex]);
						sextv.setText(sex[buyerCommonHelp.sexIndex]);
						executeUserData();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						buyerCommonHelp.sexIndex = sexTmp;
					}
				});

		builder.show();
	}
	/**
	 * The longer side is capped at 1024 and the aspect ratio kept, using integer division. For
	 * example, 4000x3000 gives nw=1024 and nh=3000*1024/4000=768. A photo within 1024 on both
	 * sides keeps its size.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
			String path = mImageUri.getPath();

			Bitmap oBmp = BitmapFactory.decodeFile(path);
			int w = oBmp.getWidth();
			int h = oBmp.getHeight();
			int nw = w, nh = h;
			if (w > 1024 || h > 1024) {
				if (w > h) {
					nw = 1024;
					nh = h * 1024 / w;
				} else {
					nh = 1024;
					nw = w * 1024 / h;
				}
			}

			Bitmap nBmp = BitmapUtil.scaleImageTo(oBmp, nw, nh);
			// The full-size bitmap is released as soon as the scaled copy exists, before saving,
			// to free its memory.
			oBmp.recycle();
			// Overwrites the camera file, so the upload below sends the reduced image.
			BitmapUtil.saveBitmap(nBmp, path);
			nBmp.recycle();

			// A smaller decode of the saved file fills the round avatar view while the upload
			// runs.
			Bitmap sBmp = BitmapUtil.getSmallBitmap(path, 180, 100);
			civ.setImageBitmap(sBmp);
			
			UploadFile(path);

		}
	}
	
	/**
	 * Posts the photo as a multipart part named "file", with the timestamp, phone_no and token as
	 * form fields. The server's reply is only shown as a toast.
	 */
	private void UploadFile(String path)
	{
		String method = "User_modUserHPImg.action";
		HashMap<String, String> map = new HashMap<String, String>();
		// Current Unix time in whole seconds, as a decimal string.
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("phone_no", getKeeperVal("phone_no"));
		map.put("token", getKeeperVal("token"));
		CommonFileHttp fhttp = new CommonFileHttp(this, method, new CommonFileHttp.CommonFileHttpListener()
		{
			@Override
			public void commonFileHttpSuccess(MyJsonResponse response) {

				Toast.makeText(PersonActivity.this, response.message, Toast.LENGTH_SHORT).show();
				
				
			}

			@Override
			public void commonFileHttpFailure(String errorMsg) {
				Toast.makeText(PersonActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
			
		});
		
		FormFile[] arrays = new FormFile[1];
		if (path != null && path.length() > 0) {
			File file1 = new File(path);
			FormFile ff1 = new FormFile(file1.getName(), file1, "file", "application/octet-stream");

			arrays[0] = ff1;
		}
		
		fhttp.postFile(map, arrays);
	}	
	

	public void shippingAddress(View v) {
		Intent intent = new Intent();
		intent.setClass(this, AddressActivity.class);
		startActivity(intent);
	}

	public void resetPassword(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ForgetPasswordActivity.class);
		startActivity(intent);
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {

		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {

	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {

	}

	/**
	 * Result codes: -2 toasts and opens LoginActivity while this screen stays open. Any other
	 * value except 1 toasts the server message. 1 parses data as a list and uses only its first
	 * entry.
	 */
	private void executeGetPersonalDetails() {

		String method = "User_getUserData.action";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("token", getKeeperVal("token"));
		map.put("phone_no", getKeeperVal("phone_no"));

		CommonHttp http = new CommonHttp(PersonActivity.this, method,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						if (response.result == -2)
						{
							Toast.makeText(PersonActivity.this,"请先登录", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(PersonActivity.this, LoginActivity.class);
							startActivity(intent);
						}
						else if (response.result != 1) {

							Toast.makeText(PersonActivity.this, response.message, Toast.LENGTH_SHORT).show();

						} else {
							Gson gson = new Gson();
							ArrayList<PersonalDetailsEntity> entityList  = gson.fromJson(response.data, new TypeToken<ArrayList<PersonalDetailsEntity>>() {

							}.getType());
							String str = entityList.get(0).hp_thumb_url;

							imageLoaderUtil.displayImage(str, civ);
							String nickName = entityList.get(0).user_name;


							DataKeeper keeper = new DataKeeper(PersonActivity.this, "config");
							// An empty server nickname is shown as a placeholder but cached as the
							// empty string.
							if(nickName.length()==0)
							{
								nickname.setText("昵称未设置");
							}else
							{
								nickname.setText(nickName);
							}

							keeper.put("v_nickname", nickName);


							// Only "M" becomes 男; any other value, including "F", is stored as 女.
							if(entityList.get(0).sex.equals("M"))
							{
								keeper.put("v_sex","男");
							}else
							{
								keeper.put("v_sex","女");
							}
							sextv.setText(keeper.get("v_sex", ""));

						}

					}

					@Override
					public void commonHttpFailure(String errorMsg) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(PersonActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});

		// Started just before sending; both callbacks stop and hide it, whatever the outcome.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}

	/**
	 * Sends nickname and sex from the cache, not from the views, so callers must store the new
	 * value first. 男 is sent as M and anything else as F. Success is silent; only errors are
	 * toasted.
	 */
	private void executeUserData()
	{

		String method = "User_modUserData.action";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("token", getKeeperVal("token"));
		map.put("sign", "");
		map.put("phone_no", getKeeperVal("phone_no"));
		map.put("user_name", getKeeperVal("v_nickname"));

		if(getKeeperVal("v_sex").equals("男"))
		{
			map.put("sex","M");
		}else
		{
			map.put("sex","F");
		}

		CommonHttp http = new CommonHttp(PersonActivity.this, method,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						if (response.result != 1) {

							Toast.makeText(PersonActivity.this, response
									.message, Toast.LENGTH_SHORT).show();

						}

					}

					@Override
					public void commonHttpFailure(String errorMsg) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(PersonActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});

		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);

	}

	/**
	 * mImageUri is set by setRandomUri only when it manages to create the new file.
	 */
	public void CaptureImage(View v){
		setRandomUri();
		if(mImageUri!=null){
			Intent cameraIntent = BitmapUtil.buildImageCaptureIntent(mImageUri);
			
			
			
			startActivityForResult(cameraIntent, PHOTO_REQUEST_CAMERA);
		}
		else{
			Toast.makeText(this, "uri为空", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Creates a uniquely named empty .jpg under Pictures/picFolder in shared external storage,
	 * making the folder first if needed, and points mImageUri at it for the camera. On IOException
	 * mImageUri is left unchanged.
	 */
	private void setRandomUri() {
		String dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/picFolder/";
		File newdir = new File(dir);
		if (!newdir.exists()) {
			newdir.mkdirs();
		}
		// 文件名为随机UUID
		UUID uuid = UUID.randomUUID();
		String file = dir + uuid + ".jpg";

		File newfile = new File(file);
		try {
			newfile.createNewFile();
			mImageUri = Uri.fromFile(newfile);
		} catch (IOException e) {
		}
	}
}
