/*
 * Callback interface that hands one boolean outcome back through onResult.
 */
package com.telterio.geekdomobile;

public interface BooleanCallback {
    
    public void onResult(boolean result);

}
