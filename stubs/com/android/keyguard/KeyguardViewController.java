// Stand-in for SystemUI's interface of this name, with the member that ReloadContract names.
package com.android.keyguard;

public interface KeyguardViewController {
    void hide(long startTime, long fadeoutDuration);
}
