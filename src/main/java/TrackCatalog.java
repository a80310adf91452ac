import java.util.Hashtable;
import java.util.Vector;

public final class TrackCatalog
{
	private static String basePath;
	private static Vector languageNames = new Vector(5, 3);
	private static int currentIndex = -1;
	private static final int[] languageFileIds = new int[15];
	private static final String[] languageLabels = new String[15];
	private static String localeLanguage;
	private static final Hashtable strings = new Hashtable();

	public static int defaultLanguage;

	/**
	 * Takes the language from a locale tag such as "en-US" (giving "en"); a tag without '-' leaves
	 * localeLanguage unset, so no language list entry can become the default.
	 */
	private static void loadLocale()
	{
		String tag;
		int index;
		if ((tag = System.getProperty("microedition.locale")) == null)
			return;

		if ((index = tag.indexOf('-')) != -1)
			localeLanguage = tag.substring(0, index);
	}

	public TrackCatalog(String resource)
	{
		loadBundle(resource);
	}

	private static void loadBundle(String resource)throws IllegalArgumentException
	{
		if (resource == null)
			throw new IllegalArgumentException("n");

		reset();

		basePath = resource;
		loadLocale();


		// Every slot starts at -1 so loadLanguage refuses indexes that were never filled by the
		// language list.
		for (int i = 0; i < languageFileIds.length; i++)
			languageFileIds[i] = -1;

		byte[] data;
		if ((data = GraphicsHelper.readResource(resource + ".cfg")) != null)
			applyData(data, true);

		// With exactly one usable language its strings are loaded at once, since there is nothing
		// to choose.
		if (getLanguageCount() == 1)
			loadLanguage(0);

		System.gc();
	}

	private static void applyData(byte[] data, boolean languageList)
	{
		String text;
		if ((text = GraphicsHelper.decodeUtf(data)) != null)
		{
			if (!languageList)
				parseStrings(text);
			else
				parseLanguageList(text);
		}
	}

	/**
	 * Each line is "title[,label[,language]]". A language is kept only if its title is non-empty
	 * and the file basePath + (line number + 1) + ".dat" exists, so line 3 maps to "<base>3.dat"
	 * even when earlier lines were skipped.
	 */
	private static void parseLanguageList(String text)
	{
		StringBuffer buffer = new StringBuffer();
		int pos = 0;
		int count = 0;
		int line = 0;

		while (pos < text.length())
		{
			String label = null;
			int isDefault = 0;
			buffer.setLength(0);

			while ((pos < text.length()) && (text.charAt(pos) != '\n') && (text.charAt(pos) != ','))
			{
				if (text.charAt(pos) != '\r')
					buffer.append(text.charAt(pos));
				++pos;
			}
			String title = buffer.toString().trim();

			// This reads the character that ended the field and steps past it, unless the text
			// ended there.
			if ((pos < text.length()) && (text.charAt(pos++) == ','))
			{
				//parse language label
				buffer.setLength(0);

				while ((pos < text.length()) && (text.charAt(pos) != '\n') && (text.charAt(pos) != ','))
				{
					if (text.charAt(pos) != '\r')
						buffer.append(text.charAt(pos));
					++pos;
				}
				label = buffer.toString().trim();
			}

			// Only a line with a label has a language field after it.
			if ((label != null) && (pos < text.length()) && (text.charAt(pos++) == ','))
			{
				//entry is the default when its language matches the device locale
				buffer.setLength(0);

				while ((pos < text.length()) && (text.charAt(pos) != '\n'))
				{
					if (text.charAt(pos) != '\r')
						buffer.append(text.charAt(pos));
					++pos;
				}
				if ((localeLanguage != null) && (localeLanguage.compareTo(buffer.toString().trim()) == 0))
					isDefault++;
			}

			while ((pos < text.length()) && ((text.charAt(pos) == '\n') || (text.charAt(pos) == '\r')))
				++pos;

			//add this language to the list
			if ((title.length() > 0) && (GraphicsHelper.hasResource(basePath + (line + 1) + ".dat")))
			{
				languageNames.addElement(title);
				languageFileIds[count] = line + 1;
				languageLabels[count++] = label;

				// defaultLanguage holds the line number, not the list index; a later matching line
				// overwrites an earlier one.
				if (isDefault != 0)
					defaultLanguage = line;
			}
			++line;
		}
	}

	/**
	 * Lines are "key=value". Parsing stops entirely at the first line whose key or decoded value
	 * is empty, so later entries are dropped.
	 */
	private static void parseStrings(String text)
	{
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		StringBuffer encoded = new StringBuffer();

		int i = 0;
		while (i < text.length())
		{
			key.setLength(0);

			while ((i < text.length()) && (text.charAt(i) != '='))
				key.append(text.charAt(i++));
			++i;

			value.setLength(0);

			while ((i < text.length()) && (text.charAt(i) != '\n') && (text.charAt(i) != '\r'))
				value.append(text.charAt(i++));

			while ((i < text.length()) && ((text.charAt(i) == '\n') || (text.charAt(i) == '\r')))
				++i;

			String name = key.toString().trim();
			String rawValue = value.toString().trim();

			//decode backslash escape sequences
			encoded.setLength(0);
			int position = 0;

			while (position < rawValue.length())
			{
				if (rawValue.charAt(position) == '\\')
				{
					// Known escapes are \\, \n, \r, \s (space) and \t; any other pair is kept as
					// written. A trailing lone backslash makes charAt throw.
					switch (rawValue.charAt(++position))
					{
						case '\\':
							encoded.append('\\');
							break;
						case 'n':
							encoded.append('\n');
							break;
						case 'r':
							encoded.append('\r');
							break;
						case 's':
							encoded.append(' ');
							break;
						case 't':
							encoded.append('\t');
							break;
						default:
							encoded.append('\\');
							encoded.append(rawValue.charAt(position));
							break;
					}
				}
				else
				{
					encoded.append(rawValue.charAt(position));
				}
				++position;
			}

			String decodedValue = new String(encoded);

			if ((name.length() == 0) || (decodedValue.length() == 0))
				return;

			strings.put(name, decodedValue);
		}
	}

	public static void selectLanguage(String name)
	{
		int index;

		for (index = 0; index < languageNames.size(); index++)
			if (((String)languageNames.elementAt(index)).compareTo(name) == 0)
				break;

		if (index != languageNames.size())
			loadLanguage(index);
	}

	private static void loadLanguage(int index)
	{
		if ((index < 0) || (index >= languageNames.size()))
			return;

		// Reloading the active language is skipped so its strings are not cleared and reparsed.
		if (currentIndex == index)
			return;

		if (languageFileIds[index] < 0)
			return;

		byte[] data;
		if ((data = GraphicsHelper.readResource(basePath + languageFileIds[index] + ".dat")) != null)
		{
			// Strings are cleared only after the new file was read, so a missing file keeps the
			// previous language's text.
			reset();
			currentIndex = index;
			applyData(data, false);
		}
	}

	public static String getCurrentName()
	{
		if (currentIndex >= 0)
			return (String)languageNames.elementAt(currentIndex);
		else
			return null;
	}

	public static Vector getLanguageNames()
	{
		return languageNames;
	}

	public static int getLanguageCount()
	{
		return languageNames.size();
	}

	public static String getText(String key)
	{
		String value;
		if ((value = (String)strings.get(key)) == null)
			value = "Text is missing!";

		return value;
	}

	private static void reset()
	{
		strings.clear();
		currentIndex = -1;
	}
}
