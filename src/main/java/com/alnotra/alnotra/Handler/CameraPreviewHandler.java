package com.alnotra.alnotra.Handler;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Preview surface for an open android.hardware.Camera. The preview starts when the surface is
 * created and restarts when it changes size. The caller opens and releases the camera.
 */
public class CameraPreviewHandler extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;

    public CameraPreviewHandler(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // The camera may already be released by the caller.
            e.printStackTrace();
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            // Front cameras are mounted at 270 degrees, so a portrait screen turns the preview by
            // 90.
            mCamera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
