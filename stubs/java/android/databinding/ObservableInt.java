package android.databinding;

/** Stand-in for the data-binding runtime's ObservableInt, with its value in the field a. */
public class ObservableInt extends BaseObservable {
    public int a;

    public ObservableInt(int value) {
        a = value;
    }
}
