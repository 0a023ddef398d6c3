/*
 * Connects a WebView's file inputs to the system file picker or camera and returns the chosen Uris
 * to the WebView. The onOpenFileChooser variants store a single-Uri callback and onShowFileChooser
 * stores a Uri[] callback, each clearing the other slot, so at most one is pending after an entry
 * call. openActivityForImage then either shows a camera/file choice dialog or goes straight to
 * sendIntent. sendIntent asks for CAMERA first when capturing, builds the intent with
 * intentForImage, which records photoPath for a capture, and starts it with code 1025 or 1026. The
 * host must pass its activity or fragment result to onActivityResult or onFragmentResult so the
 * pending callback receives Uris or null.
 */
package com.jalvelio.agentwebformui.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.permission.PermissionHelper;
import com.jalvelio.agentwebformui.permission.PermissionRequestCallBack;
import com.jalvelio.nxtproject.util.permission.PermissionResult;

import java.io.File;

/**
 * Description {选择文件帮助类，适用于 webView setWebChromeClient}
 */

public class ChromeClientUploadHelper {

    /**
     * Pending callback from the onOpenFileChooser variants; each entry call replaces it, so only
     * the latest request can be answered.
     */
    private ValueCallback<Uri> valueCallback; // 接收回调
    /**
     * Pending callback from onShowFileChooser; onActivityResult fills it with one or more Uris.
     */
    private ValueCallback<Uri[]> valueCallbackL; // 接收回调

    /**
     * Result codes other than these two fall through the switch in onActivityResult without
     * touching either callback.
     */
    public static final int REQUEST_CODE_FROM_CHROME = 1025; //文件
    public static final int REQUEST_CODE_OPEN_CAMERA_TAKE = 1026; //拍照
    /**
     * Written by intentForImage when a capture intent is built and read when the camera result
     * arrives, so it names the file the camera was told to write.
     */
    private String photoPath; //拍照图片路径
    private String acceptType;

    /**
     * When true, openActivityForImage shows the camera/file dialog instead of using the capture
     * flag it was given.
     */
    private boolean selfHandleChoose = false; // 是否自己处理选择

    private Boolean isCameraCanUse = null;
    private PermissionHelper permissionHelper;

    public ChromeClientUploadHelper(PermissionHelper permissionHelper) {
        this.permissionHelper = permissionHelper;
    }

    /**
     * No type and no capture flag, so this always opens the file picker for any type.
     */
    public void onOpenFileChooser(ValueCallback<Uri> uriValueCallback, Activity activity, Fragment fragment) {
        this.valueCallback = uriValueCallback;
        this.valueCallbackL = null;

        this.acceptType = null;
        if (activity != null) {
            openActivityForImage(activity, false);
        } else if (fragment != null) {
            openActivityForImage(fragment, false);
        }
    }

    public void onOpenFileChooser(ValueCallback<Uri> uriValueCallback, String type, Activity activity, Fragment fragment) {
        this.valueCallback = uriValueCallback;
        this.valueCallbackL = null;

        this.acceptType = type;
        if (activity != null) {
            openActivityForImage(activity, false);
        } else if (fragment != null) {
            openActivityForImage(fragment, false);
        }
    }

    /**
     * A non-empty capture string selects the camera route: "camera" gives true, while "" or null
     * gives false and the file picker opens. The activity is used when present; the fragment only
     * when the activity is null.
     */
    public void onOpenFileChooser(ValueCallback<Uri> uriValueCallback, String type, String capture, Activity activity, Fragment fragment) {
        this.valueCallback = uriValueCallback;
        this.valueCallbackL = null;

        this.acceptType = type;
        if (activity != null) {
            openActivityForImage(activity, !TextUtils.isEmpty(capture));
        } else if (fragment != null) {
            openActivityForImage(fragment, !TextUtils.isEmpty(capture));
        }
    }

