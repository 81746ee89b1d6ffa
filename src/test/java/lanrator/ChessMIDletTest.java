/*
 * Runs the whole MIDlet in MicroEmulator without a window and drives it by key codes, reading
 * private canvas fields through reflection. Setup waits for ChessCanvas to become current and then
 * presses fire once. press hands over each key and waits for the canvas to clear its held flag, so
 * the tests do not race the game's key handling. The canvas is shared, so each test starts from
 * whatever state the earlier tests left on the screen.
 */
package lanrator;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator without a window (record stores in memory) and uses its keys.
public class ChessMIDletTest {

	static Object canvas;

	/**
	 * getDeclaredField searches only the object's own class and not its superclasses.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static boolean held(int key) throws Exception {
		// Negative special key codes such as -5 index specialKeyHeld by their negation.
		return key >= 0 ? ((boolean[]) field(canvas, "keyHeld"))[key] : ((boolean[]) field(canvas, "specialKeyHeld"))[-key];
	}

	// waits until the phone's event thread has delivered the keys sent before
	static void delivered() throws Exception {
		final boolean[] done = new boolean[1];
		// callSerially runs after the events already queued, so its run marks the earlier keys as
		// handled.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notify();
				}
			}
		});
		synchronized (done) {
			// The flag check avoids waiting when run has already finished, and the wait gives up
			// after 5 seconds.
			if (!done[0])
				done.wait(5000);
		}
	}

	// holds each key until the game has taken it, as a player would
	static void press(int[] keys) throws Exception {
		DisplayAccess phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int k = 0; k < keys.length; k++) {
			phone.keyPressed(keys[k]);
			delivered();
			// The loop polls for up to about 5 seconds for the game to take the key.
			for (int i = 0; i < 500 && held(keys[k]); i++)
				Thread.sleep(10);
			assertFalse("key " + keys[k] + " taken", held(keys[k]));
			phone.keyReleased(keys[k]);
			delivered();
		}
	}

	@BeforeClass
	public static void startPastTheAppCode() throws Exception {
		Headless.main(new String[] {"lanrator.ChessMIDlet"});
		for (int i = 0; i < 500 && (canvas == null || !canvas.getClass().getName().equals("lanrator.ChessCanvas")); i++) {
			canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			Thread.sleep(10);
		}
		press(new int[] {-5});
	}

	@Test
	public void e2e4WithTheKeysAndTheComputerAnswers() throws Exception {
		press(new int[] {-5, -1, -1, -5});
		Object board = field(canvas, "board");
		// A ply of 2 means the computer has also played its reply after e2e4.
		for (int i = 0; i < 1000 && ((Integer) field(board, "ply")).intValue() < 2; i++)
			Thread.sleep(10);
		int[] squares = (int[]) field(board, "squares");
		assertEquals(Board.PAWN, squares[BoardTest.sq("e4")]);
		assertEquals(Board.EMPTY, squares[BoardTest.sq("e2")]);
		assertEquals(2, ((Integer) field(board, "ply")).intValue());
	}

	@Test
	public void wrongRegistrationStaysDemoAndHelpGoesBack() throws Exception {
		// app code, BOX.CODE, REG.CODE, INVALID REGISTRATION, each left with fire
		press(new int[] {48, -5, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 49, 50, -5, 49, 50, 51, 52, 53, 54, 55, 56, -5, -5});
		assertFalse(((Boolean) field(canvas, "drawEnabled")).booleanValue());

		int[] before = (int[]) ((int[]) field(field(canvas, "board"), "squares")).clone();
		// 42 is the star key, which opens help here.
		press(new int[] {42, -5});
		assertEquals(9, ((Integer) field(canvas, "lastIndex")).intValue()); // help.txt: 7 lines, 2 of them wrapped
		// Showing help leaves every square unchanged.
		assertArrayEquals(before, (int[]) field(field(canvas, "board"), "squares"));
	}

	@Test
	public void readsAResourceLongerThanTheBuffer() throws Throwable {
		Method open = canvas.getClass().getMethod("openResource", new Class[] {String.class});
		Method readByte = canvas.getClass().getMethod("readByte", new Class[0]);
		open.setAccessible(true);
		readByte.setAccessible(true);
		open.invoke(canvas, new Object[] {"/lanrator/Board.class"}); // over 1024 bytes
		// a method handle: many Method.invoke calls make a class that the phone's class loader refuses
		MethodHandle next = MethodHandles.lookup().unreflect(readByte).bindTo(canvas);
		InputStream plain = Board.class.getResourceAsStream("/lanrator/Board.class");
		for (int b = plain.read(); b >= 0; b = plain.read())
			assertEquals((byte) b, ((Integer) next.invokeWithArguments(new Object[0])).intValue());
		// After the last byte, readByte returns 65535.
		assertEquals(65535, ((Integer) next.invokeWithArguments(new Object[0])).intValue());
	}
}
