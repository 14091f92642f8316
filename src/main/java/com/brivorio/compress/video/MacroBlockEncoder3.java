/*
 * Encodes one macroblock of a packed ARGB image. If the block repeats the block above or to its
 * left, only a prediction code is written. Otherwise the block plus its border is copied into Y,
 * U, V and optional alpha planes, and pixels outside the image are filled by replication. The
 * planes are then wavelet transformed, checked for 10-bit reconstruction overflow, quantized and
 * written. Output goes either through a MacroBlockEncoder, which is created when no
 * ArithmeticEncoder2 is given, or through the arithmetic encoder. setImagePixels and setQuality
 * must be called before encodeMacroBlock. Static flags must be set before construction, because
 * the constructor allocates according to them.
 */
package com.brivorio.compress.video;

import com.brivorio.compress.arithmetic.ArithmeticEncoder2;
import com.brivorio.compress.arithmetic.MacroBlockDecoder;
import com.brivorio.compress.image.WaveletTransform;

import java.io.IOException;
import java.util.Arrays;

public class MacroBlockEncoder3              // Video encoder for one macroblock
{ 
  /**
   * When set at construction time with a block encoder in use, a TileClassifier picks quantizer 1
   * and band discarding per block. It is static, so the constructor resetting it affects every
   * instance.
   */
  public static boolean CLASSIFIED_QUANTIZATION = false; // Quantize
  /**
   * Percentage from 0 to 100 passed to TileClassifier.getTileClass, moving each threshold from its
   * Min bound toward its Max bound.
   */
  public static float   CLASSIFIED_QUANTIZATION_FACTOR = 0.0f;

  /**
   * Also passed to every blockEncoder.encodeMacroBlock call. It keeps its last value when
   * classification does not run.
   */
  private boolean tileClassOne; // set true if current AOI is tile class One
  public static boolean USE_GRADIENT_ENCODER = false; // set true to use Gradient Encoder

  public static boolean PRINT=false;
  /**
   * Selects between the two output paths for predicted blocks, plane data, the long-reconstruct
   * signal and getEncoded.
   */
  private boolean useBlockEncoder = false;     // set true automatically when no arithmetic encoder is given

  // input parameters
  private float qualityLuma = 2.0f;
  private float qualityChroma = 2.0f;
  /**
   * Padded sizes add the border on both sides: a 32-wide block with border 4 gives paddedWidth 40.
   */
  private int macroblockWidth;                // macroblock dimensions without border
  private int macroblockHeight;
  private int paddedWidth;                    // macroblock dimensions including border
  private int paddedHeight;

  private boolean intraPrediction;             // false disables intra-frame prediction 
  /**
   * Border pixels are transformed and quantized with the block. Image pixels are fetched from
   * x0-border to x0+macroblockWidth+border-1.
   */
  private int border = 0;                      // nr of pixels to include all around the macroblock

  // image pixel data, set via setImagePixels()
  private int[] imagePixels;
  private int imageWidth;
  private int imageHeight;
  /**
   * Set per strip by the caller through setStripBegin. When true, predictIntra skips the
   * comparison with the block above.
   */
  private boolean stripBegin;                 // if true, vertical prediction does not apply
  
  // plane data
  private int[] yPlane;                       // Y          
  private int[] uPlane;                       // U
  private int[] vPlane;                       // V

  private int[] alphaPlane;                   // Alpha 
  /**
   * Allocated only when CLASSIFIED_QUANTIZATION was set at construction. It feeds the
   * TileClassifier only.
   */
  private float luminance[];                  //  Luminance component

  private int transformLevel = 3;                  // wavelet transform levels 
  /**
   * Divisor for U and V after scaling by 1024, so 1024 leaves values unscaled and 2048 halves them
   * before the per-coefficient quantizer.
   */
  private int uvQuantizerFactor;                   // quant factor for All U & V planes

  /**
   * One float per padded coefficient position, rebuilt by setQuality. It is null until setQuality
   * has been called.
   */
  private float[] quantizers;
  /**
   * packedBlock holds Y, U and V of one coefficient in a single int for reconstructYUV. scratch is
   * working space for the overflow test.
   */
  private int[] packedBlock, scratch;                                              
 
