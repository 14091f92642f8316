/*
 * Wraps a data stream, counts the bytes read through it, and stores its content as blackboard
 * globals keyed by objectName. A plain stream is read whole as text into objectName.unparsed. A
 * zipped text or .meson URL is passed to blackboard.load. Any other zipped source is read one
 * entry per readNext call until readNext returns false. A nested .jar or .zip entry gets a child
 * stream whose image entries are queued on the root stream, and decodePending drains that queue
 * one image per call, with run publishing decoder progress. Stored entries of a local file can
 * instead be exposed as a reflectively built MesonByteBuffer pointing at their file position.
 */
package com.brivorio.meson.raster;

import com.brivorio.compress.image.ImageDecoderFactory;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Used to load data files from URLs or the local filesystem.  Supports ZIP archives.
 */
public final class MesonInputStream extends FilterInputStream implements Runnable
{
	public Blackboard blackboard;
	public String objectName;
	public String sourceUrl;
	public boolean isZipped;
	public String encoding;
	public boolean stopped;
		
	public MesonInputStream parentStream;

	public static DateFormat timestampFormat = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT);
	
	public int bytesRead;

	private static boolean isTextOrMesonFile (String name)
	{
		return name.toUpperCase().endsWith(".TXT") ||
			   name.toUpperCase().endsWith(".MESON");
	}

	/**
	 * This check is case-sensitive against upper-case suffixes, so callers pass the upper-cased
	 * name. Only texture.props ignores case.
	 */
	private static boolean isDataAsset (String name)
	{
		return name.endsWith(".JW2") || name.endsWith(".KWL") || name.endsWith(".KIF") || name.endsWith(".JWL.JPG") || name.endsWith(".JWL.JWL") || name.endsWith(".JWL.GIF") || name.equalsIgnoreCase("texture.props");
	}

	public MesonInputStream (Blackboard blackboard, String objectName, InputStream inputStream, String sourceUrl, boolean isZipped, String encoding, MesonInputStream parentStream)
	{
		super (inputStream);
		this.blackboard = blackboard;
		this.objectName = objectName;
		this.sourceUrl = sourceUrl;
		this.isZipped = isZipped;
		// A null encoding becomes ISO-8859-1, which readNext maps to ISO8859_1.
		this.encoding = (encoding == null) ? "ISO-8859-1" : encoding;
		this.parentStream = parentStream;

		if (isZipped)
		{
			// The ZipInputStream reads through this stream rather than the raw input, so entry
			// bytes pass the read overrides and count toward bytesRead. Text or .meson URLs get no
			// zipStream, which sends readNext down the blackboard.load path.
			if (!isTextOrMesonFile(sourceUrl))
				zipStream = new ZipInputStream(this);

			initialize();
		}

		// These flags are static fields, shared by every instance, and record the blackboard time
		// at which the jar was opened.
		if (objectName.equals("Data.Model") && sourceUrl.endsWith("jar"))
		{
			jarTimeMicros = blackboard.getTimeMicros();
			dataModelLoaded = true;
		}
	}

	/**
	 * Can be called again to reset the stream: any existing decoder is disposed first, and
	 * memoryMapped and stopped are cleared.
	 */
	public void initialize ()
	{
		if (imageDecoder != null)
			imageDecoder.dispose();

		memoryMapped = false;
		stopped = false;

		// Only a root zipped stream builds a decoder and a queue. Nested streams have parentStream
		// set and forward their images through queueImageData.
		if (isZipped && parentStream == null)
		{
			imageDecoder = new ImageDecoderFactory(this, !MesonApplet.lowMemory());
			pendingImages = new Vector();

			blackboard.setGlobal(objectName + ".imageDecoderFactory", imageDecoder);

			Double availableMemory = (Double)blackboard.getGlobal("Meson.availableAcceleratedMemory", doubleClass == null ? doubleClass = classForName("java.lang.Double") : doubleClass);
			imageDecoder.progress = availableMemory.floatValue();
            

			if (blackboard.getGlobal(objectName + ".memoryMapFiles", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass) == "true" && sourceUrl.startsWith("file:"))
			{
				// Mapping relies on java.nio FileChannel, which is absent from Java 1.0–1.3, so
				// those versions leave memoryMapped false.
				String version = System.getProperty("java.version");

				memoryMapped = !version.startsWith("1.0") &&
							   !version.startsWith("1.1") &&
							   !version.startsWith("1.2") &&
							   !version.startsWith("1.3");
				
				if (memoryMapped)
					memoryMapped = "".equals(System.getProperty("browser"));
			}
		}
	}

	public int read () throws IOException
	{
		int ch = super.read();

		if (ch != -1)
			bytesRead++;

		return ch;
	}

	/**
	 * No count is added here because FilterInputStream.read(byte[]) calls read(b, 0, b.length),
	 * whose override below already adds the bytes.
	 */
	public int read (byte[] b) throws IOException
	{
		int count = super.read(b);

		return count;
	}

	public int read (byte[] b, int off, int len) throws IOException
	{
		int count = super.read(b, off, len);

		if (count > 0)
			bytesRead += count;

		return count;
	}

	public ZipInputStream zipStream;
	public MesonInputStream nestedStream;

	public static boolean dataModelLoaded;
	public static long jarTimeMicros;

	// true if stored zip entries are memory mapped instead of copied
	public boolean memoryMapped;

	// used for decoding images
	public ImageDecoderFactory imageDecoder;

	// Vector of name/data pairs waiting to be decoded
	public Vector pendingImages;

	/**   
	 * Reads the next entry from the MESON URL.  If there are no more entries, returns false,
	 * otherwise the entry's data is loaded and put in the blackboard under the name:
	 * objectName + "." + entryName.
	 *
	 * @return true if there was another entry.
	 */
	public boolean readNext () throws IOException
	{
		if (!isZipped)
		{
			// Interning lets the == tests below match the literals. The chain maps standard
			// charset names to their older Java names.
			String javaEncoding = encoding.toUpperCase().intern();
			
			if (javaEncoding == "US-ASCII")
				javaEncoding = "ASCII";
			else if (javaEncoding == "ISO-8859-1")
				javaEncoding = "ISO8859_1";
			else if (javaEncoding == "UTF-8")
				javaEncoding = "UTF8";
			else if (javaEncoding == "UTF-16BE")
				javaEncoding = "UnicodeBigUnmarked";
			else if (javaEncoding == "UTF-16LE")
				javaEncoding = "UnicodeLittleUnmarked";
				
			InputStreamReader reader = null;

			try
			{
				reader = new InputStreamReader (this, javaEncoding);
			}
			catch (UnsupportedEncodingException uee)
			{
				reader = new InputStreamReader (this, "ISO8859_1");
			}
			
			BufferedReader bufferedReader = new BufferedReader (reader, 1);
			StringBuffer data = new StringBuffer();
			String line;

			while (true)
			{
				line = bufferedReader.readLine();
				
				if (line == null)
					break;
				
				// A '\n' is added only between lines, so any line terminator is normalised and a
				// trailing one is dropped: "a\r\nb\n" becomes "a\nb".
				if (data.length() > 0)
					data.append ('\n');

				data.append (line);
			}
			
			blackboard.setGlobal(objectName + ".unparsed", data.toString());

			return false;
		}
		else if (zipStream == null)
		{
			int slash = sourceUrl.lastIndexOf('/');
			
			// Yes - it's possible for both to be -1...
			if (slash == -1)
				slash = sourceUrl.indexOf(':');
				
			// The current source and object are saved and restored around the load, so the load
			// sees this stream's values and the caller gets its own values back.
			Object lastSourceUrl = blackboard.getGlobal("Meson.currentDataSource", null);
			Object lastObjectName = blackboard.getGlobal("Meson.currentDataObject", null);

			blackboard.invoke("Meson.setCurrentDataSource", sourceUrl.substring(0, slash + 1));
			blackboard.invoke("Meson.setCurrentDataObject", objectName);
			
			blackboard.setGlobal("Meson.currentDataTimestamp", "");
			blackboard.load(sourceUrl, this);

			blackboard.invoke("Meson.setCurrentDataSource", lastSourceUrl);
			blackboard.invoke("Meson.setCurrentDataObject", lastObjectName);

			updateWaveletStreaming();

			return false;
		}

		// While a nested archive is open, each call returns that archive's next entry. Once it is
		// exhausted, the enclosing entry is closed and reading continues in this archive.
		if (nestedStream != null)
		{
			boolean next = nestedStream.readNext();

			if (next)
				return true;

			zipStream.closeEntry();
			nestedStream = null;
		}

		// stopped is set after a memory-mapped entry ending in KVC has been stored. From then on,
		// calls report no more entries.
		if (stopped)
		{
			return false;
		}
		else
		{
			// The loop only continues past directories; every other entry is handled and returned,
			// so each call consumes at most one file entry.
			for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry())
			{
				String name = entry.getName();

				if (entry.isDirectory())
				{
					zipStream.closeEntry();
					continue;
				}

				String nameUC = name.toUpperCase();
				Object mapped;

				if (nameUC.endsWith(".JAR") || nameUC.endsWith(".ZIP"))
				{
					// The child reads zipStream at this entry and has this stream as its parent.
					// Its sourceUrl is not a text name, so it builds its own ZipInputStream but no
					// decoder. The recursive call then returns the child's first entry.
					nestedStream = new MesonInputStream(blackboard, objectName, zipStream, "", isZipped, null, this);

					return readNext();
				}
				else if (memoryMapped && entry.getMethod() == ZipEntry.STORED && !isTextOrMesonFile(nameUC) && !isDataAsset(nameUC) && (mapped = mapEntryBuffer(zipStream, entry.getSize())) != null)
				{
					// Mapping applies only to STORED entries that are neither text nor data
					// assets. If mapEntryBuffer returns null, the condition fails and the entry is
					// copied in the else branch instead.
					blackboard.setGlobal(objectName + "." + name, mapped);

					if (nameUC.endsWith("KVC"))
						stopped = true;
				}
				else
				{
					// getSize() is -1 when the size is unknown; both that and zero fall back to
					// 1024-byte chunks.
					int size = (int) entry.getSize();

					if (size <= 0)
						size = 1024;

					ByteArrayOutputStream buffer = new ByteArrayOutputStream(size);
					byte[] data = new byte[size];
					long timestamp = entry.getTime();

					// The inner loop fills up to size bytes per chunk, and the outer loop repeats
					// until the entry ends. Example: size 1024 on a 2500-byte entry reads chunks
					// of 1024, 1024 and 452 bytes.
					for (boolean eof = false; !eof; )
					{
						int read = 0;

						for (int need = size, got = 0; need > 0; need -= got, read += got)
						{
							got = zipStream.read(data, read, need);

							if (got == -1)
							{
								eof = true;
								break;
							}
						}

						if (read > 0)
							buffer.write(data, 0, read);
					}

					buffer.close();
					zipStream.closeEntry();

					// Text entries are loaded as programs only when objectName.loadPrograms is
					// enabled; otherwise they are stored as bytes in the last branch. Loaded
					// programs and queued images return without firing fileAdded.
					if (isTextOrMesonFile(nameUC) && blackboard.getGlobal(objectName + ".loadPrograms", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass) == "true")
					{
						Object lastSourceUrl = blackboard.getGlobal("Meson.currentDataSource", null);
						Object lastObjectName = blackboard.getGlobal("Meson.currentDataObject", null);

						blackboard.invoke("Meson.setCurrentDataSource", objectName);
						blackboard.invoke("Meson.setCurrentDataObject", objectName);
						
						blackboard.setGlobal("Meson.currentDataTimestamp", (timestamp == -1) ? "" : timestampFormat.format (new Date(timestamp)));
						blackboard.load(objectName + "/" + name, new ByteArrayInputStream(buffer.toByteArray()));

						blackboard.invoke("Meson.setCurrentDataSource", lastSourceUrl);
						blackboard.invoke("Meson.setCurrentDataObject", lastObjectName);

						updateWaveletStreaming();

						return true;
					}
					else if (nameUC.endsWith(".JW2") || nameUC.endsWith(".KWL")|| nameUC.endsWith(".KIF"))
					{
						// Only .JW2, .KWL and .KIF entries are queued for the root stream's
						// decoder. The .JWL.* assets are not in this list and are stored as raw
						// bytes.
						queueImageData(name, buffer.toByteArray());

						return true;
					}
					else
					{
						blackboard.setGlobal(objectName + "." + name, buffer.toByteArray());
					}
				}

				blackboard.invoke(objectName + ".fileAdded", name);

				return true;
			}
		}

		return false;
	}

	/**
	 * Decodes the oldest queued image. It returns false when there is no queue or the queue is
	 * empty, so a caller can loop until false.
	 */
	public boolean decodePending ()
	{
		if (pendingImages == null)
			return false;

		String name;
		byte[] data;

		// The empty check, read and removal run under the Vector's own lock, so two callers never
		// take the same item. Decoding happens outside the lock, so queueImageData is not held up.
		synchronized (pendingImages)
		{
			if (pendingImages.isEmpty())
				return false;

			Object fields[] = (Object[])pendingImages.firstElement();
			pendingImages.removeElementAt(0);

			name = (String)fields[0];
			data = (byte[])fields[1];
		}

		try
		{
			imageDecoder.decode(name, data);
		}
		catch (Exception e)
		{
			// A failed decode is logged but still returns true, so draining moves on to the next
			// image.
			e.printStackTrace();
			System.err.println("Error decoding " + name + ": " + e);
		}

		run();

		return true;
	}

	public static Class doubleClass, stringClass;

	public void run ()
	{
		synchronized (blackboard)
		{
			// Only the stream registered as objectName.stream publishes progress. The blackboard
			// lock keeps the four values consistent for other code that also locks it.
			if (this == blackboard.getGlobal(objectName + ".stream", null))
			{
				blackboard.setGlobal(objectName + ".imagePercentLoaded", new Double (imageDecoder.getPercentComplete()));
				blackboard.setGlobal(objectName + ".texturePercentUsed", new Double (imageDecoder.getFullPercent()));
				blackboard.setGlobal(objectName + ".textureMPDisplayed", new Double (imageDecoder.getEndPercent()));
				blackboard.setGlobal(objectName + ".textureMPAvailable", new Double (imageDecoder.getStartPercent()));
			}
		}
	}

	private static Class fileChannelClass, byteBufferClass;
	private static Constructor byteBufferConstructor;
	private static Method channelPositionMethod, getChannelMethod;
	public static Class filterInputStreamClass, bufferedInputStreamClass, fileInputStreamClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, so callers need no checked-exception
	 * handling.
	 */
	public static Class classForName (String name)
	{
		try
		{
			return Class.forName (name);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError (cnfe.getMessage());
		}
	}

	/**
	 * Searches only the fields declared by c itself, not inherited ones, and returns null when
	 * none matches.
	 */
	private static Field findField (Class c, String name)
	{
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; ++i)
			if (name.equals (fields[i].getName()))
				return fields[i];

		return null;
	}

	private static void makeAccessible (Field f)
	{
		try
		{
			Method setAccessible = Class.forName ("java.lang.reflect.Field").getMethod("setAccessible", new Class[] {boolean.class});

			setAccessible.invoke(f, new Object[] {Boolean.TRUE});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Follows FilterInputStream.in links recursively until it reaches a FileInputStream. Any other
	 * stream type throws, and mapEntryBuffer turns that into a null result.
	 */
	private FileInputStream unwrapFileInputStream (Object stream) throws Exception
	{
		if (stream instanceof FileInputStream)
			return (FileInputStream)stream;

		Field field = null;

		if (stream instanceof FilterInputStream)
			field = findField(filterInputStreamClass == null ? filterInputStreamClass = classForName("java.io.FilterInputStream") : filterInputStreamClass, "in");

		if (field == null)
			throw new Exception ("Unabled to find file input stream in " + stream);

		makeAccessible (field);

		return unwrapFileInputStream (field.get (stream));
	}

	/**
	 * Sums pos - count over every BufferedInputStream in the chain, and pos - buf.length over the
	 * zip reader's PushbackInputStream. The result is minus the number of bytes read from the file
	 * but not yet consumed. Example: count 8192 and pos 100 give -8092.
	 */
	private long getFilePosition (Object stream) throws Exception
	{
		if (stream instanceof FileInputStream)
			return 0;

		Field field = null;
		long position = 0;

		if (stream instanceof BufferedInputStream)
		{
			field = findField(filterInputStreamClass == null ? filterInputStreamClass = classForName("java.io.FilterInputStream") : filterInputStreamClass, "in");

			Field pos = findField (bufferedInputStreamClass == null ? bufferedInputStreamClass = classForName("java.io.BufferedInputStream") : bufferedInputStreamClass, "pos");
			makeAccessible (pos);

			Field count = findField (bufferedInputStreamClass == null ? bufferedInputStreamClass = classForName("java.io.BufferedInputStream") : bufferedInputStreamClass, "count");
			makeAccessible (count);

			int ipos = ((Integer) pos.get (stream)).intValue();
			int icount = ((Integer) count.get (stream)).intValue();

			position = ipos - icount;
		}
		else if (stream instanceof PushbackInputStream)
		{
			field = findField(filterInputStreamClass == null ? filterInputStreamClass = classForName("java.io.FilterInputStream") : filterInputStreamClass, "in");

			Field buf = findField (PushbackInputStream.class, "buf");
			makeAccessible (buf);

			Field pos = findField (PushbackInputStream.class, "pos");
			makeAccessible (pos);

			position = ((Integer) pos.get (stream)).intValue() - ((byte[]) buf.get (stream)).length;
		}
		else if (stream instanceof FilterInputStream)
			field = findField(filterInputStreamClass == null ? filterInputStreamClass = classForName("java.io.FilterInputStream") : filterInputStreamClass, "in");

		// A stream that is not a filter ends the walk and adds nothing.
		if (field == null)
			return 0;

		makeAccessible (field);

		return position + getFilePosition (field.get (stream));
	}

	private Object mapEntryBuffer(ZipInputStream zipStream, long size)
	{
		try
		{
			// The reflection handles are looked up on the first call and then kept in static
			// fields.
			if (byteBufferClass == null)
			{
				byteBufferClass = Class.forName("com.brivorio.meson.MesonByteBuffer");

				fileChannelClass = Class.forName("java.nio.channels.FileChannel");

				byteBufferConstructor = byteBufferClass.getConstructor(new Class[] {stringClass == null ? stringClass = classForName("java.lang.String") : stringClass, fileChannelClass, long.class, long.class});
				channelPositionMethod = fileChannelClass.getMethod("position", new Class[0]);

				getChannelMethod = (fileInputStreamClass == null ? fileInputStreamClass = classForName("java.io.FileInputStream") : fileInputStreamClass).getMethod("getChannel", new Class[0]);
			}

			FileInputStream fileStream = unwrapFileInputStream (this);
			Object fileChannel = getChannelMethod.invoke (fileStream, new Object[0]);

			// The channel position counts bytes the file stream has handed out. Adding the
			// negative buffered-but-unread total gives the file offset of the entry's next byte.
			// Example: a channel at 16384, with 8092 bytes buffered and 200 pushed back, gives
			// 8092.
			long position = ((Long) channelPositionMethod.invoke (fileChannel, new Object[0])).longValue() + getFilePosition (zipStream);
	
			return byteBufferConstructor.newInstance(new Object[] {sourceUrl, fileChannel, new Long (position), new Long (size)});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Any failure yields null, which makes readNext copy the entry instead.
		return null;
	}

	private void updateWaveletStreaming ()
	{
		// When this stream has no decoder of its own, its direct parent's decoder is used.
		// Progressive mode follows objectName.streamWavelets.
		ImageDecoderFactory decoder = imageDecoder;

		if (decoder == null && parentStream != null)
			decoder = parentStream.imageDecoder;

		if (decoder != null)
			decoder.progressive = (blackboard.getGlobal(objectName + ".streamWavelets", stringClass == null ? stringClass = classForName("java.lang.String") : stringClass) == "true");
	}

	private void queueImageData(String name, byte[] data)
	{
		// Passes the image up the parent chain to the root stream, whose pendingImages is the only
		// queue that initialize creates.
		if (parentStream != null)
			parentStream.queueImageData(name, data);
		else
			pendingImages.addElement(new Object[] {name, data});
	}
}
