/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: the natives of
 * renderer.impl.DRMManagerImpl. There is no licence server here: activation and fulfilment always refuse, leaving
 * an error that getError() reports (DRMException maps it to Reason.UNKNOWN).
 */
package renderer.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "renderer.impl.DRMManagerImpl", isInAndroidSdk = false)
public class ShadowDRMManagerImpl {

    static final String REFUSED = "E_STANDIN_NO_DRM_SERVICE: activation and fulfilment are refused here";

    private String error;

    @Implementation
    protected String activate(String eRightsIdentifier, String userPassword, String deviceKey,
            String deviceSerialNumber, String authenticationProviderUrl) {
        return refuse();
    }

    @Implementation
    protected String activateWithAuth(String eRightsIdentifier, String userPassword, String deviceKey,
            String deviceSerialNumber, String authenticationProviderUrl, String userName) {
        return refuse();
    }

    @Implementation
    protected String addPassHash(String getInternalCMDData, String svlAdobeId, String adobePassword,
            String deviceId, String deviceKey) {
        return refuse();
    }

    @Implementation
    protected String fullfill(String serializedAuthorization, String operation, String deviceId,
            String serializedDeviceKey, String serializedFulfillmentToken, String documentId, String filePath) {
        return refuse();
    }

    @Implementation
    protected String getError() {
        return error;
    }

    @Implementation
    protected void clearError() {
        error = null;
    }

    private String refuse() {
        error = REFUSED;
        return null;
    }
}
