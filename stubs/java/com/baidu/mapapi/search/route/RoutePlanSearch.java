// Stand-in for the Baidu map SDK: walking routes with no street map: the walk goes east or west to
// the end's longitude, then north or south to it (one leg when the other is under a metre), at
// 1.2 m/s, answered on the main looper.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.StandInBaidu;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutePlanSearch {
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        if (option.from == null || option.to == null || option.from.location == null || option.to.location == null)
            return false;
        LatLng a = option.from.location, b = option.to.location, corner = new LatLng(a.latitude, b.longitude);
        // The legs are straight east-west and north-south lines, so a route here can cross
        // buildings or water that the SDK's street routing would go around.
        double across = DistanceUtil.getDistance(a, corner), along = DistanceUtil.getDistance(corner, b);
        String ew = b.longitude > a.longitude ? "东" : "西", ns = b.latitude > a.latitude ? "北" : "南";
        RouteNode start = new RouteNode("起点", a), turn = new RouteNode(null, corner), end = new RouteNode("终点", b);
        List<WalkingRouteLine.WalkingStep> steps = new ArrayList<WalkingRouteLine.WalkingStep>();
        if (across >= 1 && along >= 1) {
            boolean left = ew.equals("东") == ns.equals("北");
            steps.add(new WalkingRouteLine.WalkingStep(start, turn, "向" + ew + "步行" + Math.round(across) + "米", left ? "左转" : "右转"));
            steps.add(new WalkingRouteLine.WalkingStep(turn, end, "向" + ns + "步行" + Math.round(along) + "米", "到达终点"));
        } else if (across >= 1 || along >= 1) {
            String way = across >= 1 ? ew : ns;
            steps.add(new WalkingRouteLine.WalkingStep(start, end, "向" + way + "步行" + Math.round(across + along) + "米", "到达终点"));
        }
        int distance = (int) Math.round(across + along);
        final WalkingRouteResult result = new WalkingRouteResult(steps.isEmpty() ? null
                : Collections.singletonList(new WalkingRouteLine(distance, (int) Math.round(distance / 1.2), steps)));
        final OnGetRoutePlanResultListener l = listener;
        StandInBaidu.post(new Runnable() {
            public void run() {
                if (l != null)
                    l.onGetWalkingRouteResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
