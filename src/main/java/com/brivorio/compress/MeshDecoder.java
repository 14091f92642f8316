package com.brivorio.compress;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.HuffmanDecoder;
import com.brivorio.compress.shared.IntervalDecoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MeshDecoder {

	boolean			hasTextures = false;

	int			meshType;

	BitInputStream		bitReader;					// bitstream

	// mesh information
	int			vertexCount;
	int			uvCount;
	int			faceCount;
	int			materialCount;
	int			maxTextures;

	private float[]		vertices;
	private float[]		uvs;
	private int[]		faces;
	private int[]		facesPerMaterial;				// per-material face count
	int[]				texturesPerMaterial;			// per-material texture count

	int[]				xyzQuantization;				// precision of vertex coordinates
	int				uvQuantization;

	HuffmanDecoder				codeTableA;
	HuffmanDecoder				codeTableB;
	IntervalDecoder			headerDecoder;

	int[]				sharedMaterialIds;			// indexed by each face's shared material index
	int[][]			testFaces;
	int			testIndex;
	
	Vertex[]				vertexRecords;
	GridPoint[]				uvRecords;
	Face[]		faceRecords;

	int			decodedFaces = 0;
	int			decodedVertices = 0;
	int			decodedUVs = 0;

	// bounding coordinates
	float		boundX0, boundY0, boundZ0;	// minimal coordinates of vertices
	float		boundX1, boundY1, boundZ1;	// max. coordinates

	private boolean	decoded = false;			// flag indicating whether decoded

	// create decoder specifying bit stream
	public MeshDecoder(byte[] in) {
		this.bitReader = new BitInputStream(in);
	}

	public MeshDecoder(BitInputStream _reader) {
		this.bitReader = _reader;
	}

	public void setTestMode(int[][] _faceIndices) {
		testFaces = _faceIndices;
		testIndex = 0;
	}

	public float[] getVertices () {
		// check if the data is decoded
		if (! decoded) {	return null; }

		// check if the data was transferred to other stores and deleted
		if (vertices == null) {
			vertices = new float[vertexCount * 3];

			for (int i = 0; i < vertexCount; i++)	{
				vertices[3*i]		= vertexRecords[i].x;
				vertices[3*i + 1]	= vertexRecords[i].y;
				vertices[3*i + 2]	= vertexRecords[i].z;
			}

			vertexRecords = null;
		}

		return vertices;
	}

	public float[] getUV () {
		// check if the data is decoded
		if (! decoded) {	return null; }

		// check if the data was transferred to other stores and deleted
		if (this.uvs == null) {
			this.uvs = new float[uvCount * 2];

			for (int i = 0; i < uvCount; i++)	{
				uvs[2*i]		= uvRecords[i].u;
				uvs[2*i + 1]	= uvRecords[i].v;
			}

			uvRecords = null;
		}

		return this.uvs;
	}

	public int[] getFaces () {
		// check if the data is decoded
		if (! decoded) {	return null; }

		// check if the data was transferred to other stores and deleted
		if (this.faces == null) {
			// three vertex indices, three uv indices per texture, then the shared material id
			int reclen = 3 + 3 * maxTextures + 1;
			this.faces = new int[faceCount * reclen];
			
			for (int i = 0; i < faceCount; i++) {
				Face face = faceRecords[i];
				this.faces[reclen*i]	=  face.vertexA;
				this.faces[reclen*i + 1]	= face.vertexB;
				this.faces[reclen*i + 2]  = face.vertexC;

				this.faces[reclen*i + reclen - 1]      = sharedMaterialIds[face.smoothingGroup];

				for (int j = 0; j < maxTextures; j++)
				{
				 	this.faces[reclen*i + 3 + 3*j]     = face.uvIndicesA[j];
				 	this.faces[reclen*i + 3 + 3*j + 1] = face.uvIndicesB[j];
				 	this.faces[reclen*i + 3 + 3*j + 2] = face.uvIndicesC[j];
				}				
			}

			// transferred
			faceRecords = null;
			sharedMaterialIds = null;
		}

		return this.faces;
	}
	
	/** Get the number of faces
	 * @return The number of faces
	 */
	public int getNFaces() { return faceCount; }
	
	/** Get the record length of a face
	 * @return	The record length of a face
	 */
	public int getRecLength() { return 3 + this.maxTextures * 3 + 1; }
	
	/** Get the number of vertices
	 * @return The number of vertices
	 */
	public int getNVertices() { return vertexCount; }
	
	/** Get the number of texture vertices
	 * @return The number of texture vertices
	 */
	public int getNTVertices() { return uvCount; }
	
	/** Get the number of faces per material
	 * @return	The number of faces per material
	 */
	public int[] getNFacesPerMaterial() { return facesPerMaterial; }
	
	/** Get the number of texture coordinates per material
	 * @return the number of texture to apply for every material
	 */
	public int[] getNTexturesPerMaterial() { return texturesPerMaterial; }
	
	/** Get the maximum number of texture coordinates per material
	 * @return the maximum number of texture to apply
	 */
	public int getMaxTexturesPerMaterial() { return maxTextures; }
	
	public int[] getXYZquantization() { return xyzQuantization; }
	public int getUVquantization() { return uvQuantization; }
	
	public void decode() throws Exception {

		readHeader();

		// read code tables for mesh coding
		codeTableA = readCodeTable();
		codeTableB = readCodeTable();

		// read layer headers
		headerDecoder = new IntervalDecoder(bitReader);
		headerDecoder.readHeader();

		// decode mesh groups
		MaterialDecoder decoder = new MaterialDecoder(this);

		for (int j = 0; j < materialCount; j++) {
			decoder.decode(j, facesPerMaterial[j]);
		}

		decoded = true;
		
		// release the decoding tables
		codeTableA = null;
		codeTableB = null;
		headerDecoder = null;

		this.getFaces(); this.getVertices(); this.getUV();

	}

	private void readHeader() throws Exception {

		int	magic	= bitReader.readBits(8); // magic
		if (magic != MeshEncoder.MAGIC) {
			throw new Exception("Invalid bit stream");
		}

		// Read version info

		int version = bitReader.readBits(4);
		if (version>1)
			throw new Exception("Unsupported version of compression");


		// Read mesh type
		meshType = bitReader.readBits(4);

		// Number Info
		faceCount		= bitReader.readBits(24);
		vertexCount		= bitReader.readBits(24);
		uvCount			= bitReader.readBits(24);
		materialCount	= bitReader.readBits(16);

		// Materials
		if (materialCount > 0) {
			int minMatNo = bitReader.readBits(16) ;
			int maxMatNo = bitReader.readBits(16);
			if (minMatNo < 0 || maxMatNo >= materialCount) {
				throw new Exception("Invalid bit stream");
			}
			facesPerMaterial = new int[materialCount];
			for (int i = minMatNo; i <= maxMatNo; i++) {
				facesPerMaterial[i] = bitReader.readBits(24);
			}
		}

		// Textures
		maxTextures = bitReader.readBits(8);
		if (maxTextures > 0) {
			hasTextures = true;
			texturesPerMaterial = new int[materialCount];
			for (int i = 0; i < materialCount; i++) {
				texturesPerMaterial[i] = bitReader.readBits(8);
			}
		} else {
			// Set to default value
			texturesPerMaterial = new int[1];
			texturesPerMaterial[0] = 0;
		}

		// Quantization options
		xyzQuantization = new int[3];
		for (int i = 0; i < 3; i++) {
			xyzQuantization[i] = bitReader.readBits(32);
		}
		boundX0		= bitReader.readFloat();
		boundY0		= bitReader.readFloat();
		boundZ0		= bitReader.readFloat();
		boundX1		= bitReader.readFloat();
		boundY1		= bitReader.readFloat();
		boundZ1		= bitReader.readFloat();
		if (maxTextures > 0) uvQuantization = bitReader.readBits(32);

		// Shared material IDs
		int sMatNo = bitReader.readBits(16);
		sharedMaterialIds = new int[sMatNo];
		for (int i = 0; i < sMatNo; i ++) {

			sharedMaterialIds[i] = bitReader.readBits(32);
		}

		vertexRecords = new Vertex[vertexCount];
		faceRecords = new Face[faceCount];
		if (uvCount > 0) uvRecords = new GridPoint[uvCount];
	}

	/**
	 * @throws Exception 
	 *
	 */
	private HuffmanDecoder readCodeTable() throws Exception {
		int	symbolCount;
		int[]	integerCodeTable;
		int[]	rest;
		int[]	start;

		// Symbol Count
		symbolCount = bitReader.readBits(8);

		// Create new code table
		integerCodeTable	= new int[symbolCount];
		rest				= new int[symbolCount];
		start				= new int[symbolCount];

		// Fill code table
		for (int i=0; i < symbolCount; i++) {
			integerCodeTable[i]		= bitReader.readBits(16);
			rest[i]					= bitReader.readBits(8);
			start[i]				= bitReader.readBits(8);
			// Codes are written in 16 bits, so no longer code can stand in the table.
			if (rest[i] < 1 || rest[i] > 16) {
				throw new Exception("Invalid code table entry " + i);
			}
		}

		return new HuffmanDecoder(integerCodeTable, rest, null, start);
	}

	private float[] toFloats(int[] bits) throws IOException {
		float[] res = new float[6];
		for (int i = 0; i < 6; i++) {
			res[i] = Float.intBitsToFloat(bits[i]);
		}
		return res;
	}

	/** Decodes the numbered bitstream files named by the first argument
	 * and prints timing and size information.
	 */
	public static void main(String[] arg) {
		for (int index = 0; index < 2; index++) {
			long startTime = System.currentTimeMillis();

			try {
				int	fileIndex = 0;
				while (true)	{
					// read bitstream from file
					DataInputStream dis = new DataInputStream(new FileInputStream(arg[0] + "-" + fileIndex + ".bin"));
					byte[] bytes;
					try {
						System.out.println(arg[0].substring(arg[0].length() - 4) + "-" + fileIndex + ".bin");

						bytes = new byte[dis.available()];
						dis.read(bytes);
					} finally {
						dis.close();
					}

					// measure decoding time
					long	decodeTimeStart = System.currentTimeMillis();

					// decode bitstream
					MeshDecoder meshDecoder = new MeshDecoder(bytes);
					meshDecoder.decode();

					System.out.println ("Decoding time = " + (System.currentTimeMillis() - decodeTimeStart) + " msec");

					// check decoded results
					float[] vertices = meshDecoder.getVertices();
					meshDecoder.getUV();
					int[]	faces = meshDecoder.getFaces();
					meshDecoder.getNFacesPerMaterial();

					System.out.println("Decoded: " + vertices.length / 3 + " vertices");
					System.out.println("Decoded: " + faces.length / meshDecoder.getRecLength() + " faces");

					// read next bitstream
					fileIndex++;
				}
			} catch (FileNotFoundException fnfe) {
				System.out.println("File not found " + arg[0]);
			} catch (IOException ioe) {
				System.out.println("IO Exception");
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

			System.out.println ("Overall decoding time = " + (System.currentTimeMillis() - startTime));
		}

	}
}
