/*
 * Stand-in for the one interface of the install-referrer library that AppsFlyer names. That
 * library is not served; with this interface present AppsFlyer's own check finds no referrer
 * client and skips it.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
}
