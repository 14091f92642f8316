/*
 * Rebuilds the faces of one material from a bitstream, appending vertices, texture vertices and
 * faces to the shared MeshDecoder state. Each face starts with op symbols: 25 and 26 read a value
 * kept for later faces, 27 marks texture vertices given in full, and the closing op picks a new
 * triangle, a face across an edge of the current corners A, B, C, or one across an edge popped
 * from the edge cache. The new vertex comes from the cache or from decodeVertex; texture indices
 * are decoded or copied from neighbouring faces.
 */
package com.brivorio.compress;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.HuffmanDecoder;
import com.brivorio.compress.shared.IntervalDecoder;

public class MaterialDecoder 
{
 private final String errorPrefix="Decoding error ";

 private boolean verbose=false;

 public static boolean useFaceCache=true;

 private boolean hasAttributes;

 private MeshDecoder header;

 private IntervalDecoder dataDecoder;

 private int cornerA;
 private int cornerB;
 private int cornerC;
 private int newVertex;

 private Vertex scratchVertex = new Vertex();
 private HuffmanDecoder opDecoder;
 private HuffmanDecoder vertexTagDecoder;

 /**
  * Set by op 25 and passed to addFace as the group of every following face, across calls to
  * decode.
  */
 private int pendingValue=0;
 private EdgeCache vertexCache;

 private int attributeCount;
 private int currentFace;

 private Face lastFace=null;
 /**
  * Maps a packed directed edge to the index in faceRecords of the face that cached it; filled only
  * when the material has texture vertices.
  */
 private IndexSet faceHashTable;

 private boolean isLong;

 private int[] attrA;
 private int[] attrB;
 private int[] attrC;
 
 public MaterialDecoder(MeshDecoder header)
 {
  this.header=header;
  this.dataDecoder=header.headerDecoder;
  this.opDecoder=header.codeTableA;
  this.vertexTagDecoder=header.codeTableB;
  this.attributeCount=header.maxTextures;
  this.attrA=new int[this.attributeCount];
  this.attrB=new int[this.attributeCount];  
  this.attrC=new int[this.attributeCount];
  // Bit 0 of meshType picks the long form of decodeLongData for vertex and texture indices.
  this.isLong = (header.meshType & 1) == 1;
 }

 private int faceCounter=0;
 private boolean flag=false;

