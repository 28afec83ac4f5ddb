/*
 * Lets the user crop a picked or captured image, upload the result, and then ask the bound service
 * to apply it. `initViews` decodes the source from the intent data or from the camera capture
 * file, rotates it by its EXIF angle, and shows it in the crop view. The toolbar action crops the
 * image, writes a JPEG to the temp image path on a background thread, and uploads it through
 * `S3UploadManager` under the picker tag. When the upload completes, it sends a request chosen by
 * the picker target. Replies arrive in `ImageCropMessageHandler`, which hides the loading state
 * and either shows a toast or closes the screen, and `onDestroy` removes the temp file.
 */
package com.lanvino.Controllers.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.Images.ImagePicker;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.transfer.S3UploadManager;

import java.io.File;

public class ImageCropActivity extends BaseActivity
{
    private CropImageView cropImageView;
    private Bitmap sourceBitmap;

    /**
     * Turns service replies into UI feedback: `msg.obj` holds either an error key or some other
     * value, and it is read as a string into the inherited `key` field.
     */
    private static class ImageCropMessageHandler extends ActivityHandler
    {
        public ImageCropMessageHandler(ServiceBoundActivity activity)
        {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg)
        {
            key = toStringOrNull(msg.obj);
            switch (msg.what)
            {
                // For reply 502, an empty key only hides loading. The four error keys show a toast
                // and leave the screen open, and any other non-empty key closes the screen.
                case 502: {
                    ((BaseActivity) activity).showLoading(false);
                    if (!TextUtils.isEmpty(key))
                    {
                        switch (key)
                        {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                                activity.showToast(activity.getString(R.string.reg_loadingError_toast)); //Common fail
                                break;
                            case "err_api_invalid"://Client error: 423
                                activity.showToast(activity.getString(R.string.update_423_toast));
                                break;
                            default:
                                activity.finish();
                                break;
                        }
                    }
                }
                break;
                // Reply 103 treats an empty key as success: it confirms with a toast and finishes.
                // The error keys show a toast and stay open, and an unknown non-empty key does
                // nothing beyond hiding loading.
                case 103: {
                    ((BaseActivity) activity).showLoading(false);
                    if (TextUtils.isEmpty(key))
                    {
                        activity.showToast(activity.getString(R.string.common_changed_toast));
                        activity.finish();
                    } else  switch (key)
                    {
                        case "err_timeout":
                        case "err_failed_bad_request":
                        case "err_failed":
                            activity.showToast(activity.getString(R.string.reg_loadingError_toast)); //Common fail
                            break;
                        case "err_api_invalid"://Client error: 423
                            activity.showToast(activity.getString(R.string.update_423_toast));
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_image_crop);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Deletes the JPEG that the crop action wrote, whether or not the upload finished.
        FileUtils.deleteFile(FileUtils.getTempImagePath());
    }

    @Override
    protected void setupToolbar()
    {
        setToolbarTitle(getString(R.string.changePhoto_cropTitle));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading stays on until the crop or the upload fails or the service reply hides it.
                showLoading(true);
                cropImageView.startCrop(null, new CropCallback() {
                   @Override
                   public void onSuccess(final Bitmap cropped) {
                       // JPEG encoding and upload setup are posted to `BackgroundHandlerThread`,
                       // so the crop callback returns at once.
                       BackgroundHandlerThread.getHandler().post(new Runnable() {
                           @Override
                           public void run() {
                               //save to file
                               final String filePath = FileUtils.saveJpeg(cropImageView.getCroppedBitmap(), FileUtils.getTempImagePath());
                               // A null path stops the flow here with no toast, so loading stays
                               // shown.
                               if (filePath != null)
                               {
                                   final File file = new File(filePath);
                                   // The upload is keyed by `ImagePicker.getPickerTag()`, and the
                                   // same tag is sent to the service after completion.
                                   final TransferObserver observer = S3UploadManager.getInstance().upload(ImagePicker.getPickerTag(), file);
                                   observer.setTransferListener(new TransferListener() {
                                       @Override
                                       public void onStateChanged(int id, TransferState state)
                                       {
                                           switch (state)
                                           {
                                               // A transfer that would wait for connectivity is
                                               // cancelled at once, so an offline upload fails
                                               // immediately instead of staying pending.
                                               case WAITING_FOR_NETWORK:
                                                   S3UploadManager.getInstance().cancelTransfer(observer.getId());
                                                   // falls through to the failure handling
                                               case CANCELED:
                                               case FAILED:
                                                   // Every terminal state and `onError` call
                                                   // `removeObserver`, so each upload ends with its
                                                   // observer detached from the manager.
                                                   S3UploadManager.getInstance().removeObserver(observer);
                                                   showLoading(false);
                                                   showToast(getString(R.string.reg_loadingError_toast));
                                                   break;
                                               case COMPLETED:
                                                   S3UploadManager.getInstance().removeObserver(observer);
                                                   // `GROUP` passes the tag as the first and third
                                                   // arguments of `sendTripleRequestB`. `USER` passes
                                                   // it as the middle argument of `sendTripleRequest`,
                                                   // with nulls on either side. A target that matches
                                                   // neither case sends nothing and leaves loading
                                                   // shown.
                                                   switch (ImagePicker.getPickerTarget())
                                                   {
                                                       case GROUP:
                                                           sendTripleRequestB(ImagePicker.getPickerTag(), null, ImagePicker.getPickerTag());
                                                           break;
                                                       case USER:
                                                           sendTripleRequest(null, ImagePicker.getPickerTag(), null);
                                                           break;
                                                   }
                                                   break;
                                           }
                                       }

                                       @Override
                                       public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                                       }

                                       @Override
                                       public void onError(int id, Exception ex) {
                                           S3UploadManager.getInstance().removeObserver(observer);
                                           showLoading(false);
                                           showToast(getString(R.string.reg_loadingError_toast));
                                       }
                                   });
                               }
                           }
                       });
                   }

                   @Override
                   public void onError() {
                       showLoading(false);
                       showToast(getString(R.string.reg_loadingError_toast));
                   }
               }, null);
            }
        });
    }

    @Override
    protected void initViews()
    {
        cropImageView = (CropImageView) findView(R.id.activity_image_crop_image_view);
        loadSourceImage();
        cropImageView.setImageBitmap(sourceBitmap);
    }

    /**
     * The handler belongs to this activity instance and receives the replies to the requests sent
     * after the upload.
     */
    @Override
    protected Messenger createReplyMessenger()
    {
        return new Messenger(new ImageCropMessageHandler(this));
    }

    @Override
    protected String createClientId()
    {
        return "ImageCropActivity";
    }

    /**
     * Loads the image from the intent data or from the camera capture file, applying its rotation.
     */
    private void loadSourceImage()
    {
        try
        {
            Intent extras = getIntent();
            // `isFromCamera` depends only on whether the capture file exists, so it is true even
            // when the intent's data supplies the Uri. In that case the loader, the rotation
            // lookup and the deletion below all follow the camera path.
            File cameraFile = ImagePicker.getCaptureFile();
            boolean isFromCamera = cameraFile.exists();
            Uri inputUri = null;
            // Intent data takes precedence over the camera file when both are present.
            if (extras.getData() != null)
            {
                inputUri = extras.getData();
            }
            else if (isFromCamera)
            {
                inputUri = FileUtils.getUriForFile(cameraFile);
            }
            if (inputUri == null)
            {
                // With no source the screen closes, and `sourceBitmap` stays null.
                finish();
            }
            else
            {
                sourceBitmap = ImagePicker.loadSampledBitmap(this, inputUri, isFromCamera);
                // The EXIF angle is read separately from the decode and then applied to the
                // already sampled bitmap.
                int rotation = ImagePicker.getExifRotation(this, inputUri, isFromCamera);
                sourceBitmap = ImagePicker.rotateBitmap(sourceBitmap, rotation);
                if (isFromCamera)
                {
                    // The capture file is deleted once decoded because its existence alone marks
                    // the camera path. Otherwise a later launch without intent data would load the
                    // old photo again.
                    cameraFile.delete();
                }
            }
        }
        catch (Exception ex)
        {
            // A decode failure is only logged. The crop view then shows whatever `sourceBitmap`
            // held, which is null on the first load.
            ex.printStackTrace();
        }
    }
}
