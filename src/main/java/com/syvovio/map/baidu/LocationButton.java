/*
 * An ImageView that starts location updates as soon as it is built. It does this by registering a
 * LocationMessageHandler with the LocationService singleton and switching locating on.
 * stopLocating and pauseLocating both switch locating off and stop the service. setMapView
 * attaches a map, creates a MapLocationManager for it and installs a click listener. That listener
 * flips the enabled flag according to locationType.
 */
package com.syvovio.map.baidu;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.syvovio.service.location.core.LocationService;

public class LocationButton extends ImageView{
	MapView mapView;//地图view
    MapLocationManager locationManager;//地图定位管理器
    Marker marker;//当前位置覆盖物
    private Handler locationHandler;
    int locationType = 0;
    boolean enabled = false;
    boolean followEnabled = true;
    private boolean clickPending = false;
	/**
	 * Assigned only by the attribute-set constructor.
	 */
	private Context context;
	
	public LocationButton(Context context) {
		super(context);
        init();
	}
	
	public LocationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
        init();
	}
	 @Override
	    protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);
	    }
	 /**
	  * Returns a new handler on each call, so init keeps one instance and startLocating registers
	  * that same one.
	  */
	 private Handler getLocationHandler() {
	        return new LocationMessageHandler(this);
	  }
	 public void stopLocating(){
		 // Locating is disabled before the service is stopped.
		 LocationService.getInstance().setLocateEnabled(false);
    	 LocationService.getInstance().stop();
	 }
	 public void startLocating(){
		 // The handler is registered before locating is enabled, so it is in place when the first
		 // update arrives.
		 LocationService.getInstance().registerHandler(locationHandler);
		 LocationService.getInstance().setLocateEnabled(true);
	 }
	 public void pauseLocating(){
		 stopLocating();
	 }
	 private void init() {
		 locationHandler = getLocationHandler();
	     startLocating();
	 }
	 /**
	     * 点击切换启用状态
	     */
	    public class ModeToggleListener implements OnClickListener {
	        private boolean toggled = true;

	        @Override
	        public void onClick(View v) {

	            // With locationType 0, every click sets enabled to true and resets toggled.
	            if (locationType == 0) {
	            	toggled = true;
	            	enabled = true;
	            } 
	            else {
	                // For any other type, clicks alternate, starting from toggled true: the first
	                // click sets enabled false, the second sets it true, and so on.
	                if (toggled) {
	                	enabled = false;
	                	toggled = !toggled;
	                } else {
	                	enabled = true;
	                	toggled = !toggled;
	                }
	            }
	        }
	    }
		
	    public void setMapView(MapView mapView){
			this.mapView = mapView;
			// Each call installs a new toggle listener, whose toggled state starts over at true.
			setOnClickListener(new ModeToggleListener());
			locationManager = new MapLocationManager(mapView);
		}
	    
	    public void setLocationType(int type) {
	        this.locationType = type;
	    }
	    
	    public void setEnable(boolean enable) {
	        this.enabled = enable;
	    }
}
