package com.syvovio.activity.where;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.api.services.core.StandInPlaces;
import com.syvovio.activity.photo.pictab.GeoPoint;

import org.junit.Test;

/**
 * The coordinates MapNavigator hands Baidu Map: its shift of AMap's points is the one the
 * independent inverse shift undoes, in the north, the east and the south.
 */
public class MapNavigatorTest {
    @Test
    public void theBaiduShiftIsUndoneByTheInverseShift() {
        for (double[] p : new double[][] {{39.9080, 116.4100}, {31.2304, 121.4737}, {22.5431, 114.0579}}) {
            GeoPoint baidu = MapNavigator.convertCoordinate(new GeoPoint(p[0], p[1]));
            double[] back = StandInPlaces.fromBd09(baidu.getLat(), baidu.getLng());
            assertEquals(p[0], back[0], 1e-6);
            assertEquals(p[1], back[1], 1e-6);
            assertTrue(baidu.getLat() - p[0] > 0.004 && baidu.getLng() - p[1] > 0.005);
        }
    }
}
