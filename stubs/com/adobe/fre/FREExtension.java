package com.adobe.fre;

/**
 * Stands in for the AIR runtime's FREExtension: the runtime creates the extension, initializes it
 * and asks it for a context.
 */
public interface FREExtension {
    void initialize();

    FREContext createContext(String s);

    void dispose();
}
