// Stand-in for ASNE's OnLoginCompleteListener: told when a network's requestLogin() ends.
package unnamed;

public interface LoginCompleteListener {

    void onLoginSuccess(int socialNetworkID);

    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
