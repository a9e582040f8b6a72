/*
 * Custom view that fills a right triangle whose legs are its top and right edges. It uses the
 * theme's primary color unless setTriangleColor replaces it.
 */
package com.pelnenia.pelnenia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenia.pelnenia.util.ThemeColors;

public class ShareTriangle extends View {
    /**
     * Read once when the view is built; setTriangleColor does not invalidate, so a new color shows
     * at the next draw.
     */
    private int triangleColor = ThemeColors.getPrimaryColor();

    public ShareTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTriangleColor(int triangleColor) {
        this.triangleColor = triangleColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(this.triangleColor);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // The path starts at the origin and runs through the corners (0,0), (width,0) and
        // (width,height); on a 40x20 view this fills the half above the diagonal from top-left to
        // bottom-right.
        path.lineTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        path.lineTo(0, 0);
        canvas.drawPath(path, paint);
    }
}
