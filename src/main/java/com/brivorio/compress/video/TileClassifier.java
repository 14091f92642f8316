/*
 * Classifies a 32x32 luminance tile as class 1 or class 2. getTileClass interpolates each
 * threshold between its Min and Max bound using classFactor as a percentage. It computes energy
 * and relative deviation, and computes entropy only when those pass. getEnergy must run before
 * getEntropy, because it sets maxValue and relativeDeviation. The static counters tally results
 * across all instances.
 */
package com.brivorio.compress.video;

// TileClassifier
//
// classifies an image tile based on its energy, deviation and entropy
//



public class TileClassifier
{
  /**
   * The first blockSize*blockSize entries of pixels are read, with row stride blockSize.
   */
  private final int blockSize=32;
 
  private float[] pixels;
  private int width,height;
  private float maxValue;
  private float relativeDeviation;

  static float class1EnergyLowMin =0.2f;
  /**
   * The low energy bound falls as classFactor rises: factor 50 gives 0.2+0.5*(0.05-0.2)=0.125.
   */
  static float class1EnergyLowMax =0.05f;
  static float class1EnergyHighMin = 0.2f;
  static float class1EnergyHighMax = 0.8f;

  static float class1EntropyMin = 0.0f;
  static float class1EntropyMax = 1.6f;

  /**
   * With classFactor 0 the deviation and entropy bounds are 0, and neither value can be below 0,
   * so no tile reaches class 1.
   */
  static float deviationMin=0.0f;            // bounds for relative standard deviation
  static float deviationMax=0.2f;

  public static int  classOneCount=0;
  public static int  classTwoCount=0;

  public TileClassifier(float[] pixels)
  {
    this.pixels = pixels;
    this.width  = blockSize;
    this.height = blockSize;
  }

  //--------------------------------------------------------------------------

  public float getEnergy()
  {
    float energy=0;
    float br;
    maxValue=-Float.MAX_VALUE;

    // mean brightness and relative deviation of the block
    double s0=0, s1=0, s2=0;
    int count=width*height;

    for (int j = 0; j<count; j++)
    {
      br = pixels[j]/255.0f;
      energy+=br;

      s0 += 1;
      s1 += br;
      s2 += br*br;
      if (br>maxValue)
        maxValue=br;
    }

    // Energy is the square root of mean brightness on 0..1, truncated to three decimals. A mean of
    // 0.25 gives 0.5.
    energy=energy/blockSize/blockSize;

    energy=(float) Math.sqrt(energy);
    energy=(int) (energy*1000)/1000f;


    if (s1 > 0){
      // sqrt(n*sum(b^2)-sum(b)^2)/sum(b) equals the population standard deviation over the mean.
      // max guards against a rounding-negative radicand.
      relativeDeviation=(float)(Math.sqrt(Math.max(0.0, s0*s2-s1*s1))/s1);
    }
    else 
      relativeDeviation=0;
   

    return energy;
  }

  //------------------------------------------------------
 
  public float getEntropy()
  {
    float entropyFinal=0;
   
    int size=blockSize*blockSize;

    int q[]=new int[size];
    
    for(int j=0;j<size;++j)
    {
      // maxValue is on the 0..1 scale, so the brightest pixel maps to 255/7+0.5, giving 36. The
      // 255 clamp keeps indices inside histogram.
      q[j]=(int)(pixels[j] / maxValue / quantLevels + 0.5f);
      if(q[j] > 255) q[j]=255;
    }

    entropyFinal=(float)entropyOf(q);

    return entropyFinal;
  }

  //--------------------- Private Parts -------------------------
  private int quantLevels=7;
  /**
   * Reused for every 3x3 window. entropyOf zeroes each bin as it reads it, so the array is clean
   * again afterwards.
   */
  private int histogram[]=new int[256];
 
  /**
   * Averages the entropy of the nine values in each 3x3 window around the 30x30 interior
   * positions. Bin counts index log2Table, giving p=count/9. The scan stops once all nine samples
   * are counted. Nine equal values give 0, and nine distinct values give log2 9, about 3.17.
   */
  private double entropyOf(int q[])
  {
    double sumE, sum, pj;
    int nonZeroes,j;
   
    int xEnd=blockSize-1;
    int yEnd=blockSize-1;
   
    int i;
    float alpha=9f;
   
    int sizeX=blockSize;
   
   
    sumE=0;
   
    for(int y=1;y<yEnd;++y)
      for(int x=1;x<xEnd;++x)
      {
        // 3 x 3 local entropy
        
        for(i=-1;i<=1;++i)
          for(j=-1;j<=1;++j)
            ++histogram[q[x+i+(y+j)*sizeX]];
        
        sum=0.0;
        nonZeroes=0;
        j=0;
        while (nonZeroes < alpha) {
          if ((pj=histogram[j]) > 0) {
            sum -= ((float)pj/alpha)*log2Table[(int)pj];
            histogram[j]=0;
            nonZeroes+=pj;
          }
          ++j;
        }
       
        sumE+=sum;
      }
    
   
    // 900 is the number of interior positions, (32-2)*(32-2).
    sumE=sumE/900; 
    return sumE;
  }
   
  private static final double LN2=Math.log(2.0);
   
  /**
   * Index j holds log2(j/9) for counts 1 to 9; index 0 is unused.
   */
  private static float[] log2Table= new float[10];
  static {
    float pr;
   
    for(int j=1; j<10; ++j)
    {
      pr=(float)j/9f;
      log2Table[j]=(float) log2(pr);
    }
  }

  public static double log2(double p) {
    return Math.log(p)/LN2;
  }

  //------------------------------------------
 

  public int  getTileClass(float classFactor )
  {
    float cl1loEng = class1EnergyLowMin +classFactor/100.f * (class1EnergyLowMax - class1EnergyLowMin);
    float cl1hiEng = class1EnergyHighMin + classFactor/100.f *(class1EnergyHighMax - class1EnergyHighMin);
    float cl1hiEnt = class1EntropyMin + classFactor/100.f *(class1EntropyMax -class1EntropyMin);

    float stdDev = deviationMin + classFactor/100.f * (deviationMax -deviationMin);

    // Class 2 unless energy, deviation and entropy all fall within the class-one bounds. Each call
    // increments exactly one counter.
    int cl=2;

    float energy=getEnergy();

    if ((energy > cl1loEng) && (energy < cl1hiEng) 
        && (relativeDeviation<stdDev) 
       ){

      if (getEntropy()< cl1hiEnt) { cl=1; ++classOneCount;}
      else++classTwoCount;
    }
    else     ++classTwoCount;

   return cl;
  }

}
