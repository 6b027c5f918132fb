/*
 * Holds one parsed page or contact item as a flat record of public fields that other code reads
 * and writes directly. The two four-argument constructors build the two item shapes: type 1 fills
 * label, endIndex, width and height, and type 0 fills content, checked, endIndex and offset. The
 * no-argument constructor leaves every field at its default, so callers fill it through
 * setAttribute, which maps numeric attribute keys onto fields. setChecked and adjustOffset are the
 * only other mutators.
 */
package unnamed;

public class Element {
    /**
     * startIndex and endIndex stay at -1 until a constructor or attribute key 0x35 or 0x36 sets
     * them.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    public String label;
    public String name;
    public String description;
    public byte kind;
    public String hint;
    public String caption;
    public String footer;
    public String link;
    public String alias;
    public byte level;
    public byte mode;
    public byte size;
    public byte status;
    public byte width;
    public byte height;
    public int type;
    public String content;
    public boolean checked;
    public int offset;
    public String tag;
    public int priority;
    public int rank = -1;
    public String fallback = null;
    public String code;
    // Contact details read by MainCanvas's roster menus and contact editor: phone numbers,
    // e-mail, room, note, a link, the contact's page, each way of reaching the contact with its
    // type code (99 = not available), the mute flag and, for a group row, its member count.
    public String homePhone;
    public String officePhone;
    public String email;
    public String roomName;
    public String note;
    public String linkUrl;
    public String pageUrl;
    public int typeCode;
    public int modeCode;
    public int linkType;
    public int avatarType;
    public int emailType;
    public int noteType;
    public int memberCount;
    public boolean muted;

    /**
     * Builds a type-1 item. start and size are cast into the byte fields width and height, so
     * values outside -128..127 wrap (200 becomes -56), while end is kept whole in endIndex.
     */
    public Element(String name, int start, int end, int size) {
        this.type = 1;
        this.label = name;
        this.endIndex = end;
        this.width = (byte) start;
        this.height = (byte) size;
    }

    /**
     * Builds a type-0 item: caption goes to content, multiline to checked, alignment to endIndex
     * and size to offset.
     */
    public Element(String caption, int alignment, boolean multiline, int size) {
        this.type = 0;
        this.content = caption;
        this.checked = multiline;
        this.endIndex = alignment;
        this.offset = size;
    }

    public Element() {}

    /**
     * Unknown keys are ignored. Numeric keys go through Integer.parseInt, which throws
     * NumberFormatException on a null or non-numeric value and leaves the field unchanged. Byte
     * fields keep only the low 8 bits, so "300" stored under key 0x4e gives size 44.
     */
    public void setAttribute(int key, String value) {
        switch (key) {
        case 0x1:
            name = value;
            break;
        case 0x2:
            alias = value;
            break;
        case 0x4:
            label = value;
            break;
        case 0x35:
            startIndex = Integer.parseInt(value);
            break;
        case 0x36:
            endIndex = Integer.parseInt(value);
            break;
        case 0x37:
            content = value;
            break;
        case 0x39:
            description = value;
            break;
        case 0x3a:
            kind = (byte) Integer.parseInt(value);
            break;
        case 0x3b:
            hint = value;
            break;
        case 0x3c:
            level = (byte) Integer.parseInt(value);
            break;
        case 0x45:
            priority = Integer.parseInt(value);
            break;
        case 0x46:
            height = (byte) Integer.parseInt(value);
            break;
        case 0x4b:
            caption = value;
            break;
        case 0x4c:
            mode = (byte) Integer.parseInt(value);
            break;
        case 0x4d:
            footer = value;
            break;
        case 0x4e:
            size = (byte) Integer.parseInt(value);
            break;
        case 0x4f:
            link = value;
            break;
        case 0x50:
            status = (byte) Integer.parseInt(value);
            break;
        case 0x5a:
            tag = value;
            break;
        case 0x5b:
            width = (byte) Integer.parseInt(value);
            break;
        default:
            break;
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Mode 0 adds value and any other mode subtracts it, so offset 10 with adjustOffset(1, 3)
     * becomes 7.
     */
    public void adjustOffset(int mode, int value) {
        if (mode == 0) {
            offset += value;
        } else {
            offset -= value;
        }
    }
}
