package com.zenrito.gameopsne;

/**
 * A one-shot answer carrying a string, such as an advertising id.
 */
public interface Callback {
    /**
     * The only method, so a lambda can implement this interface.
     */
    void callback(String value);
}
