/*
 * Gathers rings into a chain of mutually parallel rings that share one cylinder id, and decimates
 * that chain as a whole. The constructor grows the chain from unassigned rings, appending rings
 * parallel to the last one and prepending rings parallel to the first. decimate synchronizes
 * neighbouring rings of equal size, decimates each ring and synchronizes again. It then merges the
 * middle of three consecutive rings into the first when all three match in size, are coplanar with
 * collinear centres, and form either a straight cylinder or a cone. Every vertex of the remaining
 * rings then gets flag 4, which EdgeCollapseSlim.buildEdges skips.
 */
package com.brivorio.master.polyreduce;

import java.util.Vector;

public class RingCylinder
{
    private Vector rings = new Vector();
    private int cylinderId;

    public RingCylinder(int cylinderId, Vector allRings)
    {
        this.cylinderId = cylinderId;

        boolean isSomethingChanged = true;
        // Passes repeat until one adds nothing, because a ring met early in a pass may only become
        // attachable after later rings extend the chain; taking the seed ring does not set
        // isSomethingChanged.
        while (isSomethingChanged)
        {
            isSomethingChanged = false;

            for (int i = 0; i < allRings.size(); i++)
            {
                Ring ring = (Ring)allRings.elementAt(i);
                if (!rings.contains(ring) && ring.getCylID() == -1) // добавляем, только если оно в кольце еще не существует (!)
                {
                    if (rings.size() == 0)
                    {
                        rings.add(ring);
                        ring.setCylID(cylinderId);
                    }
                    else
                    {
                        Ring r0 = (Ring)rings.elementAt(0);
                        Ring r1 = (Ring)rings.lastElement();

                        // Rings parallel to the last ring go to the end and rings parallel to the
                        // first go to the front, so the chain stays in order along its length.
                        if (ring.isRingParallel(r1))
                        {
                            rings.add(ring);
                            ring.setCylID(cylinderId);
                            isSomethingChanged = true;
                        }
                        else if (ring.isRingParallel(r0))
                        {
                            rings.add(0, ring);
                            ring.setCylID(cylinderId);
                            isSomethingChanged = true;
                        }
                    }
                }
            }
        }

        if (MasterPolyReducer.PRINT)
        {
            if (getSize()>0)
            {
                System.out.println("\nCylinder created size="+getSize()+" ring length="+((Ring)rings.elementAt(0)).size());
            }
        }
    }

    //-----------------------------------------------------------------------

    private void synchronizeAll(DecimationMesh mesh)
    {
        // Only neighbours of equal size are synchronized.
        for (int i = 0; i < rings.size()-1; i++)
        {
            Ring r1 = (Ring)rings.elementAt(i);
            Ring r2 = (Ring)rings.elementAt(i+1);
            if (r1.size() == r2.size())
            {
                r1.synchronize(r2, mesh);
            }
        }
    }

    //-----------------------------------------------------------------------

    public int getSize()
    {
        return rings.size();
    }

    //-----------------------------------------------------------------------

