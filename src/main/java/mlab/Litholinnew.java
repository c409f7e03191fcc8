/*
 * Drives a line-by-line raster draw. It loads grid sizes and timing from a parameter file, then
 * publishes the timing on the parameter channel and reads per-axis steps and per-pixel values from
 * input channels. For each line, a forward pass moves the head pixel by pixel and dips Z in
 * proportion to that pixel's value, runs a scan and streams the results out. A backward pass
 * returns along the line, steps to the next line, scans and streams again. Each pass first polls
 * the stop and parameter channels. When the draw finishes, it signals completion and waits for a
 * final stop code before closing every channel.
 */
package mlab;

public class Litholinnew 
{
    /**
     * Grid size in pixels, loaded from the parameter file. The sweep order swaps the two when
     * swap_x_y is 1.
     */
    static int X_POINTS;           
    static int Y_POINTS;        

    /**
     * Multiplies every step count into DAC units. It is also written into the output in place of
     * each result when a scan fails.
     */
    static final int DAC_STEP         = 0x10000;
    static final int VAL_0_5  = 0x40000000;
    
    static int USTEP_DLY = 400;
    static int USTEP_DLYBW = 800;
    static int ZUSTEP_DLY = 1;
    static int M_BASE_K;
    static int M_USTEP;
    static int M_ZUSTEP;
    static int M_DACX;
    static int M_DACY;
    static final int PORT_COS_X = 3;
    static final int PORT_COS_Y = 4;
    static final int PORT_COS_Z = 5;
    static final int PORT_X   = 0;       
    static final int PORT_Y   = 1;
    static final int PORT_Z   = 2;
    static final int PORT_H   = 2;
    static final int PORT_CNTR = 5;

    /**
     * Channel ids passed to the JVIO constructors below.
     */
    public static final int CH_STOP = 0;
    public static final int CH_DRAWDONE = 1;
    public static final int CH_DATA_OUT = 2;
    public static final int CH_PARAMS = 3;
    public static final int CH_LINEARSTEPS_IN = 4;
    public static final int CH_DATA_IN = 5;

    /**
     * Handshake codes: done is written to the draw-done channel after drawing, and the program
     * keeps reading the stop channel until it sees stop.
     */
    public static final int done = 0x3c;
    public static final int stop = 0x64;

    /**
     * Stop-channel value that ends the line loop before the next pass.
     */
    public static final int MakeSTOP = 1;

