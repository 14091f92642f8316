package com.brivorio.formats.vrml97;

import com.brivorio.master.model.MaterialModel;
import com.brivorio.serialize.XMLOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * A material of the import, made from a VRML Appearance. Its swaps are alternative materials,
 * each written as a waypoint of a swap sequence.
 */
class MaterialEntry
{
    String  materialName;
    Vector  swaps       = new Vector();
    /** the texture's name in the project, or null */
    String  url;
    String  color       = "FFFFFF";
    String  light       = MaterialModel.LIGHT_PHONG;
    float   specular;
    float   glossiness;
    float   alpha       = 1;
    boolean backface;
    boolean wrapU       = true;
    boolean wrapV       = true;

    String getURL_NoExt() {
        if (url == null)
            return null;
        int dot = url.lastIndexOf('.');
        return dot < 0 ? url : url.substring(0, dot);
    }

    /** The properties, alike for materials that look alike. */
    String key() {
        return color + " " + url + " " + light + " " + specular + " " + glossiness + " " + alpha
            + " " + backface + " " + wrapU + " " + wrapV;
    }

    void serialize(XMLOutputStream xmlStream)
        throws IOException
    {
        xmlStream.writeElement("material",
                               new Object[]
                               { "id", materialName,
                                 "desc", materialName,
                                 "color", color,
                                 "image", url,
                                 "light", light,
                                 "specular", new Float(specular),
                                 "glossiness", new Float(glossiness),
                                 "alpha", new Float(alpha),
                                 "backface", new Boolean(backface),
                                 "wrap-u", new Boolean(wrapU),
                                 "wrap-v", new Boolean(wrapV)
                               }
                               );
    }
}
