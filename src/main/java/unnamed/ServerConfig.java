/*
 * Holds plain data. type is the only field set by both constructors. One constructor fills flags,
 * name, kind and value; the other fills level, author, subject, body, timestamp and priority. The
 * fields of the other set keep their defaults.
 */
package unnamed;

/**
 * The two constructors fill separate field sets. Fields not passed keep null or 0.
 */
public class ServerConfig{
 	public byte type,flags,kind,level;
	public String value,name, author,subject,body;
	public int timestamp=0;
	public short priority;
	
	public ServerConfig(){
	}
	public ServerConfig(byte type, byte flags, String name, byte kind, String value){
		this.type=type;
		this.flags=flags;
		this.name=name;
		this.kind=kind;
		this.value=value;
	}
		
	public ServerConfig(byte type,byte level, String author, String subject, String body, int timeStamp, short priority){
		this.type=type;
		this.level=level;
		this.author=author;
		this.subject=subject;
		this.body=body;
		this.timestamp=timeStamp;
		this.priority=priority;
	}
	
}
