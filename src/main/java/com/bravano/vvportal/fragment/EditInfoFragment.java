/*
 * Shows the signed-in user's profile (account, nickname, birthday, province, gender, head image)
 * and lets the user edit it. Most picker choices are sent to EditInfoDispatcher with a field code
 * after a network check: 0 birthday, 1 province, 2 gender, 4 head image. Nickname and password
 * edits go to the host through EditInfoActionListener. Each outcome comes back as an
 * "edit_info_success" or "edit_info_fail" broadcast, which EditInfoReceiver turns into a refresh
 * of that one field or an error toast. The head image takes three activity results in a row:
 * capture (1) or pick (2) leads to crop (3), and the crop output is decoded, saved and submitted.
 * onCreate sets up the receiver, the image URIs, the head size and the province names, and the
 * later callbacks depend on all of them.
 */
package com.bravano.vvportal.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.dialog.ChangeHeaderDialog;
import com.bravano.vvportal.account.dialog.GenderPickerDialog;
import com.bravano.vvportal.account.dialog.DatePickerDialog;
import com.bravano.vvportal.account.dialog.ProvincePickerFragment;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.customview.CircleImageView;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.filecache.AppFileUtil;
import com.bravano.vvportal.imagecache.DeviceUtil;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.listener.DateSelectListener;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.worker.EditInfoDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditInfoFragment extends BaseFragment implements View.OnClickListener, ChangeHeaderDialog.HeadDialogListener, DateSelectListener {
    /**
     * The dialogs are shown under these tags so that restorePickerListeners can find them again
     * after the fragment is recreated.
     */
    public static String TAG_HEAD = "frag_head";
    public static String TAG_DATE_PICKER = "frag_date_picker";
    public static String TAG_PROVINCE_PICKER = "frag_province_picker";
    public static String TAG_GENDER_PICKER = "frag_gender_picker";
    private View headLayout;
    private View modifyPasswordLayout;
    private View provinceLayout;
    private View genderLayout;
    private View birthdayLayout;
    private View nickNameLayout;
    private CircleImageView headImage;
    private BaseActivity activity;
    private FragmentManager fragmentManager;
    private TextView accountText;
    private TextView nickNameText;
    private TextView birthdayText;
    private TextView provinceText;
    private TextView genderText;
    private String receiverTag;
    private EditInfoReceiver infoReceiver;
    private PopupFragmentTitle titleBar;

    /**
     * The camera writes its full-size photo here, and cropImage reads from here after request code
     * 1.
     */
    private Uri cameraImageUri;
    /**
     * The crop activity writes its output here, and handleCroppedImage reads it back after request
     * code 3.
     */
    private Uri cropImageUri;

    /**
     * The head view's pixel size. It is both the crop output width and height and the divisor for
     * downsampling the cropped image.
     */
    private int headImageSize;

    /**
     * refreshField and onClick call this without a null check, so setPickerListener must be called
     * before a nickname or password tap, or before a nickname or head refresh arrives.
     */
    private EditInfoActionListener actionListener;
    private BookStoreCallback callback;
    /**
     * The province list from R.array.province. user.provinceId is a 1-based index into it, and a
     * value of 0 or less means unset, so provinceId 3 shows provinceNames[2].
     */
    private String[] provinceNames;

    public static EditInfoFragment newInstance() {
        return new EditInfoFragment();
    }

    /**
     * Used for every failed edit broadcast, not only image edits, and always shows the same toast.
     */
    private void showImageError(int errorId) {
        activity.showToast(R.string.sts_15002);
    }

    /**
     * Asks the system crop activity for a square 1:1 image, headImageSize on each side. It writes
     * a JPEG to cropImageUri instead of returning bitmap data. A null source, such as a gallery
     * result with no data, shows a toast and stops the flow.
     */
    private void cropImage(Uri from) {

        if (from == null) {
            activity.showToast(R.string.sts_14023);
            return;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(from, "image/*");

        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", headImageSize);
        intent.putExtra("outputY", headImageSize);

        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);

        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);

        // On N and later, cropImageUri is a FileProvider content URI passed as EXTRA_OUTPUT, which
        // the intent's grant flags do not cover. Every activity that resolves the intent is
        // therefore granted read and write access to it explicitly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, cropImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // Request code 3 sends the result to handleCroppedImage through onActivityResult.
        startActivityForResult(intent, 3);
    }

    private void bindViews(View rootView) {
        titleBar = rootView.findViewById(R.id.pft_edit_info);
        headImage = rootView.findViewById(R.id.iv_edit_info_head);
        headLayout = rootView.findViewById(R.id.rl_edit_info_head);
        nickNameLayout = rootView.findViewById(R.id.rl_edit_info_nick_name);
        birthdayLayout = rootView.findViewById(R.id.rl_edit_info_birthday);
        genderLayout = rootView.findViewById(R.id.rl_edit_info_gender);
        provinceLayout = rootView.findViewById(R.id.rl_edit_info_province);
        modifyPasswordLayout = rootView.findViewById(R.id.rl_edit_info_modify_password);

        accountText = rootView.findViewById(R.id.tv_edit_info_account);
        nickNameText = rootView.findViewById(R.id.tv_edit_info_nick_name);
        birthdayText = rootView.findViewById(R.id.tv_edit_info_birthday);
        provinceText = rootView.findViewById(R.id.tv_edit_info_province);
        genderText = rootView.findViewById(R.id.tv_edit_info_gender);
    }

    /**
     * The field codes match those submitted to EditInfoDispatcher, plus 3 for nickname. The values
     * are read from the shared user object. The success toast is shown for any code, including
     * unknown ones, as long as a user exists. Nickname and head refreshes also notify the host
     * listener.
     */
    private void refreshField(int field) {
        if (VVPApplication.instance.user != null) {
            if (field == 3) {
                ViewTextHelper.setTextOrEmpty(nickNameText, VVPApplication.instance.user.nickName);
                actionListener.onNickNameChanged();
            } else if (field == 0) {
                // Birthday is in epoch milliseconds, and 0 means unset, which gives an empty
                // label. Any other value is formatted as yyyy-MM-dd.
                if (VVPApplication.instance.user.birthday != 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String date = dateFormat.format(new Date(VVPApplication.instance.user.birthday));
                    ViewTextHelper.setTextOrEmpty(birthdayText, date);
                } else {
                    birthdayText.setText("");
                }
            } else if (field == 1) {
                if (VVPApplication.instance.user.provinceId <= 0) {
                    ViewTextHelper.setTextOrEmpty(provinceText, "");
                } else {
                    ViewTextHelper.setTextOrEmpty(provinceText, provinceNames[VVPApplication.instance.user.provinceId - 1]);
                }
            } else if (field == 2) {
                // Gender 1 shows sts_15010 and 2 shows sts_15013. Any other value leaves the label
                // blank; onGenderSelected maps the labels back to these numbers.
                if (VVPApplication.instance.user.gender == 1) {
                    genderText.setText(getResources().getString(R.string.sts_15010));
                } else if (VVPApplication.instance.user.gender == 2) {
                    genderText.setText(getResources().getString(R.string.sts_15013));
                } else {
                    genderText.setText("");
                }
            } else if (field == 4) {
                refreshHeadImage();
                actionListener.onHeadImageChanged();
            }
            activity.showToast(R.string.sts_15001);
        }
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, reads only the dimensions. The
     * second decodes with inSampleSize set to the average of the height and width ratios to
     * headImageSize, using integer division. For example, a 600x600 crop with headImageSize 150
     * gives (4+4)/2 = 4. A crop smaller than headImageSize gives 0, which BitmapFactory treats as
     * 1.
     */
    private void handleCroppedImage(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(VVPApplication.instance.getContentResolver().openInputStream(uri), null, options);

            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            int inSample = (imageHeight / headImageSize + imageWidth / headImageSize) / 2;

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSample;

            Bitmap srcBitmap = BitmapFactory.decodeStream(VVPApplication.instance.getContentResolver().openInputStream(uri), null, options);

            // The bitmap is saved before the submit. The submit, with field code 4 and null data,
            // happens only when decoding produced a bitmap and the network is up.
            AppFileUtil.saveCoverImage(srcBitmap);

            if (null != srcBitmap) {
                if (ServerApi.isNetworkAvailable()) {
                    EditInfoDispatcher.submit(4, null);
                }else {
                    activity.showNetworkError();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initImageUris() {
        File imageFile = FileCacheHelper.getTempHeadImgFile();
        File cropImageFile = FileCacheHelper.getCropHeadImgFile();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(VVPApplication.instance, VVPApplication.instance.getPackageName() + ".fileprovider", imageFile);
            cropImageUri = FileProvider.getUriForFile(VVPApplication.instance, VVPApplication.instance.getPackageName() + ".fileprovider", cropImageFile);
        } else {
            cameraImageUri = Uri.fromFile(imageFile);
            cropImageUri = Uri.fromFile(cropImageFile);
        }
    }

    /**
     * Fills every label at once from the shared user object. With no user, only the default and
     * error head images are set. Type 1 shows the modify-password row, and type 2 or any other
     * type hides it.
     */
    private void showUserInfo() {
        headImage.setDefaultImageResId(R.mipmap.ic_member_head_def);
        headImage.setErrorImageResId(R.mipmap.ic_member_head_def);

        if (VVPApplication.instance.user != null) {
            if (2 == VVPApplication.instance.user.type) {
                modifyPasswordLayout.setVisibility(View.GONE);
            } else if (1 == VVPApplication.instance.user.type) {
                modifyPasswordLayout.setVisibility(View.VISIBLE);
            } else {
                modifyPasswordLayout.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(VVPApplication.instance.user.accountName)) {
                if (TextUtils.isEmpty(VVPApplication.instance.user.accountName)) {
                    ViewTextHelper.setTextOrEmpty(accountText, VVPApplication.instance.user.accountName);
                } else {
                    ViewTextHelper.setTextOrEmpty(accountText, VVPApplication.instance.user.accountName);
                }
            } else {
                ViewTextHelper.setTextOrEmpty(accountText, VVPApplication.instance.user.accountName);
            }
            ViewTextHelper.setTextOrEmpty(nickNameText, VVPApplication.instance.user.nickName);

            if (VVPApplication.instance.user.birthday == 0) {
                birthdayText.setText("");
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String date = dateFormat.format(new Date(VVPApplication.instance.user.birthday));
                ViewTextHelper.setTextOrEmpty(birthdayText, date);
            }

            if (VVPApplication.instance.user.provinceId <= 0) {
                ViewTextHelper.setTextOrEmpty(provinceText, "");
            } else {
                ViewTextHelper.setTextOrEmpty(provinceText, provinceNames[VVPApplication.instance.user.provinceId - 1]);
            }

            if (VVPApplication.instance.user.gender == 1) {
                genderText.setText(getResources().getString(R.string.sts_15010));
            } else if (VVPApplication.instance.user.gender == 2) {
                genderText.setText(getResources().getString(R.string.sts_15013));
            } else {
                genderText.setText("");
            }
        }
    }

    /**
     * The fragment manager restores dialogs shown under these tags. Each one found is handed this
     * instance as its listener again, because the instance that opened it may no longer exist.
     */
    private void restorePickerListeners() {
        Fragment headDialog = fragmentManager.findFragmentByTag(TAG_HEAD);
        Fragment genderDialog = fragmentManager.findFragmentByTag(TAG_GENDER_PICKER);
        Fragment dateDialog = fragmentManager.findFragmentByTag(TAG_DATE_PICKER);
        Fragment provinceDialog = fragmentManager.findFragmentByTag(TAG_PROVINCE_PICKER);

        if (headDialog != null) {
            ((ChangeHeaderDialog) headDialog).setListener(this);
        }

        if (genderDialog != null) {
            ((GenderPickerDialog) genderDialog).setCallback(this);
        }

        if (dateDialog != null) {
            ((DatePickerDialog) dateDialog).setCallback(this);
        }

        if (provinceDialog != null) {
            ((ProvincePickerFragment) provinceDialog).setCallback(this);
        }
    }

    private void bindClickListeners() {
        nickNameLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        provinceLayout.setOnClickListener(this);
        modifyPasswordLayout.setOnClickListener(this);
        headLayout.setOnClickListener(this);

        // The title bar's back button closes the page only through the BookStoreCallback, and does
        // nothing if none was set.
        titleBar.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                if(callback != null) {
                    callback.onClose();
                }
            }
        });
    }

    /**
     * Reached only once the camera permission is granted. Because the photo goes to
     * cameraImageUri, the result's intent data is not needed. Request code 1 leads to
     * cropImage(cameraImageUri).
     */
    private void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cameraIntent, 1);
    }

    private void pickPhoto() {
        // Request code 2. The data URI in the result becomes the crop source.
        startActivityForResult(DeviceUtil.getPickPhotoIntent(), 2);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver outlives view
     * recreation and catches results that finish while the view is rebuilt.
     */
    private void registerInfoReceiver() {
        infoReceiver = new EditInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("edit_info_fail");
        filter.addAction("edit_info_success");
        BroadcastHelper.registerReceiver(infoReceiver, filter);
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity) getActivity();
    }

    public void setPickerListener(EditInfoActionListener editInfoActionListener) {
        this.actionListener = editInfoActionListener;
    }

    public void setCallback(BookStoreCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDateSelected(String content) {
        // The picker's string is submitted unchanged with field code 0; refreshField later shows
        // the stored value.
        if (ServerApi.isNetworkAvailable()) {
            EditInfoDispatcher.submit(0, content);
        }else {
            activity.showNetworkError();
        }
    }

    @Override
    public void onCameraClick() {
        // With permission missing, the request is made on the activity with code 203, so the grant
        // result goes to the activity's onRequestPermissionsResult and the camera is not opened
        // from here.
        int hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 203);
        }
    }

    @Override
    public void onProvinceSelected(String name) {
        // Linear search giving a 1-based index, so a name equal to provinceNames[4] submits 5. An
        // unmatched name submits 0, which refreshField shows as blank.
        int index = 0;

        for (int i = 0; i < provinceNames.length; i++) {
            if (name.equals(provinceNames[i])) {
                index = i + 1;
                break;
            }
        }

        if (ServerApi.isNetworkAvailable()) {
            EditInfoDispatcher.submit(1, index);
        }else {
            activity.showNetworkError();
        }
    }

    @Override
    public void onPhotoClick() {
        pickPhoto();
    }

    @Override
    public void onGenderSelected(String gender) {
        int genderId;

        // Only the sts_15013 label maps to 2; every other string, including unexpected ones,
        // becomes 1.
        if (gender.equals(getResources().getString(R.string.sts_15013))) {
            genderId = 2;
        } else {
            genderId = 1;
        }

        if (ServerApi.isNetworkAvailable()) {
            EditInfoDispatcher.submit(2, genderId);
        }else {
            activity.showNetworkError();
        }
    }

    /**
     * Called when the view is created and after a successful field-4 refresh. The image is scaled
     * by the application's screenRate.
     */
    public void refreshHeadImage() {
        if (null != VVPApplication.instance.user) {
            String imageUrl = DeviceUtil.getHeadImageUrl();
            headImage.loadImage(imageUrl, VVPApplication.instance.screenRate);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture, pick or crop ends the head image flow without a message.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 2) {
            cropImage(data.getData());
        } else if (requestCode == 1) {
            cropImage(cameraImageUri);
        } else if (requestCode == 3) {
            handleCroppedImage(cropImageUri);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a user, or for user type 2, every row is inert, which matches showUserInfo
        // hiding the password row for type 2. ClickUtil drops rapid repeat taps so a dialog is not
        // opened twice.
        if (VVPApplication.instance.user == null || VVPApplication.instance.user.type == 2) {
            return;
        }

        if(ClickUtil.isFastClick()) return;

        switch (v.getId()) {
            case R.id.rl_edit_info_head:
                ChangeHeaderDialog changeHeaderDailog = ChangeHeaderDialog.newInstance();
                // The listener is set before show. If the fragment is recreated,
                // restorePickerListeners sets it again.
                changeHeaderDailog.setListener(this);
                changeHeaderDailog.show(fragmentManager, TAG_HEAD);
                break;
            case R.id.rl_edit_info_nick_name:
                actionListener.onNickNameClick();
                break;
            case R.id.rl_edit_info_gender:
                GenderPickerDialog genderPickerDialog = GenderPickerDialog.newInstance();
                genderPickerDialog.setCallback(this);
                genderPickerDialog.show(fragmentManager, TAG_GENDER_PICKER);
                break;
            case R.id.rl_edit_info_birthday:
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance();
                datePickerDialog.setCallback(this);
                datePickerDialog.show(fragmentManager, TAG_DATE_PICKER);
                break;
            case R.id.rl_edit_info_province:
                ProvincePickerFragment provincePicker = ProvincePickerFragment.newInstance();
                provincePicker.setCallback(this);
                provincePicker.show(fragmentManager, TAG_PROVINCE_PICKER);
                break;
            case R.id.rl_edit_info_modify_password:
                actionListener.onModifyPasswordClick();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Class name plus the current time in milliseconds. onDestroy uses it to cancel this
        // instance's pending requests.
        receiverTag = getClass().getSimpleName() + System.currentTimeMillis();
        fragmentManager = getFragmentManager();
        registerInfoReceiver();
        initImageUris();
        headImageSize = activity.getResources().getDimensionPixelSize(R.dimen.personal_iv_user_head_size);
        provinceNames = activity.getResources().getStringArray(R.array.province);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_info, container, false);

        bindViews(view);
        showUserInfo();
        bindClickListeners();
        restorePickerListeners();
        refreshHeadImage();

        // Returning true consumes every touch on the root, so taps do not fall through to views
        // underneath this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops the receiver from calling refreshField on a fragment being
        // torn down.
        BroadcastHelper.unregisterReceiver(infoReceiver);
        VVPApplication.instance.cancelRequests(receiverTag);
        super.onDestroy();
    }

    /**
     * The host opens the nickname and password screens itself and is told after a successful
     * nickname or head image edit.
     */
    public interface EditInfoActionListener {
        void onNickNameClick();
        void onModifyPasswordClick();
        void onHeadImageChanged();
        void onNickNameChanged();
    }

    /**
     * Handles only broadcasts whose key_worker_flag equals EditInfoDispatcher.FLAG.
     * key_worker_data is 1 on success, and key_worker_data_2 carries the field code. A success
     * action with any other data value is shown as a failure. A success with field code -1 does
     * nothing.
     */
    class EditInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the broadcast once the host activity is destroyed, before any view or toast is
            // touched.
            if (BroadcastHelper.isActivityDestroyed(activity)) return;

            String action = intent.getAction();
            int keyWorkerFlag = intent.getIntExtra("key_worker_flag", -1);

            if (action.equals("edit_info_success")) {

                int success = intent.getIntExtra("key_worker_data", -1);

                if (keyWorkerFlag == EditInfoDispatcher.FLAG) {
                    int flag = intent.getIntExtra("key_worker_data_2", -1);
                    if (success == 1) {
                        if (flag != -1) {
                            refreshField(flag);
                        }
                    } else {
                        showImageError(flag);
                    }
                }

            } else if (action.equals("edit_info_fail")) {
                int flag = intent.getIntExtra("key_worker_data_2", -1);
                if (keyWorkerFlag == EditInfoDispatcher.FLAG) {
                    showImageError(flag);
                }
            }
        }
    }
}
