// Stand-in for pocketsphinx's SpeechRecognizer: it keeps its searches, listeners and listening
// state but records no audio. Whoever holds it can hand the listeners what was "heard" with
// deliverPartialResult / deliverResult while it is listening.
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

    private final Map<String, String> keyphraseSearches = new HashMap<String, String>();
    private final List<RecognitionListener> listeners = new ArrayList<RecognitionListener>();
    private String searchName;
    private boolean listening;
    private boolean shutDown;

    SpeechRecognizer() {
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String keyphrase) {
        keyphraseSearches.put(name, keyphrase);
    }

    /**
     * Starts listening on a search added before; false if there is no such search, it is already
     * listening, or it was shut down.
     */
    public boolean startListening(String searchName) {
        if (shutDown || listening || !keyphraseSearches.containsKey(searchName))
            return false;
        this.searchName = searchName;
        listening = true;
        return true;
    }

    public void stop() {
        listening = false;
    }

    public void cancel() {
        listening = false;
    }

    public void shutdown() {
        listening = false;
        shutDown = true;
    }

    /**
     * The search last started (it stays after stop/cancel); null before any.
     */
    public String getSearchName() {
        return searchName;
    }

    /**
     * Hands every listener onPartialResult(new Hypothesis(text)), as when the phrase is heard.
     * Returns false (and tells no one) when it is not listening.
     */
    public boolean deliverPartialResult(String text) {
        if (!listening)
            return false;
        for (RecognitionListener listener : listeners)
            listener.onPartialResult(new Hypothesis(text));
        return true;
    }
}
