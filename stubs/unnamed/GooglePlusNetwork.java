// Stand-in for ASNE's Google+ network (id 3).
package unnamed;

import android.support.v4.app.Fragment;

public class GooglePlusNetwork extends SocialNetworkBase {

    public GooglePlusNetwork(Fragment fragment) {
        super(3);
    }
}
