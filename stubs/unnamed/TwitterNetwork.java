// Stand-in for ASNE's Twitter network (id 1); the keys and callback URL are not used offline.
package unnamed;

import android.support.v4.app.Fragment;

public class TwitterNetwork extends SocialNetworkBase {

    public TwitterNetwork(Fragment fragment, String consumerKey, String consumerSecret, String callbackUrl) {
        super(1);
    }
}
