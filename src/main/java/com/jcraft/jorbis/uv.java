/*
 * Writes and reads a residue setup to and from an Ogg bit buffer, then builds the lookup tables
 * that the inverse routines use to add decoded vectors into channel arrays. unpack returns null
 * when any book number reaches vi.books. look indexes vd.fullbooks by groupbook, so it relies on a
 * setup that passed unpack. The static partition-word cache is shared by all calls and instances,
 * which is why _01inverse is synchronized.
 */
package com.jcraft.jorbis;

import com.jcraft.jogg.Buffer;

class uv extends FuncResidue {
  void pack(Object vr, Buffer buffer){
    Residue0.InfoResidue0 info=(Residue0.InfoResidue0)vr;
    int acc=0;
    buffer.write(info.begin, 24);
    buffer.write(info.end, 24);
    buffer.write(info.grouping-1, 24);
    buffer.write(info.partitions-1, 6);
    buffer.write(info.groupbook, 8);
    for(int j=0; j<info.partitions; j++){
      // Masks wider than three bits are split into the low three bits, a flag bit of 1, then the
      // bits above; e.g. 43 writes 3, then 1, then 5.
      if(ilog(info.secondstages[j])>3){
	buffer.write(info.secondstages[j], 3);
	buffer.write(1, 1);
	buffer.write(info.secondstages[j]>>>3, 5);
      }
      else{
	buffer.write(info.secondstages[j], 4);
      }
      // acc sums the set bits of every mask, which is how many book numbers follow.
      acc+=icount(info.secondstages[j]);
    }
    for(int j=0; j<acc; j++){
      buffer.write(info.booklist[j], 8);
    }
  }

  Object unpack(Info vi, Buffer buffer){
    int acc=0;
    Residue0.InfoResidue0 info=new Residue0().new InfoResidue0();

    info.begin=buffer.read(24);
    info.end=buffer.read(24);
    info.grouping=buffer.read(24)+1;
    info.partitions=buffer.read(6)+1;
    info.groupbook=buffer.read(8);

    for(int j=0; j<info.partitions; j++){
      // Mirrors pack: three low bits, then a flag saying whether five high bits follow.
      int cascade=buffer.read(3);
      if(buffer.read(1)!=0){
        cascade|=buffer.read(5)<<3;
      }
      info.secondstages[j]=cascade;
      acc+=icount(cascade);
    }

    for(int j=0; j<acc; j++){
      info.booklist[j]=buffer.read(8);
    }

    // Book numbers are checked only after every field is read; one out-of-range number rejects the
    // whole setup.
    if(info.groupbook>=vi.books){
      free_info(info);
      return (null);
    }

    for(int j=0; j<acc; j++){
      if(info.booklist[j]>=vi.books){
	free_info(info);
        return (null);
      }
    }

    return (info);
  }

  Object look(DspState vd, InfoMode mode, Object vr){
    Residue0.InfoResidue0 info=(Residue0.InfoResidue0)vr;
    LookResidue0 look=new LookResidue0();
    int acc=0;
    int dim;
    int maxstage=0;
    look.info=info;
    look.map=mode.mapping;

    look.parts=info.partitions;
    look.fullbooks=vd.fullbooks;
    look.phrasebook=vd.fullbooks[info.groupbook];

    dim=look.phrasebook.dim;

    // partbooks[j][k] gets a book number only for stages whose bit is set in partition j's mask,
    // taken in order from booklist; a partition with an empty mask keeps a null row.
    look.partbooks=new int[look.parts][];
    for(int j=0; j<look.parts; j++){
      int stages=ilog(info.secondstages[j]);
      if(stages!=0){
        if(stages>maxstage)maxstage=stages;
	look.partbooks[j]=new int[stages];
	for(int k=0; k<stages; k++){
          if((info.secondstages[j]&(1<<k))!=0){
	    look.partbooks[j][k]=info.booklist[acc++];
	  }
	}
      }
    }

    // A phrasebook entry names dim partition classes, so there are parts^dim entries; decodemap
    // splits entry j into base-parts digits, most significant first. With parts 3 and dim 2, j 7
    // gives mult 3, so the digits are 2 then 1.
    look.partvals=(int)Math.rint(Math.pow(look.parts, dim));
    look.stages=maxstage;
    look.decodemap=new int[look.partvals][];
    for(int j=0; j<look.partvals; j++){
      int val=j;
      int mult=look.partvals/look.parts;
      look.decodemap[j]=new int[dim];
      for(int k=0; k<dim; k++){
	int deco=val/mult;
	val-=deco*mult;
	mult/=look.parts;
	look.decodemap[j][k]=deco;
      }
    }
    return (look);
  }

  void free_info(Object i){
  }

  void free_look(Object i){
  }

  int forward(Block block, Object vl, float[][] in, int ch){
    System.err.println("Residue0.forward: not implemented");
    return(0);
  }

  // per-channel partition words, shared between calls
  static int[][][] _01inverse_partword=new int[2][][];
    
