// Stand-in for the Baidu map SDK: a walking route, its length, time and steps.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteNode;

import java.util.List;

public class WalkingRouteLine {
    /**
     * Unlike the SDK's steps, which also give way points, distance and duration, a step here holds
     * just two nodes and two texts.
     */
    public static class WalkingStep {
        private final RouteNode entrance, exit;
        private final String instructions, exitInstructions;

        WalkingStep(RouteNode entrance, RouteNode exit, String instructions, String exitInstructions) {
            this.entrance = entrance;
            this.exit = exit;
            this.instructions = instructions;
            this.exitInstructions = exitInstructions;
        }

        public RouteNode getEntrance() {
            return entrance;
        }

        public RouteNode getExit() {
            return exit;
        }

        public String getInstructions() {
            return instructions;
        }

        /** What to do at the step's end: "左转", "右转" or "到达终点". */
        public String getExitInstructions() {
            return exitInstructions;
        }
    }

    private final int distance, duration;
    private final List<WalkingStep> steps;

    WalkingRouteLine(int distance, int duration, List<WalkingStep> steps) {
        this.distance = distance;
        this.duration = duration;
        this.steps = steps;
    }

    /** Metres. */
    public int getDistance() {
        return distance;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }

    public List<WalkingStep> getAllStep() {
        return steps;
    }
}
