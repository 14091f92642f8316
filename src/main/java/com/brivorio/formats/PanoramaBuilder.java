/*
 * Turns images added with addImage into a scene in a MasterModel. build places one flat textured
 * panel per image on a circle of the given radius around the origin, each panel being a chord
 * spanning an equal share of the full turn. For every panel it also adds an unlit image material,
 * an object holding the mesh, a view turned toward that panel and a script that shows that view.
 * The first image also gets an "Initial" script, which is set as the start script. Objects are
 * marked dirty once, after all panels exist.
 */
package com.brivorio.formats;

import com.brivorio.master.model.FacesModel;
import com.brivorio.master.model.GroupModel;
import com.brivorio.master.model.MapsModel;
import com.brivorio.master.model.MasterModel;
import com.brivorio.master.model.MaterialModel;
import com.brivorio.master.model.MeshModel;
import com.brivorio.master.model.ObjectModel;
import com.brivorio.master.model.ScriptModel;
import com.brivorio.master.model.Validation;
import com.brivorio.master.model.VertsModel;
import com.brivorio.master.model.ViewModel;

import java.util.Vector;

public class PanoramaBuilder {
   /**
    * Static and not final, so a change applies to every builder.
    */
   static double radius = (double) 1000;
   static float fieldOfView = (float) 45;
   Vector images;

   public void addImage(String fileName, String title, int width, int height) {
      images.addElement(new ImageEntry(fileName, title, width, height));
   }

   public void build(MasterModel master) {
      int numImages = images.size();
      ImageEntry[] imageEntries = (ImageEntry[]) images
            .toArray(new ImageEntry[numImages]);

      // Share of the full turn per panel, with at least two shares assumed; 4 images give π/2, and
      // 1 image gives π, so a lone panel spans half a turn.
      float anglePerImage = (float) (2.0 * Math.PI / Math.max(
            numImages, 2));
      // Chord length for that share, which is also the panel height before the aspect fit; 4
      // images give 2·1000·sin(π/4) ≈ 1414.2.
      float dist = (float) (2.0 * radius * Math.sin(anglePerImage / 2.0));
      // Distance from the centre to the chord (radius·cos of half the share) plus the distance at
      // which half the chord fills half of fieldOfView; for 4 images this is 707.1/tan(22.5°) +
      // 707.1 ≈ 2414.2.
      float camDist = (float) ((double) (0.5F * dist)
            / Math.tan((double) (fieldOfView * 0.017453292F / 2.0F))
            + radius * Math.cos(anglePerImage / 2.0));
      master.getViews().initDefView(camDist, 0.0F, 0.0F, 0.0F);
      // Zoom range runs from a fifth of fieldOfView up to fieldOfView itself, so 9 to 45 with the
      // default.
      master.getViews().setFOVLimits(fieldOfView * 0.2F, fieldOfView);

      for (int i = 0; i < numImages; ++i) {
         ImageEntry entry = imageEntries[i];

         // The face group below refers to the material by its id, new in the project as the
         // object's, view's and scripts' are.
         MaterialModel mat = master.getMaterials().addImageMaterial(null,
               entry.title, entry.fileName);
         String matID = mat.getID();
         mat.setWrapU(false);
         mat.setWrapV(false);
         // Unlit, so a photo shows as taken in a panorama without lights.
         mat.setLight(MaterialModel.LIGHT_NONE);
         ObjectModel obj = new ObjectModel(master.getObjects());
         obj.setDesc(entry.title);
         master.getObjects().newChild(obj);

         // Panel i spans the angles at shares i−0.5 and i+0.5, with its left edge at the larger
         // angle, so neighbouring panels share an edge.
         float leftX = (float) (radius * Math.sin(anglePerImage
               * (i + 0.5)));
         float leftZ = (float) (radius * Math.cos(anglePerImage
               * (i + 0.5)));
         float rightX = (float) (radius * Math.sin(anglePerImage
               * (i - 0.5)));
         float rightZ = (float) (radius * Math.cos(anglePerImage
               * (i - 0.5)));
         float topY = 0.5F * dist;
         float botY = -0.5F * dist;
         float scale;
         float midZ;
         // Fits the square panel to the image. A landscape image lowers the height by height/width
         // (800×600 gives 0.75). A portrait image pulls both edges toward the chord midpoint by
         // width/height. A square image keeps the full square.
         if (entry.width > entry.height) {
            scale = (float) entry.height / (float) entry.width;
            topY *= scale;
            botY *= scale;
         } else if (entry.height > entry.width) {
            scale = (float) entry.width / (float) entry.height;
            float midX = 0.5F * (leftX + rightX);
            midZ = 0.5F * (leftZ + rightZ);
            float complement = 1.0F - scale;
            leftX = midX * complement + leftX * scale;
            leftZ = midZ * complement + leftZ * scale;
            rightX = midX * complement + rightX * scale;
            rightZ = midZ * complement + rightZ * scale;
         }

         // Corners are bottom-left, top-left, top-right and bottom-right; the texture coordinates
         // below follow the same order, so (0,0) lands bottom-left and (1,1) top-right.
         VertsModel verts = new VertsModel(new float[] {leftX, botY, leftZ,
               leftX, topY, leftZ, rightX, topY, rightZ, rightX, botY,
               rightZ});
         MapsModel maps = new MapsModel(new float[] {0.0F, 0.0F, 0.0F, 1.0F,
               1.0F, 1.0F, 1.0F, 0.0F});
         Vector groups = new Vector();
         groups.addElement(new GroupModel(matID, 2, 1));
         FacesModel faces = new FacesModel(new int[] {0, 1, 2, 0, 1, 2, 0, 0,
               2, 3, 0, 2, 3, 0}, 7, groups);
         MeshModel mesh = new MeshModel(obj, verts, maps, faces, true);
         obj.setMesh(mesh);
         ViewModel view = new ViewModel(master.getViews(), Validation.generateUniqueID());
         view.setDesc(entry.title);
         // Turns the views one share per image, starting at 180; for 4 images the views get 180,
         // 90, 0 and −90.
         view.setTheta(180.0F - (float) i * anglePerImage / 0.017453292F);
         master.getViews().newChild(view);
         // The first view gets both this start script and its own per-image script below.
         if (i == 0) {
            ScriptModel script = new ScriptModel(master.getScripts(), false);
            script.setDesc("Initial");
            script.addAt(0.0F, view.getID());
            script.setBuiltIn(true);
            master.getScripts().newChild(script);
            master.getScripts().setInit(script.getID());
         }

         ScriptModel script = new ScriptModel(master.getScripts(), false);
         script.setDesc(entry.title);
         script.addAt(0.0F, view.getID());
         script.setBuiltIn(true);
         master.getScripts().newChild(script);
      }

      // Runs after the loop, so with no images the default view and FOV limits above are still
      // set.
      master.getObjects().setDirty();
   }

   public PanoramaBuilder() {
      this.images = new Vector();
   }

   private static class ImageEntry {
      String fileName;
      String title;
      int width;
      int height;

      ImageEntry(String fileName, String title, int width, int height) {
         this.fileName = fileName;
         this.title = title;
         this.width = width;
         this.height = height;
      }
   }
}
