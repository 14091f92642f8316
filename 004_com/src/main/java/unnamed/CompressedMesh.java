/*
 * Decodes a compressed mesh held in a byte array into flat position, texture coordinate and face
 * arrays. decode reads from one bit stream in a fixed order: the header, two Huffman code tables,
 * then an interval decoder header. It then passes this object to a BlockDecoder once per block to
 * fill the record arrays. After decoding, the getters flatten the records into cached arrays and
 * release the records; before that, they return null.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.HuffmanDecoder;
import com.brivorio.compress.shared.IntervalDecoder;

public class CompressedMesh {

    public float boundMaxY;
    public float boundMinZ;
    public boolean hasSkin = false;
    public int skinId;
    public int faceCount;
    public int vertexCount;
    public int blockCount;
    public int influenceCount;
    public FaceRecord[] faceRecords;
    public Vertex[] vertexRecords;
    public TexCoord[] uvRecords;
    public int[] blockSizes;
    public int[] blockFlags;
    public int[] bounds;
    public float boundMinX;
    public float boundMinY;
    public float boundMaxZ;
    public int type;
    public float boundMaxX;
    /**
     * Set only at the end of decode; every getter returns null while it is false.
     */
    private boolean decoded;
    public int normalCount;
    public BitInputStream bitStream;
    public int cursorY;
    public int cursorZ;
    public int cursorX;
    private int[] faceIndices;
    private float[] texCoords;
    private float[] positions;
    public int[] materialTable;
    public HuffmanDecoder indexDecoder;
    public HuffmanDecoder weightDecoder;
    public IntervalDecoder intervalDecoder;
    public int[][] extras;

    public CompressedMesh(byte[] data) {
        cursorX = 0;
        cursorY = 0;
        cursorZ = 0;
        decoded = false;
        bitStream = new BitInputStream(data);
    }

    public float[] getPositions() {
        if (!decoded) {
            return null;
        }
        // Built on the first call only, after which the records are released, so later calls
        // return this same cached array. With vertexCount 2 it holds x0, y0, z0, x1, y1, z1.
        if (positions == null) {
            positions = new float[vertexCount * 3];
            for (int i = 0; i < vertexCount; i++) {
                positions[3 * i] = vertexRecords[i].x;
                positions[3 * i + 1] = vertexRecords[i].y;
                positions[3 * i + 2] = vertexRecords[i].z;
            }
            vertexRecords = null;
        }
        return positions;
    }

    public float[] getTexCoords() {
        if (!decoded) {
            return null;
        }
        if (texCoords == null) {
            // normalCount sizes this array. uvRecords exists only when normalCount is above zero;
            // with zero, the loop does nothing and an empty array is returned.
            texCoords = new float[normalCount * 2];
            for (int i = 0; i < normalCount; i++) {
                texCoords[2 * i] = uvRecords[i].u;
                texCoords[2 * i + 1] = uvRecords[i].v;
            }
            uvRecords = null;
        }
        return texCoords;
    }

    public int[] getFaces() {
        if (!decoded) {
            return null;
        }
        if (faceIndices == null) {
            // per face: three indices, three values per influence, then the material id
            int stride = 3 + 3 * influenceCount + 1;
            // With influenceCount 2 the stride is 3 + 6 + 1 = 10, so face n fills entries 10n to
            // 10n+9, and its material id sits at 10n+9.
            faceIndices = new int[faceCount * stride];
            for (int n = 0; n < faceCount; n++) {
                FaceRecord face = faceRecords[n];
                faceIndices[stride * n] = face.index0;
				faceIndices[stride * n + 1] = face.index1;
				faceIndices[stride * n + 2] = face.index2;
				// The stored material index is looked up in materialTable, which is released
				// below, so this lookup runs only on the first call.
				faceIndices[stride * n + stride - 1] = materialTable[face.materialIndex];
				for (int sk = 0; sk < influenceCount; sk++) {
					faceIndices[stride * n + 3 + 3 * sk] = face.extra0[sk];
					faceIndices[stride * n + 3 + 3 * sk + 1] = face.extra1[sk];
					faceIndices[stride * n + 3 + 3 * sk + 2] = face.extra2[sk];
                }
            }
            faceRecords = null;
            materialTable = null;
        }
        return faceIndices;
    }

    public void decode() throws Exception {
        readHeader();
        indexDecoder = readHuffmanDecoder();
        weightDecoder = readHuffmanDecoder();
        intervalDecoder = new IntervalDecoder(bitStream);
        intervalDecoder.readHeader();
        BlockDecoder blockDecoder = new BlockDecoder(this);
        // Block i is decoded with the size the header gave it; blocks outside the header's
        // first-to-last range keep size zero.
        for (int i = 0; i < blockCount; i++) {
            blockDecoder.decodeBlock(i, blockSizes[i]);
		}
		decoded = true;
		// The decoders are dropped and the three getters are called here, so the records and
		// material table are flattened and released before decode returns.
		indexDecoder = null;
		weightDecoder = null;
		intervalDecoder = null;
		getFaces();
		getPositions();
		getTexCoords();
	}
	
	private void readHeader() throws Exception {

		// The header starts with an 8-bit marker 0xAD, a 4-bit version that must be 0 or 1, a
		// 4-bit type, three 24-bit counts and a 16-bit block count.
		if (bitStream.readBits(8) != 0xAD) {
			throw new Exception("Invalid bit stream");
		}
		
		if (bitStream.readBits(4) > 1) {
			throw new Exception("Unsupported version of compression");
		}
		
		type = bitStream.readBits(4);
		faceCount = bitStream.readBits(24);
		vertexCount = bitStream.readBits(24);
		normalCount = bitStream.readBits(24);
		blockCount = bitStream.readBits(16);
		if (blockCount > 0) {
			// Sizes are read only for blocks firstBlock through lastBlock. If firstBlock exceeds
			// lastBlock, none are read and all sizes stay zero.
			int firstBlock = bitStream.readBits(16);
			int lastBlock = bitStream.readBits(16);
			if (firstBlock < 0 || (firstBlock <= lastBlock && lastBlock >= blockCount)) {
				throw new Exception("Invalid bit stream");
			}
			blockSizes = new int[blockCount];
			for (int i = firstBlock; i <= lastBlock; i++) {
				blockSizes[i] = bitStream.readBits(24);
			}
		}
		influenceCount = bitStream.readBits(8);
		
		// With skin influences, each block gets an 8-bit flag; otherwise blockFlags holds a single
		// zero.
		if (influenceCount > 0) {
			hasSkin = true;
			blockFlags = new int[blockCount];
			for (int i = 0; i < blockCount; i++) {
				blockFlags[i] = bitStream.readBits(8);
			}
		} else {
			blockFlags = new int[1];
			blockFlags[0] = 0;
		}
		
		bounds = new int[3];
		for (int i = 0; i < 3; i++) {
			bounds[i] = bitStream.readBits(32);
		}
		// Six floats follow the three 32-bit bounds values, minimum x, y, z first, then the
		// maximums.
		boundMinX = bitStream.readFloat();
		boundMinY = bitStream.readFloat();
		boundMinZ = bitStream.readFloat();
		boundMaxX = bitStream.readFloat();
		boundMaxY = bitStream.readFloat();
		boundMaxZ = bitStream.readFloat();
		
		if (influenceCount > 0) {
			skinId = bitStream.readBits(32);
		}
		
		// A 16-bit material count is followed by one 32-bit id per material; faces refer to these
		// ids by their position in the table.
		int materialCount = bitStream.readBits(16);
		materialTable = new int[materialCount];
		for (int i = 0; i < materialCount; i++) {
			materialTable[i] = bitStream.readBits(32);
		}
		
		vertexRecords = new Vertex[vertexCount];
		faceRecords = new FaceRecord[faceCount];
		if (normalCount > 0) {
			uvRecords = new TexCoord[normalCount];
		}
    }

    private HuffmanDecoder readHuffmanDecoder() throws Exception {
        // The table has at most 255 entries, each a 16-bit value, an 8-bit length and an 8-bit
        // code; a count of 0 yields empty arrays.
        int count = bitStream.readBits(8);
        int[] values = new int[count];
        int[] lengths = new int[count];
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = bitStream.readBits(16);
            lengths[i] = bitStream.readBits(8);
            codes[i] = bitStream.readBits(8);
            // Codes are written in 16 bits, so no longer code can stand in the table.
            if (lengths[i] < 1 || lengths[i] > 16) {
                throw new Exception("Invalid code table entry " + i);
            }
        }
        return new HuffmanDecoder(values, lengths, null, codes);
    }
}
