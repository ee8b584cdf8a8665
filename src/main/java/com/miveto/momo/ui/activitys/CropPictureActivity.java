package com.miveto.momo.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.FileExtension;
import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.utils.ImageUtil;

/**
 * Square crop for CropperHelper (avatars and circle icons). Shows the picture with a square frame
 * the user drags and pinches; "完成" writes the framed part as a JPEG under
 * FileManager.appTempPath() and returns RESULT_OK with its path under "key_cropped_path".
 */
public class CropPictureActivity extends BaseActivity {

    private static final String KEY_IMAGE_PATH = "key_image_path";
    private static final String KEY_CROPPED_PATH = "key_cropped_path";

    /**
     * The picture is decoded to fit within this size, which is also the largest crop.
     */
    private static final int MAX_SIDE = 1280;

    private CropView cropView;

    public static Intent createIntent(Context context, String imagePath) {
        Intent intent = new Intent(context, CropPictureActivity.class);
        intent.putExtra(KEY_IMAGE_PATH, imagePath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_picture);

        initComponent();
        bindEvent();

        String imagePath = getIntent().getStringExtra(KEY_IMAGE_PATH);
        Bitmap bitmap = ImageUtil.resizeToLimitSize(imagePath, MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            // Finishing without RESULT_OK: CropperHelper then reports nothing.
            LogUtil.d(TAG, "cannot decode " + imagePath);
            Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cropView.setBitmap(bitmap);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("裁剪图片");
        tvNavRight.setText("完成");

        cropView = (CropView) findViewById(R.id.crop_view);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAction();
            }
        });
    }

    private void cropAction() {
        // saveTempImage recycles the bitmap it is given, which is a new one, not the shown one.
        String path = FileManager.saveTempImage(cropView.getCroppedBitmap(),
                "cropped." + FileExtension.JPEG.rawValue());
        LogUtil.d(TAG, "cropped: " + path);

        Intent data = new Intent();
        data.putExtra(KEY_CROPPED_PATH, path);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The picture fitted into the view, with a square frame kept inside the picture: one finger
     * moves it, a pinch sizes it (from a fifth of the picture's short side up to all of it).
     */
    public static class CropView extends View {

        private Bitmap bitmap;
        /**
         * Where the picture is drawn, in view coordinates.
         */
        private final RectF imageRect = new RectF();
        /**
         * The crop frame, in view coordinates.
         */
        private final RectF frame = new RectF();

        private final Paint shadePaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector scaleDetector;
        private float lastX, lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            shadePaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    resizeFrame(frame.width() * detector.getScaleFactor());
                    return true;
                }
            });
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            layoutFrame();
            invalidate();
        }

        /**
         * The framed part of the picture as a new bitmap, at the decoded picture's resolution.
         */
        public Bitmap getCroppedBitmap() {
            // Before the first layout the frame is empty: lay it out as if the view were the
            // picture's size.
            if (imageRect.isEmpty()) {
                layoutFrame(bitmap.getWidth(), bitmap.getHeight());
            }
            float scale = bitmap.getWidth() / imageRect.width();
            int x = Math.round((frame.left - imageRect.left) * scale);
            int y = Math.round((frame.top - imageRect.top) * scale);
            int side = Math.round(frame.width() * scale);
            side = Math.min(side, Math.min(bitmap.getWidth() - x, bitmap.getHeight() - y));

            Bitmap cropped = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            // White under transparent parts, since JPEG has no transparency.
            cropped.eraseColor(Color.WHITE);
            new Canvas(cropped).drawBitmap(bitmap, new Rect(x, y, x + side, y + side),
                    new Rect(0, 0, side, side), null);
            return cropped;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            layoutFrame();
        }

        private void layoutFrame() {
            if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            layoutFrame(getWidth(), getHeight());
        }

        /**
         * Fits the picture into width x height, centred, and puts a centred frame of 80% of its
         * short side on it.
         */
        private void layoutFrame(int width, int height) {
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            float w = bitmap.getWidth() * scale;
            float h = bitmap.getHeight() * scale;
            imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);

            float side = Math.min(w, h) * 0.8f;
            frame.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                    imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
        }

        private void resizeFrame(float side) {
            float max = Math.min(imageRect.width(), imageRect.height());
            side = Math.max(max / 5, Math.min(side, max));
            float cx = frame.centerX();
            float cy = frame.centerY();
            frame.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
            moveFrame(0, 0);
        }

        /**
         * Moves the frame by dx, dy, keeping it inside the picture.
         */
        private void moveFrame(float dx, float dy) {
            float left = Math.max(imageRect.left, Math.min(frame.left + dx, imageRect.right - frame.width()));
            float top = Math.max(imageRect.top, Math.min(frame.top + dy, imageRect.bottom - frame.height()));
            frame.offsetTo(left, top);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) {
                return false;
            }
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        moveFrame(event.getX() - lastX, event.getY() - lastY);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    // Carry on from the finger that stays down.
                    int index = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                    break;
                }
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) {
                return;
            }
            canvas.drawBitmap(bitmap, null, imageRect, null);

            // Shade everything outside the frame.
            int w = getWidth();
            int h = getHeight();
            canvas.drawRect(0, 0, w, frame.top, shadePaint);
            canvas.drawRect(0, frame.bottom, w, h, shadePaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, w, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
