package com.jcraft.jorbis;

import com.jcraft.jogg.tr;

class uv extends tv {
  void a(Object vr, tr buffer){
    va info=(va)vr;
    int acc=0;
    buffer.write(info.a, 24);
    buffer.write(info.b, 24);
    buffer.write(info.c-1, 24);
    buffer.write(info.d-1, 6);
    buffer.write(info.e, 8);
    for(int j=0; j<info.d; j++){
      if(a(info.f[j])>3){
	buffer.write(info.f[j], 3);
	buffer.write(1, 1);
	buffer.write(info.f[j]>>>3, 5);
      }
      else{
	buffer.write(info.f[j], 4);
      }
      acc+=b(info.f[j]);
    }
    for(int j=0; j<acc; j++){
      buffer.write(info.g[j], 8);
    }
  }

  Object a(tn vi, tr buffer){
    int acc=0;
    va info=new va();

    info.a=buffer.read(24);
    info.b=buffer.read(24);
    info.c=buffer.read(24)+1;
    info.d=buffer.read(6)+1;
    info.e=buffer.read(8);

    for(int j=0; j<info.d; j++){
      int cascade=buffer.read(3);
      if(buffer.read(1)!=0){
        cascade|=buffer.read(5)<<3;
      }
      info.f[j]=cascade;
      acc+=b(cascade);
    }

    for(int j=0; j<acc; j++){
      info.g[j]=buffer.read(8);
    }

    if(info.e>=vi.r){
      a(info);
      return (null);
    }

    for(int j=0; j<acc; j++){
      if(info.g[j]>=vi.r){
	a(info);
        return (null);
      }
    }

    return (info);
  }

  Object a(tp vd, ty mode, Object vr){
    va info=(va)vr;
    vb look=new vb();
    int acc=0;
    int dim;
    int maxstage=0;
    look.a=info;
    look.b=mode.d;

    look.c=info.d;
    look.e=vd.aa;
    look.f=vd.aa[info.e];

    dim=look.f.a;

    look.g=new int[look.c][];
    for(int j=0; j<look.c; j++){
      int stages=a(info.f[j]);
      if(stages!=0){
        if(stages>maxstage)maxstage=stages;
	look.g[j]=new int[stages];
	for(int k=0; k<stages; k++){
          if((info.f[j]&(1<<k))!=0){
	    look.g[j][k]=info.g[acc++];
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

  void a(Object i){
  }

  void b(Object i){
  }

  int a(tq block, Object vl, float[][] in, int ch){
    System.err.println("Residue0.forward: not implemented");
    return(0);
  }

  // per-channel partition words, shared between calls
  static int[][][] a=new int[2][][];
    
  synchronized static int a(tq block, 
                            Object vl, 
                            float[][] in, 
                            int ch, 
                            int decodepart){
    vb look=(vb)vl;
    va info=look.a;
    int samples_per_partition=info.c;
    int partitions_per_word=look.f.a;
    int n=info.b-info.a;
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
	    int temp=look.f.a(block.b);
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
	    int offset=info.a+i*samples_per_partition;
	    if((info.f[a[j][l][k]]&(1<<s))!=0){
	      t0 stagebook=look.e[look.g[a[j][l][k]][s]];
	      if(stagebook!=null){
                if(decodepart==0){
		  if(stagebook.a(in[j], offset, block.b, samples_per_partition)==-1){
	            return(0);
                  }
		}
                else if(decodepart==1){
		  if(stagebook.b(in[j], offset, block.b, samples_per_partition)==-1){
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

  static int b(tq block,
               Object vl, 
               float[][] in, 
               int ch){
    vb look=(vb)vl;
    va info=look.a;
    int samples_per_partition=info.c;
    int partitions_per_word=look.f.a;
    int n=info.b-info.a;
    int partvals=n/samples_per_partition;
    int partwords=(partvals+partitions_per_word-1)/partitions_per_word;
    int[][] partword=new int[partwords][];

    for(int s=0; s<look.d; s++){
      int l=0;
      for(int i=0; i<partvals;){

	if(s==0){
          int temp=look.f.a(block.b);
	  if(temp==-1){
            return(0);
	  }
	  partword[l]=look.i[temp];
          if(partword[l]==null){
            return(0);
	  }
	}

	for(int k=0; k<partitions_per_word && i<partvals; k++, i++){
	  int offset=info.a+i*samples_per_partition;
	  if((info.f[partword[l][k]]&(1<<s))!=0){
	    t0 stagebook=look.e[look.g[partword[l][k]][s]];
	    if(stagebook!=null){
	      if(stagebook.a(in, offset, ch, block.b, samples_per_partition)==-1){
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

  int a(tq block,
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
