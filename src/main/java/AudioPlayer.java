/*
 * Plays one registered audio resource at a time through a single media player. Paths are stored in
 * fixed slots, each with a content type chosen by file extension. playTrack either rewinds the
 * live player or closes it and starts a background thread that builds and starts a new one. The
 * caller and that thread share player, pendingIndex, loopCount and playerThread without locking.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements PlayerListener, Runnable
{
	private int capacity;
	public boolean muted;
	private Player player;
	/**
	 * Slot the live player was built for, or -1 before the first build. Lets startPlayback rewind
	 * the player instead of rebuilding it.
	 */
	private int currentIndex = -1;
	private int[] typeIndexes;
	private String[] sourcePaths;
	private static GraphicsHelper resourceLoader = new GraphicsHelper();
	private Thread playerThread;
	private int pendingIndex = -1;
	private int loopCount = 1;
	/**
	 * -1 means no level has been set, so applyVolume leaves the player's own volume unchanged.
	 */
	private int volumeLevel = -1;

	private static final String[] mimeTypes = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav", "audio/x-mmf"};
	private static final String[] fileExtensions = {".mid", ".amr", ".mp3", ".wav", ".mmf"};

	private final void allocate(int length)
	{
		sourcePaths = new String[length];
		typeIndexes = new int[length];
	}

	public final void run()
	{
		if (player == null)
		{
			InputStream stream = null;
			try
			{
				// Runs on its own thread because realizing and prefetching can block. An unknown
				// extension gives type -1, which makes the mimeTypes lookup throw and leaves
				// player null; the stream is then closed below.
				player = Manager.createPlayer(stream = GraphicsHelper.openResource(sourcePaths[pendingIndex]), mimeTypes[typeIndexes[pendingIndex]]);

				try
				{
					player.realize();
					player.prefetch();
				}
				catch (Exception e)
				{
				}

				try
				{
					player.setLoopCount(loopCount);
				}
				catch (Exception e)
				{
				}

				applyVolume();
				player.start();
				applyVolume();
				// This is set only after start returns, so a failed build keeps the previous
				// value.
				currentIndex = pendingIndex;
			}
			catch (Exception e1)
			{
				try
				{
					if ((player == null) && (stream != null))
						stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		// Clearing this reference lets the next startPlayback launch a build, whether or not this
		// build succeeded.
		playerThread = null;
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

	private final int registerSource(String path)
	{
		int index;

		// The first free slot is used; -1 is returned once all capacity slots hold a path.
		for (index = 0; index < capacity; index++)
			if (sourcePaths[index] == null)
				break;

		if (index == capacity)
			return -1;

		int type;
		// Matching is case-sensitive: "intro.mp3" gets type 2 (audio/mpeg), but "intro.MP3" gets
		// -1.
		for (type = 0; type < fileExtensions.length; type++)
			if (path.endsWith(fileExtensions[type]))
				break;

		if (type == fileExtensions.length)
			typeIndexes[index] = -1;
		else
			typeIndexes[index] = type;

		sourcePaths[index] = path;

		return index;
	}

	private final void startPlayback(int index, int loops)
	{
		if (sourcePaths[index] == null)
			return;

		// The media API rejects a loop count of 0 and treats -1 as looping indefinitely.
		if (loops == 0)
			loops = -1;

		try
		{
			// For the slot already loaded, the player is rewound to 0 and restarted without being
			// rebuilt.
			if ((player != null) && (currentIndex == index))
			{
				try
				{
					player.stop();
				}
				catch (Exception e)
				{
				}
				try
				{
					player.setMediaTime(0L);
				}
				catch (Exception e)
				{
				}

				try
				{
					player.setLoopCount(loops);
				}
				catch (Exception e)
				{
				}
				applyVolume();
				player.start();
				applyVolume();
				currentIndex = index;
				return;
			}

			if (player != null)
			{
				try
				{
					player.stop();
				}
				catch (Exception e)
				{
				}
				try
				{
					player.deallocate();
				}
				catch (Exception e)
				{
				}
				try
				{
					player.close();
				}
				catch (Exception e)
				{
				}
				player = null;
			}

			// While a build thread is still running, the request is dropped rather than queued.
			if (playerThread == null)
			{
				playerThread = new Thread(this);
				pendingIndex = index;
				loopCount = loops;
				playerThread.start();
			}
		}
		catch (Exception e)
		{
		}
	}

	private final void resetPlayer()
	{
		if (player == null)
			return;

		try
		{
			player.stop();
		}
		catch (Exception e)
		{
		}

		// The player is kept, so a later playTrack of the same slot can rewind it.
		loopCount = 1;
	}

	private final void applyVolume()
	{
		try
		{
			if ((player != null) && (volumeLevel >= 0))
			{
				VolumeControl volume;
				// Players without a volume control return null here, and nothing is set.
				if ((volume = (VolumeControl)player.getControl("VolumeControl")) != null)
					volume.setLevel(volumeLevel);
			}
		}
		catch (Exception e)
		{
		}
	}

	public AudioPlayer(int slotCount) throws IllegalArgumentException
	{
		if (slotCount <= 0)
			throw new IllegalArgumentException("0");

		allocate(slotCount);
		capacity = slotCount;
	}

	public final int addSource(String path)
	{
		return registerSource(path);
	}

	public final void playTrack(int index, int loops)
	{
		// Requests made while muted are discarded, not replayed on unmute.
		if (muted)
			return;
		startPlayback(index, loops);
	}

	public final void stop()
	{
		resetPlayer();
	}

	public final void setVolume(int volume)
	{
		volumeLevel = volume;
		applyVolume();
	}

	public final void setMuted(boolean state)
	{
		// Muting stops the current player; unmuting does not restart it.
		if (state)
			resetPlayer();
		muted = state;
	}
}