  // the arithmetic encoder, set via constructor
  private ArithmeticEncoder2 encoder;

  // block encoder, used when no arithmetic encoder is given
  private MacroBlockEncoder blockEncoder;        // object to do actual encoding of individual
                                                 // blocks and frames  

  // alpha encoder
 
  private boolean hasAlpha;
  private AlphaEncoder alphaEncoder;

  // gradient coders
  private GradientCoder yGradient, uGradient, vGradient, alphaGradient;

  // reconstructor used to test for overflows on reconstruction
  private WaveletSynthesizer reconstructor=new WaveletSynthesizer();
 


  /**
   * Every plane is sized paddedWidth*paddedHeight and reused for each macroblock. Only getEncoded
   * hands out accumulated output.
   */
  public MacroBlockEncoder3(int MACROBLOCK_WIDTH,
                            int MACROBLOCK_HEIGHT,
                            ArithmeticEncoder2 encoder,
                            boolean intraPrediction, int TRANSFORM_LEVEL, int UV_QUANTIZER_FACTOR,
                            int BORDER, boolean ALPHA_CHANNEL)
    {
      macroblockWidth  = MACROBLOCK_WIDTH;
      macroblockHeight = MACROBLOCK_HEIGHT;
      paddedWidth      = MACROBLOCK_WIDTH + 2*BORDER;
      paddedHeight     = MACROBLOCK_HEIGHT + 2*BORDER;
      hasAlpha         = ALPHA_CHANNEL;

      this.encoder        = encoder;
      this.intraPrediction = intraPrediction;
      yPlane       = new int[paddedWidth*paddedHeight];
      uPlane       = new int[paddedWidth*paddedHeight];
      vPlane       = new int[paddedWidth*paddedHeight];
      packedBlock  = new int[paddedWidth*paddedHeight];
      scratch      = new int[paddedWidth*paddedHeight];

      transformLevel    = TRANSFORM_LEVEL;
      uvQuantizerFactor = UV_QUANTIZER_FACTOR;
      border            = BORDER;

      if(CLASSIFIED_QUANTIZATION)
        luminance = new float[paddedWidth*paddedHeight];


      // A null arithmetic encoder is what switches on the internal MacroBlockEncoder. blockEncoder
      // stays null otherwise, and so do the references handed to AlphaEncoder and GradientCoder.
      if(encoder == null)
        useBlockEncoder = true;

      if( useBlockEncoder )
        blockEncoder = new MacroBlockEncoder(MACROBLOCK_WIDTH, MACROBLOCK_HEIGHT,TRANSFORM_LEVEL);

      // populate alpha channel elements if necessary      

      if(ALPHA_CHANNEL)
      {
        alphaPlane = new int[paddedWidth*paddedHeight];
        // With an arithmetic encoder, blockEncoder is null here; alphaEncoder.encode is reached
        // only on the block-encoder path.
        alphaEncoder = new AlphaEncoder(paddedWidth,paddedHeight,blockEncoder);
        if(USE_GRADIENT_ENCODER)
          alphaGradient = new GradientCoder(paddedWidth,paddedHeight,blockEncoder,null);
      }

      if(USE_GRADIENT_ENCODER)
      {
        yGradient = new GradientCoder(paddedWidth,paddedHeight,blockEncoder,null);
        uGradient = new GradientCoder(paddedWidth,paddedHeight,blockEncoder,null);
        vGradient = new GradientCoder(paddedWidth,paddedHeight,blockEncoder,null);

      }

      // Classification is only used with the block encoder. This write to the static flag persists
      // for later instances.
      if(!useBlockEncoder)
        CLASSIFIED_QUANTIZATION = false;

    }


  //--------------------------------------------------

  public void setImagePixels(int[] pixels, int width, int height)
  {
    // Pixels are row-major packed ARGB with imageWidth ints per row. The array reference is kept,
    // not copied.
    imagePixels   = pixels;
    imageWidth   = width;
    imageHeight  = height;
  }

  //--------------------------------------------------

