// Stand-in for the Facebook SDK's LoginButton: a tap reports the signed-in account (see
// AccessToken) to the registered callback as a login, or a cancel when signed out.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null)
                    return;
                if (AccessToken.getCurrentAccessToken() != null)
                    callback.onSuccess(new LoginResult());
                else
                    callback.onCancel();
            }
        });
    }

    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
