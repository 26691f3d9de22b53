// Stand-in for the Chivox AIEngine SDK's com.chivox.aiengine.RetValue (Chivox is not served): the
// outcome of an engine call, errId 0 for success.
package com.chivox.aiengine;

public class RetValue {
    public int errId;
    public String error;

    RetValue(int errId, String error) {
        this.errId = errId;
        this.error = error;
    }
}
