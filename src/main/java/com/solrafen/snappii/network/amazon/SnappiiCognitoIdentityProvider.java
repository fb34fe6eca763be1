/*
 * Supplies AWS Cognito credentials by asking an AmazonConfigurationProvider for an identity id and
 * token each time the SDK calls refresh(). Before fetching, refresh registers the device id under
 * the provider name in the inherited logins map. Whatever the fetch yields is stored in the
 * provider and returned, including the initial values when the fetch throws.
 */
package com.solrafen.snappii.network.amazon;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.regions.Regions;

import timber.log.Timber;

class SnappiiCognitoIdentityProvider extends AWSAbstractCognitoIdentityProvider {

    private final AmazonConfigurationProvider configurationProvider;

    SnappiiCognitoIdentityProvider(AmazonConfigurationProvider configurationProvider) {
        // The account id and identity pool id are passed as null; only the region is fixed here.
        super(null, null, Regions.US_EAST_1);
        this.configurationProvider = configurationProvider;
    }

    @Override
    public String refresh() {
        Timber.d("refresh()");

        loginsMap.put(getProviderName(), configurationProvider.getDeviceId());

        String identityId = "";
        String token = "";

        try {
            AmazonConfigurationProvider.Identity cognitoIdentity = configurationProvider.getIdentity();
            identityId = cognitoIdentity.identityId;
            token = cognitoIdentity.token;
            Timber.d("refresh() " + identityId + "    " + token);
        } catch (Exception e) {
            Timber.d(e, "on getAmazonToken");
        }

        // at this point we have the token and identityId and update them both
        setIdentityId(identityId);
        setToken(token);
        this.update(identityId, token);
        return token;
    }

    @Override
    public String getProviderName() {
        return "Snappii";
    }

}
