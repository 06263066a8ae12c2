// Stand-in for the Baidu map SDK: what a new overlay holds.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create(MapView view);
}
