/*
 * Runs the AceRiddler MIDlet end to end inside the headless MicroEmulator host, checking its
 * screens against the riddle data file. Each test clears saved record stores, starts the host,
 * waits for screens by title and fires commands into the display access as a key press would. The
 * shown field links await and press: await records the screen it returns, and press sends commands
 * to that screen, so each press must follow an await for the screen meant.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * One test a job of ../shared/JOBS.md: each starts the real AceRiddler in MicroEmulator's headless
 * host and presses its commands as the host does.
 */
public final class AceRiddlerTest
{
	private static final String MENU = "ACE RIDDLER";
	private static final String SPLASH = "ACE RIDDLER 2.04";
	/**
	 * Read from data.txt, where index 0 is the splash heading and riddle k sits at 2k-1 with its
	 * answer at 2k, so riddle 1 is lines.get(1) and riddle 2 is lines.get(3).
	 */
	private java.util.List<String> lines;
	private MIDlet midlet;
	/**
	 * Null right after a start, so the first await may return any current screen with the wanted
	 * title.
	 */
	private Displayable shown;

	@Before
	public final void setUp()
		throws Exception
	{
		lines = Files.readAllLines(Paths.get("target/classes/data.txt"));
		// Each test starts with no saved place: the host keeps record stores under user.home,
		// which Surefire points under target/.
		Path stores = Paths.get(System.getProperty("user.home"), ".microemulator");
		if (Files.exists(stores))
		{
			// Reverse order deletes files before the folders holding them, since a folder must be
			// empty to be deleted.
			Files.walk(stores).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private final void start(String... arguments)
		throws Exception
	{
		// File-backed record stores keep the saved place across start calls within one test, which
		// the restart checks rely on.
		java.util.List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file"));
		args.addAll(Arrays.asList(arguments));
		Headless.main(args.toArray(new String[0]));
		midlet = MIDletBridge.getCurrentMIDlet();
		shown = null;
	}

	private final void start()
		throws Exception
	{
		// Loading through the system class loader makes AceRiddler's static commands the same
		// objects these tests pass to press.
		start("--appclassloader", "system", "AceRiddler");
	}

	/** Waits for a screen, shown after the last one waited for, with this title. */
	private final Displayable await(String title)
		throws Exception
	{
		// 100 polls of 50 ms give a screen about five seconds to appear.
		for (int i = 0; i < 100; i++)
		{
			Displayable d = Display.getDisplay(midlet).getCurrent();
			// Refusing the screen returned last means two awaits in a row for one title wait for a
			// new screen rather than matching the old one again.
			if (d != null && d != shown && title.equals(d.getTitle()))
			{
				shown = d;
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen " + title + "; shown: " + Display.getDisplay(midlet).getCurrent().getTitle());
	}

	private final void awaitLauncher()
		throws Exception
	{
		for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	private final String text(String title)
		throws Exception
	{
		Form form = (Form)await(title);
		// The text sits in the form's last item, so extra items placed before it do not change
		// what is read.
		return ((StringItem)form.get(form.size() - 1)).getText();
	}

	private final void press(Command c)
	{
		// Calls commandAction directly on the last awaited screen, which is how the host delivers
		// a pressed command.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, shown);
	}

	private final void choose(int item)
		throws Exception
	{
		List menu = (List)await(MENU);
		// Selecting first and then sending SELECT_COMMAND mirrors how an implicit list reports a
		// choice.
		menu.setSelectedIndex(item, true);
		press(List.SELECT_COMMAND);
	}

	private final void play()
		throws Exception
	{
		await(SPLASH);
		press(AceRiddler.okCommand);
		choose(0);
	}

	@Test
	public final void startShowsSplashThenMenu()
		throws Exception
	{
		start();
		Form splash = (Form)await(SPLASH);
		assertNotNull(((ImageItem)splash.get(0)).getImage());
		// The splash text opens with the data file's first line wrapped in << >> and a newline.
		assertTrue(((StringItem)splash.get(1)).getText().startsWith("<< " + lines.get(0) + " >>\n"));
		List menu = (List)await(MENU);
		assertEquals(3, menu.size());
		assertEquals("Play", menu.getString(0));
		assertEquals("Help", menu.getString(1));
		assertEquals("Exit", menu.getString(2));
	}

	@Test
	public final void okSkipsSplashAndTimerChangesNothing()
		throws Exception
	{
		start();
		await(SPLASH);
		long pressed = System.currentTimeMillis();
		press(AceRiddler.okCommand);
		Displayable menu = await(MENU);
		assertTrue(System.currentTimeMillis() - pressed < 1000);
		// Any splash timer has 2.5 seconds to fire; the menu must still be the current screen
		// afterwards.
		Thread.sleep(2500);
		assertSame(menu, Display.getDisplay(midlet).getCurrent());
	}

	@Test
	public final void playShowsRiddleAnswerAndBackKeepsNumber()
		throws Exception
	{
		start();
		play();
		assertEquals(lines.get(1), text("RIDDLE #1"));
		press(AceRiddler.okCommand);
		assertEquals(lines.get(2), text("ANSWER #1"));
		press(AceRiddler.backCommand);
		assertEquals(lines.get(1), text("RIDDLE #1"));
		press(AceRiddler.okCommand);
		assertEquals(lines.get(2), text("ANSWER #1"));
		press(AceRiddler.okCommand);
		assertEquals(lines.get(3), text("RIDDLE #2"));
	}

	@Test
	public final void endOfSetAlertsAndStartsOver()
		throws Exception
	{
		start();
		play();
		// Each riddle takes two lines after the heading, so 21 lines give (21 - 1) / 2 = 10
		// riddles.
		int riddles = (lines.size() - 1) / 2;
		for (int i = 1; i <= riddles; i++)
		{
			await("RIDDLE #" + i);
			press(AceRiddler.okCommand);
			await("ANSWER #" + i);
			press(AceRiddler.okCommand);
		}
		Alert alert = (Alert)await("ACE RIDDLER");
		assertEquals("You've completed all riddles in the set. Restarting from beginning.", alert.getString());
		press(Alert.DISMISS_COMMAND);
		// The text starts over at the first riddle while the number keeps counting, so with 10
		// riddles this is RIDDLE #11 showing lines.get(1).
		assertEquals(lines.get(1), text("RIDDLE #" + (riddles + 1)));
		// The saved place starts over too: a new start goes on after the first riddle.
		start();
		play();
		// Numbering restarts at #1, but the saved place moves on to the second riddle,
		// lines.get(3).
		assertEquals(lines.get(3), text("RIDDLE #1"));
	}

	@Test
	public final void quitAsksThenNoKeepsRiddleAndYesRestartsNumbering()
		throws Exception
	{
		start();
		play();
		await("RIDDLE #1");
		press(AceRiddler.quitCommand);
		await("QUIT?");
		press(AceRiddler.noCommand);
		assertEquals(lines.get(1), text("RIDDLE #1"));
		press(AceRiddler.okCommand);
		await("ANSWER #1");
		press(AceRiddler.okCommand);
		await("RIDDLE #2");
		press(AceRiddler.quitCommand);
		await("QUIT?");
		press(AceRiddler.yesCommand);
		choose(0);
		// Yes restarts the numbering but keeps the place: riddles 1 and 2 were shown, so #1 is now
		// the third riddle, lines.get(5).
		assertEquals(lines.get(5), text("RIDDLE #1"));
	}

	@Test
	public final void helpShowsSplashWithoutTimer()
		throws Exception
	{
		start();
		await(SPLASH);
		press(AceRiddler.okCommand);
		choose(1);
		Displayable help = await(SPLASH);
		Thread.sleep(2500);
		assertSame(help, Display.getDisplay(midlet).getCurrent());
		press(AceRiddler.okCommand);
		await(MENU);
	}

	@Test
	public final void exitReturnsToLauncher()
		throws Exception
	{
		start();
		await(SPLASH);
		press(AceRiddler.okCommand);
		choose(2);
		awaitLauncher();
	}

	@Test
	public final void restartResumesAfterLastRiddleShown()
		throws Exception
	{
		start();
		play();
		assertEquals(lines.get(1), text("RIDDLE #1"));
		start();
		play();
		// Showing riddle 1 once was enough to save the place, so the next start opens on riddle 2
		// numbered #1.
		assertEquals(lines.get(3), text("RIDDLE #1"));
	}

	@Test
	public final void pauseKeepsScreenAndResumeGoesOn()
		throws Exception
	{
		start();
		play();
		await("RIDDLE #1");
		press(AceRiddler.okCommand);
		Displayable answer = await("ANSWER #1");
		// Calls the host's pause and resume hooks in the order a phone would.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		// The host shows screens in the order they were set, so once this has run, startApp's
		// screen is on.
		CountDownLatch shownAfterStart = new CountDownLatch(1);
		// callSerially runs after screen changes already queued, so the screen set by startApp is
		// current once the latch opens.
		Display.getDisplay(midlet).callSerially(shownAfterStart::countDown);
		assertTrue(shownAfterStart.await(5, TimeUnit.SECONDS));
		assertSame(answer, Display.getDisplay(midlet).getCurrent());
		press(AceRiddler.okCommand);
		assertEquals(lines.get(3), text("RIDDLE #2"));
	}

	@Test
	public final void missingDataShowsErrorAndExitEnds()
		throws Exception
	{
		// A MIDlet suite that holds the MIDlet class alone, with no /data.txt beside it.
		File suite = new File("target/no-data.jar");
		// The manifest names AceRiddler as the suite's only MIDlet and the jar holds nothing but
		// its class file.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("MIDlet-1", "AceRiddler, , AceRiddler");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(suite), manifest);
		jar.putNextEntry(new JarEntry("AceRiddler.class"));
		Files.copy(Paths.get("target/classes/AceRiddler.class"), jar);
		jar.close();
		start(suite.getPath());
		assertEquals("Sorry, an error has occurred. Please try again later.", text("ERROR"));
		// This MIDlet class is the suite's own, loaded apart from the one the tests see.
		press((Command)midlet.getClass().getField("exitCommand").get(null));
		awaitLauncher();
	}
}
