package com.dalvifen.dictbox;

import com.googlecode.toolkits.stardict.Location;

import java.util.ArrayList;

/**
 * Abstract base class for dictionaries that look words up asynchronously.
 *
 * Extends {@link DictBase} with fixed answers for the local-lookup methods and adds
 * asynchronous lookup support via {@link DictionaryListener}.
 */
abstract public class DictionaryBase extends DictBase {
    /**
     * Always returns {@code true}.
     *
     * @return always {@code true}
     */
    @Override
    public boolean isReadOnly() { return true; }

    /**
     * No-op.
     */
    @Override
    public void reset() { }

    /**
     * No local suggestions are provided; always returns an empty list.
     *
     * @param inputWord unused
     * @return an empty {@link ArrayList}
     */
    @Override
    public ArrayList suggestWords(String inputWord) {
        // A new list is returned each call, so callers may change it freely.
        return new ArrayList();
    }

    /**
     * No local explanation data is provided; always returns {@code null}.
     *
     * @param idx unused — the offset-based lookup index
     * @param loc unused — the stardict {@link Location} pointer
     * @return always {@code null}
     */
    @Override
    public String getExplanationAt(int idx, Location loc) { return null; }

    /**
     * Returns the name used to identify this dictionary.
     *
     * @return the dictionary name identifier
     */
    @Override
    public abstract String getDictionaryName();

    /**
     * Initiates an asynchronous lookup for the given word and delivers the result
     * to the provided listener.
     *
     * @param word   the word to look up
     * @param listener the {@link DictionaryListener} that will receive the result or error
     */
    public abstract void lookupAsync(String word, DictionaryListener listener);

    /**
     * Callback interface for receiving asynchronous lookup results and errors.
     */
    public interface DictionaryListener {
        /**
         * Called when a lookup completes successfully.
         *
         * @param dict     the dictionary instance that produced the result
         * @param word     the word that was looked up
         * @param result   the lookup result
         * @param bCustomDict flag supplied by the dictionary together with the result
         */
        void onLookupResult(DictionaryBase dict, String word, Object result, boolean bCustomDict);
        /**
         * Called when a lookup fails.
         *
         * @param dict  the dictionary instance that was queried
         * @param word  the word that was being looked up
         */
        void onLookupError(DictionaryBase dict, String word);
    }
}
