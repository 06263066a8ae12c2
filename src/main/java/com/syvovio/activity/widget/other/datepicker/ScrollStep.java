package com.syvovio.activity.widget.other.datepicker;

/**
 * Scrolling step
 * 滚动步骤
 * 
 */
public class ScrollStep {
    private int distanceX;

    private int distanceY;

    /**
     * Integer.MAX_VALUE marks a relative step, and isFinal checks for it.
     */
    private int finalX = Integer.MAX_VALUE;

    private int finalY;

    /**
     * 100 ms, used both as the scroll duration and as the delay before the next step.
     */
    private int duration = 100;

    public ScrollStep() {

    }

    /**
     * Builds a relative step with the default duration.
     */
    public static ScrollStep create(int distanceX, int distanceY) {
        ScrollStep step = new ScrollStep();
        step.setDistanceX(distanceX);
        step.setDistanceY(distanceY);
        return step;
    }
    
    public static ScrollStep create(int distanceX, int distanceY, int duration) {
        ScrollStep step = new ScrollStep();
        step.setDistanceX(distanceX);
        step.setDistanceY(distanceY);
        return step;
    }

    /**
     * @return the x distance
     */
    public int getDistanceX() {
        return distanceX;
    }

    /**
     * @param distanceX the x distance to set
     */
    public void setDistanceX(int distanceX) {
        this.distanceX = distanceX;
    }

    /**
     * @return the distanceY
     */
    public int getDistanceY() {
        return distanceY;
    }

    /**
     * @param distanceY the distanceY to set
     */
    public void setDistanceY(int distanceY) {
        this.distanceY = distanceY;
    }

    /**
     * @return the finalX
     */
    public int getFinalX() {
        return finalX;
    }

    /**
     * @return the finalY
     */
    public int getFinalY() {
        return finalY;
    }

    /**
     * @return the duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @return check for final step
     */
    public boolean isFinal() {
        // Only a step whose finalX was changed from the marker scrolls to an absolute position.
        return finalX != Integer.MAX_VALUE;
    }

	@Override
	public String toString() {
		return "Step [distanceX=" + distanceX + ", distanceY=" + distanceY
				+ ", finalX=" + finalX + ", finalY=" + finalY + ", duration="
				+ duration + "]";
	}

    
}
