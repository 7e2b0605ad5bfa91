/*
 * Hands out the extension context: every request, whatever its context type string, gets a new
 * ExtensionContext, while extension setup and teardown do nothing.
 */
package com.dalbedor.ext;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
    public void initialize() {
    }

    @Override // com.adobe.fre.FREExtension
    public FREContext createContext(String contextType) {
        return new ExtensionContext();
    }

    public void dispose() {
    }
}
