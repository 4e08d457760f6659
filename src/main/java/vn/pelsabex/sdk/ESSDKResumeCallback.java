/*
 * Contract with one method, for notifying an activity resume.
 */
package vn.pelsabex.sdk;

public interface ESSDKResumeCallback {
    void onESGAcitivtyResume();
}
