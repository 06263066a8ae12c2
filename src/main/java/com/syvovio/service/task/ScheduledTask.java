/*
 * Contract for timed jobs: build a result bundle for a given time, make the intent that opens the
 * app, and reset state.
 */
package com.syvovio.service.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

public interface ScheduledTask {

	public Bundle execute(Date now);

	public Intent createLaunchIntent(Context context);

	public void reset();

}
