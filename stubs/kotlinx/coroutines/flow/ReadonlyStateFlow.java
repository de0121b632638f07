// Stand-in for the coroutines library's ReadonlyStateFlow, which is private there and so can't be a
// field's type here; it has the member that ReloadContract names.
package kotlinx.coroutines.flow;

public class ReadonlyStateFlow {
    /**
     * Always null in this stub, unlike the library's, which gives the current value of the state
     * flow it wraps.
     */
    public Object getValue() {
        return null;
    }
}
