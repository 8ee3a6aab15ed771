package android.databinding;

/** Stand-in for the data-binding runtime's ObservableInt, with its value in a field. */
public class ObservableInt extends BaseObservable {
    /**
     * Writing this notifies nobody, unlike the runtime's set().
     */
    public int value;

    public ObservableInt(int value) {
        this.value = value;
    }
}
