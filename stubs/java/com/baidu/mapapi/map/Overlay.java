// Stand-in for the Baidu map SDK: something shown on the stand-in map.
package com.baidu.mapapi.map;

public abstract class Overlay {
    final MapView view;

    Overlay(MapView view) {
        this.view = view;
    }

    public abstract void remove();
}
