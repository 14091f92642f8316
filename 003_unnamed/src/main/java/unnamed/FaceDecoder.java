package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.HuffmanDecoder;
import com.brivorio.compress.shared.IntervalDecoder;

public class FaceDecoder 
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

 private int pendingValue=0;
 private EdgeCache vertexCache;

 private int attributeCount;
 private int currentFace;

 private Triangle lastFace=null;
 private LongHashTable faceHashTable;

 private boolean isLong;

 private int[] attrA;
 private int[] attrB;
 private int[] attrC;
 
 public FaceDecoder(MeshDecoder header)
 {
  this.header=header;
  this.dataDecoder=header.dataDecoder;
  this.opDecoder=header.opDecoder;
  this.vertexTagDecoder=header.vertexTagDecoder;
  this.attributeCount=header.attributeCount;
  this.attrA=new int[this.attributeCount];
  this.attrB=new int[this.attributeCount];  
  this.attrC=new int[this.attributeCount];
  this.isLong = (header.flags & 1) == 1;
 }

 private int faceCounter=0;
 private boolean flag=false;

 public void decodeGroup(int group, int size) throws Exception
 {
  int op;
  int op1,op2,op3,op4;
  boolean c_bit1, next_bit1;
  boolean c_bit2, next_bit2;
  Triangle nextFace=null;
  this.currentFace=group;
  this.hasAttributes=(header.attributeCount>0)&&(header.groupIds[currentFace]>0);
  this.vertexCache = new EdgeCache(header.vertexCount);
  op1=op2=op3=op4=0;
  nextFace=null;

  op=0;

  this.opDecoder=this.opDecoder;
  this.vertexTagDecoder=this.vertexTagDecoder;
  this.faceHashTable = new LongHashTable(Math.max(size/10,100));

  for (int f=0;f<size;f++)
  {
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
     op4=dataDecoder.decodeData(true);
     if (verbose) System.out.println(op4+"\n");
    }

    if (op==27) currentFaceType=1;
   }
   while ((op==25) || (op==26) || (op==27));

   c_bit1=((op & 1)==1);
   c_bit2=(((op>>1) & 1)==1);
   next_bit2=(((op>>2) & 1)==1);

   switch (op & 24)
   {
    case 0:
     {
      if (c_bit1) this.cacheEdge(this.cornerA,this.cornerC);
      
      this.rotateCorners();

      newVertex=-1;
      if (c_bit2&next_bit2)
      {
       newVertex=this.vertexCache.findCommon(cornerA,false,cornerB,true);
       if (newVertex==-1) throw new Exception(errorPrefix+"1");
      }
      else
       if (c_bit2)
       {
        newVertex=vertexCache.lookup(cornerA,false,op4);
        if (newVertex==-1) throw new Exception(errorPrefix+"2");
       }
       else
        if (next_bit2)
        {
         newVertex=vertexCache.lookup(cornerB,true,op4);
         if (newVertex==-1) throw new Exception(errorPrefix+"3");
        }

      if (newVertex==-1)
       newVertex=this.decodeVertex();

      break;
     }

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
        newVertex=this.vertexCache.lookup(cornerB,true,op4);
        if (newVertex==-1) throw new Exception(errorPrefix+"5");
       }
       else
        if (next_bit2)
        {
         newVertex=this.vertexCache.lookup(cornerA,false,op4);
         if (newVertex==-1) throw new Exception(errorPrefix+"6");
        }

      if (newVertex==-1)
       newVertex=this.decodeVertex();

      break;
     }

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
        newVertex=this.vertexCache.lookup(cornerA,false,op4);
        if (newVertex==-1) throw new Exception(errorPrefix+"9");
       }
       else
        if (next_bit2)
        {
         newVertex=this.vertexCache.lookup(cornerB,true,op4);
         if (newVertex==-1) throw new Exception(errorPrefix+"10");
        }

      if (newVertex==-1)
       newVertex=this.decodeVertex();
      break;

     }

    case 24:
     {
      vertexCache.clear();

      this.cornerA=decodeVertex();
      this.cornerB=decodeVertex();
      this.cornerC=decodeVertex();
     
      nextFace=this.addFace(cornerA,cornerB,cornerC, pendingValue);
      lastFace=nextFace;

      header.faces[header.faceIndex]=nextFace;
      header.faceIndex++;

      if (!next_bit2) this.cacheEdge(this.cornerB,this.cornerA);

      break;
     }
   }


   if (hasAttributes)
   {
    if ((op&24)==24)
     for (int a=0;a<header.groupIds[currentFace];a++)
     {
      nextFace.adj0[a]=decodeAttribute(a);
      nextFace.adj1[a]=decodeAttribute(a);
      nextFace.adj2[a]=decodeAttribute(a);
     }
    else
    {

     if ((currentFaceType==0) && (useFaceCache))
     {
      int[] attr1=getFaceAttributes(lastFace,cornerA);
      int[] attr2=getFaceAttributes(lastFace,cornerB);

      System.arraycopy(attr1,0,attrB,0,attrB.length);
      System.arraycopy(attr2,0,attrA,0,attrA.length);

      if (!c_bit2 && !next_bit2)
       for (int a=0;a<header.groupIds[currentFace];a++)
        this.attrC[a]=decodeAttribute(a);
      else
      {
       int oppFace=-1;
       if (vertexCache.contains(cornerA,newVertex))
        oppFace=(int)faceHashTable.get(EdgeCache.packEdge(cornerA,newVertex));
       else
        if (vertexCache.contains(newVertex,cornerB))
         oppFace=(int)faceHashTable.get(EdgeCache.packEdge(newVertex,cornerB));

        Triangle tempFace=header.faces[oppFace];
        attr1=getFaceAttributes(tempFace,newVertex);
        System.arraycopy(attr1,0,attrC,0,attrC.length);
      }
     }
     else
     {
      for (int a=0;a<header.groupIds[currentFace];a++)
      {
       this.attrA[a]=decodeAttribute(a);
       this.attrB[a]=decodeAttribute(a);
       this.attrC[a]=decodeAttribute(a);
      }

     }
    }


   }

   if ((op&24)!=24)
   {
    nextFace=this.addFace(cornerB,cornerA,newVertex, pendingValue);

    header.faces[header.faceIndex]=nextFace;
    header.faceIndex++;

    if (this.hasAttributes)
    {
     int a;
     a=attrA.length;
     System.arraycopy(attrA,0,nextFace.adj0,0,a);
     a=attrB.length;
     System.arraycopy(attrB,0,nextFace.adj1,0,a);
     a=attrC.length;
     System.arraycopy(attrC,0,nextFace.adj2,0,a);
 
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



 private Triangle addFace(int a, int b, int c, int group) throws Exception
 {
  this.uncacheEdge(a,b);
  this.uncacheEdge(b,c);
  this.uncacheEdge(c,a);

  cornerA=a;
  cornerB=b;
  cornerC=c;

  if (header.encodedFaces!=null)
  {
   int[] tempFace=header.encodedFaces[faceCounter];
   if ((a!=tempFace[0]) || (b!=tempFace[1]) || (c!=tempFace[2]) ||
       (header.materials[group]!=tempFace[3]))
   {
    System.out.println("****************** Fatal Error *************************");
    System.out.println("decoded face "+faceCounter+": "+a+" "+b+" "+c+" "+group);
    System.out.println("encoded face "+faceCounter+": "+tempFace[0]+" "+tempFace[1]+" "+tempFace[2]+" "+tempFace[3]);
    throw new Exception(errorPrefix+"11");
   }
  }; 

  faceCounter++;
  return new Triangle(a,b,c,group,header.attributeCount);
 }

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
   sym=decoder.decode(code,(int)len);
  }

  return sym;
 }

 private int decodeVertex() throws Exception
 {
  int tmp=-1;

  switch (decodeSymbol(this.vertexTagDecoder))
  {
   case 0:
    tmp=decodeVertexParallelogram();
    break;

   case 1:
    tmp=decodeVertexOffset(cornerA);
    break;

   case 2:
    tmp=decodeVertexOffset(cornerB);
    break;

   case 3:
    tmp=addVertex(dataDecoder.decodeData(true),dataDecoder.decodeData(true),
                  dataDecoder.decodeData(true));
    break;

   case 4:
    tmp=dataDecoder.decodeLongData(this.isLong);
    break;

   case 5:
    int i=dataDecoder.decodeLongData(this.isLong);
    tmp=header.vertexIndex-i-1;
    break;

   default:
    throw new Exception("Error in vertex tag decoding");
  }
  if (tmp<0 || tmp>=header.vertexCount)
   throw new Exception("Error in vertex tag decoding");
  return tmp;
 }

 private int decodeAttribute(int index) throws Exception
 {
  int tmp=-1;

  switch (decodeSymbol(this.vertexTagDecoder))
  {
   case 0:
    tmp=decodeTexParallelogram(index);
    break;

   case 1:
    tmp=decodeTexOffset(getFaceAttributes(lastFace,cornerA)[index]);
    break;

   case 2:
    tmp=decodeTexOffset(getFaceAttributes(lastFace,cornerB)[index]);
    break;

   case 3:
    tmp=addTexVertex(dataDecoder.decodeData(true),dataDecoder.decodeData(true));
    break;

   case 4:
    tmp=dataDecoder.decodeLongData(this.isLong);
    break;

   case 5:
    int i=dataDecoder.decodeLongData(this.isLong);
    tmp=header.texVertexIndex-i-1;
    break;

   default:
    throw new Exception("Error in TVertex tag decoding");
  }
  return tmp;
 }

 private int decodeVertexOffset(int index) throws Exception
 {
  int offsetX=dataDecoder.decodeData(true);
  int offsetY=dataDecoder.decodeData(true);
  int offsetZ=dataDecoder.decodeData(true);

  Vertex tempVertex=header.vertices[index];

  return addVertex(tempVertex.gridX+offsetX, 
                   tempVertex.gridY+offsetY, 
                   tempVertex.gridZ+offsetZ);
 }

 private int decodeTexOffset(int index) throws Exception
 {
  int offsetU=dataDecoder.decodeData(true);
  int offsetV=dataDecoder.decodeData(true);
  Slot tempSlot=header.texVertices[index];
  return addTexVertex(tempSlot.count+offsetU,
                      tempSlot.stride+offsetV);

 }

 private int decodeVertexParallelogram() throws Exception
 {
  int offsetX=dataDecoder.decodeData(true);
  int offsetY=dataDecoder.decodeData(true);
  int offsetZ=dataDecoder.decodeData(true);

  Vertex v1=header.vertices[cornerA];
  Vertex v2=header.vertices[cornerB];
  Vertex v3=header.vertices[cornerC];

  offsetX+=(int)(v1.gridX+v2.gridX-v3.gridX);
  offsetY+=(int)(v1.gridY+v2.gridY-v3.gridY);
  offsetZ+=(int)(v1.gridZ+v2.gridZ-v3.gridZ);

  return addVertex(offsetX,offsetY,offsetZ);
 }

 private int decodeTexParallelogram(int index) throws Exception
 {
  int offsetU=dataDecoder.decodeData(true);
  int offsetV=dataDecoder.decodeData(true);

  int[] tempFaceAttr=null;
  Slot v1,v2,v3;
  tempFaceAttr=getFaceAttributes(lastFace,cornerA);
  v1=header.texVertices[tempFaceAttr[index]];

  tempFaceAttr=getFaceAttributes(lastFace,cornerB);
  v2=header.texVertices[tempFaceAttr[index]];

  tempFaceAttr=getFaceAttributes(lastFace,cornerC);
  v3=header.texVertices[tempFaceAttr[index]];

  offsetU+=(int)(v1.count+v2.count-v3.count);
  offsetV+=(int)(v1.stride+v2.stride-v3.stride);

  return addTexVertex(offsetU,offsetV);
 }

 private int addVertex(int x,int y,int z)
 {
  Vertex v=new Vertex(x,y,z);
  this.computeVertexPosition(v);
  
  int tmp=header.vertexIndex;
  header.vertices[header.vertexIndex++]=v;

  return tmp;
 }

 private int addTexVertex(int x,int y)
 {
  Slot t=new Slot(x,y);
  this.computeTexPosition(t);
  
  int tmp=header.texVertexIndex;
  header.texVertices[header.texVertexIndex++]=t;

  return tmp;
 }

 private void computeVertexPosition(Vertex v)
 {
  int tempInt;

  tempInt=v.gridX+header.gridSteps[0]/2;
  v.x=header.minX+(float)tempInt*(header.maxX-header.minX)/(float)header.gridSteps[0];

  tempInt=v.gridY+header.gridSteps[1]/2;
  v.y=header.minY+(float)tempInt*(header.maxY-header.minY)/(float)header.gridSteps[1];

  tempInt=v.gridZ+header.gridSteps[2]/2;
  v.z=header.minZ+(float)tempInt*(header.maxZ-header.minZ)/(float)header.gridSteps[2];


 }

 private void computeTexPosition(Slot t)
 {
  t.offsetX=(float)(t.count+header.textureSize/2)/(float)header.textureSize;
  t.offsetY=(float)(t.stride+header.textureSize/2)/(float)header.textureSize;  
 }

 public int[] getFaceAttributes(Triangle face, int index)
 {
  if (face.v0==index) return face.adj0;
  if (face.v1==index) return face.adj1;
  if (face.v2==index) return face.adj2;
  return null;
 }

 public int findThirdVertex(Triangle face, int a, int b)
 {
  if ((face.v0!=a)&&(face.v0!=b)) return face.v0;
  if ((face.v1!=a)&&(face.v1!=b)) return face.v1;
  if ((face.v2!=a)&&(face.v2!=b)) return face.v2;
  return -1;
 }

 private void cacheEdge(int a, int b)
 {
  long key = (long)a<<32 | b;
  vertexCache.add(key);
  if (hasAttributes)
   faceHashTable.put(key,header.faceIndex-1);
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
  Triangle fc=null;
  int i;
  long key = vertexCache.pop();
  this.cornerB = (int)((key >> 32) & 0xFFFFFFFFL);
  this.cornerA = (int)(key & 0xFFFFFFFFL);
  if (hasAttributes)
  {
   i = (int)faceHashTable.get(key);
   fc=header.faces[i];
   lastFace=fc.rotateEdge(cornerA,cornerB);
   cornerC=findThirdVertex(fc,cornerA,cornerB);
   faceHashTable.remove(key);
  }
 }

}
