package com.adobe.fre;

/**
 * Stands in for the AIR runtime's FREFunction: the runtime calls it by name with the arguments
 * that the ActionScript side passed.
 */
public interface FREFunction {
    FREObject call(FREContext fREContext, FREObject[] fREObjectArr);
}
