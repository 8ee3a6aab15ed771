package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding runtime's ViewStubProxy: containingBinding is the binding that
 * holds the stub, binding the binding of the inflated layout (none here).
 */
public class ViewStubProxy {
    private final ViewStub viewStub;
    public ViewDataBinding containingBinding;
    public ViewDataBinding binding;

    public ViewStubProxy(ViewStub viewStub) {
        // The binding field is never filled on inflate here, unlike in the runtime.
        this.viewStub = viewStub;
    }

    public ViewStub getViewStub() {
        return viewStub;
    }
}
