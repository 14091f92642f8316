/*
 * Holds global mutable decoder settings: an alpha threshold and a fast-mode flag.
 */
package unnamed;

public class DecoderSettings {
    public static int alphaThreshold = 128;
    public static boolean fastMode = false;
}
