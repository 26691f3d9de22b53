/*
 * Lets the user pick a profile icon from the camera or gallery, crops it square and hands a
 * 720x720 bitmap to the host callback. The change button checks camera and storage permissions,
 * then offers camera, gallery and, when an image is already set, remove. The chosen image is
 * reduced, saved to a temporary file and passed to the crop library. The crop result comes back
 * through onActivityResult under Crop.REQUEST_CROP, where it is loaded, scaled and stored. The
 * current bitmap is kept across recreation in the saved instance state under the key "image".
 */
package com.alnotra.alnotra.Fragment.Register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Dialog.SelectDialogBuilder;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppPermissionUtils;
import com.alnotra.alnotra.Util.ImageChooser;
import com.alnotra.alnotra.Util.ImageUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * プロフィール登録アイコン画面（利用（登録）時に使用します）
 */
public class ProfileSettingImageFragment extends RegisterBaseFragment {

    /**
     * Holds the current icon, or null when there is none. Its presence decides whether remove is
     * offered.
     */
    private Bitmap mBitmap = null;
    private ImageView mIconImageView;
    private ImageChooser mImageChooser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_profile_image, container, false);

        // The same ImageChooser builds the chooser intents and later resolves the result Uri, so
        // it must be the instance that started the request.
        mImageChooser = new ImageChooser(getActivity());

        mIconImageView = view.findViewById(R.id.register_image_icon);

        // Restores the bitmap written by onSaveInstanceState; it is displayed at the end of
        // onCreateView.
        if (savedInstanceState != null) {
            mBitmap = savedInstanceState.getParcelable("image");
        }
        view.findViewById(R.id.register_button_change_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] permissions = {"android.permission.CAMERA",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE"};

                // The selection dialog opens only when all three permissions are granted.
                if (AppPermissionUtils.hasPermissions(getActivity(), permissions)) {
                    // 権限あり
                    String[] itemList = new String[]{
                            getString(R.string.dialog_image_camera),
                            getString(R.string.dialog_image_gallery),
                    };
                    // The remove entry exists only when there is an image, and it sits at index 2
                    // to match case 2 in the click handler.
                    if (mBitmap != null) {
                        itemList = new String[]{
                                getString(R.string.dialog_image_camera),
                                getString(R.string.dialog_image_gallery),
                                getString(R.string.dialog_image_remove),
                        };
                    }

                    SelectDialogBuilder.createDialog(getActivity(), null, itemList,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = null;
                                    switch (which) {
                                        case 0:
                                            intent = mImageChooser.getCameraChooserIntent();
                                            break;
                                        case 1:
                                            intent = mImageChooser.getGalleryChooserIntent();
                                            break;
                                        case 2:
                                            setUploadImage(null);
                                            return;
                                        default:
                                            break;
                                    }
                                    // Started from the fragment so the result is delivered to this
                                    // fragment's onActivityResult.
                                    startActivityForResult(intent, CustomActivity.IntentCode.IMAGE_CHOOSER);

                                }
                            }).show();

                } else {
                    // 権限がない場合

                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.dialog_permission_icon)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Requests go through the activity with request code 1. This
                                    // fragment does not react to the result, so the user presses
                                    // the button again after granting.
                                    ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                                }
                            })
                            .setCancelable(false).show();
                }
            }
        });

        mIconImageView.setImageBitmap(mBitmap);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("image", mBitmap);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("alnotra", "onActivityResult");

        // A cancelled pick or crop leaves the current image and callback state unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == CustomActivity.IntentCode.IMAGE_CHOOSER) {
            // ギャラリー・カメラ成功時
            Uri newUri = mImageChooser.getUriOnActivityResult(getActivity(), requestCode, resultCode, data);

            // nullの場合、エラー処理
            if (newUri == null) {
                Log.d("alnotra", "uri is null");

                return;
            }

            // Setup the Crop Image
            Uri destination = Uri.fromFile(
                    new File(getActivity().getCacheDir(), "cropped"));

            // Crop に入れる前にbitmap 調整
            Bitmap bitmap = ImageUtils.loadReductionBitmap(getActivity(), newUri);
            // The reduced bitmap is written to a temporary file, so the crop works on a file Uri
            // rather than the picked source.
            Uri imageUri = Uri.fromFile(ImageUtils.saveTempBitmap(getActivity(), bitmap));

            // Passing this fragment routes the crop result back here with Crop.REQUEST_CROP.
            Crop.of(imageUri, destination)
                    .asSquare()
                    .start(getActivity(), ProfileSettingImageFragment.this);

        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d("alnotra", "try update image");

            Bitmap bitmap = null;
            try {
                // Uriからbitmapに変換
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver()
                        , Crop.getOutput(data));

                // bitmap 画像リサイズ（720x720）
                bitmap = Bitmap.createScaledBitmap(bitmap,720,720,false);

                setUploadImage(bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is the one place that updates the field, the view and the callback together, so they
     * stay in step. Passing null removes the icon everywhere.
     */
    private void setUploadImage(Bitmap bitmap) {
        mBitmap = bitmap;

        Log.d("alnotra", "update image");

        mIconImageView.setImageBitmap(bitmap);

        if (mCallback != null) {
            mCallback.setUploadImage(bitmap);
        }
    }


    @Override
    public void skip() {
        // Reports no image to the host but leaves mBitmap and the view as they are.
        if (mCallback != null) {
            mCallback.setUploadImage(null);
        }
    }

}
