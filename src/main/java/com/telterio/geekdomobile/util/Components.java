package com.telterio.geekdomobile.util;

/**
 * This class is a factory for some components, 
 * e.g. Devices{USB}.
 * */
public final class Components {
    
    // Singleton
    /**strong reference*/
    private static Components instance;
    
    // Components
    private UsbUtil usbUtil;
    private DebugLog debugLog;
    
    /**
     * Created lazily on first call and held in a static field, so every caller in the process
     * shares one instance and its cached components.
     */
    public static Components getInstance() {
        if (instance == null) {
            instance = new Components();
        }
        return instance;
    }

    // / ======== Device related ========
    
    public final UsbUtil getUsbUtil() {
        // Built on first request and reused afterwards.
        if (usbUtil == null) {
            usbUtil = new UsbUtil();
        }
        return usbUtil;
    }
    
    public final DebugLog getDebugLog() {
        if (debugLog == null) {
            debugLog = new DebugLog();
        }
        return debugLog;
    }

    /**
     * Drops the cached components, so the next get builds them anew.
     */
    public final void refresh() {
        usbUtil = null;
        debugLog = null;
    }

    /**
     * Makes sure each component is built.
     */
    public final void sync() {
        getUsbUtil();
        getDebugLog();
    }
}
