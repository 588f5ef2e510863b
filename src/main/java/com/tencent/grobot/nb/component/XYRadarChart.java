/*
 * Draws a radar chart as a Hippy-hosted Android view. setConfig parses a JSON string into paint
 * colors, a fill alpha and a list of values, sets the axis count to the number of values, and
 * requests a redraw. onSizeChanged derives the radius and a centre that sits 10 px below the
 * middle from the view size. onDraw then paints the concentric web polygons, the spokes from the
 * centre, and the data polygon with a dot at each vertex, in that order. drawPolygon must run
 * first because it computes the spoke angle that the other two drawing steps reuse.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class XYRadarChart extends View implements HippyViewBase {

    /***图表的中心X坐标**/
    private int mCenterX ;
    /***图表的中心Y坐标**/
    private int mCenterY ;
    /***蜘蛛丝之间的角度**/
    private float mAngle ;
    /***图表半径**/
    private float mRadius ;
    /***样式&颜色画笔**/
    private Paint mMainPaint,mDataPaint,mVertexPaint,mGradientPaint;

    /**
     * Alpha (0–255) for the data outline and fill. The default 102 is 40% opaque, and it is kept
     * until a config gives a positive contentAlpha.
     */
    private int mContentAlpha = 102;
    /*****蜘蛛网之间的顶点格数****/
    private int mPointCount ;

    /**
     * One value per axis in config order, each read as a fraction of the radius. It is only
     * replaced when a whole values list parses.
     */
    private List<Double> mDataList;

    public XYRadarChart(Context context) {
        this(context, null);
    }

    public XYRadarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XYRadarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Creates the empty data list and four paints: the web paint strokes 3 px lines and the others
     * fill. Colors stay at the Paint default until setConfig supplies them.
     */
    private void init() {
        mDataList = new ArrayList<>();
        mMainPaint = new Paint();
        mMainPaint.setAntiAlias(true);
        mMainPaint.setStrokeWidth(3);
        mMainPaint.setStyle(Paint.Style.STROKE);

        mGradientPaint = new Paint();
        mGradientPaint.setAntiAlias(true);
        mGradientPaint.setStyle(Paint.Style.FILL);

        mVertexPaint= new Paint();
        mVertexPaint.setAntiAlias(true);
        mVertexPaint.setStyle(Paint.Style.FILL);

        mDataPaint = new Paint();
        mDataPaint.setAntiAlias(true);
        mDataPaint.setStyle(Paint.Style.FILL);
    }


    /**
     * Every key except values is optional. getString throws if values is missing, and any
     * exception (missing key, bad color, bad number) is caught and printed. Colors and alpha
     * applied before the failure stay applied.
     */
    public void setConfig(String data) {
        if (!TextUtils.isEmpty(data)){
            try {
                JSONObject jsonObject = new JSONObject(data);
                String bgGradientColor = jsonObject.optString("bgGradientColor");
                if (!TextUtils.isEmpty(bgGradientColor)) {
                    setGradientColor(bgGradientColor);
                }

                String bgLineColor = jsonObject.optString("bgLineColor");
                if (!TextUtils.isEmpty(bgLineColor)) {
                    setLineColor(bgLineColor);
                }

                String contentColor = jsonObject.optString("contentColor");
                if (!TextUtils.isEmpty(contentColor)) {
                    setContentColor(contentColor);
                }

                // optInt yields 0 for a missing key, so a missing, zero or negative alpha keeps
                // the previous value.
                int contentAlpha = jsonObject.optInt("contentAlpha");
                if (contentAlpha > 0) {
                    mContentAlpha = contentAlpha;
                }

                String vertexColor = jsonObject.optString("vertexColor");
                if (!TextUtils.isEmpty(vertexColor)) {
                    setVertexColor(vertexColor);
                }

                String values = jsonObject.getString("values");
                TLog.d("XYRadarChat", "values = " + values);
                if (!TextUtils.isEmpty(values)) {
                    // Strips the brackets from array text, so "[0.5,0.8,1.2]" becomes
                    // "0.5,0.8,1.2" and splits into three entries. "[]" leaves an empty string,
                    // and the old data is kept.
                    values = values.replace("[", "").replace("]", "");
                    if (!TextUtils.isEmpty(values)) {
                        String[] keyValues = values.split(",");
                        if (keyValues != null && keyValues.length > 0) {
                            // Parsing into a temporary list first means a bad number throws before
                            // mDataList is cleared, so the previous data survives intact.
                            List<Double> parsed = new ArrayList<>();
                            for (int i = 0; i < keyValues.length; i++) {
                                parsed.add(Double.parseDouble(keyValues[i]));
                            }
                            mDataList.clear();
                            mDataList.addAll(parsed);
                            // The axis count equals the number of values, which keeps drawRegion's
                            // indexing of mDataList in range.
                            setPointCount(keyValues.length);
                            postInvalidate();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void setPointCount(int keyValuesCount) {
        mPointCount = keyValuesCount;
    }

    /**
     * 设置蜘蛛丝的颜色
     * @param color
     */
    private void setLineColor(String color) {
        mMainPaint.setColor(Color.parseColor(color));
    }

    /**
     * 设置填充区域的颜色
     * @param color
     */
    private void setContentColor(String color) {
        mDataPaint.setColor(Color.parseColor(color));
    }

    /**
     * 设置顶点的颜色
     * @param color
     */
    private void setVertexColor(String color) {
        mVertexPaint.setColor(Color.parseColor(color));
    }

    /**
     * 设置背景的渐变色
     * @param color
     */
    private void setGradientColor(String color) {
        mGradientPaint.setColor(Color.parseColor(color));
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw,int oldh) {
        // Uses integer division: a 300×200 view gives radius 100 and centre (150, 110), because
        // the centre is pushed 10 px below the middle.
        mRadius = Math.min(w, h) / 2;
        mCenterX = w / 2;
        mCenterY = h / 2 + 10;
        this.postInvalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: drawPolygon sets mAngle, which drawLines and drawRegion read, and the
        // data region is painted over the web.
        drawPolygon(canvas);
        drawLines(canvas);
        drawRegion(canvas);
    }


    /**
     * 绘制渐变区域
     *
     * @param canvas 画布
     */
    private void drawGradient(Canvas canvas) {
        canvas.save();
        canvas.translate(mCenterX,mCenterY);
        // The blur radius and the circle radius are both half the centre x; with mCenterX 150 both
        // are 75.
        BlurMaskFilter maskFilter = new BlurMaskFilter(mCenterX/2, BlurMaskFilter.Blur.NORMAL);
        mGradientPaint.setMaskFilter(maskFilter);
        canvas.drawCircle(0,0,mCenterX/2,mGradientPaint);
        canvas.restore();
    }
    
    /**
     * 绘制中心点到 polygon 的连线
     *
     * @param canvas 画布
     */
    private void drawLines(Canvas canvas) {
        Path path = new Path();

        // Spoke i ends at angle mAngle*i measured clockwise from straight up. sin gives the x
        // offset, and cos is subtracted for y because screen y grows downward.
        for (int i = 0; i < mPointCount; i++) {
            path.reset();
            path.moveTo(mCenterX, mCenterY);
            //终点的坐标
            float x = (float) (mCenterX + mRadius * Math.sin(mAngle * i));
            float y = (float) (mCenterY - mRadius * Math.cos(mAngle * i));
            path.lineTo(x, y);
            canvas.drawPath(path, mMainPaint);
        }
    }

    /**
     * 绘制蜘蛛网多边形
     *
     * @param canvas 画布
     */
    private void drawPolygon(Canvas canvas) {
        // The angle is 2π divided by the axis count, and the rings are spaced so the outermost one
        // (i = count-1) reaches mRadius. With 5 values and radius 100, the step is 25 and the
        // rings sit at 0, 25, 50, 75 and 100.
        Path path = new Path();
        //蜘蛛丝之间的角度
        mAngle = (float) (Math.PI * 2 / mPointCount);
        //多边形从内到外的步长
        float polygonGap = mRadius / (mPointCount - 1);
        for (int i = 0; i < mPointCount; i++) {
            //当前半径
            float curR = polygonGap * i;
            path.reset();
            for (int j = 0; j < mPointCount; j++) {
                if (j == 0) {
                    // Vertex 0 is straight above the centre, which is what the sin/cos formula
                    // gives at angle 0.
                    path.moveTo(mCenterX, mCenterY - curR);
                } else {
                    //根据半径，计算出蜘蛛丝上每个点的坐标
                    float x = (float) (mCenterX + curR * Math.sin(mAngle * j));
                    float y = (float) (mCenterY - curR * Math.cos(mAngle * j));
                    path.lineTo(x, y);
                }
            }
            // Joins the last vertex back to the top one to close the ring.
            path.close();
            canvas.drawPath(path, mMainPaint);
        }
    }

    /***
     * 绘制填充区&顶点
     * @param canvas
     */
    private void drawRegion(Canvas canvas) {
        //绘制填充区
        mDataPaint.setAlpha(255);
        // The path links each value's vertex in axis order, starting at the top axis.
        Path path = new Path();
        float x = 0;
        float y = 0;
        for (int i = 0; i < mPointCount; i++) {
            //计算每个顶点的坐标
            double percent = mDataList.get(i);    //百分比
            // Values above 1 are clamped so no vertex lies past the outer ring. For example, 1.2
            // draws at mRadius, while 0.5 with radius 100 sits 50 px out.
            if (percent > 1) {
                percent = 1;
            }
            //据此计算当前顶点所在的实际半径
            double currentR = mRadius * percent;
            //计算改点在当前夹角中的x、y坐标
            x = (float) (mCenterX + currentR * Math.sin(mAngle * i));
            y = (float) (mCenterY - currentR * Math.cos(mAngle * i));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            // Each vertex gets a 5 px dot drawn at full opacity, before the alpha is lowered
            // below.
            canvas.drawCircle(x, y, 5, mDataPaint);
        }
        path.close();
        // Draws the outline and then the fill at the content alpha. The paint is left in FILL
        // style so the next frame's dots are filled.
        mDataPaint.setStyle(Paint.Style.STROKE);
        mDataPaint.setAlpha(mContentAlpha);
        canvas.drawPath(path, mDataPaint);
        mDataPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, mDataPaint);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher nativeGestureDispatcher) {

    }
}
