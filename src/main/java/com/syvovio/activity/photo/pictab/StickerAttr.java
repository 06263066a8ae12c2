/*
 * Holds one sticker's index, center point, rotation angle and width ratio as plain fields with
 * getters and setters. Coordinates are stored as given; getX and getY return them unchanged, while
 * getPX and getPY pass them through DisplayUtil.dpToPx with the supplied context.
 */
package com.syvovio.activity.photo.pictab;

import android.content.Context;
import android.graphics.PointF;

import com.syvovio.activity.util.DisplayUtil;

public class StickerAttr {
    private int Index;
    private float X;
    private float Y;
    private float Angle;
    /**
     * Stays 0 unless the four-argument constructor or setwRatio sets it.
     */
    private float wRatio;

    public StickerAttr() {
    }

    public StickerAttr(int index, PointF centerPoint, float DegreeAngle) {
        Index = index;
        X = centerPoint.x;
        Y = centerPoint.y;
        // The angle is stored exactly as passed in, without any unit conversion.
        Angle = DegreeAngle;
    }

    public StickerAttr(int index, PointF centerPoint, float degreeAngle, float widthRatio) {
        this(index, centerPoint, degreeAngle);
        this.wRatio = widthRatio;
    }

    public int getIndex() {
        return Index;
    }

    public void setIndex(int index) {
        Index = index;
    }

    public float getwRatio() {
        return wRatio;
    }

    public void setwRatio(float wRatio) {
        this.wRatio = wRatio;
    }

    public float getX() {
        return X;
    }

    public float getPX(Context context) {
        return DisplayUtil.dpToPx(context, X);
    }

    public void setX(float cx) {
        this.X = cx;
    }

    public float getY() {
        return Y;
    }

    public float getPY(Context context) {
        return DisplayUtil.dpToPx(context, Y);
    }


    public void setY(float cy) {
        this.Y = cy;
    }

    public float getAngle() {
        return Angle;
    }

    public void setAngle(float Angle) {
        this.Angle = Angle;
    }
}
