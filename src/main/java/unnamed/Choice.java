/*
 * Holds an option's id and label; index and depth start at zero.
 */
package unnamed;

public class Choice{
	public int id;
	public String label;
	public int index;
	public int depth;
	
	public Choice(int i, String s){
		id=i;
		label=s;
	}
}