 public void decode(int group, int size) throws Exception
 {
  int op;
  int op1,op2,op3,cacheIndex;
  boolean c_bit1, next_bit1;
  boolean c_bit2, next_bit2;
  Face nextFace=null;
  this.currentFace=group;
  this.hasAttributes=(header.maxTextures>0)&&(header.texturesPerMaterial[currentFace]>0);
  // Both caches start fresh for each material, while faces keep their running index in
  // header.faceRecords.
  this.vertexCache = new EdgeCache(header.vertexCount);
  op1=op2=op3=cacheIndex=0;
  nextFace=null;

  op=0;

  this.opDecoder=this.opDecoder;
  this.vertexTagDecoder=this.vertexTagDecoder;
  this.faceHashTable = new IndexSet(Math.max(size/10,100));

  for (int f=0;f<size;f++)
  {
   // Reset for every face: only a 27 read before this face's op makes its texture vertices decoded
   // in full.
   int currentFaceType=0;
   do
   {
    op=decodeSymbol(opDecoder);
    if (op==25)
    {
     pendingValue=dataDecoder.decodeData(true);
     if (verbose) System.out.println(pendingValue+"\n");
    }

    if (op==26)
    {
     cacheIndex=dataDecoder.decodeData(true);
     if (verbose) System.out.println(cacheIndex+"\n");
    }

    if (op==27) currentFaceType=1;
   }
   while ((op==25) || (op==26) || (op==27));

   // Bit 0 caches an edge of the current face, bits 1 and 2 choose how the new vertex is found,
   // and bits 3 and 4 the kind of face.
   c_bit1=((op & 1)==1);
   c_bit2=(((op>>1) & 1)==1);
   next_bit2=(((op>>2) & 1)==1);

   switch (op & 24)
   {
    // Across edge B-C: rotating makes A, B, C the old B, C, A, so the face added below is old C,
    // old B, new vertex.
    case 0:
     {
      if (c_bit1) this.cacheEdge(this.cornerA,this.cornerC);
      
      this.rotateCorners();

      newVertex=-1;
      // Both bits take a vertex the cache finds common to A and B; one bit takes cache entry
      // cacheIndex next to A or to B; a -1 from the cache is an error, and with neither bit the
      // vertex is read from the stream.
      if (c_bit2&next_bit2)
      {
       newVertex=this.vertexCache.findCommon(cornerA,false,cornerB,true);
       if (newVertex==-1) throw new Exception(errorPrefix+"1");
      }
      else
       if (c_bit2)
       {
        newVertex=vertexCache.lookup(cornerA,false,cacheIndex);
        if (newVertex==-1) throw new Exception(errorPrefix+"2");
       }
       else
        if (next_bit2)
        {
         newVertex=vertexCache.lookup(cornerB,true,cacheIndex);
         if (newVertex==-1) throw new Exception(errorPrefix+"3");
        }

      if (newVertex==-1)
       newVertex=this.decodeVertex();

      break;
     }

    // Across edge C-A: rotating back makes A, B, C the old C, A, B, so the face added below is old
    // A, old C, new vertex.
    case 8:
     {
      if (c_bit1) this.cacheEdge(this.cornerC,this.cornerB);
      this.rotateCornersBack();

      newVertex=-1;
      if (c_bit2&next_bit2)
      {
       newVertex=this.vertexCache.findCommon(cornerB,true,cornerA,false);
       if (newVertex==-1) throw new Exception(errorPrefix+"4");
      }
      else
       if (c_bit2)
       {
        newVertex=this.vertexCache.lookup(cornerB,true,cacheIndex);
        if (newVertex==-1) throw new Exception(errorPrefix+"5");
       }
       else
        if (next_bit2)
        {
         newVertex=this.vertexCache.lookup(cornerA,false,cacheIndex);
         if (newVertex==-1) throw new Exception(errorPrefix+"6");
        }

      if (newVertex==-1)
       newVertex=this.decodeVertex();

      break;
     }

    // Continues from an edge popped off the cache, which sets cornerA and cornerB.
    case 16:
     {
      if (vertexCache.size==0) 
       throw new Exception(errorPrefix+"7");

      this.popEdge();

      newVertex=-1;
      if (c_bit2&next_bit2)
      {
       newVertex=this.vertexCache.findCommon(cornerA,false,cornerB,true);
       if (newVertex==-1) throw new Exception(errorPrefix+"8");
      }
      else
       if (c_bit2)
       {
        newVertex=this.vertexCache.lookup(cornerA,false,cacheIndex);
        if (newVertex==-1) throw new Exception(errorPrefix+"9");
       }
       else
        if (next_bit2)
        {
         newVertex=this.vertexCache.lookup(cornerB,true,cacheIndex);
         if (newVertex==-1) throw new Exception(errorPrefix+"10");
        }

      if (newVertex==-1)
       newVertex=this.decodeVertex();
      break;

     }

    // A new triangle with three vertices from the stream clears the edge cache; its edge B-A is
    // cached unless bit 2 is set.
    case 24:
     {
      vertexCache.clear();

      this.cornerA=decodeVertex();
      this.cornerB=decodeVertex();
      this.cornerC=decodeVertex();
     
      nextFace=this.addFace(cornerA,cornerB,cornerC, pendingValue);
      lastFace=nextFace;

      header.faceRecords[header.decodedFaces]=nextFace;
      header.decodedFaces++;

      if (!next_bit2) this.cacheEdge(this.cornerB,this.cornerA);

      break;
     }
   }


   if (hasAttributes)
   {
    // A new triangle reads three texture indices per texture of this material.
    if ((op&24)==24)
     for (int a=0;a<header.texturesPerMaterial[currentFace];a++)
     {
      nextFace.uvIndicesA[a]=decodeAttribute(a);
      nextFace.uvIndicesB[a]=decodeAttribute(a);
      nextFace.uvIndicesC[a]=decodeAttribute(a);
     }
    else
    {

     // Indices shared with the last face are copied: the face is B, A, new, so attrA takes
     // lastFace's indices at cornerB and attrB those at cornerA. The third is read when the new
     // vertex came from the stream, else taken from the face that cached the edge from A or the
     // edge to B.
     if ((currentFaceType==0) && (useFaceCache))
     {
      int[] attr1=getFaceAttributes(lastFace,cornerA);
      int[] attr2=getFaceAttributes(lastFace,cornerB);

      System.arraycopy(attr1,0,attrB,0,attrB.length);
      System.arraycopy(attr2,0,attrA,0,attrA.length);

      if (!c_bit2 && !next_bit2)
       for (int a=0;a<header.texturesPerMaterial[currentFace];a++)
        this.attrC[a]=decodeAttribute(a);
      else
      {
       int oppFace=-1;
       if (vertexCache.contains(cornerA,newVertex))
        oppFace=(int)faceHashTable.get(EdgeCache.packEdge(cornerA,newVertex));
       else
        if (vertexCache.contains(newVertex,cornerB))
         oppFace=(int)faceHashTable.get(EdgeCache.packEdge(newVertex,cornerB));

        Face tempFace=header.faceRecords[oppFace];
        attr1=getFaceAttributes(tempFace,newVertex);
        System.arraycopy(attr1,0,attrC,0,attrC.length);
      }
     }
     else
     {
      for (int a=0;a<header.texturesPerMaterial[currentFace];a++)
      {
       this.attrA[a]=decodeAttribute(a);
       this.attrB[a]=decodeAttribute(a);
       this.attrC[a]=decodeAttribute(a);
      }

     }
    }


   }

   // Every face other than a new triangle is added here as B, A, new vertex, which makes those the
   // current corners.
   if ((op&24)!=24)
   {
    nextFace=this.addFace(cornerB,cornerA,newVertex, pendingValue);

    header.faceRecords[header.decodedFaces]=nextFace;
    header.decodedFaces++;

    if (this.hasAttributes)
    {
     int a;
     a=attrA.length;
     System.arraycopy(attrA,0,nextFace.uvIndicesA,0,a);
     a=attrB.length;
     System.arraycopy(attrB,0,nextFace.uvIndicesB,0,a);
     a=attrC.length;
     System.arraycopy(attrC,0,nextFace.uvIndicesC,0,a);
 
    }
   }

   lastFace=nextFace;

  }

 }

