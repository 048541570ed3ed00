// Stand-in for ASNE's SocialNetwork, the base of every network: nothing goes over the network. A
// login request succeeds and connects it; a post succeeds when connected and fails when not. Both
// answer on the main thread after the request returns, as the real network calls do.
package com.github.gorbin.asne.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;

public abstract class SocialNetwork {

    private final int networkId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private OnLoginCompleteListener loginListener;

    protected SocialNetwork(int networkId) {
        this.networkId = networkId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        loginListener = listener;
    }

    public void requestLogin() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                if (loginListener != null)
                    loginListener.onLoginSuccess(networkId);
            }
        });
    }

    public void requestPostDialog(Bundle params, OnPostingCompleteListener listener) {
        answerPost("requestPostDialog", listener);
    }

    public void requestPostMessage(Bundle params, String message, OnPostingCompleteListener listener) {
        answerPost("requestPostMessage", listener);
    }

    private void answerPost(final String requestID, final OnPostingCompleteListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected)
                    listener.onPostSuccessfully(networkId);
                else
                    listener.onError(networkId, requestID, "Not logged in", null);
            }
        });
    }
}
