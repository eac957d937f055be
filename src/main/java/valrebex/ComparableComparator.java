package valrebex;

import java.util.Comparator;

public final class ComparableComparator implements Comparator{
    public int compareValues(Comparable value, Comparable value2) {
        return value.compareTo(value2);
      }
    /**
     * Both arguments must be Comparable, otherwise ClassCastException. A null first argument
     * throws NullPointerException.
     */
    public int compare(Object value, Object value2) {
        return compareValues(((Comparable)value), ((Comparable)value2));
      }
}
