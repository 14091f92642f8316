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
      if(a(info.secondstages[j])>3){
	buffer.write(info.secondstages[j], 3);
	buffer.write(1, 1);
	buffer.write(info.secondstages[j]>>>3, 5);
      }
      else{
	buffer.write(info.secondstages[j], 4);
      }
      acc+=b(info.secondstages[j]);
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
      int cascade=buffer.read(3);
      if(buffer.read(1)!=0){
        cascade|=buffer.read(5)<<3;
      }
      info.secondstages[j]=cascade;
      acc+=b(cascade);
    }

    for(int j=0; j<acc; j++){
      info.booklist[j]=buffer.read(8);
    }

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
    vb look=new vb();
    int acc=0;
    int dim;
    int maxstage=0;
    look.a=info;
    look.b=mode.mapping;

    look.c=info.partitions;
    look.e=vd.fullbooks;
    look.f=vd.fullbooks[info.groupbook];

    dim=look.f.dim;

    look.g=new int[look.c][];
    for(int j=0; j<look.c; j++){
      int stages=a(info.secondstages[j]);
      if(stages!=0){
        if(stages>maxstage)maxstage=stages;
	look.g[j]=new int[stages];
	for(int k=0; k<stages; k++){
          if((info.secondstages[j]&(1<<k))!=0){
	    look.g[j][k]=info.booklist[acc++];
	  }
	}
      }
    }

    look.h=(int)Math.rint(Math.pow(look.c, dim));
    look.d=maxstage;
    look.i=new int[look.h][];
    for(int j=0; j<look.h; j++){
      int val=j;
      int mult=look.h/look.c;
      look.i[j]=new int[dim];
      for(int k=0; k<dim; k++){
	int deco=val/mult;
	val-=deco*mult;
	mult/=look.c;
	look.i[j][k]=deco;
      }
    }
    return (look);
  }

  void free_info(Object i){
  }

  void free_look(Object i){
  }

  int a(Block block, Object vl, float[][] in, int ch){
    System.err.println("Residue0.forward: not implemented");
    return(0);
  }

  // per-channel partition words, shared between calls
  static int[][][] a=new int[2][][];
    
  synchronized static int a(Block block, 
                            Object vl, 
                            float[][] in, 
                            int ch, 
                            int decodepart){
    vb look=(vb)vl;
    Residue0.InfoResidue0 info=look.a;
    int samples_per_partition=info.grouping;
    int partitions_per_word=look.f.dim;
    int n=info.end-info.begin;
    int partvals=n/samples_per_partition;
    int partwords=(partvals+partitions_per_word-1)/partitions_per_word;
    int j;
    if(a.length<ch){
      a=new int[ch][][];
      for(j=0;j<ch;j++){
        a[j]=new int[partwords][];
      }
    }
    else{
      for(j=0; j<ch; j++){
	if(a[j]==null || a[j].length < partwords){
	  a[j]=new int[partwords][];
	}
      }
    }

    for(int s=0; s<look.d; s++){
      int l=0;
      for(int i=0; i<partvals; ){
	if(s==0){
	  for(j=0; j<ch; j++){
	    int temp=look.f.decode(block.opb);
	    if(temp==-1){
              return(0);
	    }
	    a[j][l]=look.i[temp];
	    if(a[j][l]==null){
              return(0);
	    }
	  }
	}
	for(int k=0; k<partitions_per_word && i<partvals; k++, i++){
	  for(j=0; j<ch; j++){
	    int offset=info.begin+i*samples_per_partition;
	    if((info.secondstages[a[j][l][k]]&(1<<s))!=0){
	      CodeBook stagebook=look.e[look.g[a[j][l][k]][s]];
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

  static int b(Block block,
               Object vl, 
               float[][] in, 
               int ch){
    vb look=(vb)vl;
    Residue0.InfoResidue0 info=look.a;
    int samples_per_partition=info.grouping;
    int partitions_per_word=look.f.dim;
    int n=info.end-info.begin;
    int partvals=n/samples_per_partition;
    int partwords=(partvals+partitions_per_word-1)/partitions_per_word;
    int[][] partword=new int[partwords][];

    for(int s=0; s<look.d; s++){
      int l=0;
      for(int i=0; i<partvals;){

	if(s==0){
          int temp=look.f.decode(block.opb);
	  if(temp==-1){
            return(0);
	  }
	  partword[l]=look.i[temp];
          if(partword[l]==null){
            return(0);
	  }
	}

	for(int k=0; k<partitions_per_word && i<partvals; k++, i++){
	  int offset=info.begin+i*samples_per_partition;
	  if((info.secondstages[partword[l][k]]&(1<<s))!=0){
	    CodeBook stagebook=look.e[look.g[partword[l][k]][s]];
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
    int used=0;
    for(int i=0; i<ch; i++){
      if(nonzero[i]!=0){
	in[used++]=in[i];
      }
    }
    if(used!=0)
      return(a(block, vl, in, used, 0));
    else{
      return(0);
    }
  }

  // number of bits needed to hold v
  private static int a(int v){
    int ret = 0;
    for(; v != 0; v >>>= 1){
      ret++;
    }
    return(ret);
  }

  // number of set bits in v
  private static int b(int v){
    int ret = 0;
    for(; v != 0; v >>>= 1){
      ret += (v&1);
    }
    return(ret);
  }
}
