/*
 * Stand-in for the outside lightweight GUI toolkit org.zaval (LwVCL), which no registry serves.
 * Written from the project's own callers: only what they use.
 */
package org.zaval.lw;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Holds the shared objects (views) by key, and is the base of the managers.
 */
public class LwManager
{
    private static Hashtable objects = new Hashtable();

    static {
        objects.put("br.plain", new LwBorder(LwBorder.PLAIN));
        objects.put("br.raised", new LwBorder(LwBorder.RAISED));
        objects.put("br.sunken", new LwBorder(LwBorder.SUNKEN));
        objects.put("br.sunken2", new LwBorder(LwBorder.SUNKEN2));
    }

    public static Object getObject(String key)
    {
        return key == null ? null : objects.get(key);
    }

    /**
     * Makes an object of each class named by a property prefix.key and keeps it under key. A
     * class that can not be made is left out.
     */
    public static void loadObjects(String prefix, Properties p)
    {
        for (Enumeration e = p.keys(); e.hasMoreElements(); ) {
            String k = (String)e.nextElement();
            if (!k.startsWith(prefix + "."))
                continue;
            try {
                objects.put(k.substring(prefix.length() + 1),
                            Class.forName(p.getProperty(k).trim()).newInstance());
            }
            catch (Exception ex) {
            }
        }
    }
}
