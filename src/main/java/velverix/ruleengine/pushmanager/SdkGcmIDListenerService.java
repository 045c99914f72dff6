/*
 * Service that receives token-refresh callbacks from InstanceID. Its onTokenRefresh override has
 * an empty body.
 */
package velverix.ruleengine.pushmanager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class SdkGcmIDListenerService extends InstanceIDListenerService{

    @Override
    public void onTokenRefresh() {

    }
}
