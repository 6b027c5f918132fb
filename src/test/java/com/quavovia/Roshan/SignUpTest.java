package com.quavovia.Roshan;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import gateway.Gateway;

/**
 * Sign-up (screen 30) from the login form's link 247: handshake 101 gets the form with its captcha
 * (102), Register sends 103 (a wrong code gets 104 and a new captcha); then mobile verification:
 * an unverified login shows screen 41, Resend Code (40) sends 205, Enter Code sends 204; the login
 * form's link 127 opens screen 14, which sends 205 too.
 */
public class SignUpTest {
	private Gateway gateway;
	private Client c;

	@Before
	public void start() throws Throwable {
		gateway = Client.gateway();
		c = Client.start(gateway);
		c.connect(false);
	}

	/** The login form's link 247 sends 101; its answer 102 opens the registration form. */
	private void openRegistration() throws Throwable {
		c.choose(c.text(247));
		c.waitForScreen(30);
	}

	@After
	public void stop() throws Exception {
		c.stop();
		gateway.stop();
	}

	/** The captcha token of the registration form (ItemMenu.store f2). */
	private String token() throws Throwable {
		return (String) Client.call(Client.field(c.appClass("unnamed.ItemMenu"), "store"), "getString", (short) 2);
	}

	/** Types into the TextBox on screen and presses OK. */
	private void type(String text) throws Throwable {
		assertTrue(c.emu.current() instanceof TextBox);
		((TextBox) c.emu.current()).setString(text);
		c.command(c.text(88));
	}

	private void register(String user, String pass, String mobile, String code) throws Throwable {
		c.fill(c.text(328), user);
		c.fill(c.text(227), pass);
		c.fill(c.text(199), mobile);
		c.fill(c.text(268), code);
		c.choose(c.text(304));
	}

	@Test
	public void newAccountLogsInAndVerifiesItsMobile() throws Throwable {
		openRegistration();
		assertTrue("captcha image shown", (Integer) Client.field(c.form(), "imageHeight") > 0);
		register("newbie", "secret1", "+15550001", gateway.captchaAnswer(token()));
		c.waitForScreen(15);
		assertTrue(c.message(), c.message().contains("newbie"));
		c.dismiss();

		c.login("newbie", "secret1");
		c.waitForScreen(41); // not verified yet
		c.choose(c.text(262));
		c.waitForScreen(40);
		c.fill(c.text(199), "+15550002");
		c.choose(c.text(88));
		c.waitForScreen(41);
		assertEquals("+15550002", c.canvasField("nickname"));

		c.choose(c.text(117));
		type(gateway.verificationCode("newbie"));
		c.waitForScreen(10);
		assertEquals(Boolean.TRUE, c.canvasField("active"));
	}

	@Test
	public void wrongCaptchaGetsANewOneAndKeepsTheForm() throws Throwable {
		openRegistration();
		String first = token();
		register("newbie", "secret1", "+15550001", "wrong");
		c.waitForMessage(5000);
		assertEquals(30, c.screen());
		assertNotEquals(first, token());
		assertEquals("newbie", c.value(c.row(c.text(328))));
		c.dismiss();
		assertNull(gateway.verificationCode("newbie"));
	}

	@Test
	public void verifyMobileFromTheLoginFormRefusesAWrongCode() throws Throwable {
		gateway.addAccount("carol", "pw1234", "+15550020");
		c.choose(c.text(127));
		c.waitForScreen(14);
		c.fill(c.text(199), "+15550020");
		c.choose(c.text(88)); // 205: a new code goes to the mobile
		c.waitForScreen(41);
		c.choose(c.text(117));
		type("000000");
		c.waitForMessage(5000);
		assertTrue(c.message(), c.message().contains("wrong"));
		c.dismiss();
		assertEquals(41, c.screen());
		c.choose(c.text(117));
		type(gateway.verificationCode("carol"));
		c.waitForScreen(10);
		assertTrue(c.message(), c.message().contains("+15550020"));
	}
}
