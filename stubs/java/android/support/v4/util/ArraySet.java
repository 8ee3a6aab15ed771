package android.support.v4.util;

import java.util.HashSet;

/** Stand-in for the support library's ArraySet: a java.util.HashSet does the work. */
public class ArraySet<E> extends HashSet<E> {
}
