/*
 * A freehand drawing view that keeps a stack of strokes. Each touch-down starts a new Path and
 * pushes it, each move extends it with a curve, and onDraw strokes every stacked path with one
 * shared paint. Undo pops the newest stroke and clear empties the stack, and both redraw. Because
 * the paint is shared, setColor recolors all strokes on the next draw.
 */
package zhang.zhe.tingke.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Stack;

public class DrawView extends View {

    /**
     * Last touch point, used as the control point of the next curve segment.
     */
    private float x,y;
    private static final String TAG = "DrawView";

    private Paint paint;
    private Path path;
    private Stack<Path> paths;
    private boolean isWriting = false;
    private static final int INTERVAL = 500;
    private long t;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        Log.v(TAG,"Constructor");
    }

    public DrawView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        paths = new Stack<>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                // Pushed at touch-down, so later moves extend the stack's top path in place.
                paths.push(path);
                path.moveTo(x=event.getX(), y=event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous point is the control point and the current point is the end point.
                path.quadTo(x,y,event.getX(),event.getY());
                x = event.getX();
                y = event.getY();
                invalidate();
                isWriting = true;
                break;
            case MotionEvent.ACTION_UP:
                // A tap with no movement leaves only a moveTo, which counts as empty, so that
                // stroke is dropped.
                if(path.isEmpty()){
                    paths.pop();
                }
                Log.v(TAG, "stack num = "+paths.size());
                break;
            case MotionEvent.ACTION_OUTSIDE:
                Log.v(TAG,"outside");
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.v(TAG,"cancel");
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setColor(int color){
        paint.setColor(color);
    }

    public void clearLastPath(){
        Log.v(TAG,"擦除");
        if(paths.isEmpty()){
            Log.v(TAG,"空栈");
            return;
        }
        paths.pop();
        invalidate();
    }

    public void clearPath(){
        if(paths.isEmpty()){
            Log.v(TAG,"空栈");
            return;
        }
        paths.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!paths.isEmpty()){
            // Paths are drawn in push order, so newer strokes appear on top.
            for(Path p: paths){
                if(p.isEmpty()){
                    Log.v(TAG,"空图");
                }
                canvas.drawPath(p, paint);
            }
        }
        super.onDraw(canvas);
    }
}
