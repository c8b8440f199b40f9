// Stand-in for the ad service's consent request (not served): a plain client whose request
// returns a play-services Task that has already succeeded.
package com.google.android.gms.ads.consent;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConsentRequest {

    public static ConsentRequest getClient(Context context) {
        return new ConsentRequest();
    }

    public Task<Void> request() {
        return Tasks.forResult(null);
    }
}
