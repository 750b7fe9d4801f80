package com.garnevo.skewer.unity.platformwrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garnevo.skewer.account.XflagAccountProvider;

public class LoginStepActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login runs with this activity as host; the result is handed to the provider in
        // onActivityResult. A recreated host keeps the login that is already running.
        if (savedInstanceState == null) {
            XFlagControl.getInstance().requestLogin(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XflagAccountProvider.getInstance().handleLoginActivityResult(this, requestCode, resultCode, data);
        // Closes after every result, whatever its code.
        this.finish();
    }

    public static boolean createActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LoginStepActivity.class));
        // Always true; it does not report whether login began.
        return true;
    }
}