    public void decimate(DecimationMesh mesh)
    {
        if (PolyreducerConstants.enableSilhouettes)
        {

            // With silhouettes enabled, a chain of at most one ring returns here, before any ring
            // is decimated or flagged.
            if (rings.size() <= 1) return;
        }

        Ring firstRing = (Ring)rings.elementAt(0);
        firstRing.computeStartIndex();

        synchronizeAll(mesh);

        for (int i=0; i < rings.size(); i++)
        {
            ((Ring)rings.elementAt(i)).decimate(mesh);
        }

        // Run again because each ring's own decimate ran since the first pass.
        synchronizeAll(mesh);

        if (rings.size() >= 3)
        {
            // начинаем контракцию

            int rNo = 0;
            // rNo, rIn and rOut index a window of three consecutive rings.
            int rIn = 1;
            int rOut = 2;

            do
            {
                boolean contractumDone = false;

                Ring r0 = (Ring)rings.elementAt(rNo);
                Ring r1 = (Ring)rings.elementAt(rIn);
                Ring r2 = (Ring)rings.elementAt(rOut);

                if (MasterPolyReducer.PRINT)
                {
                    System.out.println("\n   Analyzing new contraction ...ringNo="+r0.ringIndex);
                }

                if (MasterPolyReducer.PRINT)
                {
                    if (!r0.isCoplanar(r1) || !r1.isCoplanar(r2)) System.out.println("Non coplanar");
                    if (!areCollinear(r0, r1, r2)) System.out.println("Non collinear centers");
                    if (!r0.isTheSameSquare(r1) || !r1.isTheSameSquare(r2)) System.out.println("Not the same square");
                    if (!isOnCone(r0, r1, r2)) System.out.println("Not on cone");
                }

                if (            r0.size() == r1.size()
                        &&      r1.size() == r2.size()
                        &&      r0.isCoplanar(r1)
                        &&      r1.isCoplanar(r2)
                        &&      areCollinear(r0, r1, r2))
                {
                    // цилиндр неизменен

                    if (r0.isTheSameSquare(r1) && r1.isTheSameSquare(r2))
                    {
                        if (MasterPolyReducer.PRINT)
                        {
                            System.out.println("Cylinder: ring is contracting on a perfect cylinder");
                        }

                        r0.synchronize(r1, mesh);
                        r1.synchronize(r2, mesh);

                        r0.findMinHull(r2, mesh);

                        // The merge happens only when r0 can be aligned with r1 at r2's start
                        // vertex.
                        boolean ok = r0.synchronizeToVertex(r1, r2.getStartVertex(), mesh);

                        if (MasterPolyReducer.PRINT)
                        {
                            System.out.println("Cylinder: ring is contracting on a perfect cylinder ok="+ok);
                        }

                        if (ok)
                        {
                            r0.contract(r1, mesh);
                            rings.remove(r1);

                            contractumDone = true;
                        }
                    }

                    else if (isOnCone(r0, r1, r2))
                    {
                        if (MasterPolyReducer.PRINT)
                        {
                            System.out.println("Cylinder: are on cone...");
                        }

                        r0.synchronize(r1, mesh);
                        r1.synchronize(r2, mesh);

                        r0.findMinHull(r2, mesh);

                        boolean ok = r0.synchronizeToVertex(r1, r2.getStartVertex(), mesh);

                        if (MasterPolyReducer.PRINT)
                        {
                            System.out.println("Cylinder: are on cone... ok="+ok);
                        }

                        if (ok)
                        {
                            r0.contract(r1, mesh);
                            rings.remove(r1);

                            contractumDone = true;
                        }
                    }
                }

                // After a merge the middle ring is removed, so the same indices now cover the
                // first ring and the next two: with rings A B C D E, merging B leaves A C D to
                // test next. Without a merge the window slides by one, and the loop ends when rOut
                // reaches the end of the chain.
                if (!contractumDone) 
                {
                    rNo = rIn;
                    rIn = rOut;
                    rOut++;
                }
            }
            while (rOut < rings.size());
        }

        for (int i=0; i < rings.size(); i++)
        {
            Ring ring = (Ring)rings.elementAt(i);
            for (int j=0; j < ring.size(); j++)
            {
                mesh.setVertexFlag(ring.element[j], 4);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // colinearity test of centers
    private boolean areCollinear(Ring r1, Ring r2, Ring r3)
    {
        Vector3 r1Dir = r1.getCenter();
        Vector3 r2Dir = r2.getCenter();

        Vector3 vec32 = r3.getCenter();
        vec32.subtract(r2Dir);
        vec32.unitize();

        r2Dir.subtract(r1Dir);
        r2Dir.unitize();

        double dot = r2Dir.dot(vec32);

        // The unit directions from the first centre to the second and from the second to the third
        // must be nearly parallel, with a dot product above Ring.COLLINEAR_DOT_LIMIT.
        return dot > Ring.COLLINEAR_DOT_LIMIT;
    }

    //----------------------------------------------------------------------------------------------

    private boolean isOnCone(Ring r1, Ring r2, Ring r3)
    {
        Vector3 r1Dir = r1.getCenter();
        Vector3 r2Dir = r2.getCenter();

        Vector3 r3Dir = r3.getCenter();
        r3Dir.subtract(r1Dir); // r3Dir = r3 - r1

        r2Dir.subtract(r1Dir); // r2Dir = r2 - r1

        if (r2Dir.dot(r3Dir) < 0)
        {
            // the second and third rings lie on opposite sides of the first
            return false;
        }

        // profile points: x = ring radius, y = distance from the first ring
        float y1 = 0;
        float x1 = (float)r1.getVirtualDiameter()/2.0F;

        float y2 = (float)r2Dir.norm();
        float x2 = (float)r2.getVirtualDiameter()/2.0F;

        float y3 = (float)r3Dir.norm();
        float x3 = (float)r3.getVirtualDiameter()/2.0F;

        r1Dir.set(x1, y1, 0.0F);
        r2Dir.set(x2, y2, 0.0F);
        r3Dir.set(x3, y3, 0.0F);

        r3Dir.subtract(r2Dir);
        r3Dir.unitize();

        r2Dir.subtract(r1Dir);
        r2Dir.unitize();

        // The first slope seen from r1 is cached in firstSlope and reused. Repeated contractions
        // from the same ring compare against that slope instead of drifting a little each step.
        if (r1.firstSlope == null)
        {
            r1.firstSlope = r2Dir;
        }
        else
        {
            r2Dir = r1.firstSlope;
        }

        double dotprod = r2Dir.dot(r3Dir);

        // The two slopes of the radius profile must differ by at most 10 degrees, that is, a dot
        // product of at least cos 10°, about 0.985.
        if (dotprod < Math.cos(10*Math.PI/180))
        {
            return false;
        }

        return true;
    }

} // CLASS END
