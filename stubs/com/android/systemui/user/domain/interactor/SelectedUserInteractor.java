// Stand-in for SystemUI's class of this name, with the member that ReloadContract names.
package com.android.systemui.user.domain.interactor;

public class SelectedUserInteractor {
    public int getSelectedUserId() {
        return 0;
    }
}
