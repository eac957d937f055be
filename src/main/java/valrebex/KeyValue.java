/*
 * Mutable holder pairing one string key with one string value.
 */
package valrebex;

public final class KeyValue {
    public String key;
    public String value;
}