 private void rotateCorners()
 {
  int i=cornerA;
  cornerA=cornerB;
  cornerB=cornerC;
  cornerC=i;
 }

 private void rotateCornersBack()
 {
  int i=cornerC;
  cornerC=cornerB;
  cornerB=cornerA;
  cornerA=i;
 }



 /**
  * Each edge of the new face is taken off the edge cache before the corners move to it; with
  * header.testFaces set, each face is checked against the expected one.
  */
 private Face addFace(int a, int b, int c, int group) throws Exception
 {
  this.uncacheEdge(a,b);
  this.uncacheEdge(b,c);
  this.uncacheEdge(c,a);

  cornerA=a;
  cornerB=b;
  cornerC=c;

  if (header.testFaces!=null)
  {
   int[] tempFace=header.testFaces[faceCounter];
   if ((a!=tempFace[0]) || (b!=tempFace[1]) || (c!=tempFace[2]) ||
       (header.sharedMaterialIds[group]!=tempFace[3]))
   {
    System.out.println("****************** Fatal Error *************************");
    System.out.println("decoded face "+faceCounter+": "+a+" "+b+" "+c+" "+group);
    System.out.println("encoded face "+faceCounter+": "+tempFace[0]+" "+tempFace[1]+" "+tempFace[2]+" "+tempFace[3]);
    throw new Exception(errorPrefix+"11");
   }
  }; 

  faceCounter++;
  return new Face(a,b,c,group,header.maxTextures);
 }

 /**
  * Reads one bit at a time until the prefix code is complete: for code 10 the decoder gets (1, 1),
  * then (2, 2).
  */
 private int decodeSymbol(HuffmanDecoder decoder) throws Exception
 {
  int sym=-1;
  int code=0;
  int len=0;

  BitInputStream inp=dataDecoder.getBitStream();

  while (sym==-1)
  {
   code=(code<<1)|inp.readBits(1);
   len+=1;
   sym=decoder.decode(code,len);
  }

  return sym;
 }

