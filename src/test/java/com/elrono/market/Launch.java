package com.elrono.market;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elrono.market.activity.MainActivity;
import com.elrono.util.MyApplication;

/**
 * The start: Robolectric is the app's host here. It starts the server replacement, gives the
 * device a location fix, launches the launcher activity, lets the home page load and prints what
 * the screen shows. Run: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		Shop.fix(Shop.LNG, Shop.LAT);
		MainActivity activity = Shop.launch().get();
		final TextView title = (TextView) activity.findViewById(R.id.xiuxianyuelTv);
		Shop.waitFor(() -> title.getText().length() > 0);
		System.out.println("location fix: " + MyApplication.getInstance().getLocation());
		System.out.println(Shop.texts(activity.getWindow().getDecorView()));
	}
}
