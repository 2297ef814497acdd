package com.garvofen.decoder.qrcode;

import com.garvofen.decoder.common.decoder.CodeSnapshot;
import com.garvofen.decoder.compatibility.AdvMath;
import com.garvofen.decoder.tools.PointsSession;
import com.garvofen.decoder.tools.TPoint;

/**
 * Locates the inner alignment patterns of a QR code on the grid built by CommonGridCalculator and
 * stores the results in APList.
 */
abstract class AligmentPatternsSearcher extends CommonGridCalculator{

	//table of alignment patterns that were found at last time
	protected TAlignmentPattern APList[];
	protected int APSize;//alignment patterns in line
	protected int colorSizes[];
	protected TPoint finalGrid;
	private HalfAlligmentPatternSearcher halfAlligmentPatternSearcher;

	@Override
	public void init(){
		super.init();
		// Sized for the largest version. Only the first APSize*APSize entries are used.
		APList=new TAlignmentPattern[VersionLimitations.MAX_ALLIGMENT_PATTERNS_IN_LINE*VersionLimitations.MAX_ALLIGMENT_PATTERNS_IN_LINE];
		for (int i=0;i<APList.length;i++) APList[i]=new TAlignmentPattern();
		halfAlligmentPatternSearcher=new HalfAlligmentPatternSearcher();
		colorSizes=new int[3];
	}
	
	/**
	 * The helper must share the same snapshot, colour mode and lifetime, hence the forwarding here
	 * and in the next two methods.
	 */
	protected void prepare(CodeSnapshot codeSnapshot){
		super.prepare(codeSnapshot);
		halfAlligmentPatternSearcher.prepare(codeSnapshot);
	}
	
	protected void setInversedColorMode(boolean value){
		super.setInversedColorMode(value);
		halfAlligmentPatternSearcher.setInversedColorMode(value);
	}
	
	protected void dispose(){
		super.dispose();
		halfAlligmentPatternSearcher.dispose();
	}
	
	private void InitAPList(){
		// VersionTemp is 1-based, and position rows are read from index 1.
		APSize=ALIGNMENT_PATTERNS_IN_LINE[VersionTemp-1];
		int APTable[]=ALIGNMENT_PATTERNS_POSITIONS[VersionTemp-1];
		
		TAlignmentPattern currentAP;
		int APCounter=0;
		for (int i=0;i<APSize;i++)
			for (int j=0;j<APSize;j++){
				currentAP=APList[APCounter];
				currentAP.found=false;
				// Row-major layout: entry i*APSize+j holds row i, column j, matching the lookup in
				// findAlligmentPatterns().
				currentAP.APCoordVirtual.set(APTable[j+1], APTable[i+1]);
				APCounter++;
			}		
	}
	
	protected void findAlligmentPatterns(){
		InitAPList();
		// One point is reused for every candidate. A hit is copied into APList before the next
		// search overwrites it.
		TPoint alignmentPatternCoord=pointsFactory.getPoint();
		boolean APFound;
		for (int i=0;i<APSize;i++)
			for (int j=0;j<APSize;j++){
				//do not look through three alignment patterns which are already found by searching pattern
				if (   (i==0 && j==0) || (i==0 && j==APSize-1) || (i==APSize-1 && j==0)   ) continue;
				APFound=FindAlignmentPattern(j, i,alignmentPatternCoord);
				if (APFound){
					TAlignmentPattern currentAP=APList[i*APSize+j];
					currentAP.APCoord.setTo(alignmentPatternCoord);
					currentAP.found=true;
				}
				
			}
		pointsFactory.freePoint(alignmentPatternCoord);
	}
	
	private boolean FindAlignmentPattern(int alignmentNumberX,int alignmentNumberY,TPoint alignmentPatternCoord){
		PointsSession currentSession=pointsFactory.getSession();
		TPoint topLine=currentSession.getPoint(),bottomLine=currentSession.getPoint();
		TPoint A=currentSession.getPoint();
		TPoint middle=currentSession.getPoint();
		//get an approximate coordinates of a virtual alignment pattern, 
		//which could be in the position, predicted on the base of other alignment patterns found at last time.
		int[] ver = ALIGNMENT_PATTERNS_POSITIONS[VersionTemp - 1];
		A.set(ver[alignmentNumberX + 1],ver[alignmentNumberY + 1]);
	    int Ax=A.Coordinate_X,Ay=A.Coordinate_Y;
		      
		// Grid lines at Ay/Ax and Ay+1/Ax+1 give opposite corners of the module cell. The middle
		// of their diagonal is its centre.
		topLine.GetLineFactors(LeftSideBMModulesCoord[Ay],RightSideBMModulesCoord[Ay], UpSideBMModulesCoord[Ax], DownSideBMModulesCoord[Ax]);
		bottomLine.GetLineFactors(LeftSideBMModulesCoord[Ay+1],RightSideBMModulesCoord[Ay+1], UpSideBMModulesCoord[Ax+1], DownSideBMModulesCoord[Ax+1]);
		        
		//search in the middle of the virtual alignment pattern, lying between this lines
		int diagonalLength =AdvMath.round(topLine.getDistatanceTo(bottomLine));     
		middle.GetMiddlePointOfLength(topLine, bottomLine);//get coordinates of a point at the middle of diagonal
		// The window reaches three diagonals each way. E.g. diagonal 10 around (100,80) gives x
		// 70..130 and y 50..110, then it is clamped to keep a one-pixel margin.
		int diagonalLength3=diagonalLength*3;
		int xMin=middle.Coordinate_X-diagonalLength3;
		int yMin=middle.Coordinate_Y-diagonalLength3;
		int xMax=middle.Coordinate_X+diagonalLength3;
		int yMax=middle.Coordinate_Y+diagonalLength3;
		      
		xMin=(xMin<1)?1:xMin;
		yMin=(yMin<1)?1:yMin;
		xMax=(xMax>width-1)?width-1:xMax;
		yMax=(yMax>height-1)?height-1:yMax;      
		      
		boolean APFound=FindAlignmentPatternReal(xMin,yMin,xMax,yMax,alignmentPatternCoord);
		pointsFactory.freeSession(currentSession);
		return APFound;
	}
	
