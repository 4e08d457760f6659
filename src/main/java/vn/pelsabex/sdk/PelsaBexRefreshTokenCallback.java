package vn.pelsabex.sdk;

import vn.pelsabex.sdk.model.Register;

/**
 * Told when PelsaBexSDK.refreshToken has stored new tokens.
 */
public interface PelsaBexRefreshTokenCallback {
    void onRefreshToken(Register register);
}
