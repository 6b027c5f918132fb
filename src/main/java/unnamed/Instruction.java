/*
 * Carries one form item; FormRequest.buildRequest reads textField for type 4, group for 6, toggle
 * for 3, textValue for 8 and choice for 2.
 */
package unnamed;

/**
 * typeCode selects which item field FormRequest reads.
 */
class Instruction {
    int typeCode;
    int flags;
    int count;
    int depth;
    int start;
    int end;
    int length;
    public String label;
    public TextSegment segment;
    public InputField textField;
    public LabelBox choice;
    public ScrollList2 group;
    public WrappedText textValue;
    public CheckItem toggle;
}