	/**
	 * Scans rows yMin..yMax and columns xMin..xMax-1 for a white run, a differing run and a
	 * following run, checks their widths, then verifies vertically.
	 */
	private boolean FindAlignmentPatternReal(int xMin,int yMin,int xMax,int yMax, TPoint alignmentPatternCoord){
		int colorSizes[]=this.colorSizes;	
	      
		//variables for horizontal line[columnPosition]
		int columnPosition=xMin;
		int currentLineIndex = yMin * width;
		int lineEnd=xMax-1;
		int colorType = pictureMap[currentLineIndex +columnPosition];
		int previousColorType = 0;
		int centralModulesNumber=0;//number of modules in the central square of the alignment pattern
	      
		int x1=0,x2=0;//coordinates of the left and right sides of the possible central square
		      
		int alignmentPatternState = 0;//state of finding a aligmnent pattern
	      
		while (true) {
	        switch (alignmentPatternState) {
	            case 0://inside white square before the black square
	            	if (colorType == COLOR_WHITE) {
	            		for (int i=0;i<3;i++) colorSizes[i]=0;
	            		colorSizes[0]++;
	            		centralModulesNumber=0;
	            		alignmentPatternState++;
	            	} 
	            break;
	            case 1://Inside the left white side of the central black square
	            if (colorType == previousColorType) {
	                colorSizes[centralModulesNumber]++;
	        	} 
	            else {
	            	// x1 is the first pixel of the middle run; x2 is the first pixel of the right
	            	// run.
	            	centralModulesNumber++;
	                   
	                //the case, when we just have got to very beginning of the central black square
	                if (centralModulesNumber==1){
	                    colorSizes[centralModulesNumber]++;
	                    x1 = columnPosition;//save coordinate of the left side
	                } else if (centralModulesNumber==2){
	                    colorSizes[centralModulesNumber]++;
	                    x2 = columnPosition;//save coordinate of the right side
	                } else if (centralModulesNumber==3){
	                	if (CheckProportionForAP(colorSizes[0], colorSizes[1], colorSizes[2])){
	                		//proportions fit, verify the alignment pattern
	                		boolean alignmentPatternVerificationResult = CheckAlignmentPattern(x1, x2, currentLineIndex / width,alignmentPatternCoord);
		            		if (alignmentPatternVerificationResult){
		            			return true;
		            		}
	                    }
	                    ///start searching another alignment pattern on the same column
	                    colorType = COLOR_WHITE;	                    
	                    for (int i=1;i<3;i++) colorSizes[i]=0;
	                    colorSizes[0]=1;
	                    centralModulesNumber = 0;
	                    // Restarts at x2, so the right run becomes the next left run with a count
	                    // of 1.
	                    columnPosition = x2;
	            	}                  
	            }
	        }

	        if (columnPosition < lineEnd) {
	            columnPosition++;// Go forward through the line
	        } else {
	        	// Stops only after row yMax has been scanned.
	        	if (currentLineIndex >= yMax * width) {
	                break;
	            }
	            else{
		            // go down to next line
		            currentLineIndex += width;
		            columnPosition = xMin; // then go to new line to left end
		            alignmentPatternState = 0;

	            }
	        }
	        // At a new row, previousColorType holds the last pixel of the previous row; state 0
	        // ignores it.
	        previousColorType = colorType;
	        colorType = pictureMap[currentLineIndex + columnPosition];
	    }
		return false;//if the alignment pattern has not been found in the checking square
	}
	