  public void setQuality(float q0, float q1)      // Quality for Y, for UV
  {
    // The quantizer table depends on both qualities and the padded size, so it is rebuilt on each
    // call.
    qualityLuma = q0;
    qualityChroma = q1;
    quantizers = WaveletVideoDecoder.makeQuantizersFloat(qualityLuma,
                                   qualityChroma, paddedWidth, paddedHeight, 
                                   transformLevel, 1.0f);
  }

//-------------------------------------------------------------------------

  // if true then vertical prediction will not be attempted.

  public void setStripBegin(boolean begin)          
   {
     stripBegin = begin;
   }

  /**
   * Null on the arithmetic path, whose output lives in the encoder supplied by the caller.
   */
  public byte[] getEncoded()
  {
    if( useBlockEncoder)
      return blockEncoder.getEncoded();

    else
      return null;
  }
  
  //-------------------------------------------------------------------------

  public void encodeMacroBlock(int x0, int y0)  /* x0 and y0 is position of upper left
                                               pixel of macroblock to encode within 
                                               imagePixels */
    {
      // Runs the whole pipeline for the block at (x0, y0): prediction, plane fill, optional
      // classification, gradient subtraction, transform, overflow check, quantization and output.
      int predicted;

   
      // attempt intra-frame prediction
      if(intraPrediction)
      {
        // Returns 0 for no match, or a prediction code already numbered for the active output
        // path.
        predicted = predictIntra(x0, y0);
              
        if(predicted !=0)
        {
          if(useBlockEncoder)
          {
            if(predicted == MacroBlockDecoder.LEFT_PREDICTED)
              predicted = WaveletMacroBlockDecoder.LEFT_PREDICTED;

            else if(predicted == MacroBlockDecoder.TOP_PREDICTED)
              predicted = WaveletMacroBlockDecoder.TOP_PREDICTED;

            // A null plane means only the prediction code is written for this block, with no
            // coefficients.
            blockEncoder.encodeMacroBlock(null, predicted, false,  false,  false);
          }

          else
            encoder.encodeInt(predicted);
        
          // Leaves the planes holding the previous block's data, because nothing below runs for a
          // predicted block.
          return;
        }
       
      }
                    
      
      // prepare input data for encoding, first transfer from image,
      // including border if applicable, subtract u and v components to minimize entropy

      boolean leftBorderIncomplete  = false;
      boolean upperBorderIncomplete = false;

      
      // cycle through macroblock including border 
      int idx, pixel, r, g, b;
       
      // Rows above the image are skipped and flagged, to be filled after this loop. Rows below the
      // image copy the padded row above. Example: y0=0 with border 2 skips y=-2 and y=-1.
      for(int y=-border; y<macroblockHeight+border; ++y)
      {
        if(y0+y <0)
        {
          upperBorderIncomplete=true;
          continue;
        }

        // Rows below the image copy from idx-paddedWidth, so at least one earlier row must already
        // hold real pixels.
        if(y0+y < imageHeight)
        {          
          for(int x=-border; x<macroblockWidth+border; ++x)
          {
            if(x0+x <0)
            {
              leftBorderIncomplete=true;
              continue;
            }

            // Maps (x, y) relative to the block to padded coordinates. With border 2 and
            // paddedWidth 20, x=-2, y=-2 gives index 0.
            idx = (y+border)*paddedWidth+x + border;
            // Columns past the right image edge repeat their left neighbour, which was filled just
            // before in the same row.
            if(x0+x < imageWidth)
            {
               pixel = imagePixels[(y0+y)*imageWidth + x0+x];
             
               // Unpacks 8-bit red, green and blue; alpha is taken separately from the top byte.
               r =  (pixel >> 16 ) & 0xFF;
               g =  (pixel >> 8 ) & 0xFF;
               b =   pixel & 0xFF;

              
               // Integer colour transform: r=200, g=100, b=50 gives Y=(200+200+50)/4=112, U=-50,
               // V=100. Y stays within 0..255, and U and V within -255..255.
               yPlane[idx]=(r + 2*g + b)/4;

               if(CLASSIFIED_QUANTIZATION) // pre-calculate to speed up tile class determination
               {
                 // Weighted luminance on the 0..255 scale, used only for tile classification, not
                 // for coding.
                 luminance[idx]=r*0.299f + g*0.587f + b*0.114f;
               }

               uPlane[idx]= b - g;
               
               vPlane[idx]=r - g;

               if(hasAlpha) 
                  alphaPlane[idx] = (pixel >>> 24);
            }

            else   // copy missing pixels from the left neighbour
            {
              yPlane[idx]=yPlane[idx-1];

              if(CLASSIFIED_QUANTIZATION)
                luminance[idx] = luminance[idx-1];

              uPlane[idx]=uPlane[idx-1];
              vPlane[idx]=vPlane[idx-1];

              if(hasAlpha)
              {
                alphaPlane[idx] = alphaPlane[idx-1];
              }
            }
          }

         }

          else  // copy missing lines from the line above
          {
            // Copies the whole padded row, border columns included, from the row directly above.
            for(int x=0;x<paddedWidth;++x)
            {
              idx = (y+border)*paddedWidth+x;

              yPlane[idx]=yPlane[idx-paddedWidth];

              if(CLASSIFIED_QUANTIZATION)
                luminance[idx] = luminance[idx-paddedWidth];

              uPlane[idx]=uPlane[idx-paddedWidth];
              vPlane[idx]=vPlane[idx-paddedWidth];

              if(hasAlpha)
              {
                alphaPlane[idx]=alphaPlane[idx-paddedWidth];
              }
            }
          }
        }
        
    
      // copy missing top border lines if any from next row below
      if(upperBorderIncomplete)
      {
        // Runs upward so that each border row copies the row just below it, which is already
        // filled. Example: border 2 fills row 1 from row 2, then row 0 from row 1. Left border
        // columns are skipped when incomplete, because they are still empty and the next pass
        // fills them.
        for(int y=border-1;y>=0;--y)
        {
          for(int x=0;x<paddedWidth;++x)
          {
            if((x<border) && (leftBorderIncomplete))
              continue;
            
            int index = y*paddedWidth + x;

            yPlane[index]=yPlane[index+paddedWidth];

            if(CLASSIFIED_QUANTIZATION)
              luminance[index] = luminance[index+paddedWidth];

            uPlane[index]=uPlane[index+paddedWidth];
            vPlane[index]=vPlane[index+paddedWidth];

            if(hasAlpha)
            {
               alphaPlane[index]=alphaPlane[index+paddedWidth];
            }  
          }
        }
      }

      // copy missing left border pixels if any
      if(leftBorderIncomplete)
      {
        // Runs right to left over all padded rows, so corner pixels above and left of the image
        // are filled too.
        for(int y=0;y<paddedHeight;++y)
          for(int x=border-1;x>=0;--x)
          {
            int index = y*paddedWidth + x;

            yPlane[index]=yPlane[index+1];
              
            if(CLASSIFIED_QUANTIZATION)
              luminance[index] = luminance[index+1];

            uPlane[index]=uPlane[index+1];
            vPlane[index]=vPlane[index+1];

            if(hasAlpha)
            {
              alphaPlane[index]=alphaPlane[index+1]; 
            }
          }
      }

      // Needs luminance, which exists only when the flag was set at construction. TileClassifier
      // reads the first 1024 entries as a 32-wide tile.
      if(CLASSIFIED_QUANTIZATION)
      {
        int tileClass = new TileClassifier(luminance).getTileClass(CLASSIFIED_QUANTIZATION_FACTOR); 
       
        if(tileClass == 1)
           tileClassOne = true;
        else
           tileClassOne = false;
      
        // quantize reads this static, which makes it discard the outer bands of all planes, luma
        // included, for this block.
        VideoEncoder.DISCARD_LAST_BAND = tileClassOne;
      }
     
      // Debug dump of the untransformed planes. USE_LONG_RECONSTRUCT is printed here from the
      // single-plane range test only.
      if(PRINT)
      {

        System.out.println();
        System.out.println("   Macroblock Original Y component x="+x0+" y="+y0+" upperBorderIncomplete="+upperBorderIncomplete+" leftBorderIncomplete="+leftBorderIncomplete);
        for(int y=0;y<paddedHeight;++y)
        {
          for(int x=0;x<paddedWidth;++x)
          {
            System.out.print(yPlane[y*paddedWidth+x]+ " ");
          }
          System.out.println();
        }

        System.out.println("USE_LONG_RECONSTRUCT="+needsLongReconstruct(yPlane));
        
        System.out.println("   Macroblock U component");
        for(int y=0;y<paddedHeight;++y)
        {
          for(int x=0;x<paddedWidth;++x)
          {
            System.out.print(uPlane[y*paddedWidth+x]+ " ");
          }
         System.out.println();
        }

        System.out.println("USE_LONG_RECONSTRUCT="+needsLongReconstruct(uPlane));


        System.out.println("   Macroblock V component");
        for(int y=0;y<paddedHeight;++y)
        {
          for(int x=0;x<paddedWidth;++x)
          {
            System.out.print(vPlane[y*paddedWidth+x]+ " ");
          }
          System.out.println();
        }
                 
        System.out.println("USE_LONG_RECONSTRUCT="+needsLongReconstruct(vPlane));

        if(alphaPlane != null)
        {
          System.out.println("   Macroblock A component");
          for(int y=0;y<paddedHeight;++y)
          {
            for(int x=0;x<paddedWidth;++x)
            {
              System.out.print(alphaPlane[y*paddedWidth+x]+ " ");
            }
            System.out.println();
          }
        }

         System.out.println("--------------------------------------");

      }


      // Gradients are removed before the transform. Their headers are written only after the plane
      // coefficients on the block-encoder path.
      if(USE_GRADIENT_ENCODER)
      {
        yGradient.subtractGradient(yPlane);
        uGradient.subtractGradient(uPlane);
        vGradient.subtractGradient(vPlane);

      }

      boolean nonUniformAlpha = false;
      if(hasAlpha)
      {
        // A uniform alpha block skips gradient subtraction, transform, quantization and
        // coefficient coding, and only its 8-bit value is written.
        nonUniformAlpha = alphaEncoder.setBlock(alphaPlane); // detects uniform alpha blocks

        if( USE_GRADIENT_ENCODER && nonUniformAlpha)
          alphaGradient.subtractGradient(alphaPlane);
      }

      int dimWidth, dimHeight;

      // transform macroblock
      for(int level=0; level<transformLevel; ++level)
      {

        // Each level transforms, in place, the top-left region whose size getDimension returns for
        // that level, with row stride paddedWidth.
        dimWidth  = WaveletVideoDecoder.getDimension(paddedWidth,level);
        dimHeight = WaveletVideoDecoder.getDimension(paddedHeight,level);

        WaveletTransform.transform(yPlane,0,0,dimWidth, dimHeight, paddedWidth);
        WaveletTransform.transform(uPlane,0,0,dimWidth, dimHeight, paddedWidth);
        WaveletTransform.transform(vPlane,0,0,dimWidth, dimHeight, paddedWidth);
        
        if(nonUniformAlpha)
          WaveletTransform.transform(alphaPlane,0,0,dimWidth, dimHeight, paddedWidth);
      }

      if(PRINT)
      {
        System.out.println("   Macroblock transformed  and gradient subtracted Y component x="+x0+" y="+y0);
        for(int y=0;y<paddedHeight;++y)
        {
          for(int x=0;x<paddedWidth;++x)
          {
            System.out.print(yPlane[y*paddedWidth+x]+ " ");
          }
          System.out.println();
        }


        System.out.println("USE_LONG_RECONSTRUCT="+needsLongReconstruct(yPlane));
  
        System.out.println("   Macroblock transformed U component");
        for(int y=0;y<paddedHeight;++y)
        {
          for(int x=0;x<paddedWidth;++x)
          {
            System.out.print(uPlane[y*paddedWidth+x]+ " ");
          }
          System.out.println();
        }

        System.out.println("USE_LONG_RECONSTRUCT="+needsLongReconstruct(uPlane));


        System.out.println("   Macroblock transformed V component");
        for(int y=0;y<paddedHeight;++y)
        {
          for(int x=0;x<paddedWidth;++x)
          {
            System.out.print(vPlane[y*paddedWidth+x]+ " ");
          }
          System.out.println();
        }
                 
      
       System.out.println("USE_LONG_RECONSTRUCT="+needsLongReconstruct(vPlane));

       if(alphaPlane != null)
       {
         System.out.println("   Macroblock transformed and gradient subtracted A component");
         for(int y=0;y<paddedHeight;++y)
         {
          for(int x=0;x<paddedWidth;++x)
          {
            System.out.print(alphaPlane[y*paddedWidth+x]+ " ");
          }
        System.out.println();
        }
      }
   
      System.out.println("--------------------------------------");
    }

    // Must run on the transformed coefficients before quantization, because the test
    // inverse-transforms them.
    boolean useLongReconstruct = needsLongReconstructYuv(yPlane,uPlane,vPlane);


    // quantize
    quantize(yPlane,1024, true);
    quantize(uPlane,uvQuantizerFactor, false);
    quantize(vPlane,uvQuantizerFactor, false);
    
    // Alpha uses the Y scaling of 1024 and is never treated as chroma, so it is not affected by
    // the sampling check.
    if(nonUniformAlpha)
        quantize(alphaPlane,1024,false);


    if(PRINT)
    {
      System.out.println("   Macroblock quantized Y component");
      for(int y=0;y<paddedHeight;++y)
      {
        for(int x=0;x<paddedWidth;++x)
        {
          print(yPlane[y*paddedWidth+x]);
        }
        System.out.println();
      }


      System.out.println("   Macroblock quantized U component");
      for(int y=0;y<paddedHeight;++y)
      {
        for(int x=0;x<paddedWidth;++x)
        {
          print(uPlane[y*paddedWidth+x]);
        }
        System.out.println();
      }


      System.out.println("   Macroblock quantized V component");
      for(int y=0;y<paddedHeight;++y)
      {
        for(int x=0;x<paddedWidth;++x)
        {
          print(vPlane[y*paddedWidth+x]);
        }
        System.out.println();
      }

      if(alphaPlane != null)
      {
        System.out.println("   Macroblock quantized A component");
        for(int y=0;y<paddedHeight;++y)
        {
          for(int x=0;x<paddedWidth;++x)
          {
            print(alphaPlane[y*paddedWidth+x]);
          }
          System.out.println();
        }
      }
     
   }

   // only signalled to the arithmetic encoder
   if(useLongReconstruct && ! useBlockEncoder)
     encoder.encodeInt(MacroBlockDecoder.USE_LONG_RECONSTRUCT);

    // Stream order on this path: Y, U and V coefficients, the alpha header when alpha exists,
    // alpha coefficients only when non-uniform, then gradient headers.
    if(useBlockEncoder)
    {
      
      // The final true marks colour planes. Alpha below passes false, and also false for long
      // reconstruct.
      blockEncoder.encodeMacroBlock(yPlane, WaveletMacroBlockDecoder.REGULAR,useLongReconstruct, tileClassOne,  true);
      blockEncoder.encodeMacroBlock(uPlane, WaveletMacroBlockDecoder.REGULAR,useLongReconstruct, tileClassOne,true);
      blockEncoder.encodeMacroBlock(vPlane, WaveletMacroBlockDecoder.REGULAR,useLongReconstruct, tileClassOne,  true);

      if(hasAlpha)
      {
         // The header is written for every alpha block, so a uniform block costs 2+8 bits.
         alphaEncoder.encode();
      }
      
      if(nonUniformAlpha)
      {
        blockEncoder.encodeMacroBlock(alphaPlane,WaveletMacroBlockDecoder.REGULAR,false, tileClassOne, false);
      }

      if(USE_GRADIENT_ENCODER)
      {
        try
        {
          // IOException from the header writes is swallowed, so encoding continues with whatever
          // was written.
          yGradient.writeHeader();
          uGradient.writeHeader();
          vGradient.writeHeader();
          if(nonUniformAlpha)
            alphaGradient.writeHeader();
        }

        catch(IOException io){}

      }

    }

    else
    {
      // Only Y, U and V coefficients are written on this path; the alpha plane is computed but not
      // emitted.
      encoder.encode(yPlane,0);
      encoder.encode(uPlane,0);
      encoder.encode(vPlane,0);
    }

  }


