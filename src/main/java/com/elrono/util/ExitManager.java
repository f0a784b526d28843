/*
 * Process-wide registry of activities, so that exit() can finish all of them at once.
 */
package com.elrono.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的Activity，退出程序时全部关闭
 */
public class ExitManager {
	private static ExitManager instance;
	private final List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * Created on first use, and synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized ExitManager getInstance() {
		if (instance == null) {
			instance = new ExitManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// The list is cleared after finishing, so a later exit() does not finish the same
		// activities again.
		activityList.clear();
	}
}
