/*
 * When an access token is stored, sends a Bearer-authenticated ping on the RxJava io scheduler and
 * observes on the Android main thread, ignoring success and logging errors.
 */
package vn.pelsabex.sdk.worker;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.Utils;

public class PingWorker implements Runnable {
    @Override
    public void run() {
        String access_token = Utils.getAccess_token();
        // Only a null token skips the ping; an empty string still sends the header "Bearer ".
        if (access_token != null){
            DebugLog.d("Ping worker");
            RestAPI.getRestAPI()
                    .ping("Bearer " + access_token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> {

                    }, e ->{
                        DebugLog.d(e);
                    });
        }
    }
}