    public static void main(String[] args)
    {
      int sumX=0, sumY=0;

      M_BASE_K = Simple.bramID("m_BaseK");
      M_USTEP = Simple.bramID("m_ustep");
      M_ZUSTEP = Simple.bramID("m_Z_ustep");
      M_DACX = Simple.bramID("dxchg_X");
      M_DACY = Simple.bramID("dxchg_Y");
      
      // The first four words are skipped. The fields from index 4 on are read in a fixed order, so
      // the file layout must match this sequence exactly.
      int[] params = Simple.xchgGet("algoritmparams.bin");
      int   f = 4;
      X_POINTS     = params[f++];
      Y_POINTS     = params[f++];
      int swap_x_y = params[f++];
      int no_ustep = params[f++];
      int Base_K   = params[f++];
      int u_delay  = params[f++];
      int u_delayBW= params[f++];
      // Shifted into the same 16-bit scaled units as DAC_STEP.
      int  x_len   = params[f++] << 16;
      int c0_x     = - params[f++];
      int c0_y     = - params[f++];
      int Dif_Gain  = params[f++];
      int Dif_delay= params[f++];

      // One value per pixel, stored row by row in sweep order. The row is y_sweep - lineCntr and
      // the column is the pixel index.
      int[] X_LogV = new int[X_POINTS * Y_POINTS + 1];
      // Holds the X steps first, then the Y steps starting at offset X_POINTS.
      int[] X_Steps = new int[X_POINTS + Y_POINTS + 1];

      int x_sweep = X_POINTS;
      int y_sweep = Y_POINTS;
      if(swap_x_y == 1) {
        x_sweep = Y_POINTS;
        y_sweep = X_POINTS;
      }

      JVIO dat_stop_in = new JVIO(CH_STOP, 1, 1, 1, 1, 0);
      JVIO dat_drawDone_in = new JVIO(CH_DRAWDONE, 1, 1, 1, 1, 0);
      JVIO dat_out = new JVIO(CH_DATA_OUT, 1, 2*no_ustep*(X_POINTS*Y_POINTS + y_sweep + 1), 0, no_ustep * x_sweep , 0);
      JVIO prm_in = new JVIO(CH_PARAMS, 4, 1, 1, 1, 0);

      JVIO dat_Xsteps_in = new JVIO(CH_LINEARSTEPS_IN, X_POINTS + Y_POINTS + 1, 1, 0, 1, 0);
      JVIO dat_in = new JVIO(CH_DATA_IN, X_POINTS * Y_POINTS + 1, 1, 0, 1, 0);

      int[] data = new int[x_sweep + 1];
      int[] inStops = new int[1];
      int[] outDone = new int[1];

      short rc=0;

      int errCode;
      int Zustep;
      int zDelay;

      // The stop and draw-done channels are cleared so that stale values from an earlier run
      // cannot end this one.
      inStops[0] = 0;
      dat_stop_in.Write(inStops, 1, 1000);
      dat_stop_in.Invalidate();

      outDone[0] = 0;
      dat_drawDone_in.Write(outDone, 1, 1000);

      int[] computedParams = new int[4];
      computedParams[0] = u_delay;
      computedParams[1] = u_delayBW;
      computedParams[2] = Dif_Gain;
      computedParams[3] = Dif_delay;

      // Retries until the channel accepts the initial timing and Z parameters.
      while(rc == 0) 
        rc = prm_in.Write(computedParams, 1, 1000);

      rc = 0;
      while(rc != 1)
        rc = dat_Xsteps_in.Read(X_Steps, 1, -1, false);

      rc = 0;
      while(rc != 1)
        rc = dat_in.Read(X_LogV, 1, -1, false);

      int[] computedX_Steps = new int[X_POINTS];
      int[] computedY_Steps = new int[Y_POINTS];
      for(int i=0; i < X_POINTS; i++){
        // Steps are negated and scaled. For example, a step of 3 becomes -196608. The sums are
        // used later to return to the first line.
        computedX_Steps[i] = -X_Steps[i] * DAC_STEP;
        sumX +=computedX_Steps[i];
      }
      for(int i=0; i < Y_POINTS; i++){
        computedY_Steps[i] = -X_Steps[i + X_POINTS] * DAC_STEP;
        sumY +=computedY_Steps[i];
      }


      USTEP_DLY = u_delay;

      ZUSTEP_DLY = 5;
      int dac_step = 0x2000000 / ZUSTEP_DLY;
      Simple.bramWrite(M_ZUSTEP, dac_step);         
      int x_real = Simple.bramRead(M_DACX);
      int y_real = Simple.bramRead(M_DACY);
      int arraySize=0;

      int cntr = 0;

      // Z shift of the last drawn pixel, passed to the scan ports of the next pass
      int prmZ = 0;

      USTEP_DLY = computedParams[0];
      USTEP_DLYBW = computedParams[1];
      // Per-microstep increment for each pass direction. For example, a length parameter of 10
      // gives x_len = 655360, and with u_delay = 400 the result is 1310720 / 400 = 3276 after
      // integer truncation.
      int x_scu  =  2 * x_len / USTEP_DLY;
      int x_scubw=  2 * x_len / USTEP_DLYBW;
      // Counts down, so lineCntr == 1 marks the last line. Each iteration draws forward, then
      // returns backward.
      for( int lineCntr = y_sweep ; lineCntr > 0; lineCntr--) {                 

        // forward pass: draw the line
        rc = 0;
        while(rc == 0) {
          rc = dat_stop_in.Read(inStops, 1, 300, true);
        }

        if(inStops[0] == MakeSTOP) 
          break;

        rc = 0;
        while(rc == 0) {
          // Parameters are re-read before every pass, so edits to timing or Z gain take effect on
          // the next pass.
          rc = prm_in.Read(computedParams, 1, 200, true);
        }
        Zustep = computedParams[2];
        zDelay = computedParams[3];
        USTEP_DLY = computedParams[0];
        USTEP_DLYBW = computedParams[1];
        x_scu  =  2 * x_len / USTEP_DLY;
        x_scubw=  2 * x_len / USTEP_DLYBW;
        Dxchg scanner = new Dxchg();
   	int params1[] = new int [9];
     	int index = 0;
     	// Each axis gets a triple of port, cos port and current value. Z uses prmZ, the value left
     	// over from the last pixel drawn.
     	params1[index++] = PORT_X;
     	params1[index++] = PORT_COS_X;
     	params1[index++] = x_real;
     	params1[index++] = PORT_Y;
     	params1[index++] = PORT_COS_Y;
     	params1[index++] = y_real;
     	params1[index++] = PORT_H;
     	params1[index++] = PORT_COS_Z;
     	params1[index++] = prmZ;
        
     	scanner.SetScanPorts(params1);
              	  
   	for( int xPixelCntr = 0; xPixelCntr < x_sweep; xPixelCntr++ ) {
        {

                // A positive Zustep multiplies the pixel value, and a negative one divides it by
                // the magnitude. For example, with Zustep = -4 and a value of 100, prmZ = 25.
                if(Zustep>0)
                  prmZ =  X_LogV[((y_sweep-lineCntr)*x_sweep + (xPixelCntr))] * Zustep;
                else
                  prmZ =  -X_LogV[((y_sweep-lineCntr)*x_sweep + (xPixelCntr))] / Zustep;   
                Dxchg.Goto(x_real, y_real, 0);
                Dxchg.Wait(100);
      
                Dxchg.GetI(PORT_H);
                Dxchg.Wait(100);
              if( prmZ != 0 )
                {
                  // Dips to -prmZ for zDelay, then returns to zero before the next pixel. A pixel
                  // whose prmZ is 0 gets no dip.
                  Dxchg.Goto(x_real, y_real, -prmZ);
                  Dxchg.Wait(zDelay);


                  Dxchg.Goto(x_real, y_real, 0);
                }              
                  Dxchg.Wait(100);           
            } 
           // Advances along whichever axis is the sweep axis, using the step for this pixel.
           if(swap_x_y == 0) 
            x_real = x_real + computedX_Steps[xPixelCntr];
           else
           y_real = y_real + computedY_Steps[xPixelCntr];
          
        }
        
        Simple.bramWrite(M_USTEP, x_scu);


        Dxchg.ExecuteScan();
        errCode = Dxchg.WaitScanComplete(20000);
        int[] res = Dxchg.GetResults();
        for(int x = 0; x < x_sweep; x++) { 	
          // If the scan did not complete with code 1, every slot gets DAC_STEP instead of the
          // result.
          data[x] =  (errCode == 1) ? res[x] : DAC_STEP;
      }
        // The trailing zero closes the line record, giving x_sweep + 1 words.
        data[x_sweep] =  0;
        arraySize = x_sweep + 1;
        cntr = 0;
        while(arraySize != cntr) {          
          // WriteEx may accept only part of the record, so the loop resends from the returned
          // offset until the whole record is written.
          cntr += dat_out.WriteEx(data, cntr, arraySize - cntr,1000);
        }
        dat_out.Invalidate();

        // A failed scan ends drawing after its filler line has been sent.
        if(errCode != 1) break;


        // backward pass: return along the line, then step to the next one
        rc = 0;
        while(rc == 0) {
          rc = dat_stop_in.Read(inStops, 1, 300, true);
        }

        if(inStops[0] == MakeSTOP) 
          break;

        rc = 0;
        while(rc == 0) {
          rc = prm_in.Read(computedParams, 1, 200,true);
        }
        Zustep = computedParams[2];
        zDelay = computedParams[3];
        USTEP_DLY = computedParams[0];
        USTEP_DLYBW = computedParams[1];
        x_scu  =  2 * x_len / USTEP_DLY;
        x_scubw=  2 * x_len / USTEP_DLYBW;

        scanner = new Dxchg();
        scanner.SetScanPorts(new int[]{PORT_X, PORT_COS_X, x_real, PORT_Y, PORT_COS_Y, y_real, PORT_H, PORT_COS_Z, prmZ});

    		// Subtracts the same steps the forward pass added, which brings the sweep axis back to
    		// where the line started.
    		for( int xPixelCntr = 0; xPixelCntr < x_sweep; xPixelCntr++ ) {
            Dxchg.Goto(x_real, y_real, 0);
            Dxchg.Wait(100);
            Dxchg.GetI(PORT_H);

              if(swap_x_y == 0)        
                x_real = x_real - computedX_Steps[xPixelCntr];
              else
                y_real = y_real - computedY_Steps[xPixelCntr];

            }

          	// Between lines, adds the step for this row. On the last line it subtracts every step
          	// added so far, which equals the total sum minus the final step, so the cross axis
          	// returns to its starting value.
          	if (lineCntr > 1) 
          	{
          		if(swap_x_y == 0)
        		y_real += computedY_Steps[y_sweep - lineCntr];
        		else
        		x_real += computedX_Steps[y_sweep - lineCntr];
          	}
            else 
              if(swap_x_y == 0)                                  	
        		y_real -= sumY - computedY_Steps[Y_POINTS - 1];
              else
        	    x_real -= sumX - computedX_Steps[X_POINTS - 1];
          	
               Dxchg.Goto(x_real, y_real, 0);
               Dxchg.Wait(100);               
  			      // The backward scan uses the increment derived from the backward delay.
  			      Simple.bramWrite(M_USTEP, x_scubw);
    
              scanner.ExecuteScan();
              errCode = scanner.WaitScanComplete(20000);
              res = scanner.GetResults();
            for(int x = 0; x < x_sweep; x++) { 
              data[x]   =  (errCode == 1) ? res[x] : DAC_STEP;
            }
            
        data[x_sweep] =  0;
        arraySize = x_sweep + 1;

        cntr = 0;

        while(arraySize != cntr) { 
          cntr += dat_out.WriteEx(data, cntr, arraySize - cntr, 1000);
        }
        dat_out.Invalidate();

        if(errCode != 1) break;

      }

    // Retries until the draw-done code is accepted.
    outDone[0] = done;
    rc = 0;
    while(rc == 0) {
      rc = dat_drawDone_in.Write(outDone, 1, 300);
    }
    dat_drawDone_in.Invalidate();

    Simple.Sleep(1000);

    // Blocks until the other side sends the stop code, then closes every channel.
    while(inStops[0] != stop) {
      dat_stop_in.Read(inStops, 1, 1000, false);
    }
    

    prm_in.Close();      
    dat_drawDone_in.Close();
    dat_out.Close();
    dat_stop_in.Close();
    dat_in.Close();
    dat_Xsteps_in.Close();
  }


  
}
