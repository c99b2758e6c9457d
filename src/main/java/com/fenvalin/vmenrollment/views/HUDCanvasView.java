package com.fenvalin.vmenrollment.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay on the camera preview that outlines the document the camera worker found.
 */
public class HUDCanvasView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The document's corners in view coordinates, or null when there is none. */
    private volatile PointF[] document;

    public HUDCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    /** Set from the worker thread; the activity's refreshHud redraws. */
    public void setDocument(PointF[] corners) {
        document = corners;
    }

    public PointF[] getDocument() {
        return document;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once, so a concurrent setDocument cannot swap arrays between the null check and
        // drawing.
        PointF[] corners = document;
        if (corners == null) return;
        Path path = new Path();
        // The worker's corners are four, ordered around the outline, so the path traces the
        // document's edge.
        path.moveTo(corners[0].x, corners[0].y);
        for (int i = 1; i < corners.length; i++) path.lineTo(corners[i].x, corners[i].y);
        path.close();
        canvas.drawPath(path, paint);
    }
}
