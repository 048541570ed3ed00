// Stand-in for ASNE's SocialNetwork, the base of every network: nothing goes over the network. A
// login request succeeds and connects it; a post succeeds when connected and fails when not. Both
// answer on the main thread after the request returns, as the real network calls do.
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class SocialNetworkBase {

    private final int networkId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private LoginCompleteListener loginListener;

    protected SocialNetworkBase(int networkId) {
        this.networkId = networkId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setOnLoginCompleteListener(LoginCompleteListener listener) {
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

    public void requestPostDialog(Bundle params, PostingCompleteListener listener) {
        answerPost("requestPostDialog", listener);
    }

    public void requestPostMessage(Bundle params, String message, PostingCompleteListener listener) {
        answerPost("requestPostMessage", listener);
    }

    private void answerPost(final String requestID, final PostingCompleteListener listener) {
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
