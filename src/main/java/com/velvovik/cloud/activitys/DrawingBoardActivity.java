package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.velvovik.cloud.R;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A board to draw on with a finger. The drawing is saved as a PNG and sent into the dialog that
 * opened the board (DialogMessageActivity, "dialog_message_upload_localpath").
 */
public class DrawingBoardActivity extends BaseActivity implements View.OnClickListener {

    private DrawingView drawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_board);
        setTitle(R.string.drawing_board_title);

        drawingView = new DrawingView(this);
        ((FrameLayout) findViewById(R.id.drawing_board_fl)).addView(drawingView,
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        findViewById(R.id.drawing_board_clear_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.drawing_board_clear_btn) {
            drawingView.clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_btn, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_btn) {
            sendDrawing();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendDrawing() {
        if (drawingView.isEmpty()) {
            ToastUtils.showToast(R.string.drawing_board_empty);
            return;
        }
        File file = new File(getCacheDir(), "drawing_" + System.currentTimeMillis() + ".png");
        Bitmap bitmap = drawingView.toBitmap();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.e("DrawingBoardActivity", "save drawing failed: " + e.getMessage());
            ToastUtils.showToast(R.string.drawing_board_save_failed);
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent intent = new Intent(this, DialogMessageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("is_compress_upload", false);
        intent.putExtra("dialog_message_upload_localpath", file.getAbsolutePath());
        startActivity(intent);
        finish();
    }

    /**
     * Keeps every stroke as a path and draws them in black on white.
     */
    private static class DrawingView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint();
        private boolean empty = true;

        DrawingView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(8f);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    empty = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        Bitmap toBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
