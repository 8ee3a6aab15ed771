package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding runtime's ViewStubProxy: e is the binding that holds the stub, b
 * the binding of the inflated layout (none here).
 */
public class ViewStubProxy {
    private final ViewStub viewStub;
    public ViewDataBinding e;
    public ViewDataBinding b;

    public ViewStubProxy(ViewStub viewStub) {
        this.viewStub = viewStub;
    }

    public ViewStub getViewStub() {
        return viewStub;
    }
}
