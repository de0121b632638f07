// Stand-in for SystemUI's class of this name, with the member that ReloadContract names.
package com.android.systemui.keyguard.domain.interactor;

import kotlinx.coroutines.flow.ReadonlyStateFlow;

public class KeyguardTransitionInteractor {
    public ReadonlyStateFlow currentKeyguardState;
}
