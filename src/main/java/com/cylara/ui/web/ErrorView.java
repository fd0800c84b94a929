/*
 * Wraps an error overlay. bindViews looks up the mask, the message text and the retry and logout
 * buttons in a root view, and the other methods then set text, click handlers and visibility on
 * them. bindViews must run first, because every other method uses the fields it fills. show and
 * hide toggle the whole mask, while setLogoutVisible affects only the logout button.
 */
package com.cylara.ui.web;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;

public class ErrorView {

    private View errorMask;

    private TextView errorMessageView;

    private Button retryButton;

    private Button logoutButton;

    /**
     * The casts expect error_msg to be a TextView and error_retry and error_logout to be Buttons;
     * a layout that differs throws ClassCastException here.
     */
    public void bindViews(View rootView) {
        errorMask = rootView.findViewById(R.id.error_mask);
        errorMessageView = (TextView) rootView.findViewById(R.id.error_msg);
        retryButton = (Button) rootView.findViewById(R.id.error_retry);
        logoutButton = (Button) rootView.findViewById(R.id.error_logout);
        // swallow clicks so they do not reach the views below the mask
        errorMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
    }

    public void hide() {
        errorMask.setVisibility(View.GONE);
    }

    public void setMessage(String errorMessage) {
        errorMessageView.setText(errorMessage);
    }

    public void setRetryText(String messageText) {
        retryButton.setText(messageText);
    }

    public void setRetryListener(View.OnClickListener onClickListener) {
        retryButton.setOnClickListener(onClickListener);
    }

    public void setLogoutText(String text) {
        logoutButton.setText(text);
    }

    public void setLogoutListener(View.OnClickListener onClickListener) {
        logoutButton.setOnClickListener(onClickListener);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden logout button takes no layout space.
     */
    public void setLogoutVisible(boolean logoutVisible) {
        if (logoutVisible) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }

    public void show() {
        errorMask.setVisibility(View.VISIBLE);
    }
}
