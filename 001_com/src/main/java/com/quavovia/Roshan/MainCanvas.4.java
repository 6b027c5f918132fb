package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.CacheEntry;
import unnamed.ChatItem;
import unnamed.ChatPanel;
import unnamed.ContactList;
import unnamed.ListItem;
import unnamed.MessageStore;

/**
 * Canvas that also holds the record-store persistence for settings, counters, packets and the
 * image caches.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable {
    
	private Main midlet;
	
	// Keyword lists used by matchKeywords()
	private Vector friendList;
	
	private Vector commandLog;
	
	private ContactList blockList;
	
	private ContactList buddyList;
	
	/**
	 * Values are mixed: a keyword maps to its entry's key as a String, and a key maps to its
	 * ListItem.
	 */
	public Hashtable imageCache2;
	
    private static String[] labels;

	private ChatPanel chatPanel;

	private MessageStore messageStore;

	private CacheEntry cacheEntry;

	private Controller controller;

	private Command actionCommand;

	public static String sharedText;

	public static String statusText;

	public static ChatItem storedPacket;

	public static ChatItem currentPacket;

	public static ChatItem settings;

	public static boolean canAdvance;

	public static int currentMode;

	public static int currentState;
	
	// Scans the string for the keywords of the first list, then of the second,
	// and appends each match that is not yet in logicalValue
	private String matchKeywords(String string, String logicalValue) {
		int indexA;
		
        // Locks are taken in the order commandLog then friendList. setKeywordLists holds only one
        // at a time, so a scan may see the new first list together with the old second list.
        synchronized(commandLog) { synchronized (friendList) {
			if (logicalValue == null)
				logicalValue = null;
			
			for (int x = 0; x < string.length(); x++) {
				
				boolean match = false;
				
				// At each position the first list is tried before the second, and a list stops at
				// its first match, so earlier entries win over later ones starting at the same
				// place.
				for (int y = 0; y < commandLog.size() && !match; y++) {
					
					String item = commandLog.elementAt(y).toString();
					
					if (string.startsWith(item, x)) {
						match = true;
						
						if (logicalValue != null) {
							indexA = logicalValue.indexOf(item);
							// indexOf tests for a substring, so an item already contained in a
							// longer collected item is not appended. Example: with "hello"
							// collected, "hell" is skipped.
							if (indexA < 0)
								logicalValue += " " + item;
						} else {
							logicalValue = item;
						}
						// This jumps past the matched text; the -1 offsets the loop's x++.
						// Example: "abc" matched at 2 sets x to 4, so scanning resumes at 5.
						x += item.length() - 1;
					}
				}
				
				if (!match) {
					for (int y = 0; y < friendList.size(); y++) {
						
						String item = friendList.elementAt(y).toString();
						
						if (string.startsWith(item, x)) {
							
							if (logicalValue != null) {
								indexA = logicalValue.indexOf(item);
								if (indexA < 0) {
									logicalValue += " " + item;
								}
							} else {
								logicalValue = item;
							}
							x += item.length() - 1;
							break;
							
						}
						
					}
				}
				
			}
			
        }}
		// The result is null when logicalValue was null and nothing matched.
		return logicalValue;
	}

	// Splits the given "arrayBytesIn" into separate images
	public static Image[] decodeImages(byte[] arrayBytesIn) {
		Image image = null;
		
		DataInputStream dataInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		
		try {
			byteArrayInputStream = new ByteArrayInputStream (arrayBytesIn);
			dataInputStream = new DataInputStream (byteArrayInputStream);

			// Read the number of images to process
			int numImages = readLength(dataInputStream);
			Image[] arrImages = new Image[numImages];
			
			byte[] buffer;
			int length;
			
			// Each image is an int length, read big-endian by DataInputStream, followed by that
			// many bytes.
			for (int x = 0; x < numImages; x++) {
				
				// Split out the image data
				length = readLength(dataInputStream);
				buffer = new byte[length];
				// readLength has confirmed this many bytes remain, and a ByteArrayInputStream
				// hands them all over in one read, so the buffer is always filled.
				dataInputStream.read(buffer, 0, buffer.length);
				
				// Process the image data
				image = Image.createImage(buffer, 0, buffer.length);
				arrImages[x] = image;
				
			}

			// A failure at any image discards them all, and the method returns null after printing
			// the trace.
			return arrImages;
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			try {
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		return null;
	}

	// Decode the image bytes from the given "arrayBytesIn" and return the image and stream objects in the object array
	public static Object[] decodeImageAndStream(byte[] arrayBytesIn) {
		Image image = null;
		ByteArrayInputStream byteStream = null;
		
		DataInputStream dataInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		
		try {
			Object retObjects[] = new Object[2];
			
			byteArrayInputStream = new ByteArrayInputStream (arrayBytesIn);
			dataInputStream = new DataInputStream (byteArrayInputStream);
		
			int length;
			byte[] buffer;
			
			// Reconstitute the image
			
			length = readLength(dataInputStream);
			buffer = new byte[length];
			dataInputStream.read(buffer, 0, buffer.length);
			
			image = Image.createImage(buffer, 0, buffer.length);
			retObjects[0] = image;
			
			// Reconstitute the inputStream
			
			length = readLength(dataInputStream);
			buffer = new byte[length];
			dataInputStream.read(buffer, 0, buffer.length);
			
			byteStream = new ByteArrayInputStream(buffer);
			retObjects[1] = byteStream;
			
			// The result is [Image, ByteArrayInputStream], and callers pick them by position, as
			// cacheImage does with objects[0].
			return retObjects;
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			try {
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (Exception e) {
            	e.printStackTrace();
			}
		}
		return null;
	}
	
	// Reads a count or length and checks it against the bytes left in the stream
	private static int readLength(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Checking against available() bounds the image count and each buffer by the bytes left,
		// so a corrupt length fails here before any huge array is allocated. Callers catch the
		// IOException and return null.
		if (length < 0 || length > in.available()) {
			throw new IOException("Invalid length: " + length);
		}
		return length;
	}
	
	// Save "data1" and "data2" as strings to record store "32"
	public static boolean saveIntLong(int data1, long data2) {
		RecordStore recStore = null;
		byte[] bytes;
		
		deleteSettingsStore();
		
		try {
			recStore = RecordStore.openRecordStore("32", true);
			
			// Both values are stored as decimal text, data1 added before data2.
			bytes = (String.valueOf(data1)).getBytes();
			recStore.addRecord(bytes, 0, bytes.length);
			
			bytes = (String.valueOf(data2)).getBytes();
			recStore.addRecord(bytes, 0, bytes.length);
			
			return true;
		} catch (Exception e) {
			deleteSettingsStore();
		} finally {
			closeStore(recStore);
		}
		return false;
	}
	
	// Save the given "chatItem" object to record store "45"
	public final boolean persistPacket(ChatItem chatItem) {
		RecordStore recStore = null;
		boolean success = true;
		byte[] bytes;
		
		try {
			// Deleting first leaves the new packet as the only record in "45". The exception when
			// the store does not exist yet is ignored.
			RecordStore.deleteRecordStore("45");
		} catch (Exception e) {
		}
		
		try {
			bytes = chatItem.serialize();
			recStore = RecordStore.openRecordStore("45", true);
			recStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
			success = false;
		} finally {
			closeStore(recStore);
		}
		
		// This method changes currentPacket and settings field 6 only after the packet has been
		// stored.
		if (success) {
			currentPacket = chatItem;
			settings.addItem(new ChatItem((short) 6, chatItem.getField((short) 1)));
			saveSettings();
		}
		
		return success;
	}

	// Saves the packet to record store "33" and the settings' field 1 to record store "37"
	public static void savePacket(ChatItem packet) {
        RecordStore settingStore = null;
        try {
            RecordStore.deleteRecordStore("33");
            RecordStore.deleteRecordStore("37");
        } catch (Exception e) {
            
        }
        // Each store is written in its own try, so a failure writing "33" does not stop "37" from
        // being written.
        try {
            byte[] data = packet.serialize();
            settingStore = RecordStore.openRecordStore("33", true);
            settingStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            
        } finally {
            closeStore(settingStore);
        }
        try {
            settingStore = RecordStore.openRecordStore("37", true);
            settingStore.addRecord(settings.getField((short) 1).getBytes(), 0, settings.getField((short) 1).length());
        } catch (Exception e) {
            
        } finally {
            closeStore(settingStore);
        }
    }

	public static void saveRecordString(String name, String str) {
        RecordStore settingsStore = null;
        try {
            settingsStore = RecordStore.openRecordStore(name, true);
            byte[] data = str.getBytes();
            // Keeps the store to one record: once record 1 exists, it is overwritten.
            if (settingsStore.getNumRecords() != 0) {
                settingsStore.setRecord(1, data, 0, data.length);
            } else {
                settingsStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            
        } finally {
            closeStore(settingsStore);
        }
    }

    /**
     * Maps an image URL to the name of the record store holding it, or to "" when the image is
     * known to be absent.
     */
    public static Hashtable imageCache;

    public static Font boldFont;

    // Loads the image cached under 'nameentered' from the record store it maps to,
	// and stores the current time as the record's timestamp
	public static Image loadImage(String nameentered, boolean willLoad) {
        synchronized (imageCache) {
            RecordStore imageStore = null;
            if (imageCache.containsKey(nameentered)) {
                // The identity comparison works only because storeImageBytes stores the literal
                // "", which is the same interned instance as this literal. Any other empty string
                // would be opened as a store name, and the method would return null instead of the
                // placeholder.
                if (imageCache.get(nameentered) == "") {
                    return CanvasUtils.getImage(132);
                }
				
                try {
                    imageStore = RecordStore.openRecordStore(imageCache.get(nameentered).toString(), false);
                    byte[] data = imageStore.getRecord(1);
                    if (data != null) {
                        Image image = Image.createImage(data, 0, data.length);
                        // A successful load rewrites record 2 with the current time in
                        // milliseconds, in the layout storeImageBytes creates.
                        String string = Long.toString(new Date().getTime());
                        byte[] bytes = string.getBytes();
                        imageStore.setRecord(2, bytes, 0, bytes.length);
                        return image;
                    }
                } catch (Exception e) {
                    
                } finally {
                    closeStore(imageStore);
                }
            }
            // Returns null for an unknown key, a missing store, an empty record or any error.
            return null;
        }
    }

	// Retrieve the value of setting "settingIn" from its record store, storing a default if it has none

	public static int loadSetting(int settingIn) {
        RecordStore recordStore = null;
        int value = 1;
        try {
            switch (settingIn) {
                case 2 :
                    recordStore = RecordStore.openRecordStore("2", true);
                    break;
                case 3 :
                    recordStore = RecordStore.openRecordStore("3", true);
                    break;
                case 4 :
                    recordStore = RecordStore.openRecordStore("4", true);
                    break;
                case 5 :
                    recordStore = RecordStore.openRecordStore("5", true);
                    break;
                case 7 :
                    recordStore = RecordStore.openRecordStore("7", true);
                    break;
                case 8 :
                    recordStore = RecordStore.openRecordStore("8", true);
                    break;
                case 9 :
                    recordStore = RecordStore.openRecordStore("9", true);
                    break;
                case 10 :
                    recordStore = RecordStore.openRecordStore("10", true);
                    break;
                case 11 :
                    recordStore = RecordStore.openRecordStore("11", true);
                    break;
                case 12 :
                    recordStore = RecordStore.openRecordStore("12", true);
                    break;
                case 15 :
                    recordStore = RecordStore.openRecordStore("15", true);
                    break;
                case 17 :
                    // Setting numbers and store names differ for 17, 18 and 19, and saveSetting
                    // repeats this mapping. The two switches must stay in step.
                    recordStore = RecordStore.openRecordStore("43", true);
                    break;
                case 18 :
                    recordStore = RecordStore.openRecordStore("14", true);
                    break;
                case 19 :
                    recordStore = RecordStore.openRecordStore("44", true);
                    break;
            }
            // For a setting number not listed above no store is opened, so this throws and the
            // method returns the default 1.
            if (recordStore.getNumRecords() == 0) {
                switch (settingIn) {
                    case 7 :
                    case 8 :
                    case 9 :
                    case 3 :
                    case 4 :
                    case 17 :
                    case 18 :
                        value = 0;
                        break;
                    case 10 :
                        value = -1;
                        // Setting 10 returns -1 here without storing a record, so its store stays
                        // empty until saveSetting adds one.
                        return -1;
                    case 5 :
                        if (canAdvance) {
                            value = 1;
                            break;
                        } else {
                            value = 0;
                            break;
                        }
                    case 12 :
                        value = 12;
                        break;
                    case 15 :
                        value = 2;
                }
                // Defaults are stored as decimal text. Settings 2, 11 and 19 keep 1, and setting 5
                // depends on canAdvance.
                String string = "" + value;
                byte[] bytes = string.getBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                String str = new String(recordStore.getRecord(1));
                // A record that is not a decimal number throws before value is assigned, so the
                // method returns 1.
                value = Integer.parseInt(str);
            }
        } catch (Exception e) {
            
        } finally {
            closeStore(recordStore);
        }
        return value;
    }

    // Reads counter i (1-8) from record stores "17" to "24", storing 0 if it has no record yet
    private static int loadCounter(int i) {
        RecordStore st = null;
        int ret = 0;
        try {
            switch (i) {
                case 1 :
                    st = RecordStore.openRecordStore("17", true);
                    break;
                case 2 :
                    st = RecordStore.openRecordStore("18", true);
                    break;
                case 3 :
                    st = RecordStore.openRecordStore("19", true);
                    break;
                case 4 :
                    st = RecordStore.openRecordStore("20", true);
                    break;
                case 5 :
                    st = RecordStore.openRecordStore("21", true);
                    break;
                case 6 :
                    st = RecordStore.openRecordStore("22", true);
                    break;
                case 7 :
                    st = RecordStore.openRecordStore("23", true);
                    break;
                case 8 :
                    st = RecordStore.openRecordStore("24", true);
                    break;
            }
            // A missing counter is created as "0" here. An i outside 1-8 leaves st null, and the
            // exception makes the result 0.
            if (st.getNumRecords() == 0) {
                byte[] b = ("" + 0).getBytes();
                st.addRecord(b, 0, b.length);
            } else {
                ret = Integer.parseInt(new String(st.getRecord(1)));
            }
        } catch (Exception e) {
            return 0;
        } finally {
            closeStore(st);
        }
        return ret;
    }

    // Writes counter i (1-8) to record stores "17" to "24"
	private static void saveCounter(int i, int counter) {
        RecordStore st = null;
        try {
            switch (i) {
                case 1 :
                    st = RecordStore.openRecordStore("17", true);
                    break;
                case 2 :
                    st = RecordStore.openRecordStore("18", true);
                    break;
                case 3 :
                    st = RecordStore.openRecordStore("19", true);
                    break;
                case 4 :
                    st = RecordStore.openRecordStore("20", true);
                    break;
                case 5 :
                    st = RecordStore.openRecordStore("21", true);
                    break;
                case 6 :
                    st = RecordStore.openRecordStore("22", true);
                    break;
                case 7 :
                    st = RecordStore.openRecordStore("23", true);
                    break;
                case 8 :
                    st = RecordStore.openRecordStore("24", true);
                    break;
            }
            byte[] b = ("" + counter).getBytes();
            if (st.getNumRecords() == 0) {
                st.addRecord(b, 0, b.length);
            } else {
                st.setRecord(1, b, 0, b.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(st);
        }
    }

	// Writes a setting's value to its record store; only setting 10 gets a new record if it has none
    public static void saveSetting(int nameenteredtoinsert, int newvalue) {
        RecordStore st = null;
        try {
            switch (nameenteredtoinsert) {
                case 2 :
                    st = RecordStore.openRecordStore("2", true);
                    break;
                case 3 :
                    st = RecordStore.openRecordStore("3", true);
                    break;
                case 4 :
                    st = RecordStore.openRecordStore("4", true);
                    break;
                case 5 :
                    st = RecordStore.openRecordStore("5", true);
                    break;
                case 7 :
                    st = RecordStore.openRecordStore("7", true);
                    break;
                case 8 :
                    st = RecordStore.openRecordStore("8", true);
                    break;
                case 9 :
                    st = RecordStore.openRecordStore("9", true);
                    break;
                case 10 :
                    st = RecordStore.openRecordStore("10", true);
                    break;
                case 11 :
                    st = RecordStore.openRecordStore("11", true);
                    break;
                case 12 :
                    st = RecordStore.openRecordStore("12", true);
                    break;
                case 15 :
                    st = RecordStore.openRecordStore("15", true);
                    break;
                case 17 :
                    st = RecordStore.openRecordStore("43", true);
                    break;
                case 18 :
                    st = RecordStore.openRecordStore("14", true);
                    break;
                case 19 :
                    st = RecordStore.openRecordStore("44", true);
                    break;
            }
            String string = "" + newvalue;
            byte[] bytes = string.getBytes();
            // setRecord(1) fails on an empty store and the exception is swallowed. Every setting
            // except 10 must therefore have been read through loadSetting first, which creates its
            // record, or this write is silently lost.
            if (nameenteredtoinsert == 10 && st.getNumRecords() == 0) {
                st.addRecord(bytes, 0, bytes.length);
            } else {
                st.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            
        } finally {
            closeStore(st);
        }
    }

    public final void cacheImage(int theTypeEntered, String numbersEncrypted, String properName, String numbersNotEncrypted, byte[] imageData) {
        synchronized (imageCache2) {
            int newpos = 0;
            Image image = null;
            Image[] agif = null;
            if (properName != null) {
                properName = properName.trim();
            }
            // Nothing is added when findEntry already resolves the key, in memory or from storage,
            // so repeated calls do not add duplicate buddyList entries.
            ListItem cacheItem = findEntry(numbersEncrypted);
            if (cacheItem == null) {
                if (properName != null) {
                    newpos = 0;
                    while (newpos < properName.length()) {
                        int indexA = properName.indexOf(" ", newpos);
                        if (indexA == -1) {
                            indexA = properName.length();
                        }
                        String kw = properName.substring(newpos, indexA);
                        // Each space-separated word of properName maps to the key. If saving one
                        // fails, the words already added stay mapped and the image itself is not
                        // cached.
                        imageCache2.put(kw, numbersEncrypted);
                        if (!CanvasUtils.saveCacheEntry(0, numbersEncrypted, kw, null, null)) {
                            return;
                        }
                        newpos = indexA + 1;
                    }
                }
                // Types 0-2 hold one image, 3 holds several of which the first is shown, and 4
                // holds an image followed by a stream. Any other type adds no buddyList entry and
                // stores a null image.
                switch (theTypeEntered) {
                    case 0 :
                    case 1 :
                    case 2 :
                        image = Image.createImage(imageData, 0, imageData.length);
                        buddyList.add(numbersNotEncrypted, image, numbersEncrypted);
                        break;
                    case 3 :
                        agif = decodeImages(imageData);
                        buddyList.add(numbersNotEncrypted, agif[0], numbersEncrypted);
                        break;
                    case 4 :
                        Object[] objects = decodeImageAndStream(imageData);
                        image = (Image)objects[0];
                        buddyList.add(numbersNotEncrypted, image, numbersEncrypted);
                }
                imageCache2.put(numbersEncrypted, new ListItem(theTypeEntered, numbersEncrypted, properName, numbersNotEncrypted, image, agif, imageData));
                if (!CanvasUtils.saveCacheEntry(theTypeEntered, numbersEncrypted, properName, numbersNotEncrypted, imageData)) {
                    return;
                }
            }
        }
    }

    /**
     * Resolves a key or keyword to its ListItem. On a miss it loads the entry from storage and
     * registers its keywords.
     */
    public final ListItem findEntry(String nameenteredtofind) {
        synchronized (imageCache2) {
            if (!imageCache2.containsKey(nameenteredtofind)) {
                ListItem cac = CanvasUtils.loadCacheEntry(nameenteredtofind);
                if (cac != null) {
                    // With no alias, the loaded entry's key names the entry to load, and the
                    // result is cached under that key.
                    if (cac.alias == null) {
                        cac = CanvasUtils.loadCacheEntry(cac.key);
                        imageCache2.put(cac.key, cac);
                    } else {
                        imageCache2.put(nameenteredtofind, cac);
                    }
                    if (cac.keywords != null && cac.keywords.length() != 0) {
                        int newpos = 0;
                        while (newpos < cac.keywords.length()) {
                            int indexA = cac.keywords.indexOf(" ", newpos);
                            if (indexA == -1) {
                                indexA = cac.keywords.length();
                            }
                            String kw = cac.keywords.substring(newpos, indexA);
                            // The key itself is skipped so its ListItem is not replaced by a
                            // String pointing to itself.
                            if (!kw.equals(cac.key)) {
                                imageCache2.put(kw, cac.key);
                            }
                            newpos = indexA + 1;
                        }
                        return (ListItem)imageCache2.get(cac.key);
                    }
                    return cac;
                }
                return null;
            } else {
                // Only one level is followed: a keyword's String value is the key of a ListItem.
                if (imageCache2.get(nameenteredtofind) instanceof String) {
                    nameenteredtofind = imageCache2.get(nameenteredtofind).toString();
                }
                return (ListItem)imageCache2.get(nameenteredtofind);
            }
        }
    }

    /**
     * friends fills commandLog, the list matchKeywords tries first, and rules fills friendList.
     * Both strings are trimmed and split on single spaces.
     */
    public final void setKeywordLists(String friends, String rules) {
		
		int newpos;
		
		synchronized(commandLog) {
			commandLog.removeAllElements();
			if (friends != null) {
				friends = friends.trim();
				newpos = 0;
				while (newpos < friends.length()) {
					int indexA = friends.indexOf(" ", newpos);
					if (indexA == -1) {
						indexA = friends.length();
					}
					commandLog.addElement(friends.substring(newpos, indexA));
					newpos = indexA + 1;
				}
			}
		}
		
        synchronized(friendList) {
            friendList.removeAllElements();
            if (rules != null) {
                rules = rules.trim();
                newpos = 0;
                while (newpos < rules.length()) {
                    int indexA = rules.indexOf(" ", newpos);
                    if (indexA == -1) {
                        indexA = rules.length();
                    }
                    friendList.addElement(rules.substring(newpos, indexA));
                    newpos = indexA + 1;
                }
            }
        }
        refreshFriendList();
    }

	// Stores the image bytes in a new record store named after the current time, and the
	// key-to-store mapping in record store "40". A null array marks the key as having no image.
	// When storage is full, the cache is trimmed and the store retried.
	public final boolean storeImageBytes(String key, byte[] bytesIn) {
        
		String imgStr;
		
		synchronized (imageCache) {
			RecordStore imageStore = null;
			String timestamp = Long.toString(new Date().getTime());
            // Keys that are not already URLs go through buildImageUrl, so the cache is keyed by
            // the full URL either way.
            if (!key.startsWith("http")) {
                imgStr = buildImageUrl(key);
            } else {
                imgStr = key;
            }
			if (bytesIn == null) {
				// The literal "" must be kept, because loadImage compares it by identity.
				imageCache.put(imgStr, "");
				return true;
			}
			
			// Store the image in its own record store, and the name of that store in the cache table
            String recordStr;
            // Each image gets its own store named "i" plus the time in milliseconds. A retry
            // computes a new name.
            recordStr = "i";
            recordStr += "" + timestamp;
            try {
                imageStore = RecordStore.openRecordStore(recordStr, true);
                // Record 1 holds the image and record 2 the timestamp, and loadImage reads and
                // rewrites them by these ids.
                imageStore.addRecord(bytesIn, 0, bytesIn.length);
                imageStore.addRecord(timestamp.getBytes(), 0, timestamp.length());
            } catch (RecordStoreFullException e) {
                closeStore(imageStore);
                // A full store is retried only while imageCache has entries; with none left it
                // ends in false. The recursive call re-enters the imageCache monitor, which Java
                // allows.
                if (!imageCache.isEmpty()) {
                    try {
                        RecordStore.deleteRecordStore(recordStr);
                    } catch (Exception e1) {
                        
                    }
                    trimCache();
                    return storeImageBytes(key, bytesIn);
                } else {
                    return false;
                }
            } catch (Exception e) {
                closeStore(imageStore);
                try {
                    RecordStore.deleteRecordStore(recordStr);
                } catch (Exception e1) {
                    
                }
                return false;
            } finally {
                closeStore(imageStore);
            }
            try {
                imageStore = RecordStore.openRecordStore("40", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Each record in "40" is two UTF strings, URL then store name, and must be read
                // back in that order.
                dos.writeUTF(imgStr);
                dos.writeUTF(recordStr);
                dos.flush();
                dos.close();
                imageStore.addRecord(baos.toByteArray(), 0, baos.size());
            } catch (RecordStoreFullException e) {
                closeStore(imageStore);
                if (!imageCache.isEmpty()) {
                    try {
                        RecordStore.deleteRecordStore(recordStr);
                    } catch (Exception e1) {
                        
                    }
                    trimCache();
                    return storeImageBytes(key, bytesIn);
                } else {
                    return false;
                }
            } catch (Exception e) {
                closeStore(imageStore);
                try {
                    RecordStore.deleteRecordStore(recordStr);
                } catch (Exception e1) {
                    
                }
                return false;
            } finally {
                closeStore(imageStore);
            }
            // The map is updated only after both stores are written, so any failure leaves
            // imageCache unchanged.
            imageCache.put(imgStr, recordStr);
            return true;
        }
	}
}
