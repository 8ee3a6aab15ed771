package android.databinding;

/** Stand-in for the data-binding runtime's DataBindingComponent: bindings here take none. */
public interface DataBindingComponent {
}
