// Stand-in for the banner-ad extension unnamed.banner (an ad service, a host): it only logs the
// request for a banner.
package unnamed;

import android.app.Activity;
import android.util.Log;

public class banner {

	public static void showBanner(Activity activity) {
		Log.i("banner", "banner requested for " + activity.getClass().getName());
	}
}
