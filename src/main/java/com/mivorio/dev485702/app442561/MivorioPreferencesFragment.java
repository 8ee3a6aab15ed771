package com.mivorio.dev485702.app442561;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    // No preferences are set up here.
    @Override
    public final void onCreatePreferences() {
    }
}
