/*
 * Draws a background bitmap with a stack of stickers over it and turns touches into focus, drag,
 * rotate, scale and delete actions on them. Stickers sit in a list drawn in order, so the last one
 * is on top; focusing a sticker moves it to the end, and focusIndex then points there. onDraw maps
 * each StickerItem's matrix onto its source points, giving four corners at indices 0 to 7 and a
 * fifth point at 8 and 9 that rotation and scaling use as pivot; hit tests and gestures read these
 * mapped values. dispatchTouchEvent handles one finger and hands two-finger events to a
 * ScaleGestureDetector, and saveScreenshot renders the view into a JPEG file.
 */
package com.syvovio.activity.photo.pictab;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.common.config.AppConfig;
import com.syvovio.mhome.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StickerView extends View {
    /**
     * Touch position last applied by a drag or rotation step; reset to 0 whenever a gesture ends.
     */
    private float lastX;
    private float lastY;

    private float rotateIconWidth;
    private float rotateIconHeight;
    private float deleteIconWidth;
    private float deleteIconHeight;

    /**
     * Gesture modes chosen on ACTION_DOWN; all three are cleared on ACTION_UP, on ACTION_CANCEL
     * and whenever two pointers are down.
     */
    private boolean rotating;
    private boolean dragging;
    private boolean deleting = false;
    /**
     * When rotation starts, this is the touch's distance from the pivot minus corner 0's distance
     * from the pivot, so the first move does not make the size jump.
     */
    private float baseDistance;
    private ScaleGestureDetector scaleDetector;

    private Bitmap rotateIcon;
    private Bitmap deleteIcon;
    private Bitmap backgroundBitmap;

    private Paint bitmapPaint;
    private Paint outlinePaint;
    private Paint shadowPaint;
    /**
     * 5 dp stroke shared by the outline and shadow paints.
     */
    private int strokeWidth = DisplayUtil.dpToPx(getContext(), 5);

    private Path outlinePath = new Path();
    private Path shadowPath = new Path();
    /**
     * Area the pivot must stay inside while dragging; it is built once from the measured size on
     * the first touch and reused afterwards.
     */
    private RectF bounds;
    private RectF canvasRect = new RectF();


    /**
     * Draw order from bottom to top; the focused sticker is moved to the end.
     */
    private List<StickerItem> stickers = new ArrayList<StickerItem>();
    /**
     * Index of the focused sticker, -1 before any is added; every method here that changes the
     * list leaves it at the last index.
     */
    private int focusIndex = -1;
    /**
     * Index the touched sticker had before it was moved to the top, or -1 after a touch that
     * missed every sticker; the delete button arms only when this equals focusIndex.
     */
    private int targetIndex = -1;
    private final float[] matrixValues = new float[9];

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    /**
     * Both control icons are scaled to a 20 dp square, and their sizes are cached for centering
     * them on corners and for hit tests.
     */
    private void initResources() {
        int iconwidth = DisplayUtil.dpToPx(getContext(), 20);
        rotateIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_control);
        rotateIcon = Bitmap.createScaledBitmap(rotateIcon, iconwidth, iconwidth, true);
        rotateIconWidth = rotateIcon.getWidth();
        rotateIconHeight = rotateIcon.getHeight();

        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_delete);
        deleteIcon = Bitmap.createScaledBitmap(deleteIcon, iconwidth, iconwidth, true);

        deleteIconWidth = deleteIcon.getWidth();
        deleteIconHeight = deleteIcon.getHeight();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setFilterBitmap(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setColor(0xFFFFFFFF);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setFilterBitmap(true);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setStrokeWidth(strokeWidth);
        shadowPaint.setColor(0xFF444444);
        // The outer blur draws a 12 px halo only outside the painted shape.
        BlurMaskFilter blur = new BlurMaskFilter(12, BlurMaskFilter.Blur.OUTER);
        shadowPaint.setMaskFilter(blur);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public void setBackGroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
        postInvalidate();
    }

    /**
     * Builds the item with the view's current width and height, which are 0 before the first
     * layout, then makes it the focused top sticker.
     */
    public void addSticker(Bitmap bitmap,
            StickerAttr attr, int width, int height) {
        StickerItem sticker = new StickerItem(getContext(),
                bitmap, attr, getWidth(), getHeight(), width, height);
        stickers.add(sticker);
        focusIndex = stickers.size() - 1;
        setFocusSticker(focusIndex);
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureSize(widthMeasureSpec);
        int h = measureHeight(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Width is the size the parent's spec carries, whatever its mode.
     */
    private int measureSize(int widthMeasureSpec) {
        int result;
        int specSize = View.MeasureSpec.getSize(widthMeasureSpec);
        result = specSize;
        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int result;
        int specMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // Each of the three MeasureSpec modes gives a fixed 415 dp height, whatever size the
        // parent offers.
        if (specMode == View.MeasureSpec.AT_MOST || specMode == View.MeasureSpec.EXACTLY || specMode == View.MeasureSpec.UNSPECIFIED) {
            result = DisplayUtil.dpToPx(getContext(), 415);
        } else {
            result = 0;
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Everything is clipped to the measured bounds, and the background is stretched over the
        // whole view; drawing expects setBackGroundBitmap to have supplied a bitmap.
        canvasRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.clipRect(canvasRect);

        canvas.drawBitmap(backgroundBitmap, null, canvasRect, bitmapPaint);

        if (stickers.size() > 0) {
            for (int i = 0; i < stickers.size(); i++) {
                StickerItem sticker = stickers.get(i);
                // Corners are remapped through the current matrix on every draw, so later hit
                // tests and gestures read positions from the latest frame.
                sticker.getMatrix().mapPoints(sticker.getMappedPoints(),
                        sticker.getSrcPoints());

                outlinePath.reset();
                outlinePath.moveTo(sticker.getMappedPoints()[0],
                        sticker.getMappedPoints()[1]);

                outlinePath.lineTo(sticker.getMappedPoints()[2],
                        sticker.getMappedPoints()[3]);

                outlinePath.lineTo(sticker.getMappedPoints()[4],
                        sticker.getMappedPoints()[5]);

                outlinePath.lineTo(sticker.getMappedPoints()[6],
                        sticker.getMappedPoints()[7]);

                outlinePath.close();

                // The outline is stroked before the bitmap, so the bitmap covers whatever part of
                // the stroke it overlaps.
                canvas.drawPath(outlinePath, outlinePaint);
                canvas.drawBitmap(sticker.getBitmap(),
                        stickers.get(i).getMatrix(),
                        bitmapPaint);

                // Only the focused sticker shows controls: the rotate/scale icon is centered on
                // the corner at indices 4 and 5, and the delete icon on the corner at indices 0
                // and 1.
                if (stickers.get(i).isFocused()) {
                    canvas.drawBitmap(rotateIcon,
                            stickers.get(i).getMappedPoints()[4]
                                    - rotateIconWidth / 2,
                            stickers.get(i).getMappedPoints()[5]
                                    - rotateIconHeight / 2,
                            bitmapPaint);

                    canvas.drawBitmap(deleteIcon,
                            stickers.get(i).getMappedPoints()[0]
                                    - deleteIconWidth / 2,
                            stickers.get(i).getMappedPoints()[1]
                                    - deleteIconHeight / 2,
                            bitmapPaint);
                }
            }
        }

    }

    /**
     * Checks the point against the square of the focused sticker's rotate icon, using corners from
     * the last draw; isInDeleteButton does the same with corner 0 and the delete icon.
     */
    private boolean isInRotateButton(float x, float y) {
        float cx = stickers.get(focusIndex).getMappedPoints()[4];
        float cy = stickers.get(focusIndex).getMappedPoints()[5];
        RectF rect = new RectF(
                cx - rotateIconWidth / 2,
                cy - rotateIconHeight / 2,
                cx + rotateIconWidth / 2,
                cy + rotateIconHeight / 2);
        return rect.contains(x, y);
    }

    private boolean isInDeleteButton(float x, float y) {
        float cx = stickers.get(focusIndex).getMappedPoints()[0];
        float cy = stickers.get(focusIndex).getMappedPoints()[1];
        RectF rect = new RectF(
                cx - deleteIconWidth / 2,
                cy - deleteIconHeight / 2,
                cx + deleteIconWidth / 2,
                cy + deleteIconHeight / 2);
        return rect.contains(x, y);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (bounds == null) {
            bounds = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        if (stickers.size() > 0 && focusIndex >= 0) {
            float x = event.getX();
            float y = event.getY();
            // A second finger cancels any one-finger gesture and gives the event to the scale
            // detector; the switch below still runs, but with all modes cleared it only returns.
            if (event.getPointerCount() == 2) {
                lastX = 0;
                lastY = 0;
                rotating = false;
                dragging = false;
                deleting = false;

                scaleDetector.onTouchEvent(event);
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // findTouchedSticker may reorder the list, so afterwards focusIndex names the
                    // touched sticker, now on top.
                    if (findTouchedSticker(x, y)) {
                        System.out.println("ACTION_DOWN = isFocusSticker");
                        lastY = y;
                        lastX = x;
                        dragging = true;
                        invalidate();
                    } else {
                        System.out.println("ACTION_DOWN = else");
                        targetIndex = -1;
                        invalidate();
                    }

                    // The rotate icon is checked before the delete icon and returns at once;
                    // rotating and dragging can both be set, but ACTION_MOVE checks rotating
                    // first.
                    if (isInRotateButton(x, y)) {
                        System.out.println("ACTION_DOWN = isInController");
                        rotating = true;
                        lastY = y;
                        lastX = x;
                        float rp0 = distanceToCenter(
                                stickers.get(focusIndex).getMappedPoints()[0],
                                stickers.get(focusIndex).getMappedPoints()[1]
                        );
                        float rp1 = distanceToCenter(x, y);
                        baseDistance = rp1 - rp0;
                        invalidate();
                        return true;
                    }
                    if (isInDeleteButton(x, y)) {
                        System.out.println("ACTION_DOWN = isInDelete");
                        // Delete arms only when the touched sticker was already on top; the
                        // removal itself waits for ACTION_UP over the same icon.
                        if (targetIndex == focusIndex) {
                            deleting = true;
                            invalidate();
                            return true;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The sticker first turns by the angle swept around the pivot since the last
                    // event, then its size follows the finger's distance from the pivot.
                    if (rotating) {
                        stickers.get(focusIndex).getMatrix()
                                .postRotate(rotationDelta(event),
                                        stickers.get(focusIndex).getMappedPoints()[8],
                                        stickers.get(focusIndex).getMappedPoints()[9]
                                );
                        float oc = distanceToCenter(
                                stickers.get(focusIndex).getMappedPoints()[0],
                                stickers.get(focusIndex).getMappedPoints()[1]
                        );
                        float nc = distanceToCenter(x, y);
                        nc -= baseDistance;
                        // This test holds whenever nc differs from oc, so a no-op scale is
                        // skipped.
                        if (Math.sqrt((oc - nc) * (oc - nc)) > 0) {
                            // Example: with oc 100 and baseDistance 10, a touch 160 px from the
                            // pivot gives nc 150 and scale 1.5; a stored scale of 1.2 becomes 1.8
                            // and is applied, while 2.4 would pass 3.0, so the resize is skipped
                            // and only the rotation applies.
                            float scale = nc / oc;
                            float s = stickers.get(focusIndex).getScale() * scale;
                            if (s >= stickers.get(focusIndex).getMinScale() && s <= 3.0f) {
                                stickers.get(focusIndex).getMatrix()
                                        .postScale(scale, scale,
                                                stickers.get(focusIndex).getMappedPoints()[8],
                                                stickers.get(focusIndex).getMappedPoints()[9]
                                        );
                                stickers.get(focusIndex).setScale(s);
                            }
                        }
                        invalidate();

                        lastX = x;
                        lastY = y;
                        return true;
                    } else if (dragging) {
                        // lastX and lastY move only when a step is applied, so moves of 2 px or
                        // less build up until their total passes 2 px.
                        float tx = x - lastX;
                        float ty = y - lastY;
                        rotating = false;
                        double dis = Math.sqrt(tx * tx + ty * ty);
                        if (dis > 2) {
                            // A step is dropped if it would put the pivot outside bounds; the
                            // sticker's edges may still cross the view edge.
                            if (isInBounds(tx, ty)) {
                                stickers.get(focusIndex).getMatrix()
                                        .postTranslate(tx, ty);
                                postInvalidate();
                                lastX = x;
                                lastY = y;
                                return true;
                            }
                        }
                    }
                    return true;
                // CANCEL and UP fall through to the reset below; any other action value, such as
                // an extra pointer going down or up, returns without it.
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP:
                    // Deletion needs a down that armed it and a release that is still over the
                    // delete icon.
                    if (isInDeleteButton(x, y)) {
                        if (deleting) {
                            deleteFocusedSticker();
                        }
                    }
                    break;
                default:
                    return true;
            }
            lastX = 0;
            lastY = 0;
            rotating = false;
            dragging = false;
            deleting = false;
        }
        return true;
    }

    /**
     * 删除贴纸，处理少于两张是不允许删除的
     */
    private void deleteFocusedSticker() {
        // Only a count of exactly two is refused. After a removal focusIndex moves to the new last
        // sticker, which is not marked focused, so no controls draw until the next touch; removing
        // the only sticker leaves focusIndex at -1, which stops touch handling.
        if (stickers.size() == 2) {//处理只剩两张的情况骗不允许删除
            ToastUtil.show("拼图照片不能低于两张哦");
        } else {
            stickers.remove(focusIndex);
            focusIndex = stickers.size() - 1;
            invalidate();
        }
    }

    /**
     * Tests where the pivot would land after a move of (tx, ty).
     */
    private boolean isInBounds(float tx, float ty) {
        float cx = tx + stickers.get(focusIndex).getMappedPoints()[8];
        float cy = stickers.get(focusIndex).getMappedPoints()[9] + ty;
        return bounds.contains(cx, cy);
    }

    private float distanceToCenter(float x, float y) {
        return (float) GeometryUtil
                .distance(x,
                        y,
                        stickers.get(focusIndex).getMappedPoints()[8],
                        stickers.get(focusIndex).getMappedPoints()[9]);
    }

    /**
     * Degrees swept around the pivot from the last touch to this event. atan2 angles lie between
     * -180 and 180, so crossing that seam, for example from 179 to -179, gives -358, which
     * postRotate applies the same as +2.
     */
    private float rotationDelta(MotionEvent event) {
        float a0 = angleToCenter(lastX, lastY);
        float a1 = angleToCenter(event.getX(), event.getY());
        return a1 - a0;
    }

    private float angleToCenter(float x, float y) {
        double px = x - stickers.get(focusIndex).getMappedPoints()[8];
        double py = y - stickers.get(focusIndex).getMappedPoints()[9];
        return (float) Math.toDegrees(Math.atan2(py, px));
    }

    /**
     * Searches from the top sticker down and focuses the first hit. The rotate and delete tests
     * read focusIndex rather than sticker i, so they match only the focused sticker's icons; that
     * sticker is last, so the first pass catches them. On a miss, all stickers are unfocused and
     * the order does not change.
     */
    private boolean findTouchedSticker(double x, double y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (isPointInSticker(x, y, stickers.get(i))) {
                setFocusSticker(i);
                return true;
            }
            if (isInRotateButton((float) x, (float) y)) {
                setFocusSticker(i);
                return true;
            }
            if (isInDeleteButton((float) x, (float) y)) {
                setFocusSticker(i);
                return true;
            }
        }
        setFocusSticker(-1);
        return false;
    }

    /**
     * Splits the quad A, B, C, D along diagonal BD and tests each half: when P lies in a triangle,
     * the three triangles P forms with its sides add up to its area. ABD and BCD are taken as half
     * the product of the two sides meeting at A and at C, which is their area when that corner is
     * a right angle. The sums are truncated to int and may differ by 5 either way.
     */
    private boolean isPointInSticker(double x, double y, StickerItem sticker) {
        float[] pts = sticker.getMappedPoints();
        PointF A = new PointF(pts[0], pts[1]);
        PointF B = new PointF(pts[2], pts[3]);
        PointF C = new PointF(pts[4], pts[5]);
        PointF D = new PointF(pts[6], pts[7]);
        GeoPoint pt = new GeoPoint(x, y);
        double ab = GeometryUtil.distance(A.x, A.y, B.x, B.y);
        double bc = GeometryUtil.distance(B.x, B.y, C.x, C.y);
        double cd = GeometryUtil.distance(C.x, C.y, D.x, D.y);
        double da = GeometryUtil.distance(D.x, D.y, A.x, A.y);
        double db = GeometryUtil.distance(B.x, B.y, D.x, D.y);//对角线
        double pa = GeometryUtil.distance(A.x, A.y, pt.getX(), pt.getY());
        double pb = GeometryUtil.distance(B.x, B.y, pt.getX(), pt.getY());
        double pd = GeometryUtil.distance(D.x, D.y, pt.getX(), pt.getY());
        double pc = GeometryUtil.distance(C.x, C.y, pt.getX(), pt.getY());

        double ABD = ab * da / 2;
        double BCD = bc * cd / 2;

        //根据海伦公式求三角形面积
        double abd = triangleArea(pa, da, pd);
        double bcd = triangleArea(pd, db, pb);

        double pab = triangleArea(pa, pb, ab);
        double pbc = triangleArea(bc, pb, pc);
        double pcd = triangleArea(cd, pc, pd);

        if ((int) (abd + bcd + pab) <= (int) (ABD + 5) && (int) (abd + bcd + pab) >= (int) (ABD - 5)) {//处理ABD
            System.out.println("ABD");
            return true;
        } else if ((int) (pbc + bcd + pcd) <= (int) (BCD + 5) && (int) (pbc + bcd + pcd) >= (int) (BCD - 5)) {//处理BCD
            System.out.println("BCD");
            return true;
        } else if ((int) (pbc + bcd + pcd) <= 5 && (int) (pcd + (pbc + bcd)) >= -5) {//处理三点一线的情况，左右两个点
            System.out.println("line");
            return true;
        } else {//除此之外的均为false
            System.out.println("false");
            return false;
        }
    }


    /**
     * With half-perimeter p, the area is sqrt(p(p-a)(p-b)(p-c)); for example, sides 3, 4 and 5
     * give p = 6 and sqrt(6*3*2*1) = 6.
     */
    private double triangleArea(double a, double b, double c) {
        double p = (a + b + c) / 2;
        double s = Math.sqrt((p - c) * ((p - a) * p * (p - b)));
        return s;
    }

    /**
     * Marks only the sticker at index as focused and moves it to the end of the list, so it draws
     * on top and focusIndex names it; targetIndex keeps its old index. An index outside the list
     * unfocuses every sticker and moves the last one, which leaves the order unchanged. Expects a
     * non-empty list, because one item is always removed and added back.
     */
    public void setFocusSticker(int index) {
        targetIndex = stickers.size() - 1;
        for (int i = 0; i < stickers.size(); i++) {
            if (i == index) {
                targetIndex = i;
                stickers.get(i).setFocused(true);
            } else {
                stickers.get(i).setFocused(false);
            }
        }
        StickerItem item = stickers.remove(targetIndex);
        stickers.add(item);
        focusIndex = stickers.size() - 1;
    }

    /**
     * 保存截图
     */
    public File saveScreenshot(Context c) {
        // Writes the view's current image as a quality-100 JPEG named by the current milliseconds
        // into the AppConfig photo folder: on external storage when it is mounted, otherwise in
        // the app's files directory. It then asks the media scanner to index the file, shows its
        // path and returns it; any Exception or Error is logged and gives null.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File file = null;
        try {
            String dirPath = null;
            // 检测文件是否存在，创建文件夹
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dirPath = Environment.getExternalStorageDirectory().getPath() + AppConfig.getInstance().getPhotoDir();
            } else {
                dirPath = c.getFilesDir().getPath() + AppConfig.getInstance().getPhotoDir();
            }
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // mkdir creates only one directory level; if a parent is missing, opening the
                // stream below throws and the method returns null.
                dir.mkdir();
            }
            file = new File(dirPath + "/" + System.currentTimeMillis() + ".jpg");
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            Bitmap bitmap = convertViewToBitmap(this);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);// 通过io流的方式来压缩保存图片
            bos.flush();
            c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            ToastUtil.show("保存在" + file.getPath() + "目录下");
            // convertViewToBitmap returns either a copy or a newly drawn bitmap, so recycling it
            // leaves the view's own drawing cache untouched.
            bitmap.recycle();
            return file;
        } catch (FileNotFoundException fnfE) {
            Logger.logError(this, fnfE);
            return null;
        } catch (Exception e) {
            Logger.logError(this, e);
            return null;
        } catch (Error e) {
            Logger.logError(this, e);
            return null;
        } finally {
            // Closing the buffered stream also closes fos beneath it.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 将视图绘制成位图，失败时返回null
     *
     * @param view 截屏视图
     */
    public Bitmap convertViewToBitmap(View view) {
        // Tries the view's drawing cache first and copies it, so the caller owns a separate
        // bitmap. If no cache comes back, it draws the view into a new bitmap of the view's size,
        // shifted by the scroll offset so the visible area starts at the origin. A view with zero
        // width or height makes createBitmap throw, which ends here with a toast and null.
        Bitmap bitmap = null;
        try {
            view.setDrawingCacheEnabled(false);
            view.buildDrawingCache();
            bitmap = view.getDrawingCache();//获取cache,如果没有，返回null
            if (bitmap != null) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.translate(-view.getScrollX(), -view.getScrollY());
                view.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("截取失败");
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns focusIndex, which the list-changing methods here keep at the last index, or -1 when
     * the list is empty.
     */
    public int getStickerFocusNum() {
        return focusIndex;
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to report onScale calls for this gesture.
            return true;
        }

        /**
         * Scales the focused sticker about its pivot and keeps its stored scale between
         * getMinScale and 3.0, while clearing the one-finger modes. Example: os 2.8 with a factor
         * of 1.2 would reach 3.36, so the factor is cut to 3 / 2.8, about 1.07, and 3.0 is stored.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            rotating = false;
            dragging = false;
            deleting = false;

            StickerItem sticker = stickers.get(focusIndex);
            sticker.setFocused(true);
            float os = sticker.getScale();
            if (os > 3.0f) {
                os = 3.0f;
            }
            float scale = detector.getScaleFactor();
            float minMinScale = stickers.get(focusIndex).getMinScale();
            // os is already capped at 3, so this guard passes whenever either the factor or the
            // current scale is at least the minimum scale.
            if (os - 0.01f <= 3.0f && scale >= minMinScale || os >= minMinScale && scale <= minMinScale) {
                if (os * scale < minMinScale) {
                    scale = minMinScale / os;
                }
                if (os * scale > 3.0f) {
                    scale = 3.0f / os;
                }
                sticker.getMatrix().postScale(scale, scale,
                        stickers.get(focusIndex).getMappedPoints()[8],
                        stickers.get(focusIndex).getMappedPoints()[9]);
                sticker.setScale(os * scale);
                invalidate();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Returns the live list, so changes made through it alter what is drawn and the indices the
     * touch code relies on.
     */
    public List<StickerItem> getStickerList() {
        return stickers;
    }
}
