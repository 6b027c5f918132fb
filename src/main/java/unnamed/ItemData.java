/*
 * Holds one item's type, texts, icon, animation frames, raw bytes and flags. The full constructor
 * stores its arguments as given, with ani becoming icon and images becoming frames.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ItemData {

    public int type = 1;
    public String name;
    public String description;
    public String label;
    public Image icon;
    public Image[] frames;
    public byte[] data;
    public int flags=0;
    
    public ItemData() {
    }

    public ItemData(int type, String name, String label, String description, Image ani, Image[] images,
            byte[] data) {
        this.type = type;
        this.name = name;
        this.label = label;
        this.description = description;
        this.icon = ani;
        this.frames = images;
        this.data = data;
    }
}
