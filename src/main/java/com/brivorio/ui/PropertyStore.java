package com.brivorio.ui;

import com.brivorio.crypt.Rc4Cipher;
import com.brivorio.formats.ObscureCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

/******************************************************************************
** Manage properties, which are ensure to be loaded *once* from
** the store. Properties are accessed only through the static methods
** in the class. "kaon.properties" is the default property file name.
**
** You may also specify a parallel property file for defaults.
*/
public class PropertyStore
{
	/******************************************************************************
	** Invalidate store; must be explicit by caller, cannot be automatic!
	** The next request for a property forces the store to be refilled.
	*/
	public static void refresh() { properties = null; }

	/******************************************************************************
	** Ensure that properties have been read out of file system store.
	*/
	private static void ensureLoaded()
	{
		if (properties != null) return;

		File lockFile = new File(propfile + ".lock");
		boolean ownLockFile = false;
		try
		{
			int attempts = 5;
			while (true)
			{
				// We try to create a lock file. If we fail, short sleep and try again; a folder
				// we cannot write counts as a failure...
				boolean created = false;
				try { created = lockFile.createNewFile(); } catch (Exception ce) { }
				if (created)
					ownLockFile = true;
				else
				{
					attempts--;
					try { Thread.sleep(200); }
					catch (InterruptedException ie) { }
				}
				if (! ownLockFile)
				{
					if (attempts > 0) continue;
					// We failed again to acquire the property lock. So, let's go anyway; a lock
					// older than ten seconds was left by a process that ended, so we remove it.
					ownLockFile = lockFile.lastModified() < System.currentTimeMillis() - 10000;
				}

				properties = new Properties();
				FileInputStream in = null;
				FileInputStream inDef = null;
				try
				{
					in = new FileInputStream(propfile);
					properties.load(in);
				}
				catch (Exception e) { }
				finally
				{
					if (in != null) { try { in.close(); } catch (Exception e) { e.printStackTrace(); } }
				}

				if (defaultPropfile != null)
				{
					try
					{
						inDef = new FileInputStream(defaultPropfile);
						Properties defaults = new Properties();
						defaults.load(inDef);
						for (Enumeration keys = defaults.keys(); keys.hasMoreElements(); )
						{
							String key = keys.nextElement().toString();
							if (! properties.containsKey(key))
								properties.setProperty(key, defaults.getProperty(key));
						}
					}
					catch (Exception ex) { }
					finally
					{
						if (inDef != null) { try { inDef.close(); } catch (Exception e) { e.printStackTrace(); } }
					}
				}
				break;
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (ownLockFile) { try { lockFile.delete(); } catch (Throwable e) { e.printStackTrace(); } }
		}
	}

	/******************************************************************************
	** Retrieve properties from file system store.
	*/
	public static String getProperty(String key)
	{
		ensureLoaded();
		return properties.getProperty(key);
	}

	/******************************************************************************
	** Retrieve properties from file system store.
	*/
	public static String getProperty(String key, String def)
	{
		ensureLoaded();
		return properties.getProperty(key, def);
	}

	/******************************************************************************
	** Retrieve properties from file system store.
	*/
	public static int getProperty(String key, int def)
	{
		try { return Integer.parseInt(getProperty(key, Integer.toString(def))); }
		catch (Exception ex) { return def; }
	}

	/******************************************************************************
	** Retrieve properties from file system store.
	*/
	public static float getProperty(String key, float def)
	{
		try { return Float.parseFloat(getProperty(key, Float.toString(def))); }
		catch (Exception ex) { return def; }
	}

	/******************************************************************************
	** Retrieve properties from file system store.
	*/
	public static boolean getProperty(String key, boolean def)
	{
		try { return Boolean.valueOf(getProperty(key, "" + def)).booleanValue(); }
		catch (Exception ex) { return def; }
	}

	/******************************************************************************
	** Retrieve properties from file system store.
	*/
	public static File getProperty(String key, File def)
	{
		String path = getProperty(key);
		if (path == null) return def;
		return new File(path);
	}


	/******************************************************************************
	** Store properties in the file system; they will be retrieved when the class
	** is next instantiated! This function saves updates after each set.
	*/
	public static void setProperty(String key, String value)
	{
		ensureLoaded();
		if (value != null)
			properties.setProperty(key, value);
		else
			properties.remove(key);
		save();
	}

	/******************************************************************************
	** Store properties in the file system; they will be retrieved when the class
	** is next instantiated! This function saves updates after each set.
	*/
	public static void setProperty(String key, int value)
		{ setProperty(key, Integer.toString(value)); }

	/******************************************************************************
	** Store properties in the file system; they will be retrieved when the class
	** is next instantiated! This function saves updates after each set.
	*/
	public static void setProperty(String key, float value)
		{ setProperty(key, Float.toString(value)); }

	/******************************************************************************
	** Store properties in the file system; they will be retrieved when the class
	** is next instantiated! This function saves updates after each set.
	*/
	public static void setProperty(String key, boolean value)
		{ setProperty(key, value + ""); }

	/******************************************************************************
	** Store properties in the file system; they will be retrieved when the class
	** is next instantiated! This function saves updates after each set.
	*/
	public static void setProperty(String key, File value)
		{ setProperty(key, value.getPath()); }

	/******************************************************************************
	** Given a file path, extract the path portion and save
	*/
	public static void setPath(String key, String path)
	{
		if (path == null) return;
		int separatorIndex = path.lastIndexOf(File.separatorChar);
		if (separatorIndex == -1)
			setProperty(key, path);
		else
			setProperty(key, path.substring(0, separatorIndex));
	}

	/******************************************************************************
	** Given a URL path, extract the path portion and save
	*/
	public static void setURLPath(String key, String path)
	{
		if (path == null) return;
		int separatorIndex = path.lastIndexOf('/');
		if (separatorIndex == -1)
			setProperty(key, path);
		else
			setProperty(key, path.substring(0, separatorIndex));
	}

	/******************************************************************************
	** Remove value from properties in the file system.
	**
	** Note that you must make sure that object.toString() returns
	** the identical key every time.
	*/
	public static void remove(String key)
	{
		ensureLoaded();
		properties.remove(key);
		save();
	}


	/******************************************************************************
	** We only operate on the key hidden. We use an Rc4Cipher to obscure the
	** value using the key... But, if we write an encrypted value back, we
	** would be unable to adjust the value, since we would not know the
	** hidden key used to decrypt... Therefore, the key key is used for both
	** the true key and the encrypted value.
	**
	** Also, we might keep multiple keystores in classes that the user
	** cannot edit. The keys or values are augmented by an underscore.
	*/
	public static String getHiddenProperty(String key, String def)
	{
		Rc4Cipher cipher = new Rc4Cipher("_" + key);

		String obscureKey = ObscureCodec.encode(cipher.crypt(key.getBytes()));
		String obscureValue = getProperty(obscureKey, (String)null);
		if (obscureValue == null)
			return def;
		return new String(cipher.crypt(ObscureCodec.decode(obscureValue)));
	}


	/******************************************************************************
	** We only operate on the key hidden. We have Rc4Cipher to obscure the
	** value using the key... See description for getHiddenProperty.
	*/
	public static void setHiddenProperty(String key, String value)
	{
		Rc4Cipher cipher = new Rc4Cipher("_" + key);

		String obscureKey = ObscureCodec.encode(cipher.crypt(key.getBytes()));
		String obscureValue = ObscureCodec.encode(cipher.crypt(value.getBytes()));
		setProperty(obscureKey, obscureValue);
	}


	/******************************************************************************
	** Remove hidden key and value from keystore.
	**
	** Note that you must make sure that object.toString() returns
	** the identical key every time.
	*/
	public static void removeHidden(String key)
	{
		Rc4Cipher cipher = new Rc4Cipher("_" + key);
		String obscureKey = ObscureCodec.encode(cipher.crypt(key.getBytes()));
		remove(obscureKey);
	}

	/******************************************************************************
	** Write the properties out to the file system...
	*/
	public static void save()
	{
		File lockFile = new File(propfile + ".lock");
		boolean ownLockFile = false;
		FileOutputStream ostr = null;
		try
		{
			int attempts = 5;
			while (true)
			{
				// We try to create a lock file. If we fail, short sleep and try again...
				if (lockFile.createNewFile())
					ownLockFile = true;
				else
				{
					attempts--;
					try { Thread.sleep(200); }
					catch (InterruptedException ie) { }
				}
				if (! ownLockFile)
				{
					if (attempts > 0) continue;
					// We failed again to acquire the property lock. So, let's go anyway; a lock
					// older than ten seconds was left by a process that ended, so we remove it.
					ownLockFile = lockFile.lastModified() < System.currentTimeMillis() - 10000;
				}

				ostr = new FileOutputStream(propfile);
				properties.store(ostr, "Kaon Application Properties");
				break;
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (ostr != null) { try { ostr.close(); } catch (Exception e) { e.printStackTrace(); } }
			if (ownLockFile) { try { lockFile.delete(); } catch (Throwable e) { e.printStackTrace(); } }
		}
	}

	/******************************************************************************
	** This acts as the cache of properties, backed by the filesystem...
	** It is maintained behind the scene
	*/
	static String emptyValue = "";

	public static String defaultPropfile = null;
	public static String propfile = "kaon.properties";
	static Properties properties = null;
}
