package com.melnenia.pinpaddemo.activities.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Signature pad: the client signs with a finger on MyView, which subclasses place into lSignature
 * from initPaint().
 */
@EFragment
public abstract class FBaseSignature extends BaseFragment {

    @ViewById
    protected TextView tvPriceHeader;

    @ViewById
    protected TextView tvPrice;

    @ViewById
    protected TextView tvDesc;

    @ViewById
    protected LinearLayout lSignature;

    protected MyView mv;

    /**
     * Creates mv and adds it to the layout.
     */
    protected abstract void initPaint();

    @AfterViews
    public void init() {
        initPaint();
    }

    @Click(R.id.btnClear)
    public void onBtnClearClick() {
        if (mv != null) {
            mv.clear();
        }
    }

    /**
     * True once the client has drawn something since the pad was created or last cleared.
     */
    protected boolean isDrawBitmap() {
        return mv != null && mv.isDrawn();
    }

    public class MyView extends View {

        private final Paint paint = new Paint();
        private final Path path = new Path();
        private Bitmap bitmap;
        private Canvas canvas;
        private boolean drawn;
        private float lastX;
        private float lastY;

        public MyView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        /**
         * The drawing on a white background, the size of the view; null before the first layout.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        boolean isDrawn() {
            return drawn;
        }

        void clear() {
            path.reset();
            if (bitmap != null) {
                bitmap.eraseColor(Color.WHITE);
            }
            drawn = false;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0) {
                return;
            }
            // The old drawing is kept in the top-left corner of the new bitmap.
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            canvas = new Canvas(bitmap);
            if (old != null) {
                canvas.drawBitmap(old, 0, 0, null);
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            if (bitmap != null) {
                c.drawBitmap(bitmap, 0, 0, null);
            }
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the parent from taking the gesture as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    path.reset();
                    path.moveTo(x, y);
                    // A tap leaves a dot.
                    path.lineTo(x + 0.1f, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    if (canvas != null) {
                        canvas.drawPath(path, paint);
                        drawn = true;
                    }
                    path.reset();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    path.reset();
                    break;
                default:
                    return false;
            }
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }
    }
}