  synchronized static int _01inverse(Block block, 
                            Object vl, 
                            float[][] in, 
                            int ch, 
                            int decodepart){
    LookResidue0 look=(LookResidue0)vl;
    Residue0.InfoResidue0 info=look.info;
    int samples_per_partition=info.grouping;
    int partitions_per_word=look.phrasebook.dim;
    int n=info.end-info.begin;
    // partvals counts whole partitions between begin and end; partwords rounds up, so 10
    // partitions with dim 4 need 3 words.
    int partvals=n/samples_per_partition;
    int partwords=(partvals+partitions_per_word-1)/partitions_per_word;
    int j;
    // Rows are added when more channels arrive than the cache holds, and a row is reallocated only
    // when it is too short.
    if(_01inverse_partword.length<ch){
      _01inverse_partword=new int[ch][][];
      for(j=0;j<ch;j++){
        _01inverse_partword[j]=new int[partwords][];
      }
    }
    else{
      for(j=0; j<ch; j++){
	if(_01inverse_partword[j]==null || _01inverse_partword[j].length < partwords){
	  _01inverse_partword[j]=new int[partwords][];
	}
      }
    }

    // Stage 0 reads one phrasebook word per channel for each group of partitions and caches it;
    // later stages reuse those words, so stage 0 must run first.
    for(int s=0; s<look.stages; s++){
      int l=0;
      for(int i=0; i<partvals; ){
	if(s==0){
	  for(j=0; j<ch; j++){
	    int temp=look.phrasebook.decode(block.opb);
	    // A failed read or an empty decodemap entry stops decoding early, keeping what was already
	    // added; the result is 0 either way.
	    if(temp==-1){
              return(0);
	    }
	    _01inverse_partword[j][l]=look.decodemap[temp];
	    if(_01inverse_partword[j][l]==null){
              return(0);
	    }
	  }
	}
	for(int k=0; k<partitions_per_word && i<partvals; k++, i++){
	  for(j=0; j<ch; j++){
	    int offset=info.begin+i*samples_per_partition;
	    // The partition's class decides whether stage s applies and which book decodes it;
	    // decodepart 0 uses decodevs_add, 1 uses decodev_add.
	    if((info.secondstages[_01inverse_partword[j][l][k]]&(1<<s))!=0){
	      CodeBook stagebook=look.fullbooks[look.partbooks[_01inverse_partword[j][l][k]][s]];
	      if(stagebook!=null){
                if(decodepart==0){
		  if(stagebook.decodevs_add(in[j], offset, block.opb, samples_per_partition)==-1){
	            return(0);
                  }
		}
                else if(decodepart==1){
		  if(stagebook.decodev_add(in[j], offset, block.opb, samples_per_partition)==-1){
	            return(0);
                  }
                }
	      }
	    }
	  }
	}
	l++;
      }
    }
    return(0);
  }

  static int _2inverse(Block block,
               Object vl, 
               float[][] in, 
               int ch){
    LookResidue0 look=(LookResidue0)vl;
    Residue0.InfoResidue0 info=look.info;
    int samples_per_partition=info.grouping;
    int partitions_per_word=look.phrasebook.dim;
    int n=info.end-info.begin;
    int partvals=n/samples_per_partition;
    int partwords=(partvals+partitions_per_word-1)/partitions_per_word;
    // One word serves all channels together and decodevv_add spreads each vector across the ch
    // arrays, so a local array is enough here.
    int[][] partword=new int[partwords][];

    for(int s=0; s<look.stages; s++){
      int l=0;
      for(int i=0; i<partvals;){

	if(s==0){
          int temp=look.phrasebook.decode(block.opb);
	  if(temp==-1){
            return(0);
	  }
	  partword[l]=look.decodemap[temp];
          if(partword[l]==null){
            return(0);
	  }
	}

	for(int k=0; k<partitions_per_word && i<partvals; k++, i++){
	  int offset=info.begin+i*samples_per_partition;
	  if((info.secondstages[partword[l][k]]&(1<<s))!=0){
	    CodeBook stagebook=look.fullbooks[look.partbooks[partword[l][k]][s]];
	    if(stagebook!=null){
	      if(stagebook.decodevv_add(in, offset, ch, block.opb, samples_per_partition)==-1){
	        return(0);
	      }
	    }
	  }
	}
        l++;
      }
    }
    return(0);
  }

  int inverse(Block block,
        Object vl,
        float[][] in, int[] nonzero, int ch){
    // Flagged channels are packed to the front of in, changing the caller's array; with none left
    // nothing is decoded.
    int used=0;
    for(int i=0; i<ch; i++){
      if(nonzero[i]!=0){
	in[used++]=in[i];
      }
    }
    if(used!=0)
      return(_01inverse(block, vl, in, used, 0));
    else{
      return(0);
    }
  }

  // number of bits needed to hold v
  private static int ilog(int v){
    int ret = 0;
    // The unsigned shift also ends for negative v, which gives 32; e.g. 5 gives 3.
    for(; v != 0; v >>>= 1){
      ret++;
    }
    return(ret);
  }

  // number of set bits in v
  private static int icount(int v){
    int ret = 0;
    for(; v != 0; v >>>= 1){
      ret += (v&1);
    }
    return(ret);
  }
}