    /**
     * Returning true tells the WebView this chooser is handled, so it waits for valueCallbackL to
     * be called. acceptType is not set here, so the file picker uses whatever value the field
     * already holds.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams
            fileChooserParams, Activity activity, Fragment fragment) {
        this.valueCallbackL = valueCallback;
        this.valueCallback = null;

        if (activity != null) {
            openActivityForImage(activity, fileChooserParams.isCaptureEnabled());
        } else if (fragment != null) {
            openActivityForImage(fragment, fileChooserParams.isCaptureEnabled());
        }
        Zlog.syso("fileChooserParams:" + fileChooserParams.getAcceptTypes() + "," + fileChooserParams.isCaptureEnabled());
        return true;
    }

    /**
     * The fragment's activity is passed on only so the camera result can build a Uri for
     * photoPath.
     */
    public void onFragmentResult(int requestCode, int resultCode, Intent data, Fragment fragment) {
        onActivityResult(requestCode, resultCode, data, fragment.getActivity());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        switch (requestCode) {
            case REQUEST_CODE_FROM_CHROME:
                // A cancelled or failed pick answers each pending callback with null and drops it,
                // which releases the WebView's file input.
                if (resultCode != Activity.RESULT_OK) {
                    if (null != this.valueCallback) {
                        this.valueCallback.onReceiveValue(null);
                        this.valueCallback = null;
                    }
                    if (null != valueCallbackL) {
                        valueCallbackL.onReceiveValue(null);
                        valueCallbackL = null;
                    }
                    return;
                }

                Zlog.syso("result.ok");
                // The single-Uri form gets data.getData() directly, so only one file can come back
                // on this route.
                if (null != this.valueCallback) {
                    Zlog.syso("upload..url:" + data.getData());
                    this.valueCallback.onReceiveValue(data.getData());
                    this.valueCallback = null;
                }
                if (null != this.valueCallbackL) {
                    Zlog.syso("data:" + data);
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    // A single pick arrives as the data string and a multi-select as ClipData. If
                    // both are null, the callback gets null.
                    if (dataString != null) {
                        Zlog.syso("upload..url:" + dataString);

                        this.valueCallbackL.onReceiveValue(new Uri[]{Uri.parse(dataString)});
                        this.valueCallbackL = null;
                    } else if (clipData != null) {
                        // Example: a two-file selection gives a ClipData with two items and an
                        // array of length 2 in item order.
                        final Uri[] uris = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            final ClipData.Item item = clipData.getItemAt(i);
                            uris[i] = item.getUri();
                            Zlog.syso("upload..url..index:" + uris[i]);
                        }

                        this.valueCallbackL.onReceiveValue(uris);
                        this.valueCallbackL = null;
                    } else {
                        this.valueCallbackL.onReceiveValue(null);
                        this.valueCallbackL = null;
                    }
                }
                break;
            // Capture results carry no data Uri; the photo is read from photoPath, the file named
            // in EXTRA_OUTPUT.
            case REQUEST_CODE_OPEN_CAMERA_TAKE:
                if (resultCode != Activity.RESULT_OK) {
                    if (null != this.valueCallback) {
                        this.valueCallback.onReceiveValue(null);
                    }
                    if (null != valueCallbackL) {
                        valueCallbackL.onReceiveValue(null);
                    }
                    return;
                }
                // photoPath is null if no capture intent was built by this instance (the activity
                // was recreated while the camera was open): there is no photo to hand on.
                if (photoPath == null) {
                    clearCallBack();
                    break;
                }
                // The same path goes through UriUtil.fromFile as when the intent was built, so the
                // callback gets a Uri for the file the camera wrote.
                Uri uri = UriUtil.fromFile(new File(photoPath), activity);
                Zlog.syso("path:" + photoPath);
                if (null != this.valueCallback) {
                    this.valueCallback.onReceiveValue(uri);
                }
                if (null != valueCallbackL) {
                    valueCallbackL.onReceiveValue(new Uri[]{uri});
                }
                break;
        }
    }

    /**
     * Gives each pending callback null once and clears its field, so any later result finds
     * nothing left to answer.
     */
    private void clearCallBack() {
        if (null != valueCallbackL) {
            valueCallbackL.onReceiveValue(null);
            valueCallbackL = null;
        }
        if (this.valueCallback != null) {
            this.valueCallback.onReceiveValue(null);
            this.valueCallback = null;
        }

    }

    /**
     * Routes to the choice dialog or straight to the intent, depending on selfHandleChoose.
     */
    private void openActivityForImage(Activity activity, boolean capture) {
        if (selfHandleChoose) {
            showSelfChooseDialog(activity);
        } else {
            sendIntent(activity, capture);
        }
    }

    private void openActivityForImage(Fragment fragment, boolean capture) {
        if (selfHandleChoose) {
            showSelfChooseDialog(fragment);
        } else {
            sendIntent(fragment, capture);
        }
    }

    /**
     * The capture route waits for the CAMERA permission result before building the intent. On
     * denial it clears the callbacks and shows a toast instead of leaving the WebView waiting.
     * Inside that branch isCapture is always true, so the request code is 1026. The file route
     * starts at once with code 1025.
     */
    private void sendIntent(final Activity activity, final boolean isCapture) {
        if (isCapture) {
            permissionHelper.request(new PermissionRequestCallBack() {
                @Override
                public void onPermissionsRequestDone(PermissionResult permissionResult) {
                    if (permissionResult.isAllPass()) {
                        Intent intent = intentForImage(activity, isCapture);
                        int requestCode = isCapture ? REQUEST_CODE_OPEN_CAMERA_TAKE : REQUEST_CODE_FROM_CHROME;
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        clearCallBack();
                        Toast.makeText(activity, "请允许摄像头使用", Toast.LENGTH_SHORT).show();
                    }
                }
            }, Manifest.permission.CAMERA);
        } else {
            Intent intent = intentForImage(activity, isCapture);
            int requestCode = isCapture ? REQUEST_CODE_OPEN_CAMERA_TAKE : REQUEST_CODE_FROM_CHROME;
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Starting from the fragment sends the result to the fragment's onActivityResult, which must
     * call onFragmentResult for the callback to be answered.
     */
    private void sendIntent(final Fragment fragment, final boolean isCapture) {
        if (isCapture) {
            permissionHelper.request(new PermissionRequestCallBack() {
                @Override
                public void onPermissionsRequestDone(PermissionResult permissionResult) {
                    if (permissionResult.isAllPass()) {
                        Intent intent = intentForImage(fragment.getActivity(), isCapture);
                        int requestCode = isCapture ? REQUEST_CODE_OPEN_CAMERA_TAKE : REQUEST_CODE_FROM_CHROME;
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        clearCallBack();
                        Toast.makeText(fragment.getActivity(), "请允许摄像头使用", Toast.LENGTH_SHORT).show();
                    }
                }
            }, Manifest.permission.CAMERA);
        } else {
            Intent intent = intentForImage(fragment.getActivity(), isCapture);
            int requestCode = isCapture ? REQUEST_CODE_OPEN_CAMERA_TAKE : REQUEST_CODE_FROM_CHROME;
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Item 0 starts the camera route and item 1 the file route. Calling dismiss does not fire the
     * cancel listener, so a choice keeps the callbacks pending, while Back or a touch outside the
     * dialog clears them.
     */
    private void showSelfChooseDialog(final Activity context) {
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(new String[]{"相机", "文件"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                        sendIntent(context, which == 0);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                clearCallBack();
            }
        }).show();
    }

    /**
     * Same dialog built on the fragment's activity; the chosen intent is still started from the
     * fragment.
     */
    private void showSelfChooseDialog(final Fragment fragment) {
        new AlertDialog.Builder(fragment.getActivity())
                .setSingleChoiceItems(new String[]{"相机", "文件"}, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                        sendIntent(fragment, which == 0);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                clearCallBack();
            }
        }).show();
    }

    /**
     * A capture writes to a new file, image_<current millis>.jpeg, in the external cache
     * directory. Building the intent also overwrites photoPath, so the result must come back
     * before another capture starts. The file route uses ACTION_GET_CONTENT with
     * CATEGORY_OPENABLE, so only Uris that can be opened as streams are offered, wrapped in a
     * chooser with an empty title.
     */
    private Intent intentForImage(Context context, boolean isCapture) {
        if (isCapture) {
            Intent imageCaptureIntent = new Intent();
            imageCaptureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

            File file = new File(context.getExternalCacheDir(), "image_" + System.currentTimeMillis() + ".jpeg");
            photoPath = file.getAbsolutePath();

            Uri uri = UriUtil.fromFile(file, context);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            return imageCaptureIntent;
        } else {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            if (TextUtils.isEmpty(acceptType)) {
                i.setType("*/*");
            } else {
                i.setType(acceptType);
            }
            return Intent.createChooser(i, "");
        }
    }

    public boolean isSelfHandleChoose() {
        return selfHandleChoose;
    }

    public void setSelfHandleChoose(boolean selfHandleChoose) {
        this.selfHandleChoose = selfHandleChoose;
    }
}
