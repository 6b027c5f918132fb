package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The roster as the dispatcher fills it from the server's packets: 401 a group, 402 a contact
 * (field 13 the presence of its user, 99 = offline), 404 a presence change. Rows read "name icon",
 * the icon being the sprite the list draws for the contact; groups read "[name]".
 */
public class ContactListTest {
	private final RunningApp app;
	private final Object roster;

	public ContactListTest() throws Exception {
		app = new RunningApp();
		roster = RunningApp.get(app.canvas, "session");
		app.call(roster, "resetItems"); // as the login reply does before the contacts arrive
	}

	@After
	public void stop() throws Exception {
		app.emu.stop();
	}

	@Test
	public void onlineContactsComeFirstAndEachShowsTheIconOfItsPresence() throws Exception {
		receive(contact(1, "Zoe", 1, -1), contact(2, "Adam", 99, -1), contact(3, "Mia", 4, -1), contact(4, "Bea", 3, -1));
		assertEquals(Arrays.asList("Bea 10", "Mia 9", "Zoe 8", "Adam 11"), rows());

		receive(presence(2, 1), presence(1, 99));
		assertEquals(Arrays.asList("Adam 8", "Bea 10", "Mia 9", "Zoe 11"), rows());
	}

	@Test
	public void withinAGroupOnlineContactsComeFirst() throws Exception {
		receive(group(7, "Friends"), contact(1, "Kim", 1, 7), contact(2, "Al", 99, 7), contact(3, "Ray", 99, -1));
		assertEquals(Arrays.asList("Ray 11", "[Friends]", "Kim 8", "Al 11"), rows());

		receive(presence(2, 4), presence(1, 99));
		assertEquals(Arrays.asList("Ray 11", "[Friends]", "Al 9", "Kim 11"), rows());
	}

	/** An IM network signing out (207, network 2) takes off the contacts that had only that network. */
	@Test
	public void anImSignOutKeepsContactsOfOtherNetworks() throws Exception {
		receive(packet(402, 1, 1, 3, "Ann", 14, "ann@im", 15, (byte) 1),
				packet(402, 1, 2, 3, "Bob", 14, "bob@im", 15, (byte) 1, 18, "bob@other", 19, (byte) 1));
		assertEquals(2, rows().size());

		receive(packet(207, 1, (byte) 2, 2, (byte) 0, 3, "Signed out"));
		List<String> rows = rows();
		assertEquals(1, rows.size());
		assertEquals(true, rows.get(0).startsWith("Bob "));
	}

	private void receive(Object... packets) throws Exception {
		Object array = Array.newInstance(app.type("Packet"), packets.length);
		for (int i = 0; i < packets.length; i++) {
			Array.set(array, i, packets[i]);
		}
		app.call(RunningApp.get(app.canvas, "dispatcher"), "processResponses", array);
	}

	private Object packet(int type, Object... idsAndValues) throws Exception {
		Object p = app.make("Packet", (short) type);
		for (int i = 0; i < idsAndValues.length; i += 2) {
			app.call(p, "addAttribute", app.make("Attribute", (short) (int) (Integer) idsAndValues[i], idsAndValues[i + 1]));
		}
		return p;
	}

	/** A contact with one user name (field 12) and its presence (13); group -1 for none. */
	private Object contact(int id, String name, int presence, int group) throws Exception {
		Object p = packet(402, 1, id, 3, name, 12, name.toLowerCase(), 13, (byte) presence);
		if (group != -1) {
			app.call(p, "addAttribute", app.make("Attribute", (short) 2, group));
		}
		return p;
	}

	private Object group(int id, String name) throws Exception {
		return packet(401, 1, id, 2, name);
	}

	private Object presence(int id, int presence) throws Exception {
		return packet(404, 1, id, 2, (byte) presence);
	}

	private List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		int count = (Integer) app.call(roster, "getItemCount");
		for (int i = 0; i < count; i++) {
			Object row = app.call(roster, "itemAt", i);
			int type = (Integer) RunningApp.get(row, "type");
			if (type == 0) {
				rows.add("[" + RunningApp.get(row, "content") + "]");
			} else if (type == 1) {
				rows.add(RunningApp.get(row, "label") + " " + RunningApp.get(row, "width"));
			}
		}
		return rows;
	}
}