  //--------------------------------------------------------------------------------------------------

  private void quantize(int[] plane, int quantFactor, boolean isLuma)
  {
    // The chroma-only quadrant discarding applies when VideoEncoder.targetSampling equals 1041.
    boolean subsample = VideoEncoder.targetSampling == 1041;

    for(int y=0; y<paddedHeight;++y)
      for(int x=0;x<paddedWidth;++x)
      {
        // For discarded positions the coefficient becomes 0 and no quantizer is looked up.
        // Example: paddedWidth 40 keeps only x<20 and y<20.
        if((( ! isLuma) && subsample) || VideoEncoder.DISCARD_LAST_BAND)
        { 
          // discard everything outside the lowest band quadrant
          if(y>=paddedHeight/2 || x>=paddedWidth/2)
          {
            plane[y*paddedWidth+x] = 0;
            continue;
          }
        }

        int value = plane[y*paddedWidth+x];
      
        // Integer division truncates toward zero: value 300 with factor 2048 gives 150.
        value = (value*1024)/quantFactor;

        int sign=1;
        if(value<0)
        {
          value = -value;
          sign  = -1;
        }

        float quantizer = quantizers[y*paddedWidth+x];

        // Class-one tiles use quantizer 1, so only the 1024/quantFactor scaling changes the value.
        if(tileClassOne)
          quantizer = 1.0f;

        // Rounds half away from zero by rounding the magnitude: 7/2.0 gives 3.5+0.5, so 4, and -7
        // gives -4.
        value = sign*(int)(value/quantizer + 0.5f);
      
        plane[y*paddedWidth+x] = value;
      }
  }

