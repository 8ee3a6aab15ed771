package com.mivorio.dev485702.app442561;

/** One entry of the drawer: the screen's class name and its title. */
public class ItemData {
    /**
     * A class name in the app's package, loaded by openScreen.
     */
    public final String className;
    public final String title;

    public ItemData(String className, String title) {
        this.className = className;
        this.title = title;
    }
}