 private int decodeVertex() throws Exception
 {
  int vertex=-1;

  // Tag 0 predicts A + B - C plus a read offset, 1 and 2 add an offset to corner A or B, 3 reads
  // grid values, 4 an index, and 5 counts back from the newest vertex: with 10 decoded, 0 gives 9.
  switch (decodeSymbol(this.vertexTagDecoder))
  {
   case 0:
    vertex=decodeVertexParallelogram();
    break;

   case 1:
    vertex=decodeVertexOffset(cornerA);
    break;

   case 2:
    vertex=decodeVertexOffset(cornerB);
    break;

   case 3:
    vertex=addVertex(dataDecoder.decodeData(true),dataDecoder.decodeData(true),
                  dataDecoder.decodeData(true));
    break;

   case 4:
    vertex=dataDecoder.decodeLongData(this.isLong);
    break;

   case 5:
    int i=dataDecoder.decodeLongData(this.isLong);
    vertex=header.decodedVertices-i-1;
    break;

   default:
    throw new Exception("Error in vertex tag decoding");
  }
  if (vertex<0 || vertex>=header.vertexCount)
   throw new Exception("Error in vertex tag decoding");
  return vertex;
 }

 private int decodeAttribute(int index) throws Exception
 {
  int texVertex=-1;

  switch (decodeSymbol(this.vertexTagDecoder))
  {
   case 0:
    texVertex=decodeTexParallelogram(index);
    break;

   case 1:
    texVertex=decodeTexOffset(getFaceAttributes(lastFace,cornerA)[index]);
    break;

   case 2:
    texVertex=decodeTexOffset(getFaceAttributes(lastFace,cornerB)[index]);
    break;

   case 3:
    texVertex=addTexVertex(dataDecoder.decodeData(true),dataDecoder.decodeData(true));
    break;

   case 4:
    texVertex=dataDecoder.decodeLongData(this.isLong);
    break;

   case 5:
    int i=dataDecoder.decodeLongData(this.isLong);
    texVertex=header.decodedUVs-i-1;
    break;

   default:
    throw new Exception("Error in TVertex tag decoding");
  }
  return texVertex;
 }

 private int decodeVertexOffset(int index) throws Exception
 {
  int offsetX=dataDecoder.decodeData(true);
  int offsetY=dataDecoder.decodeData(true);
  int offsetZ=dataDecoder.decodeData(true);

  Vertex tempVertex=header.vertexRecords[index];

  return addVertex(tempVertex.gridX+offsetX, 
                   tempVertex.gridY+offsetY, 
                   tempVertex.gridZ+offsetZ);
 }

 private int decodeTexOffset(int index) throws Exception
 {
  int offsetU=dataDecoder.decodeData(true);
  int offsetV=dataDecoder.decodeData(true);
  GridPoint tempSlot=header.uvRecords[index];
  return addTexVertex(tempSlot.gridU+offsetU,
                      tempSlot.gridV+offsetV);

 }

 private int decodeVertexParallelogram() throws Exception
 {
  int offsetX=dataDecoder.decodeData(true);
  int offsetY=dataDecoder.decodeData(true);
  int offsetZ=dataDecoder.decodeData(true);

  Vertex v1=header.vertexRecords[cornerA];
  Vertex v2=header.vertexRecords[cornerB];
  Vertex v3=header.vertexRecords[cornerC];

  offsetX+=v1.gridX+v2.gridX-v3.gridX;
  offsetY+=v1.gridY+v2.gridY-v3.gridY;
  offsetZ+=v1.gridZ+v2.gridZ-v3.gridZ;

  return addVertex(offsetX,offsetY,offsetZ);
 }

 private int decodeTexParallelogram(int index) throws Exception
 {
  int offsetU=dataDecoder.decodeData(true);
  int offsetV=dataDecoder.decodeData(true);

  int[] tempFaceAttr=null;
  GridPoint v1,v2,v3;
  tempFaceAttr=getFaceAttributes(lastFace,cornerA);
  v1=header.uvRecords[tempFaceAttr[index]];

  tempFaceAttr=getFaceAttributes(lastFace,cornerB);
  v2=header.uvRecords[tempFaceAttr[index]];

  tempFaceAttr=getFaceAttributes(lastFace,cornerC);
  v3=header.uvRecords[tempFaceAttr[index]];

  offsetU+=v1.gridU+v2.gridU-v3.gridU;
  offsetV+=v1.gridV+v2.gridV-v3.gridV;

  return addTexVertex(offsetU,offsetV);
 }

