/*
 * Holds a key string and a value string plus a selection flag, which the two-argument constructor
 * leaves false.
 */
package unnamed;

public class NamedPair {

    public String key;
    public String value;
    public boolean selected = false;

    public NamedPair(String key,String value) {
        this.key = key;
        this.value = value;
    }

    public NamedPair(String key, String value, boolean selected) {
        this.key = key;
        this.value = value;
        this.selected = selected;
    }
}
