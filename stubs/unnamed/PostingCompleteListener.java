// Stand-in for ASNE's OnPostingCompleteListener: told when a network's post request ends.
package unnamed;

public interface PostingCompleteListener {

    void onPostSuccessfully(int socialNetworkID);

    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
