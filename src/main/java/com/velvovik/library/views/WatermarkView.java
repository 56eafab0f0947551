/*
 * Overlays the screen with repeated copies of a text, each copy drawn as a column tilted by 15
 * degrees. The constructor measures the widest text line, derives how many columns cover the
 * screen width and repeats the text, then buildWatermarks adds one SlantedTextView per column.
 * Each column computes its horizontal offset from its index and the sizes stored by the
 * constructor, so those fields must be set before buildWatermarks runs.
 */
package com.velvovik.library.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.library.R;

public class WatermarkView extends RelativeLayout {

    private int screenWidth;
    private int contentHeight;
    private int textWidth;
    private int repeatCount;
    private double rotatedExtent;
    private double tiltedWidth;
    private double tiltedHeight;
    String text;
    Context context;

    /**
     * cosTilt is cos 15° ≈ 0.966 and sinTilt is sin 15° ≈ 0.259, the latter computed as cos(90° −
     * 15°).
     */
    private static final double cosTilt = Math.abs(Math.cos(Math.abs(-15) * Math.PI / 180.0));
    private static final double sinTilt = Math.abs(Math.cos(Math.PI / 2 - Math.abs(-15) * Math.PI / 180.0));

    public WatermarkView(Context context, String text) {
        super(context);
        this.text = text;
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        // The context must be an Activity, or this cast throws.
        Activity act = (Activity) context;
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        contentHeight = (dm.heightPixels - context.getResources().getDimensionPixelSize(R.dimen.title_bar_height));

        TextView textView = new TextView(context);
        Rect bounds = new Rect();
        Paint textPaint = textView.getPaint(); // Get it to use it for measuring

        // Measures with the TextView's default paint, so a multi-line text is sized by its widest
        // line.
        if(this.text.contains("\n")){
            String[] textContis  = this.text.split("\\n");
            for(int i = 0; i < textContis.length; i++){
                textPaint.getTextBounds(textContis[i], 0, textContis[i].length(), bounds);
                int temp = bounds.width();

                if(temp > this.textWidth){
                    this.textWidth = temp;
                }
            }
        }
        else{
            textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
            this.textWidth = bounds.width();
        }

        // Adds 180 px of spacing between columns.
        this.textWidth = this.textWidth + 180;

        // Final width of the physical text width on the screen
        this.tiltedWidth = this.textWidth * cosTilt;
        // How tall the text is when it occupies the full vertical space
        tiltedHeight = contentHeight * sinTilt;
        this.rotatedExtent = this.tiltedWidth + tiltedHeight;

        // E.g. a 1080 px screen gives 1080 / 0.966 ≈ 1118, and with textWidth 400 that is 2 + 1 =
        // 3 columns.
        repeatCount = (int) (screenWidth / cosTilt) / this.textWidth + 1;


        // Ten doublings leave 1024 copies of the text back to back.
        for(int i = 0; i < 10; i++){
            this.text = this.text + this.text;
        }

        buildWatermarks();
    }

    /*** 新建水印view */
    private void buildWatermarks() {
        // Clears earlier columns so a rebuild does not stack them.
        removeAllViews();

        for (int i = 0; i < repeatCount; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            TextView textView = new SlantedTextView(context, i);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(context.getResources().getColor(R.color.gk_water_mark_color));
            textView.setLayoutParams(params);
            textView.setText(this.text);
            textView.setLineSpacing(0, 4);
            addView(textView);
        }
    }

    class SlantedTextView extends TextView {

        /*** X轴偏移 */
        private float offsetX;

        public SlantedTextView(Context context, int index) {
            super(context);
            // Columns step by textWidth·cos 15°; with textWidth 400, screenWidth 1080 and
            // contentHeight 1800, the offsets are about −347, 40 and 426.
            this.offsetX = (float) ((textWidth * index * cosTilt) - ((screenWidth - rotatedExtent) / 2) - (contentHeight * sinTilt / 2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Shifts by the column offset and the top padding, then rotates 15° counter-clockwise
            // around the view's center; restore undoes both before the next draw.
            canvas.translate(offsetX, getExtendedPaddingTop());
            canvas.rotate(-15.0f, getWidth() / 2.0f, getHeight() / 2.0f);
            super.onDraw(canvas);
            canvas.restore();
        }

    }
}
