// Stand-in for ASNE's OnPostingCompleteListener: told when a network's post request ends.
package com.github.gorbin.asne.core.listener;

public interface OnPostingCompleteListener {

    void onPostSuccessfully(int socialNetworkID);

    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
