// Stand-in for SystemUI's class of this name, with the members that ReloadContract names.
package com.android.systemui.keyguard;

import android.os.Bundle;
import android.os.PowerManager;
import com.android.keyguard.KeyguardUpdateMonitor;
import com.android.systemui.keyguard.domain.interactor.KeyguardInteractor;
import com.android.systemui.user.domain.interactor.SelectedUserInteractor;
import dagger.Lazy;

/**
 * Each method is empty or returns false, unlike SystemUI's mediator, which actually shows and
 * hides the keyguard.
 */
public class KeyguardViewMediator {
    public Lazy<?> mKeyguardViewControllerLazy;
    public boolean mSystemReady;
    public KeyguardInteractor mKeyguardInteractor;
    public boolean mShowing;
    public PowerManager mPM;
    public SelectedUserInteractor mSelectedUserInteractor;
    public KeyguardUpdateMonitor mUpdateMonitor;

    public void onSystemReady() {}

    public boolean doKeyguardLocked(Bundle options, boolean force, boolean lockedForSecure) {
        return false;
    }

    public void onStartedGoingToSleep(int reason) {}

    public void onKeyguardExitFinished(String reason) {}

    public void showKeyguard$1(Bundle options) {}
}
