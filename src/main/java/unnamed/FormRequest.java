/*
 * Describes one form submission as a method name, a target url, fixed key/value pairs and
 * positions of input controls in an instruction list. buildRequest appends the fixed pairs first,
 * then each referenced control's value in the order its index was added, joining entries with '&'.
 * Only spaces are escaped over the whole query. For "get" the query is attached to the url; for
 * any other name the url and the query come back in separate slots.
 */
package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.CanvasUtils;

class FormRequest {
    public String name;
    public String url;
    /**
     * paramIndices holds Integer positions into the Vector passed to buildRequest. params holds
     * fixed KeyValue pairs sent as they are.
     */
    public Vector paramIndices = new Vector(1);
    public Vector params = new Vector(1);

    FormRequest(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public void addParamIndex(int idx) {
        paramIndices.addElement(new Integer(idx));
    }

    public void addParam(KeyValue kv) {
        params.addElement(kv);
    }

    /**
     * Every recorded index must exist in ins, or elementAt throws ArrayIndexOutOfBoundsException.
     * Fixed pairs with a null or empty value are left out, and '&' is added only before the second
     * and later entries.
     */
    public String[] buildRequest(Vector ins) {
        String query = "";
        for (int idx = 0; idx < params.size(); idx++) {
            KeyValue kv = (KeyValue) params.elementAt(idx);
            if (kv.value != null && kv.value.length() > 0) {
                if (query.length() != 0) {
                    query = new StringBuffer(String.valueOf(query)).append("&").toString();
                }
                query = new StringBuffer(String.valueOf(query)).append(kv.key).append("=").append(kv.value).toString();
            }
        }
        for (int idx = 0; idx < paramIndices.size(); idx++) {
            Instruction instruction = (Instruction) ins.elementAt(((Integer) paramIndices.elementAt(idx)).intValue());
            // The type code picks the control. 4 sends a text field, 6 the selected option of a
            // list, 3 a checkbox, 8 a wrapped text, and 2 a key/label choice. Any other code adds
            // nothing.
            int insType = instruction.typeCode;

            if (insType == 4) {
                InputField input = instruction.textField;
                if (input.value != null && input.value.length() > 0) {
                    if (query.length() != 0) {
                        query = new StringBuffer(String.valueOf(query)).append("&").toString();
                    }
                    query = new StringBuffer(String.valueOf(query)).append(input.name).append("=").append(escapeValue(input.value)).toString();
                }
            } else if (insType == 6) {
                ScrollList2 group = instruction.group;
                // group.selected must be a valid index into items, or elementAt throws.
                NamedPair option = (NamedPair) group.items.elementAt(group.selected);
                if (option.value != null && option.value.length() > 0) {
                    if (query.length() != 0) {
                        query = new StringBuffer(String.valueOf(query)).append("&").toString();
                    }
                    query = new StringBuffer(String.valueOf(query)).append(group.text).append("=").append(option.value).toString();
                }
            } else if (insType == 3) {
                CheckItem toggle = instruction.toggle;
                if (toggle.checked) {
                    if (query.length() != 0) {
                        query = new StringBuffer(String.valueOf(query)).append("&").toString();
                    }
                    // A checked box sends caption=on, and an unchecked one is left out entirely.
                    query = new StringBuffer(String.valueOf(query)).append(toggle.caption).append("=on").toString();
                }
            } else if (insType == 8) {
                WrappedText textValue = instruction.textValue;
                if (textValue.text != null && textValue.text.length() > 0) {
                    if (query.length() != 0) {
                        query = new StringBuffer(String.valueOf(query)).append("&").toString();
                    }
                    query = new StringBuffer(String.valueOf(query)).append(textValue.title).append("=").append(escapeValue(textValue.text)).toString();
                }
            } else if (insType == 2) {
                LabelBox choice = instruction.choice;
                // Both key and label must be non-empty, otherwise the pair is skipped.
                if (choice.key != null && choice.key.length() > 0 && choice.label != null && choice.label.length() > 0) {
                    if (query.length() != 0) {
                        query = new StringBuffer(String.valueOf(query)).append("&").toString();
                    }
                    query = new StringBuffer(String.valueOf(query)).append(choice.key).append("=").append(choice.label).toString();
                }
            }
        }
        // Typed field values also have %, & and = escaped; otherwise only spaces are escaped.
        query = CanvasUtils.replaceAll(query, " ", "%20");
        // Slot 0 is always "1", and slot 2 stays null for a get. For example, "get" with url
        // "a/b", pair x=1 and checked box "c" gives "a/b?x=1&c=on". An empty query still leaves a
        // trailing "?".
        String[] strings = new String[3];
        strings[0] = "1";
        // The comparison is case-sensitive, so "GET" takes the url-plus-body path.
        if (name.equals("get")) {
            strings[1] = new StringBuffer(String.valueOf(url)).append("?").append(query).toString();
        } else {
            strings[1] = url;
            strings[2] = query;
        }
        return strings;
    }

    /**
     * Replaces only %, & and =, one character at a time, so "a=b&c" becomes "a%3Db%26c" and a
     * typed "%20" becomes "%2520". It runs before the space replacement, so escaped values still
     * get their spaces turned into %20.
     */
    private static String escapeValue(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                sb.append("%25");
            } else if (c == '&') {
                sb.append("%26");
            } else if (c == '=') {
                sb.append("%3D");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
