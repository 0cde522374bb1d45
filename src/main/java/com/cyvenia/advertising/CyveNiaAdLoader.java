package com.cyvenia.advertising;

import java.util.List;

/**
 * Loader of ads of type T.
 */
public interface CyveNiaAdLoader<T>
{
    /**
     * Listener notified of the outcome of an ad load.
     */
    public interface CyveNiaAdLoaderListener<T>
    {
        /**
         * Fires when ads are obtained.
         * 
         * @param adLoader
         *            - loader
         * @param adList
         *            - list of ads
         */
        void onSuccess(CyveNiaAdLoader adLoader, List<T> adList);

        /**
         * Fires when no ads are obtained.
         * 
         * @param adLoader
         *            - loader
         * @param message
         *            - reason
         */
        void onFail(CyveNiaAdLoader adLoader, String message);
    }
}
