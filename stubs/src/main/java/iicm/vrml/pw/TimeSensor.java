/*
 * Stands in for the VRML97 parser (iicm.vrml.pw) that the VRML import was written against.
 */
package iicm.vrml.pw;

/** TimeSensor, read so that ROUTEs may name it; the import takes its fraction as the key time. */
public class TimeSensor extends Node
{
    TimeSensor()
    {
        super(true);
        addField("cycleInterval", new SFFloat(1));
        addField("enabled", new SFBool(true));
        addField("loop", new SFBool(false));
        addField("startTime", new SFFloat(0));
        addField("stopTime", new SFFloat(0));
    }
}
