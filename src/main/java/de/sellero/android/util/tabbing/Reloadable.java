package de.sellero.android.util.tabbing;

/**
 * Single-method contract. Callers ask shallReload() and decide for themselves what to do with the
 * answer.
 */
public interface Reloadable {

    /**
     * Indicates whether the implementation shall reload itself and its contents.
     * 
     * @return <code>true</code> if the implementation shall reload itself and
     *         <code>false</code> otherwise.
     */
    boolean shallReload();
}
