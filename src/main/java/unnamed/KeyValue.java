/*
 * Pairs a string key with a string value; both fields are public.
 */
package unnamed;

class KeyValue {

	public String key;
	public String value;

	KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
