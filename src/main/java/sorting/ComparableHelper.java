package sorting;

/**
 * Static utility methods pertaining to {@link Comparable}
 */
public final class ComparableHelper extends Ordering {

    /**
     * Delegates to ComparableUtil; both arguments share the same type bound T.
     */
    public static <T extends Comparable<?>> int compare(T left, T right){return ComparableUtil.compare(left,right);}

}
