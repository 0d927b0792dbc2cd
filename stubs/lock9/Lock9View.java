/*
 * Stand-in for the lock9 library's Lock9View (not served on Maven Central): a 3x3 pattern view
 * with only the members this app calls. Written for this project.
 */
package lock9;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Nodes are numbered 1 to 9, row by row. A finger drawn across them selects each node once; on
 * lifting the finger the selected nodes, in order, go to {@link CallBack#onFinish(String)}.
 */
public class Lock9View extends View {

    public interface CallBack {
        void onFinish(String password);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final StringBuilder pattern = new StringBuilder();
    private CallBack callBack;
    private boolean callOnDraw = true;

    /**
     * attrs only reach View here; the library also reads its node images and line style from them.
     */
    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /** Stops drawing and callbacks until {@link #setcallOnDrawValueTrue()}. */
    public void setcallOnDrawValueFalse() {
        callOnDraw = false;
        pattern.setLength(0);
        invalidate();
    }

    public void setcallOnDrawValueTrue() {
        callOnDraw = true;
    }

    private float nodeX(int node) {
        return getWidth() * ((node - 1) % 3 * 2 + 1) / 6f;
    }

    private float nodeY(int node) {
        return getHeight() * ((node - 1) / 3 * 2 + 1) / 6f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!callOnDraw) {
            return true;
        }
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        for (int node = 1; node <= 9; node++) {
            if (Math.hypot(event.getX() - nodeX(node), event.getY() - nodeY(node)) < radius
                    && pattern.indexOf(String.valueOf(node)) < 0) {
                pattern.append(node);
            }
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            String password = pattern.toString();
            pattern.setLength(0);
            if (callBack != null && password.length() > 0) {
                callBack.onFinish(password);
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);
        for (int i = 1; i < pattern.length(); i++) {
            int from = pattern.charAt(i - 1) - '0', to = pattern.charAt(i) - '0';
            canvas.drawLine(nodeX(from), nodeY(from), nodeX(to), nodeY(to), paint);
        }
        float radius = Math.min(getWidth(), getHeight()) / 16f;
        for (int node = 1; node <= 9; node++) {
            paint.setColor(pattern.indexOf(String.valueOf(node)) < 0 ? Color.GRAY : Color.WHITE);
            canvas.drawCircle(nodeX(node), nodeY(node), radius, paint);
        }
    }
}
