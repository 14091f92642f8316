/*
 * Decodes a compressed triangle mesh from a bit stream: decode reads a fixed header, two Huffman
 * tables and an interval-coder header, then passes itself to a FaceDecoder that goes through the
 * groups in order. readHeader sizes and allocates the vertex, face and texture-slot arrays that
 * the getters later read. Until decode finishes without an exception, the getters return null;
 * after that, each builds its flat array on the first call and returns the same array on later
 * calls.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.HuffmanDecoder;
import com.brivorio.compress.shared.IntervalDecoder;

public class MeshDecoder 
{ 
 public boolean hasAttributes=false;
 public int flags;
 public BitInputStream input;
 public int vertexCount;
 public int texVertexCount;
 public int faceCount;
 public int groupCount;
 public int attributeCount;
 private float vertexData[];
 private float texVertexData[];
 private int faceData[];

 public int groupSizes[];
 public int groupIds[];
 public int gridSteps[];
 public int textureSize;
 public HuffmanDecoder opDecoder;
 public HuffmanDecoder vertexTagDecoder;
 public IntervalDecoder dataDecoder;

 public int materials[];
 public int encodedFaces[][];

 public Vertex vertices[];
 public Slot texVertices[];
 public Triangle faces[];

 public int faceIndex=0;
 public int vertexIndex=0;
 public int texVertexIndex=0;

 public float minX, maxX, minY, maxY, minZ, maxZ;


 /**
  * Set only after every group has been decoded; an exception anywhere leaves it false.
  */
 private boolean decoded=false;

 public MeshDecoder(byte[] data)
 {
  input=new BitInputStream(data);
 }

 public float[] getVertexData()
 {
  if (!decoded) return null;

  if (vertexData==null)
  {
   vertexData=new float[vertexCount*3];
   for (int i=0;i<vertexCount;i++)
   {
    vertexData[3*i]=vertices[i].x;
    vertexData[3*i+1]=vertices[i].y;
    vertexData[3*i+2]=vertices[i].z;
   }
  }
  return vertexData;
 }

 public float[] getTexVertexData()
 {
  if (!decoded) return null;
  if (texVertexData==null)
  {
   texVertexData=new float[texVertexCount*2];
   for (int i=0;i<texVertexCount;i++)
   {
    texVertexData[2*i]=texVertices[i].offsetX;
    texVertexData[2*i+1]=texVertices[i].offsetY;
   }
  }
  return texVertexData;
 }

 public int[] getFaceData()
 {
  if (!decoded) return null;
  if (faceData==null)
  {
   // Each face takes three vertex indices, then three entries per attribute from adj0, adj1 and
   // adj2, then the material; with one attribute the stride is 3*2+1 = 7 and the material sits at
   // offset 6.
   int stride=3*(1+attributeCount)+1;
   faceData=new int[faceCount*stride];
   for (int i=0;i<faceCount;i++)
   {
    Triangle face=faces[i];
    faceData[stride*i]=face.v0;
    faceData[stride*i+1]=face.v1;
    faceData[stride*i+2]=face.v2;
    // The face's group number indexes the materials table read in the header.
    faceData[stride*i+stride-1]=materials[face.group];
    for (int a=0;a<attributeCount;a++)
    {
     faceData[stride*i+3+3*a]=face.adj0[a];
     faceData[stride*i+3+3*a+1]=face.adj1[a];
     faceData[stride*i+3+3*a+2]=face.adj2[a];
    }
   }
  }
  return faceData;
 }

 public void decode() throws Exception
 {
  //read headers and decoding tables
  this.readHeader();
  this.opDecoder=this.readHuffmanDecoder();
  this.vertexTagDecoder=this.readHuffmanDecoder();
  this.dataDecoder=new IntervalDecoder(this.input);
  this.dataDecoder.readHeader();

  //decode contents
  FaceDecoder faceDecoder=new FaceDecoder(this);
  // Groups are decoded in stream order by one shared FaceDecoder, and each group's size comes from
  // the header.
  for (int i=0;i<this.groupCount;i++)
   faceDecoder.decodeGroup(i,groupSizes[i]);
    
  decoded=true;
 }

 private void readHeader() throws Exception
 {
  if (input.readBits(8)!=0xAD) throw new Exception("Invalid bit stream");
  // Only versions 0 and 1 are accepted.
  if (input.readBits(4)>1) throw new Exception("Unsupported version of compression");

  flags=input.readBits(4);

  faceCount=input.readBits(24);
  vertexCount=input.readBits(24);
  texVertexCount=input.readBits(24);
  groupCount=input.readBits(16);

  int from,to;
  if (groupCount>0)
  {
   // Sizes are stored only for groups from..to, and every other entry stays 0; when from exceeds
   // to, no size is read and the range check is skipped.
   from=input.readBits(16);
   to=input.readBits(16);
   if (from<=to && (from<0 || to>=groupCount)) throw new Exception("Invalid bit stream");
   groupSizes=new int[groupCount];
   for (int i=from;i<=to;i++) groupSizes[i]=input.readBits(24);
  }

  attributeCount=input.readBits(8);
  if (attributeCount>0)
  {
   hasAttributes=true;
   groupIds=new int[groupCount];
   for (int i=0;i<groupCount;i++) groupIds[i]=input.readBits(8);
  }
  else
  {
   groupIds=new int[1];
   groupIds[0]=0;
  }
  
  gridSteps=new int[3];
  for (int i=0;i<3;i++) gridSteps[i]=input.readBits(32);

  minX=input.readFloat(); maxX=input.readFloat();
  minY=input.readFloat(); maxY=input.readFloat();
  minZ=input.readFloat(); maxZ=input.readFloat();

  // textureSize is present in the stream only when attributes are.
  if (attributeCount>0)
   textureSize=input.readBits(32);

  int materialCount=input.readBits(16);
  materials=new int[materialCount];
  for (int i=0;i<materialCount;i++)
   materials[i]=input.readBits(32);

  vertices=new Vertex[vertexCount];
  faces=new Triangle[faceCount];
  // texVertices stays null when the mesh has no texture vertices.
  if (texVertexCount>0)
   texVertices=new Slot[texVertexCount];
 }

 private HuffmanDecoder readHuffmanDecoder() throws Exception
 {
  // Each table entry takes 32 bits: a 16-bit code, an 8-bit length and an 8-bit symbol, so a table
  // holds at most 255 entries.
  int alphabetSize=input.readBits(8);
  int[] codes=new int[alphabetSize];
  int[] lengths=new int[alphabetSize];
  int[] symbols=new int[alphabetSize];

  for (int i=0;i<alphabetSize;i++)
  {
   codes[i]=input.readBits(16);
   lengths[i]=input.readBits(8);
   symbols[i]=input.readBits(8);
   // Codes are written in 16 bits, so no longer code can stand in the table.
   if (lengths[i]<1 || lengths[i]>16) throw new Exception("Invalid code table entry "+i);
  }

  return new HuffmanDecoder(codes,lengths,null,symbols);
 }
}