	/**
	 * Vertical check through the middle of the black run. Its total black height, counted up and
	 * down from row y, may not exceed twice its width. E.g. x1=40 and x2=46 allow 12 and scan
	 * column 43.
	 */
	protected boolean CheckAlignmentPattern(int x1,int x2,int y,TPoint alignmentPatternCoord){
		int maxBMSize = (x2 - x1) * 2;
        int x = AdvMath.round((x1 + x2) / 2f);
        
        int scannerIndex = y * width + x;
        int index = scannerIndex;
        boolean verticalScanning = true;
        
        int yUp = 0;
        int yDown = 0;
        int blackCombinationCount = 1;//to check if the combination is "..W'B'W..'"
        
        //scan up
        while (verticalScanning) {
            if (scannerIndex <= width)return false;//top of the photo is reached
            scannerIndex -= width;
            if (pictureMap[scannerIndex] == COLOR_BLACK) {
                blackCombinationCount++;
                if (blackCombinationCount > maxBMSize) {
                    return false;
                }
            } else {
                yUp = y - blackCombinationCount;
                verticalScanning = false;
            }
        }
        int upBlackCount = blackCombinationCount;
        blackCombinationCount = 1;
        verticalScanning = true;
        //scan down
        while (verticalScanning) {
            if (index >= width*(height-1)) {
            	return false;//bottom of the photo is reached
            }
            index += width;
            if (pictureMap[index] == COLOR_BLACK) {
                blackCombinationCount++;
                // The start pixel was counted in both scans, hence upBlackCount-1.
                if (blackCombinationCount > maxBMSize -(upBlackCount-1)) {
                    return false;
                }
            } else {
                yDown = y + blackCombinationCount;
                verticalScanning = false;
            }
        }
        
        // yUp and yDown are the first non-black rows above and below, so this is the run's centre.
        // E.g. 3 up and 5 down from y=50 gives (47+55)/2 = 51.
        int yReal = AdvMath.round((yDown + yUp) / 2f);
       
        if (CheckTemporaryCentreForAP(x, yReal, maxBMSize*3)) {
            // center of alignment pattern was found
        	alignmentPatternCoord.set(x,yReal);
            return true;
        }
        return false;
	}
	
    /**
     * Casts 12 lines through the candidate: 0, 15 … 75 degrees and each of those plus 90. A line
     * passes when both halves show the pattern and each passing line adds 2, so 22 of 24 allows
     * one line with bad proportions. Two bad lines, or any half without a sequence, rejects early.
     */
    protected boolean CheckTemporaryCentreForAP(int Ax, int Ay, int radius) {
    
    	TPoint currentPoint=pointsFactory.getPoint();
    	int incorrectCombinationsNumber=0;
    	int correctCombinationsNumber=0;
    	boolean live=true;
    	for (int angle=0;angle<90&&live;angle+=15) {
            for (int dir=0;dir<2;dir++){
            	int newDir=angle+dir*90;
	            currentPoint.FindMainLineCross(Ax, Ay, newDir, width, height, radius);
	
	            halfAlligmentPatternSearcher.setUp(Ax, Ay, currentPoint.Coordinate_X, currentPoint.Coordinate_Y, radius);
	
	            if (halfAlligmentPatternSearcher.searchHalfPatternSequence()) {
	            	// Read here because searching the opposite half overwrites these fields.
	            	int firstBlackSide=halfAlligmentPatternSearcher.black;
	            	int middleWhiteSide=halfAlligmentPatternSearcher.white;
	            	
		            currentPoint.FindMainLineCross(Ax, Ay, newDir+180, width, height, radius);
		            halfAlligmentPatternSearcher.setUp(Ax, Ay, currentPoint.Coordinate_X, currentPoint.Coordinate_Y, radius);
		            if (!halfAlligmentPatternSearcher.searchHalfPatternSequence()) {
		                live=false;
		                break;
		            }	            
	            	int lastBlackSide=halfAlligmentPatternSearcher.black;
		            int lastWhiteSide=halfAlligmentPatternSearcher.white;
		
		            //both halves share the centre pixel
		            int sizeOfMiddleBlackSide = lastBlackSide+firstBlackSide+1;
		            if (CheckProportionForAP(middleWhiteSide,sizeOfMiddleBlackSide, lastWhiteSide)) {
		            	correctCombinationsNumber+=2;
		            }
		    		else incorrectCombinationsNumber+=2;
	            }
	    		else {
	                live=false;
	                break;
	            }
    		}
    		if (live && incorrectCombinationsNumber>=4) {
    			live=false;
    			break;
    		}    	
    	}
    	
        live=live && (correctCombinationsNumber>=22);
        pointsFactory.freePoint(currentPoint);
    	return live;
    }
	    
	    /**
	     * The outer runs may differ by at most 1.8 times, and their average must be 0.2 to 6 times
	     * the middle. E.g. 4,5,6 passes (1.5, 1.0), while 3,5,6 fails (2.0).
	     */
	    private boolean CheckProportionForAP(int len1, int len2, int len3) {
	    	float min,max;
	        if (len1>len3) {
	        	max=len1;
	        	min=len3;
	        } else {
	        	min=len1;
	        	max=len3;
	        }
	        if ((max / min) > 1.8d) {
	            return false;
	        }
	        float avg = (max + min)/2f;
	        double proportion = avg / len2;
	        if (proportion < 0.2d) {
	            return false;
	        }
	        return !(proportion > 6d);
	    }
}
