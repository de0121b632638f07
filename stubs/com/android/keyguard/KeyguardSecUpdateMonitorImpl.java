// Stand-in for SystemUI's class of this name, with the members that ReloadContract names.
package com.android.keyguard;

public class KeyguardSecUpdateMonitorImpl extends KeyguardUpdateMonitor {
    public boolean isForcedLock() {
        return false;
    }
}
