package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the preference library's PreferenceFragmentCompat, with the hook its subclass
 * overrides to set up its preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /**
     * The support hook takes a saved-state Bundle and a root key.
     */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences();
    }
}
