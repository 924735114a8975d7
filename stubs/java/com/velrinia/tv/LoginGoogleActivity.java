// Stand-in for the Google sign-in screen (a sign-in service, which this machine can't reach): it
// answers "not signed in" by closing with RESULT_CANCELED, so the caller stays where it was.
package com.velrinia.tv;

import android.app.Activity;
import android.os.Bundle;

public class LoginGoogleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
