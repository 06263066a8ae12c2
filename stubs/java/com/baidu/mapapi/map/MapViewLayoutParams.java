// Stand-in for the Baidu map SDK: places a view added to the MapView with its bottom centre on a
// map position, moved by the offsets in pixels.
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends FrameLayout.LayoutParams {
    public enum ELayoutMode {
        mapMode
    }

    final LatLng position;
    final int xOffset, yOffset;

    private MapViewLayoutParams(Builder b) {
        super(WRAP_CONTENT, WRAP_CONTENT);
        position = b.position;
        xOffset = b.xOffset;
        yOffset = b.yOffset;
    }

    public static final class Builder {
        private LatLng position;
        private int xOffset, yOffset;

        public Builder layoutMode(ELayoutMode mode) {
            return this;
        }

        public Builder position(LatLng position) {
            this.position = position;
            return this;
        }

        public Builder yOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(this);
        }
    }
}
