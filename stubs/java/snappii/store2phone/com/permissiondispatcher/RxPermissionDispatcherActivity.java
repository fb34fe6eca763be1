// Replacement for the maker's permission-dispatcher base activity: asks Android for runtime permissions and
// starts activities for a result, handing the answers to RxPermissionDispatcher.
package snappii.store2phone.com.permissiondispatcher;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import rx.Observable;
import rx.subjects.ReplaySubject;

public class RxPermissionDispatcherActivity extends AppCompatActivity {
    // Request codes of their own, above the ones ActivityResultBus hands out (10000 upwards)
    private static final int FIRST_REQUEST_CODE = 0xFF00;

    private final SparseArray<ReplaySubject<Integer>> pending = new SparseArray<>();
    private int nextRequest = 0;

    // The answer may come at once (Android answers a second request at a time with nothing granted)
    Observable<Integer> requestPermissionsForResult(String[] permissions) {
        int requestCode = nextRequestCode();
        ReplaySubject<Integer> answer = register(requestCode);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
        return answer.take(1);
    }

    Observable<Integer> startActivityForResult(Intent intent) {
        int requestCode = nextRequestCode();
        ReplaySubject<Integer> answer = register(requestCode);
        startActivityForResult(intent, requestCode);
        return answer.take(1);
    }

    private int nextRequestCode() {
        return FIRST_REQUEST_CODE + (nextRequest++ & 0xFF);
    }

    private ReplaySubject<Integer> register(int requestCode) {
        ReplaySubject<Integer> answer = ReplaySubject.create();
        pending.put(requestCode, answer);
        return answer;
    }

    private boolean deliver(int requestCode, int result) {
        ReplaySubject<Integer> subject = pending.get(requestCode);
        if (subject == null) {
            return false;
        }
        pending.remove(requestCode);
        subject.onNext(result);
        subject.onCompleted();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!deliver(requestCode, grantResults.length)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!deliver(requestCode, resultCode)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
