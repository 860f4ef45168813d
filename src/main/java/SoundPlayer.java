import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** 
 * Class that plays sound.
 */
public class SoundPlayer
	implements PlayerListener, java.lang.Runnable
{
	private static InputStream[] sampleStreams;		/* IO streams for samples */
	private static SoundPlayer instance;			/* Instance */

	private Vector commandQueue = new Vector();
	private static Player player;					/* Player */
	private static int currentTrack = -1;			/* Currently playing track */
	private static GameScreen owner = GameScreen.instance;				/* Owning canvas */

	/* Paths to tracks */
	private static final String[] trackPaths = new String[] {
		null,
		null,
		null,
		null,
		null,
		null,
		"/title.mid",
		"/st1.mid",
		"/st2.mid",
		"/st3.mid",
		"/boss.mid",
		"/clear.mid"
	};

	/* Mime types */
	private static final String[] mimeTypes = new String[] {
		"audio/midi",
		"audio/x-wav",
		"audio/amr"
	};

	/* Mime type indexes */
	private static final int[] mimeIndex = new int[] {
		2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0
		};
		

	/**
	 * Create a new player.
	 */
	public SoundPlayer()
	{
		instance = this;
		java.lang.Thread commandThread = new java.lang.Thread(this);
		commandThread.setPriority(Thread.MAX_PRIORITY);
		commandThread.start();
	}

	/**
	 * Thread main function.
	 */
	public void run()
	{
		// Exceptions are swallowed so one failing command never ends this loop.
		while (true)
		{
			try
			{
				int command;

				System.out.println("wait for command");

				command = takeCommand();
				
				System.out.println("Got command " + command);
				// Unpack, dispatch
				{
					// Reverses the packing done in enqueue; unknown command codes are ignored.
					int cmd = command&0xf;
					int track = (command >> 4) & 0xf;
					int loopFlag = (command>>8)&0xf;
					switch (cmd)
					{
						case 1:
							stopSfx();
							break;

						case 2:
							unloadSfx();
							break;

						case 3:
							playIfNotPlaying(track, loopFlag != 0);
							break;

						case 4:
							playSfx(track, loopFlag != 0);
							break;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Enqueue a command.
	 * 
	 * @param cmd	Command
	 * @param par1	Parameter 1
	 * @param par2	Parameter 2
	 */
	public void enqueue(int cmd, int par1, int par2)
	{
		synchronized (commandQueue)
		{
			// Packs three 4-bit fields: cmd in bits 0-3, par1 in 4-7, par2 in 8-11, so each must
			// be 0..15. Example: enqueue(3, 7, 1) gives 3 | 0x70 | 0x100 = 0x173.
			commandQueue.addElement(new Integer(cmd|(par1<<4)|(par2<<8)));
			// The consumer only waits while the queue is empty, so a notify is needed only when it
			// goes from empty to one entry.
			if (commandQueue.size() == 1)
				commandQueue.notify();
		}
	}

	/**
	 * Take a command from the queue.
	 * 
	 * @return Command
	 */
	private int takeCommand()
	{
		int ret = -1;

		synchronized (commandQueue)
		{
			// Re-checks after every wake-up, so an interrupt or stray notify never takes from an
			// empty queue.
			while (commandQueue.size() == 0)
			{
				try
				{
					commandQueue.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			Integer rslt = (Integer)commandQueue.elementAt(0);
			commandQueue.removeElementAt(0);
			ret = rslt.intValue();
		}
		return(ret);
	}

	// # PlayerListener members

	/**
	 * Called when player's state changed.
	 */
	public void playerUpdate(Player player, String event, Object eventData)
	{
	}

	// # Member methods

	/**
	 * Stop sound effect if playing.
	 */
	public static void stopSfx()
	{
		System.out.println(">>>>sfxStop");
		if (player != null && player.getState() == Player.STARTED)
		{
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
				System.out.println("ss-stop: " + e.getClass().getName());
			}
		}
		System.out.println("<<<<sfxStop");
	}

	/**
	 * Unload sound effect.
	 */
	public static void unloadSfx()
	{
		System.out.println(">>>>sfxUnload");
		if (player != null)
		{
			try
			{
				player.deallocate();
			}
			catch (Exception ee)
			{
				System.out.println("ss-unload: " + ee.getClass().getName());
			}
			player.close();
			// Clearing currentTrack makes the next play of any track build a new player.
			currentTrack = -1;
			player = null;
		}
		System.out.println("<<<<sfxUnload");
	}
	
	/**
	 * Play a track, if it is not already playing.
	 * 
	 * @param track		Track index
	 * @param loop		Loop track?
	 */
	private static void playIfNotPlaying(int track, boolean loop)
	{
		System.out.println(">>>>sfxPlayIfNotPlaying");
		if (player != null && track == currentTrack)
		{
			// STARTED means the track is already audible and is left alone; REALIZED or PREFETCHED
			// is rewound and restarted; any other state gets a fresh player.
			switch(player.getState())
			{
				case Player.UNREALIZED:
					stopSfx();
					unloadSfx();
					playSfx(track, loop);
					break;
					
				case Player.STARTED:
					break;
					
				case Player.REALIZED:
				case Player.PREFETCHED:
					boolean ok = false;
					try
					{
						// Rewind and restart the existing player
						try
						{
							// A failed rewind is ignored and playback resumes from the current
							// position.
							player.setMediaTime(0);
						}
						catch (Exception ee) {}
						player.start();
						ok = true;
					}
					catch (Exception e)
					{
						// Fall back to a fresh player below
					}
					if (!ok)
					{
						stopSfx();
						unloadSfx();
						playSfx(track, loop);
					}
					break;

				default:
					stopSfx();
					unloadSfx();
					playSfx(track, loop);
					break;
			}
		}
		else
		{
			stopSfx();
			unloadSfx();
			playSfx(track, loop);
		}
		System.out.println("<<<<sfxPlayIfNotPlaying");
	}

	/**
	 * Play a track.
	 * 
	 * @param track		Track index
	 * @param loop		Loop track?
	 */
	public static void playSfx(int track, boolean loop)
	{
		System.out.println(">>>>sfxPlay");

		/* Sound effects only play while the flag is set; any play clears it. */
		if (!owner.skipNextCheck && track < 6)
		{
			System.out.println("Not first");
			return;
		}
		// Cleared by every play, music tracks included.
		owner.skipNextCheck = false;

		playSfxInt(track, loop);

		System.out.println("<<<<sfxPlay");
	}

	/**
	 * Internal play track.
	 * 
	 * @param track		Track index
	 * @param loop		Loop track?
	 */
	private static void playSfxInt(int track, boolean loop)
	{
		System.out.println(">>>>sfxPlayInt");

		/* Don't interrupt a playing track for a sound effect */
		if (track < 6 && player != null && player.getState() == Player.STARTED)
			return;
		// The same track on a live player is restarted in place rather than recreated.
		if (player != null && track == currentTrack)
		{
			boolean restart = true;
			switch (player.getState())
			{
				// A REALIZED player starts without a rewind.
				case Player.REALIZED:
					break;
					
				case Player.STARTED:
					System.out.println("Stop started");
					try
					{
						player.stop();
					}
					catch (Exception e)
					{
						System.out.println("stopE: " + e.getClass().getName());
					}
					// Fall through to rewind
				case Player.PREFETCHED:
					try
					{
						player.setMediaTime(0);
					}
					catch (Exception ee)
					{
						System.out.println("ss-smt: " + ee.getClass().getName());
					}
					break;
					
				default:
					// Unusable player: create a new one below
					stopSfx();
					// With restart false, execution falls through to building a new player.
					restart = false;
					break;
			}
			
			if (restart)
			{
				System.out.println("Restart extant.");
				try
				{
					player.start();
				}
				catch (Exception e)
				{
					System.out.println("ss-start: " + e.getClass().getName());
				}
				System.out.println("<<<<sfxPlayInt early");
				return;
			}
		}

		boolean safe = false;

		try
		{
			// Close any old player first
			if (player != null && player.getState() != Player.CLOSED)
			{
				try
				{
					player.close();
				}
				catch (Exception ee)
				{
					System.out.println("ss-closeex: " + ee.getClass().getName());
				}
			}
			player = null;
			// The old player is dropped and collected before the new one is created.
			System.gc();
			// track must index trackPaths (0..11); it also selects the MIME type through
			// mimeIndex.
			player = Manager.createPlayer(owner.getClass().getResourceAsStream(trackPaths[track]), mimeTypes[mimeIndex[track]]);
			player.addPlayerListener(owner);
			player.realize();
			safe = true;
		}
		catch (Exception e)
		{
			System.out.println("ss-create-ish: " + e.getClass().getName());
			if (player != null)
			{
				player.deallocate();
				player.close();
				player = null;
			}
			System.gc();
		}
		
		// Set looping, begin playing
		safe &= (player != null && player.getState() != Player.CLOSED);
		if (safe)
		{
			try
			{
				// "loop" actually means "keep going till told to stop"
  				player.setLoopCount(loop?-1:1);
			}
			catch (Exception e)
			{
				System.out.println("ss-slc: " + e.getClass().getName());
			}
			// currentTrack stays -1 unless start succeeds, so a failed start forces a rebuild on
			// the next request.
			currentTrack = -1;
			try
			{
				player.start();
				currentTrack = track;
			}
			catch (MediaException e)
			{
				System.out.println("ss-startnew: " + e.getClass().getName());
			}
		}

		System.out.println("<<<<sfxPlayInt");
	}

	/**
	 * Load sound data in buffers shared by multiple sounds.
	 */
	public static final void loadSamples()
	{
		// Twelve slots, one per trackPaths entry; null paths stay null.
		sampleStreams = new InputStream[trackPaths.length];
		for (int i = 0; i < trackPaths.length; i++)
		{
			String fname;
			if ((fname = trackPaths[i]) != null)
			{
				for (int j = 0; j < i; j++)
				{
					if (fname.equals(trackPaths[j]))
						sampleStreams[i] = sampleStreams[j];
				}
				// Each resource is read into a fixed 6000-byte buffer; a longer one is cut off there.
				byte[] buf = new byte[6000];
				int got;
				InputStream local = null;
				try
				{
					local = owner.getClass().getResourceAsStream(fname);
					got = 0;
					int len;
					while ((len = local.read(buf, got, buf.length - got)) > 0)
					{
						got += len;
					}
					sampleStreams[i] = new ByteArrayInputStream(buf, 0, got);
					// ByteArrayInputStream ignores the read limit, so the mark lets the stream be
					// reset to its start.
					sampleStreams[i].mark(got);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (local != null)
							local.close();
					}
					catch (Exception ee)
					{
					}
				}
			}
		}
	}
}