 private int addVertex(int x,int y,int z)
 {
  Vertex v=new Vertex(x,y,z);
  this.computeVertexPosition(v);
  
  int index=header.decodedVertices;
  header.vertexRecords[header.decodedVertices++]=v;

  return index;
 }

 private int addTexVertex(int x,int y)
 {
  GridPoint t=new GridPoint(x,y);
  this.computeTexPosition(t);
  
  int index=header.decodedUVs;
  header.uvRecords[header.decodedUVs++]=t;

  return index;
 }

 private void computeVertexPosition(Vertex v)
 {
  int tempInt;

  // Grid values are centred, so half the quantization is added back: with 1024 steps, -512 maps to
  // boundX0 and 512 to boundX1.
  tempInt=v.gridX+header.xyzQuantization[0]/2;
  v.x=header.boundX0+(float)tempInt*(header.boundX1-header.boundX0)/(float)header.xyzQuantization[0];

  tempInt=v.gridY+header.xyzQuantization[1]/2;
  v.y=header.boundY0+(float)tempInt*(header.boundY1-header.boundY0)/(float)header.xyzQuantization[1];

  tempInt=v.gridZ+header.xyzQuantization[2]/2;
  v.z=header.boundZ0+(float)tempInt*(header.boundZ1-header.boundZ0)/(float)header.xyzQuantization[2];


 }

 private void computeTexPosition(GridPoint t)
 {
  // A grid value of 0 gives 0.5 and one of minus half the quantization gives 0.
  t.u=(float)(t.gridU+header.uvQuantization/2)/(float)header.uvQuantization;
  t.v=(float)(t.gridV+header.uvQuantization/2)/(float)header.uvQuantization;  
 }

 /**
  * Null when index is not a corner of face.
  */
 public int[] getFaceAttributes(Face face, int index)
 {
  if (face.vertexA==index) return face.uvIndicesA;
  if (face.vertexB==index) return face.uvIndicesB;
  if (face.vertexC==index) return face.uvIndicesC;
  return null;
 }

 /**
  * -1 when every corner is a or b.
  */
 public int findThirdVertex(Face face, int a, int b)
 {
  if ((face.vertexA!=a)&&(face.vertexA!=b)) return face.vertexA;
  if ((face.vertexB!=a)&&(face.vertexB!=b)) return face.vertexB;
  if ((face.vertexC!=a)&&(face.vertexC!=b)) return face.vertexC;
  return -1;
 }

 private void cacheEdge(int a, int b)
 {
  // The first vertex goes in the high 32 bits, so popEdge reads it back as cornerB and the second
  // as cornerA, reversing the edge.
  long key = (long)a<<32 | b;
  vertexCache.add(key);
  // decodedFaces-1 is the face owning the edge: the last face for ops 0 and 8, which cache before
  // adding, and the new triangle for op 24.
  if (hasAttributes)
   faceHashTable.put(key,header.decodedFaces-1);
 }

 private void uncacheEdge(int a, int b)
 {
  long key = (long)a<<32 | b;
  vertexCache.remove(key);
  if (hasAttributes)
  {
  }
 }

 private void popEdge()
 {
  Face fc=null;
  int i;
  long key = vertexCache.pop();
  this.cornerB = (int)((key >> 32) & 0xFFFFFFFFL);
  this.cornerA = (int)(key & 0xFFFFFFFFL);
  // Only with texture vertices is the face of the edge looked up, giving lastFace and cornerC; its
  // table entry is then dropped.
  if (hasAttributes)
  {
   i = (int)faceHashTable.get(key);
   fc=header.faceRecords[i];
   lastFace=fc.withLeadingEdge(cornerA,cornerB);
   cornerC=findThirdVertex(fc,cornerA,cornerB);
   faceHashTable.remove(key);
  }
 }

}
