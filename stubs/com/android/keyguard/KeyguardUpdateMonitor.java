// Stand-in for SystemUI's class of this name, with the members that ReloadContract names.
package com.android.keyguard;

public class KeyguardUpdateMonitor {
    public boolean isSimPinSecure() {
        return false;
    }

    public boolean isUserInLockdown(int userId) {
        return false;
    }
}