  //---------------------------------------------------------------------------------

  private int predictIntra(int x0, int y0)
   {
     // Compares the visible part of the block with the same-sized area one block up, then one
     // block left. The top is preferred, and 0 means neither matched exactly.
     boolean found=false, foundOnTheLeft=false;
     int index;

      // first check prediction from the block above
     
      if((y0 > 0) && ! stripBegin )
      {
        found = true;
        // A mismatch breaks only the x loop. The y loop keeps scanning, but found cannot become
        // true again.
        for(int y=0;y<macroblockHeight;++y)
        {
          // Parts of the block beyond the image edge are ignored, so edge blocks match on their
          // visible pixels only.
          if(y0+y >= imageHeight) break;

          for(int x=0;x<macroblockWidth;++x)
          {
            if(x0+x >= imageWidth) break;

            index = (y0+y)*imageWidth + x0+x;

            // Reads macroblockHeight rows up, so y0 must be at least macroblockHeight, as it is
            // for block-aligned positions.
            if(imagePixels[index] != imagePixels[index-macroblockHeight*imageWidth])
            {
              found=false;
              break;
            }

          }
        }
  
        if(found) foundOnTheLeft = false;
      }

      // The left neighbour is tried only when the top test failed or was skipped.
      if( !found && (x0 >0) )
      {
        found = true;
        for(int y=0;y<macroblockHeight;++y)
        {
          if(y0+y >= imageHeight) break;

          for(int x=0;x<macroblockWidth;++x)
          {
            if(x0+x >= imageWidth) break;

            index = (y0+y)*imageWidth + x0+x;

            // Reads macroblockWidth pixels left, so x0 must be at least macroblockWidth.
            if(imagePixels[index] != imagePixels[index-macroblockWidth])
            {
              found=false;
              break;
            }
          }
                  
        }

        if(found) foundOnTheLeft = true;
      }

      if(found)
      {
        if(foundOnTheLeft)
          return (useBlockEncoder ? WaveletMacroBlockDecoder.LEFT_PREDICTED
                                  : MacroBlockDecoder.LEFT_PREDICTED);

        else
          return (useBlockEncoder ? WaveletMacroBlockDecoder.TOP_PREDICTED
                                  : MacroBlockDecoder.TOP_PREDICTED);
      }

      return 0;             // not predicted
   }
 

//---------------------------------------------------------------------------------------------------------
  
