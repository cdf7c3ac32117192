/*
 * Runs a riddle game that reads question and answer line pairs from the bundled /data.txt, whose
 * first line is the title, and shows them one at a time. The integer state field selects how
 * commandAction reacts: 0 splash, 1 error, 2 menu, 3 riddle, 4 answer and 6 quit confirmation.
 * Most show methods set it before building their screen. The reading offset is kept in position,
 * counted in characters after the title line, and stored as one int record in a record store named
 * by the title, so play resumes where it stopped. loadData must run before any riddle is read,
 * since it opens reader.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AceRiddler extends MIDlet
	implements CommandListener, Runnable
{
	// Commands.
	public static final Command okCommand = new Command("OK", Command.OK, 0);
	public static final Command backCommand = new Command("BACK", Command.CANCEL, 1);
	public static final Command quitCommand = new Command("QUIT", Command.CANCEL, 2);
	public static final Command yesCommand = new Command("YES", Command.OK, 0);
	public static final Command noCommand = new Command("NO", Command.CANCEL, 1);
	public static final Command exitCommand = new Command("EXIT", Command.EXIT, 1);
	private static final String[] menuItems = new String[] { "Play", "Help", "Exit" };
	
	// State variables.
	private int state = 0;
	/**
	 * Id of the single progress record; -1 until saveState adds it or loadState finds one.
	 */
	private int recordId = -1;
	/**
	 * Characters consumed after the title line; loadData skips exactly this many so the next
	 * readLine starts at an unread question.
	 */
	private int position = 0;
	private InputStreamReader reader;
	private String title;
	private String question = null;
	private String answer = null;
	private int riddleNumber = 0;
	private String alertMessage;
	private Image alertImage;
	/**
	 * Raised by readLine for every character, newlines included; showRiddle zeroes it before
	 * reading a pair.
	 */
	private int charsRead;
	/**
	 * Screen saved by pauseApp so startApp can restore it instead of showing the splash again.
	 */
	private Displayable pendingDisplay;

	public final void startApp()
	{
		try
		{
			// Runs on every start, including a resume after pause, because pauseApp closes reader;
			// it reopens the file and skips to the saved offset.
			loadData();
		}
		catch (Exception e)
		{
			showError(e);
			return;
		}

		if (pendingDisplay == null)
		{
			showSplash(true);
		}
		else
		{
			Display.getDisplay(this).setCurrent(pendingDisplay);
			pendingDisplay = null;
		}
	}

	public final void pauseApp()
	{
		try
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		catch (IOException e) { }
		
		reader = null;
		pendingDisplay = Display.getDisplay(this).getCurrent();
	}

	public final void destroyApp(boolean unconditional)
	{
		pauseApp();
	}
	
	// MAIN MENU SCREEN
	private final void showMenu()
	{
		state = 2;
		showScreen(new List("ACE RIDDLER", List.IMPLICIT, menuItems, null));
	}

	// SPLASH SCREEN
	private final void showSplash(boolean startThread)
	{
		Form form = new Form("ACE RIDDLER 2.04");
		
		Image logo = null;
		try
		{
			if (Display.getDisplay(this).isColor())
			{
				logo = Image.createImage("/triv.png");
			}
			else
			{
				logo = Image.createImage("/logo-2.png");
			}
		}
		catch (IOException e) {}
		form.append(new ImageItem(null, logo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		form.append("<< " + title + " >>\nTry to solve the riddles before checking the answers.\nSupport at: support@studio.example\nCopyright (C) 2005 Example Studio");
		
		form.addCommand(okCommand);
		showScreen(form);
		
		if (startThread)
		{
			// Only the first splash starts the timer; Help reuses the splash without it, and its
			// OK falls into the state 2 branch, which returns to the menu.
			new Thread(this).start();
		}
	}
	
	public final void run()
	{
		try
		{
			Thread.sleep(2000);
		}
		catch (InterruptedException e) { }
		
		// Skips the menu if the user already pressed OK on the splash and so left state 0.
		if (state == 0)
		{
			showMenu();
		}
	}
	
	public final void saveState()
		throws Exception
	{
		ByteArrayOutputStream output = null;
		DataOutputStream data = null;
		byte[] bytes = null;
		RecordStore recordStore = null;
		try
		{
			output = new ByteArrayOutputStream();
			data = new DataOutputStream(output);
			
			data.writeInt(position);
			bytes = output.toByteArray();
			
			output.close();
			data.close();
			
			recordStore = RecordStore.openRecordStore(title, true);
			
			// The first save adds the record and keeps its id; later saves overwrite that same
			// record.
			if (recordId == -1)
			{
				recordId = recordStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				recordStore.setRecord(recordId, bytes, 0, bytes.length);
			}
		}
		finally
		{
			try
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
			}
			catch (RecordStoreException e) { }
		}
	}

	public final void loadState()
		throws Exception
	{
		ByteArrayInputStream input = null;
		DataInputStream data = null;
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(title, false);
			RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
			
			// A store that does not exist yet is caught below, leaving position at its current
			// value, 0 on first launch.
			if (records.numRecords() > 0)
			{
				recordId = records.nextRecordId();
				input = new ByteArrayInputStream(recordStore.getRecord(recordId));
				data = new DataInputStream(input);
				
				position = data.readInt();
				
				input.close();
				data.close();
			}
			
			records.destroy();
		}
		catch (RecordStoreNotFoundException e) { }
		finally
		{
			try
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
			}
			catch (RecordStoreException e) { }
		}
	}

	private final void loadData()
		throws Exception
	{
		reader = new InputStreamReader(getClass().getResourceAsStream("/data.txt"));
		title = readLine();
		
		loadState();
		
		// skip counts characters, matching how readLine advances charsRead.
		reader.skip(position);
	}

	public final void commandAction(Command c, Displayable d)
	{
		try
		{
			if (state == 0)
			{
				showMenu();
			}
			else if (state == 1)
			{
				notifyDestroyed();
			}
			else if (state == 2)
			{
				if (c == List.SELECT_COMMAND)
				{
					String s = menuItems[((List)d).getSelectedIndex()];
					
					if (s == "Play")
					{
						showRiddle();
					}
					else if (s == "Exit")
					{
						destroyApp(true);
						notifyDestroyed();
					}
					else
					{
						showSplash(false);
					}
				}
				else
				{
					showMenu();
				}
			}
			else if (state == 3)
			{
				if (c == quitCommand)
				{
					showQuitConfirm();
				}
				else
				{
					// Raised before showAnswer, so after riddle #3 riddleNumber is 3 and the
					// answer is titled ANSWER #3.
					riddleNumber++;
					showAnswer();
				}
			}
			else if (state == 4)
			{
				if (c == backCommand)
				{
					// Undoes the increment and redisplays the same question, which is still held,
					// so nothing is read.
					riddleNumber--;
					showRiddle();
				}
				else
				{
					// Clearing question makes showRiddle read the next pair from the file.
					question = null;
					showRiddle();
				}
			}
			else if (state == 6)
			{
				if (c == yesCommand)
				{
					// position already points past the current riddle, so Play resumes with the
					// next unread one while numbering restarts at 1.
					riddleNumber = 0;
					question = null;
					showMenu();
				}
				else
				{
					showRiddle();
				}
			}
		}
		catch (Exception e)
		{
			showError(e);
		}
	}

	private final void showRiddle()
		throws Exception
	{
		state = 3;
		
		if (question == null)
		{
			// Example: lines "Q\nA\n" make charsRead 4 and advance position by 4.
			charsRead = 0;
			question = readLine();
			answer = readLine();
			position += charsRead;
			
			if (question == null)
			{
				// If at end, restart from beginning.
				alertMessage = "You've completed all riddles in the set. Restarting from beginning.";
				reader.close();
				position = 0;
				// Saving 0 before loadData makes loadState read back 0, so the reload skips
				// nothing.
				saveState();
				loadData();
				charsRead = 0;
				question = readLine();
				answer = readLine();
				position += charsRead;
			}
		}
		
		// position is already past this pair, so after a restart the next riddle is shown.
		saveState();
		
		Form form = new Form("RIDDLE #" + (riddleNumber + 1));
		form.append(question);
		form.addCommand(okCommand);
		form.addCommand(quitCommand);
		showScreen(form);
	}

	private final void showQuitConfirm()
	{
		state = 6;
		Form form = new Form("QUIT?");
		form.append("Are you sure you want to quit?");
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		showScreen(form);
	}

	private final void showAnswer()
	{
		state = 4;
		Form form = new Form("ANSWER #" + riddleNumber);
		form.append(answer);
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		showScreen(form);
	}

	private final void showError(Exception e)
	{
		// In state 1 any command, here only EXIT, ends the app.
		state = 1;
		e.printStackTrace();
		pauseApp();
		Form form = new Form("ERROR");
		form.append("Sorry, an error has occurred. Please try again later.");
		form.addCommand(exitCommand);
		showScreen(form);
	}

	private final void showScreen(Displayable d)
	{
		d.setCommandListener(this);
		
		if (alertMessage == null)
		{
			Display.getDisplay(this).setCurrent(d);
		}
		else
		{
			// show alert
			Alert alert = new Alert("ACE RIDDLER", alertMessage, alertImage, null);
			alert.setTimeout(Alert.FOREVER);
			// The alert stays until dismissed, then the display switches to d; clearing the fields
			// makes each message show once.
			Display.getDisplay(this).setCurrent(alert, d);
			alertMessage = null;
			alertImage = null;
		}
	}

	private final String readLine()
		throws IOException
	{
		StringBuffer line = new StringBuffer();
		int ch;
		
		while ((ch = reader.read()) != -1)
		{
			charsRead++;
			if (ch == '\n')
			{
				return line.toString();
			}
			else
			{
				line.append((char)ch);
			}
		}
		
		// Reached at end of stream, so characters after the last newline are dropped and a final
		// line without one counts as end of data.
		return null;
	}
}
