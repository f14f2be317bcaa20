/*
 * Stand-in for the library RxPermissions (com.tbruyelle.rxpermissions2, runtime permissions as
 * RxJava 2 Observables), which can't be had here. Written from the app's callers only
 * (util/TempFileCleaner.kt, module/preview/EditSuccessActivity.kt, widget/MediaTypeBottomSheet.kt):
 * the answers come from the permissions the app actually holds, and a request goes to the system
 * through a headless fragment that receives onRequestPermissionsResult.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.AsyncSubject;

// android.app.Fragment is deprecated, but the platform delivers its permission results whatever
// the activity's own onRequestPermissionsResult does.
@SuppressWarnings("deprecation")
public class RxPermissions {

    static final String FRAGMENT_TAG = "RxPermissionsStandIn";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** Whether the app holds {@code permission}; always true below Android 6.0 (API 23). */
    public boolean isGranted(String permission) {
        return isGranted(activity, permission);
    }

    /**
     * On subscription: emits true at once when every permission is already held; otherwise asks
     * the system for them and, when the answer arrives, emits true only if every one was granted,
     * then completes. Subscribe on the main thread (it adds a fragment to the activity).
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Callable<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> call() {
                if (allGranted(activity, permissions)) {
                    return Observable.just(true);
                }
                return requestFromSystem(permissions);
            }
        });
    }

    private Observable<Boolean> requestFromSystem(String[] permissions) {
        if (activity == null || activity.isFinishing()) {
            return Observable.just(false);
        }
        FragmentManager fm = activity.getFragmentManager();
        ResultFragment fragment = (ResultFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        AsyncSubject<Boolean> answer = AsyncSubject.create();
        fragment.ask(permissions, answer);
        return answer;
    }

    static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Headless fragment, added to the activity, that makes the system request and receives its
     * onRequestPermissionsResult. Public with a no-argument constructor so the framework can
     * re-create it; requests pending across a re-creation are lost.
     */
    public static class ResultFragment extends Fragment {

        private final SparseArray<AsyncSubject<Boolean>> pending = new SparseArray<>();
        private int nextRequestCode = 1;

        public ResultFragment() {
            setRetainInstance(true);
        }

        void ask(String[] permissions, AsyncSubject<Boolean> answer) {
            int requestCode = nextRequestCode;
            // Request codes run from 1 to 255 and then wrap, with one subject per request, while
            // the library uses one fixed request code and keeps a subject per permission name.
            nextRequestCode = nextRequestCode >= 0xFF ? 1 : nextRequestCode + 1;
            pending.put(requestCode, answer);
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            AsyncSubject<Boolean> answer = pending.get(requestCode);
            if (answer == null) {
                return;
            }
            pending.remove(requestCode);
            boolean granted = permissions != null && permissions.length > 0;
            if (granted) {
                for (int i = 0; i < permissions.length; i++) {
                    // A permission counts as granted when its result says so or when the app holds
                    // it now, while the library decides from grantResults alone.
                    boolean thisOne = (grantResults != null && i < grantResults.length
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            || isGranted(getActivity(), permissions[i]);
                    if (!thisOne) {
                        granted = false;
                        break;
                    }
                }
            }
            answer.onNext(granted);
            answer.onComplete();
        }
    }
}