  private boolean needsLongReconstruct(int[] d)
  {
     // True when any value lies outside -512..511. Shifting right by 9 gives 0 for 0..511 and -1
     // for -512..-1, while 600 gives 1. Used only for debug output.
     boolean useLongReconstruct = false;
      int v;

      for(int j=d.length-1;j>=0;--j)
      {
        v = d[j] >> 9;
        if((v != 0) && (v != -1))
        {
          useLongReconstruct=true;
          break;
        }
      }
    return useLongReconstruct;
  }


  /**
   * Returns true at once if any Y, U or V coefficient falls outside -512..511. Otherwise it packs
   * the three planes and runs reconstructYUV level by level from the coarsest. It then
   * inverse-transforms each plane separately and compares the result with the matching packed
   * field. Any difference returns true.
   */
  private boolean needsLongReconstructYuv(int[] y, int[] u, int[] v)
  {
    int TR_LEVEL=transformLevel;
 
    int r, N = y.length;
    int yt,ut,vt;

    for(int j=0;j<N;++j)
    {
      yt=y[j]; r = yt >> 9;
      if((r != 0) && (r != -1))
        return true; 
      
      ut=u[j]; r = ut >> 9;
      if((r != 0) && (r != -1))
        return true;

      vt=v[j]; r = vt >> 9;
      if((r != 0) && (r != -1))
        return true;

      // Packs Y from bit 20 up, U in bits 10-19 and V in bits 0-9 as 10-bit two's complement.
      // Example: y=5, u=-3, v=7 gives (5<<20)|(0x3FD<<10)|7.
      packedBlock[j] = (yt << 20) | ((ut&0x3FF) << 10) | (vt&0x3FF);
    }

    // now inverse transform to check for possible overflows
   
    int dimWidth, dimHeight;

    for(int level=1; level<= TR_LEVEL; ++level)
    {
      dimWidth  = WaveletVideoDecoder.getDimension(paddedWidth, TR_LEVEL-level);
      dimHeight = WaveletVideoDecoder.getDimension(paddedHeight,TR_LEVEL-level); 
      

      // clear unused areas of scratch

      Arrays.fill(scratch,0);

      reconstructor.reconstructYUV(packedBlock,scratch,0,0, dimWidth, dimHeight,paddedWidth);
    }

    // reconstruct works in place, so copying into scratch leaves the caller's y plane untouched.
    System.arraycopy(y,0,scratch,0,N);

    for(int level=1; level<= TR_LEVEL; ++level)
    {
      dimWidth  = WaveletVideoDecoder.getDimension(paddedWidth, TR_LEVEL-level);
      dimHeight = WaveletVideoDecoder.getDimension(paddedHeight,TR_LEVEL-level);

      reconstructor.reconstruct(scratch, 0,0, dimWidth, dimHeight,paddedWidth);
    }
    
    for(int j=0;j<N;++j)
      if((packedBlock[j]>>20)  != scratch[j])
         return true;

    System.arraycopy(u,0,scratch,0,N);
    for(int level=1; level<= TR_LEVEL; ++level)
    {
      dimWidth  = WaveletVideoDecoder.getDimension(paddedWidth, TR_LEVEL-level);
      dimHeight = WaveletVideoDecoder.getDimension(paddedHeight,TR_LEVEL-level);

      reconstructor.reconstruct(scratch, 0,0, dimWidth, dimHeight,paddedWidth);
    }
    
    for(int j=0;j<N;++j)
      if((((packedBlock[j]>>10)&0x3FF)<<22>>22) != scratch[j])
         return true;
  
    System.arraycopy(v,0,scratch,0,N);
    for(int level=1; level<= TR_LEVEL; ++level)
    {
      dimWidth  = WaveletVideoDecoder.getDimension(paddedWidth, TR_LEVEL-level);
      dimHeight = WaveletVideoDecoder.getDimension(paddedHeight,TR_LEVEL-level);

      reconstructor.reconstruct(scratch, 0,0, dimWidth, dimHeight,paddedWidth);
    }
    
    for(int j=0;j<N;++j){
      int vval=packedBlock[j]&0x3FF;
      int gval=scratch[j];
      vval=(vval<<22)>>22;

        if(vval != gval) return true;
    }

    return false;
  }


//--------------------------------------------------------------------------------------

   public void print(int value)
   {
     // Right-aligns in four characters: 7 prints as three spaces then 7. Wider values lose leading
     // characters, so -1234 prints 1234.
     String text = "   "+value;
     text = text.substring(text.length()-4);
     System.out.print(text);

   }
   
}
