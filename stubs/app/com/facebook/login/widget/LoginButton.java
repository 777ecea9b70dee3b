package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginButton: a plain button whose tap signs in at once (no
 * Facebook servers). It sets a new current token, valid for 60 days, and hands it to the
 * registered callback.
 */
public class LoginButton extends Button {
    private static final long VALIDITY_MS = 60L * 24 * 60 * 60 * 1000;

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessToken token = new AccessToken(UUID.randomUUID().toString(),
                        System.currentTimeMillis() + VALIDITY_MS);
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /** No permissions are asked for: the stand-in sign-in grants everything. */
    public void setReadPermissions(String permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored: the callback is called straight from the click.
        this.callback = callback;
    }
}
