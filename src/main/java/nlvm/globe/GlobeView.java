/*
 * Draws a globe that can be rotated, showing coastline outlines and city markers on a square
 * canvas, with a flat longitude/latitude map below it. Each paint first derives nine projection
 * coefficients from lat, lon and rot in setup_coefficients, and every later projection uses them.
 * Clicking two cities calls startFlight, which works out a great-circle route and a straight
 * lat/lon route. A Timer then calls timeOut every 30 ms to raise nFlightStep, and each repaint
 * draws both routes up to that step. update paints into an offscreen image and then copies it to
 * the screen.
 */
package nlvm.globe;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

class GlobeView extends Canvas implements TimerListener
{
	double lat;
	double lon;
	double rot;
	int GlobeViewSize;
	int GlobeDiameter;
	int GlobeRadius;
	int GlobeCenterPos;
	float GlobeMagnification;
	/**
	 * These offsets are added to projected coordinates in paint. jcentr is negative because paint
	 * flips y with PosY, so screen y = GlobeCenterPos - projected y.
	 */
	int icentr;
	int jcentr;
	/**
	 * fa1..fa9 are rows of a rotation: fa1-fa3 give screen x, fa4-fa6 give screen y, and fa7-fa9
	 * give depth toward the viewer. A point is on the visible side only when its depth is > 0.
	 */
	private double fa1;
	private double fa2;
	private double fa3;
	private double fa4;
	private double fa5;
	private double fa6;
	private double fa7;
	private double fa8;
	private double fa9;
	private double cosa;
	private double cosp;
	private double cost;
	private double sina;
	private double sint;
	private double sinp;
	private double rad;
	private Image offScreenImage;
	private Dimension offScreenSize;
	private Graphics offScreenGraphics;
	/**
	 * Each row holds one city's unit vector, encoded as described at LoadCoords. adMarkers keeps
	 * the raw (lat, lon) rows.
	 */
	double Markers[][];
	int NumberMarkers;
	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;
	static final double degToRadians = 0.01745329e0;
	static final double radToDegrees = 1 / degToRadians;
	static final int PosY = -1;
	static GlobeData inputData = null;
	/**
	 * A value of -1 means no city is chosen. The indexes point into adMarkers, Markers and vCities
	 * alike.
	 */
	int nStartCity = -1;
	int nEndCity = -1;
	double adMarkers[][];
	Vector vCities;
	Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
	int axCities[];
	int ayCities[];
	Timer flightTimer;
	/**
	 * These are the step counts for the two routes and the current animation step. The routes draw
	 * min(nFlightStep, their own count) points.
	 */
	int nLLSteps;
	int nGCSteps;
	int nFlightStep;
	double dGCDistance;
	double dLLDistance;
	String sGCDistance;
	String sLLDistance;
	/**
	 * These hold the start city's unit vector and the per-step increment along the straight chord
	 * to the end city.
	 */
	double dStartCityX;
	double dStartCityY;
	double dStartCityZ;
	double dGCDeltaX;
	double dGCDeltaY;
	double dGCDeltaZ;
	double dMilesPerStep = 200;
	int nMinSteps = 10;
	private int nMercatorHeight;
	private int nDistanceDisplayWidth = 76;
	private int nDistanceDisplayHeight = 30;
	private int nMercatorXOffset;
	private int nMercatorYOffset;
	private Image mercatorImage;

	public GlobeView()
	{
		if (inputData == null) {
			inputData = new GlobeData();
		}
		GlobeViewSize = 400;
		lat=0;
		lon=0;
		rot=0;
		GlobeMagnification = 1.0e0f;
		// With size 400 the diameter is 380, the radius 190 and the centre 200. The map is 200
		// tall and is drawn from y = 400.
		GlobeDiameter = GlobeViewSize - 20;
		GlobeRadius = GlobeDiameter/2;
		GlobeCenterPos = GlobeViewSize/2;
		nMercatorHeight = GlobeViewSize / 2;
		nMercatorXOffset = GlobeViewSize / 2;
		nMercatorYOffset = GlobeViewSize + nMercatorHeight / 2;
		icentr = GlobeCenterPos;
		jcentr = PosY * GlobeCenterPos;
	}

	private void calcDistances()
	{
		double dLon1;
		double dLat1;
		double dLon2;
		double dLat2;

		// Both city indexes must be set and adMarkers loaded before this runs. Columns are 0 =
		// latitude and 1 = longitude.
		dLat1 = adMarkers[nStartCity][0];
		dLon1 = adMarkers[nStartCity][1];
		dLat2 = adMarkers[nEndCity][0];
		dLon2 = adMarkers[nEndCity][1];
		double a, c;
		dLat1 *= degToRadians;
		dLon1 *= degToRadians;
		dLat2 *= degToRadians;
		dLon2 *= degToRadians;
		// haversine term of the two cities
		a= Math.pow(Math.sin((dLat2-dLat1)/2),2) +
		   Math.cos(dLat1)*Math.cos(dLat2)*Math.pow(Math.sin((dLon2-dLon1)/2),2);
		// c is the central angle in radians between the cities. Multiplying by 3961 turns it into
		// the miles shown in the label.
		c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		dGCDistance = 3961 * c;
		// For example, 1000 miles gives 5 steps, which is raised to the minimum of 10.
		nGCSteps = (int)(dGCDistance / dMilesPerStep);
		if (nGCSteps < nMinSteps) {
			nGCSteps = nMinSteps;
		}
		sGCDistance = (int)dGCDistance + " miles";
		double GCSinTh;
		double GCCosLam;
		double GCCosTh;
		double dGCX1;
		double dGCY1;
		double dGCZ1;
		double dGCX2;
		double dGCY2;
		double dGCZ2;
		// Cartesian convention: X = cos(lat)·sin(lon), Y = sin(lat), Z = cos(lat)·cos(lon). This
		// matches how paint and LoadCoords treat the axes.
		GCCosTh = Math.cos(adMarkers[nStartCity][0] * degToRadians);
		GCSinTh = Math.sin(adMarkers[nStartCity][0] * degToRadians);
		GCCosLam = Math.cos(adMarkers[nStartCity][1] * degToRadians);
		dGCX1 = GCCosTh * Math.sin(adMarkers[nStartCity][1] * degToRadians);
		dGCY1 = GCSinTh;
		dGCZ1 = GCCosTh * GCCosLam;
		GCCosTh = Math.cos(adMarkers[nEndCity][0] * degToRadians);
		GCSinTh = Math.sin(adMarkers[nEndCity][0] * degToRadians);
		GCCosLam = Math.cos(adMarkers[nEndCity][1] * degToRadians);
		dGCX2 = GCCosTh * Math.sin(adMarkers[nEndCity][1] * degToRadians);
		dGCY2 = GCSinTh;
		dGCZ2 = GCCosTh * GCCosLam;
		dStartCityX = dGCX1;
		dStartCityY = dGCY1;
		dStartCityZ = dGCZ1;
		// Dividing by nGCSteps-1 puts step nGCSteps-1 exactly on the end city. nGCSteps is at
		// least 10 here, so the divisor is positive.
		dGCDeltaX = (dGCX2 - dGCX1) / (nGCSteps-1);
		dGCDeltaY = (dGCY2 - dGCY1) / (nGCSteps-1);
		dGCDeltaZ = (dGCZ2 - dGCZ1) / (nGCSteps-1);
		// The lat/lon line gets more steps than the great circle. With 10 great-circle steps it
		// gets 12, so the green arc completes two timer ticks before the red line.
		nLLSteps = (int)(1.2 * nGCSteps);
		if (nLLSteps < nMinSteps) {
			nLLSteps = nMinSteps;
		}
	}

        /**
         * Returns the screen x offset before the centre is added. paint uses it for markers.
         */
        int calculateix(double mx, double my, double mz)
    {
		return (int) (rad * (fa1 * mx + fa2 * my + fa3 * mz));
    }
                                                                
    int calculateiy(double mx, double my, double mz)
    {
		return (int) (rad * (fa4 * mx + fa5 * my + fa6 * mz));
    }
                                                                
    double calculatez(double mx, double my, double mz)
    {
		// Depth toward the viewer. Positive means the point is on the visible hemisphere.
		return (fa7 * mx + fa8 * my + fa9 * mz);
    }

	private void drawGreatCircle(Graphics g)
	{
		int mi;
		int mj;
		// nFlightStep is read once: the timer thread may raise it while this runs.
		int nPoints = Math.min(nFlightStep, nGCSteps);
		int mx[] = new int[nPoints];
		int my[] = new int[nPoints];
		int nIndex = 0;
		double dRX;
		double dRY;
		double dRZ;
		double dRL;
		g.setColor(Color.green);
		for (int nStep=0; nStep<nPoints; nStep++) {
			// calculate raw coordinates for step
			dRX = dStartCityX + (nStep * dGCDeltaX);
			dRY = dStartCityY + (nStep * dGCDeltaY);
			dRZ = dStartCityZ + (nStep * dGCDeltaZ);
			// normalize coordinates to unit circle
			dRL = Math.sqrt(Math.pow(dRX,2) + Math.pow(dRY,2) + Math.pow(dRZ,2));
			dRX /= dRL;
			dRY /= dRL;
			dRZ /= dRL;
			// project from globe to plane
			mi = GlobeCenterPos + (int) (rad*(fa1*dRX+fa2*dRY+fa3*dRZ));
			mj = GlobeCenterPos - (int) (rad*(fa4*dRX+fa5*dRY+fa6*dRZ));
			// populate point list if visible
			if ((fa7*dRX + fa8*dRY + fa9*dRZ) > 0) {
				mx[nIndex] = mi;
				my[nIndex] = mj;
				nIndex++;
			}
			else {
				g.drawPolyline(mx, my, nIndex);
				nIndex = 0;
			}
		}
		g.drawPolyline(mx, my, nIndex);
	}

	private void drawMapLine(Graphics g)
	{
		double dStartLon;
		double dStartLat;
		double dDeltaLon;
		double dDeltaLat;
		double dEndLat;
		double dRX;
		double dRY;
		double dRZ;

		// calculate points along the straight latitude/longitude line
		dStartLat = adMarkers[nStartCity][0];
		dStartLon = adMarkers[nStartCity][1];
		dEndLat = adMarkers[nEndCity][0];
		dDeltaLon = adMarkers[nEndCity][1] - dStartLon;
		// go the shorter way around in longitude
		if (Math.abs(dDeltaLon) < 180) {
			dDeltaLon /= (nLLSteps-1);
		}
		else {
			if (dDeltaLon > 0) {
				dDeltaLon = (dDeltaLon - 360) / (nLLSteps-1);
			}
			else {
				dDeltaLon = (dDeltaLon + 360) / (nLLSteps-1);
			}
		}
		dDeltaLat = (dEndLat - dStartLat) / (nLLSteps-1);
		// Capped at nLLSteps because nFlightStep runs up to that count.
		int nPoints = (nFlightStep > nLLSteps) ? nLLSteps : nFlightStep;
		int nIndex = 0;
		int mi;
		int mj;
		double dPointLon;
		double dPointLat;
		double GCSinTh;
		double GCCosLam;
		double GCCosTh;
		int mx[] = new int[nPoints];
		int my[] = new int[nPoints];
		g.setColor(Color.red);
		for (int nStep=0; nStep<nPoints; nStep++) {
			// calculate raw coordinates for step
			dPointLon = dStartLon + (dDeltaLon * nStep);
			dPointLat = dStartLat + (dDeltaLat * nStep);
			GCCosTh = Math.cos(dPointLat * degToRadians);
			GCSinTh = Math.sin(dPointLat * degToRadians);
			GCCosLam = Math.cos(dPointLon * degToRadians);
			dRX = GCCosTh * Math.sin(dPointLon * degToRadians);
			dRY = GCSinTh;
			dRZ = GCCosTh * GCCosLam;
			// project from globe to plane
			mi = GlobeCenterPos + (int) (rad*(fa1*dRX+fa2*dRY+fa3*dRZ));
			mj = GlobeCenterPos - (int) (rad*(fa4*dRX+fa5*dRY+fa6*dRZ));
			// populate point list if visible
			if ((fa7*dRX + fa8*dRY + fa9*dRZ) > 0) {
				mx[nIndex] = mi;
				my[nIndex] = mj;
				nIndex++;
			} else {
				g.drawPolyline(mx, my, nIndex);
				nIndex = 0;
			}
		}
		if (nIndex > 0 ) {
			g.drawPolyline(mx, my, nIndex);
		}
	}

	private void drawMercatorMap(Graphics g)
	{
		int nDrawStepX;
		int nDrawStepY;
		int nLastX = 0;
		int nLastY = 0;
		int nPtsDrawn = 0;
		double dScale = 1.1;

		// The map image is built once, on the first paint, with the outlines and the city dots.
		// Later paints only copy it.
		if (mercatorImage == null) {
			mercatorImage = createImage(GlobeViewSize, nMercatorHeight);
			Graphics ig = mercatorImage.getGraphics();
			ig.clearRect(0,0,GlobeViewSize,nMercatorHeight);
			ig.setColor(Color.blue);
			ig.fillRect(0,0,GlobeViewSize,nMercatorHeight);
			ig.setColor(Color.white);
			for (int nStep=inputData.getNpoints()-1; nStep >=0; nStep--) {
				// each outline runs until a (-1,-1,-1) separator
				for (; nStep >=0; nStep--) {
					int nRawX=inputData.get(nStep,X);
					int nRawY=inputData.get(nStep,Y);
					int nRawZ=inputData.get(nStep,Z);
					if (nRawX == -1 && nRawY == -1 && nRawZ == -1) {
						break;
					}
					// The axes are swapped so that atan2(dz, dx) = atan2(X, Z), which is the
					// longitude under this convention. asin(dy) gives the latitude.
					double dx=(nRawZ/1000d-1);
					double dy=(nRawY/1000d-1);
					double dz=(nRawX/1000d-1);
					// x = 1.1·lon + 200, so -180..180 maps to 2..398. y = 1.1·lat - 92 and is
					// negated when drawn, putting the equator at row 92.
					nDrawStepX = (int) (dScale * radToDegrees * Math.atan2(dz, dx)) + nMercatorXOffset;
					nDrawStepY = (int) (dScale * radToDegrees * Math.asin(dy)) - nMercatorHeight/2 + 8;
					if (nPtsDrawn != 0) {
						// A jump of over 300 px means the outline wrapped across ±180. Breaking
						// ends the polyline there, and the outer loop starts a fresh run from the
						// next point.
						if (nDrawStepX < 0 || nLastX < 0 || Math.abs(nDrawStepX - nLastX) > 300) {
							break;
						}
						ig.drawLine(nLastX, PosY * nLastY, nDrawStepX, PosY * nDrawStepY);
					}
					nPtsDrawn++;
					nLastX = nDrawStepX;
					nLastY = nDrawStepY;
				}
				nPtsDrawn = 0;
			}
			ig.setColor(Color.red);
			if (vCities != null) {
				for (int nStep=0; nStep<NumberMarkers; nStep++) {
						// Dots use the same mapping as the outlines: 1.1 times the longitude and
						// latitude in degrees.
						nDrawStepX = (int) (dScale * adMarkers[nStep][1]) + nMercatorXOffset;
						nDrawStepY = (int) (dScale * adMarkers[nStep][0]) - nMercatorHeight/2 + 8;
						ig.fillOval(nDrawStepX-2, PosY * nDrawStepY-2, 4, 4);
				}
			}
		}
		// The map sits directly below the globe, at y = GlobeViewSize.
		g.drawImage(mercatorImage, 0, GlobeViewSize, Color.blue, null);
		if (nStartCity != -1 && nEndCity != -1) {
			double dPX1 = adMarkers[nStartCity][1];
			double dPY1 = adMarkers[nStartCity][0];
			double dPX2 = adMarkers[nEndCity][1];
			double dPY2 = adMarkers[nEndCity][0];
			double dXDiff = Math.abs(dPX2 - dPX1);
			double dYDiff = Math.abs(dPY2 - dPY1);
			// convert coords to draw coords
			int nDrawX1 = (int) (dScale * dPX1) + nMercatorXOffset;
			// With nMercatorYOffset = 500 this gives y = 492 - 1.1·lat. Latitude 0 lands at 492,
			// which is 400 + 92 and matches the equator row of the map image.
			int nDrawY1 = PosY * ((int) (dScale * dPY1) - nMercatorYOffset + 8);
			int nDrawX2 = (int) (dScale * dPX2) + nMercatorXOffset;
			int nDrawY2 = PosY * ((int) (dScale * dPY2) - nMercatorYOffset + 8);
			g.setColor(Color.red);
			// Example: lon 170 to -170 gives a difference of 340 > 180, so the wrapped span is 20.
			// One segment runs from the start to the right edge and the other from the left edge
			// to the end.
			if (dXDiff > 180 && dYDiff < 90) {
				// the route crosses the date line: draw two segments ending at the map edges
				double dWrapXDiff = 360 - dXDiff;
				int nEdgeXPX1;
				if (dPX1 < 0) {
					nEdgeXPX1 = (int) (-180 * dScale);
				}
				else {
					nEdgeXPX1 = (int) (180 * dScale);
				}
				int nEdgeX1 = nMercatorXOffset + nEdgeXPX1;
				// The latitude change is split in proportion to the horizontal distance from the
				// city to its edge over the wrapped span.
				int nEdgeY1 = nDrawY1 + (nDrawY2 > nDrawY1 ? 1 : -1) * (int) (dYDiff * Math.abs(nDrawX1 - nEdgeX1) / dWrapXDiff);
				g.drawLine(nDrawX1, nDrawY1, nEdgeX1, nEdgeY1);
				int nEdgeXPX2;
				if (dPX2 < 0) {
					nEdgeXPX2 = (int) (-180 * dScale);
				}
				else {
					nEdgeXPX2 = (int) (180 * dScale);
				}
				int nEdgeX2 = nMercatorXOffset + nEdgeXPX2;
				int nEdgeY2 = nDrawY2 + (nDrawY2 > nDrawY1 ? -1 : 1) * (int) (dYDiff * Math.abs(nDrawX2 - nEdgeX2) / dWrapXDiff);
				g.drawLine(nEdgeX2, nEdgeY2, nDrawX2, nDrawY2);
			}
			else {
				g.drawLine(nDrawX1, nDrawY1, nDrawX2, nDrawY2);
			}
		}
	}

	double getLat()
	{
		return lat;
	}

	double getLon()
	{
		return lon;
	}

	double getRot()
	{
		return rot;
	}

	/**
	 * Rows of adCoords are (lat, lon) in degrees. Markers stores each unit vector as value·1000+1000,
	 * giving 0..2000, which paint decodes with /1000-1.
	 */
	public void LoadCoords(double adCoords[][], int nCities)
	{
		adMarkers = adCoords;
    	Markers = new double[nCities][3];
		NumberMarkers = nCities;
		for (int j = 0; j < nCities; j++)
		{
			double cosTh = Math.cos(adCoords[j][0]*degToRadians);
			double sinTh = Math.sin(adCoords[j][0]*degToRadians);
			double cosLam = Math.cos(adCoords[j][1]*degToRadians);
			double sinLam = Math.sin(adCoords[j][1]*degToRadians);
			// Example: lat 0, lon 0 gives (2000, 1000, 1000). Column 0 holds Z and column 2 holds
			// X, which is how paint reads them back.
			Markers[j][0]= cosTh * cosLam * 1000 + 1000;
			Markers[j][1]= sinTh * 1000 + 1000;
			Markers[j][2]= cosTh * sinLam * 1000 + 1000;
		}

		// Screen positions for hit-testing, set by paint: off the canvas for cities on the back side.
		axCities = new int[nCities];
		ayCities = new int[nCities];
    	}

	public boolean mouseUp(Event evt, int x, int y)
	{
		// A click hits a city when it lies within 7 px on both axes. Clicks cycle through three
		// cases: the first picks the start, the second picks the end and starts the flight, and a
		// third begins a new pair.
		int nVicinity = 8;
    		for (int k = 0; k < NumberMarkers; k++)
			if (Math.abs(axCities[k] - x) < nVicinity && Math.abs(ayCities[k] - y) < nVicinity)
			{
				if (nStartCity == -1) {
					nStartCity = k;
				}
				else {
					if (nEndCity == -1) {
						nEndCity = k;
						startFlight();
					}
					else {
						nStartCity = k;
						nEndCity = -1;
					}
				}

				repaint();
			}

    		// Returning false reports the event as not handled under the AWT 1.0 event model.
    		return false;
    	}

	/**
	 * Applies only one wrap, so inputs in [-360, 720) end in [0, 360). For example, -10 becomes
	 * 350.
	 */
	private double normalize(double x)
	{
		double n = x;
		if (n >= 360) {
			n = n-360;
		}
		if (n < 0) {
			n = n+360;
		}
		return n;
	}

	public void paint(Graphics g)
	{
		int nX=0;
		int nY=0;
		int nLastX=0;
		int nLastY=0;
		boolean bDrawing=false;
		setup_coefficients();
		g.setColor(Color.black);
		g.fillRect(0, 0, GlobeViewSize, GlobeViewSize);
		g.setColor(Color.blue);
		g.fillOval(GlobeCenterPos - GlobeRadius, GlobeCenterPos - GlobeRadius, GlobeDiameter, GlobeDiameter);
		g.setColor(Color.white);
		for(int nStep=inputData.getNpoints()-1; nStep >=0; nStep--)
		{
			// each outline runs until a (-1,-1,-1) separator or until it turns to the back side
			for(; nStep >=0; nStep--)
			{
				int nRawX=inputData.get(nStep,X);
				int nRawY=inputData.get(nStep,Y);
				int nRawZ=inputData.get(nStep,Z);
				if (nRawX == -1 && nRawY == -1 && nRawZ == -1) {
					break;
				}
				double dz=(nRawZ/1000d-1);
				double dy=(nRawY/1000d-1);
				double dx=(nRawX/1000d-1);
		                // A point behind the globe ends the current run. The outer loop resumes at
		                // the next point with bDrawing reset, so front-side runs are never joined
		                // across the hidden side.
		                if ((fa7*dx + fa8*dy + fa9*dz) < 0) {
					break;
				}
        	        	nX=(int) (rad*(fa1*dx+fa2*dy+fa3*dz)) + icentr;
        	        	nY=(int) (rad*(fa4*dx+fa5*dy+fa6*dz)) + jcentr;
				if (bDrawing)
				{
							g.drawLine(nLastX, PosY * nLastY, nX, PosY * nY);
				}
				bDrawing = true;
				nLastX = nX;
				nLastY = nY;
			}
			bDrawing = false;
                }

    		if (vCities != null)
    		{
    			g.setFont(labelFont);
    			for (int nStep = 0; nStep < NumberMarkers; nStep++)
    			{
    				double dz=Markers[nStep][0]/1000d-1;
    				double dy=Markers[nStep][1]/1000d-1;
    				double dx=Markers[nStep][2]/1000d-1;
		                // Hidden cities get -100 coordinates, so no click inside the canvas can
		                // come within reach of them in mouseUp.
		                if ((fa7*dx+fa8*dy+fa9*dz) > 0)
		                {
    	    					nX=calculateix(dx,dy,dz)+icentr;
    	    					nY=calculateiy(dx,dy,dz)+jcentr;
	    	    				if (nStep == nStartCity) {
	    	    					g.setColor(Color.yellow);
	    	    				}
	    	    				else {
	    	    					if (nStep == nEndCity) {
	    	    						g.setColor(Color.green);
	    	    					}
	    	    					else {
	    	    						g.setColor(Color.red);
	    	    					}
	    	    				}
    	    					g.fillOval(nX-4, PosY * nY-4, 8, 8);
    	    					g.setColor(Color.white);
	    	    				axCities[nStep] = nX;
	    	    				ayCities[nStep] = PosY * nY;
					    	g.drawString((String) vCities.elementAt(nStep), nX, PosY * nY);
				}
				else {
					axCities[nStep] = ayCities[nStep] = -100;
				}
			}
		}

		// The distance box and both routes appear only once two cities are chosen.
		if (nStartCity != -1 && nEndCity != -1)
		{
			g.setColor(Color.white);
			g.fillRect(2, 2, nDistanceDisplayWidth, nDistanceDisplayHeight);
			g.setColor(Color.green.darker().darker());
			g.drawString("Great circle:", 4, 14);
			g.drawString(sGCDistance, 4, 28);
			drawGreatCircle(g);
			drawMapLine(g);
		}
		drawMercatorMap(g);
    	}

	public void rotate(double dLonDelta)
	{
		lon = lon + dLonDelta;
		lon = normalize(lon);
		repaint();
	}

	public void rotate2(double dLonDelta, double dLatDelta)
	{
		// Deltas shrink with magnification. At magnification 2, a delta of 10 turns the globe 5
		// degrees.
		lon = lon + dLonDelta/GlobeMagnification;
		lon = normalize(lon);
		lat = lat + dLatDelta/GlobeMagnification;
		lat = normalize(lat);
		repaint();
	}

	public void setCities(String s)
	{
		int startpos=0;

		if (s == null) {
			return;
		}
		// Splits on commas and skips empty entries, so "A,,B," yields [A, B]. The order must match
		// the coordinate rows.
		vCities = new Vector();
		for (int j = 0; j < s.length(); j++)
		{
			if (s.charAt(j) == ',')
			{
				if (j > startpos)
					vCities.addElement(s.substring(startpos, j));
				startpos = j + 1;
			}
		}

		if (startpos < s.length())
			vCities.addElement(s.substring(startpos, s.length()));
	}

	void setLat(Double lat1)
	{
		lat = lat1.doubleValue();
		lat = normalize(lat);
		repaint();
	}

	void setLon(Double lon1)
	{
		lon = lon1.doubleValue();
		lon = normalize(lon);
		repaint();
	}

	void setRot(Double rot1)
	{
		rot = rot1.doubleValue();
		rot = normalize(rot);
		repaint();
	}

	void setup_coefficients()
	{
		// Reading GlobeRadius here is what makes a zoomin change take effect on the next paint.
		rad = GlobeRadius;
		double dLat = lat;
		double dLon = lon;
		double dRot = rot;
		if (dLat < 0) {
			dLat = 360 - dLat;
		}
		if (dLon < 0) {
			dLon = 360 - dLon;
		}
		sinp = Math.sin(dLat * degToRadians);
		cosp = Math.cos(dLat * degToRadians);
		sint = Math.sin(dLon * degToRadians);
		cost = Math.cos(dLon * degToRadians);
		sina = Math.sin(dRot * degToRadians);
		cosa = Math.cos(dRot * degToRadians);
		// This is the rotation for latitude tilt, longitude spin and roll angle. Its third row is
		// the viewing direction used for visibility tests.
		fa1 = cost*cosa+sinp*sina*sint;
		fa2 = -cosp*sina;
		fa3 = cost*sina*sinp-sint*cosa;
		fa4 = cost*sina-sint*cosa*sinp;
		fa5 = cosp*cosa;
		fa6 = -cost*cosa*sinp-sint*sina;
		fa7 = sint*cosp;
		fa8 = sinp;
		fa9 = cost*cosp;
	}

	/**
	 * Restarts the flight for the current cities; a 30 ms timer drives the animation, and one that
	 * is still running goes on with the new route.
	 */
	private synchronized void startFlight()
	{
		calcDistances();
		// Resetting the step redraws the route from its start. Being synchronized keeps this from
		// interleaving with timeOut.
		nFlightStep = 0;
		if (flightTimer == null)
		{
			flightTimer = new Timer(this, 30);
		}
	}

	public synchronized void timeOut(Timer t)
	{
		// The timer is copied first because flightTimer is cleared before stop is called.
		Timer t1 = flightTimer;

		// The steps advance up to nLLSteps, the longer of the two routes, and then the timer
		// stops. Clearing flightTimer lets the next startFlight create a fresh one.
		if (nFlightStep < nLLSteps) {
			nFlightStep++;
		}
		else {
			flightTimer = null;
			t1.stop();
		}
		repaint();
	}

	public final synchronized void update(Graphics g)
	{
		Dimension d = size();
		// The buffer is recreated whenever the canvas size changes. Painting offscreen and copying
		// once avoids flicker from partial draws.
		if (offScreenImage == null || d.width != offScreenSize.width || d.height != offScreenSize.height) {
			offScreenImage = createImage(d.width, d.height);
			offScreenSize = d;
			offScreenGraphics = offScreenImage.getGraphics();
		}
		offScreenGraphics.clearRect(0, 0, d.width, d.height);
		paint(offScreenGraphics);
		g.drawImage(offScreenImage, 0, 0, null);
    }

	public void zoomin(float f)
	{
		GlobeMagnification = GlobeMagnification + f;
		if (GlobeMagnification < 0.7f) {
			GlobeMagnification = 0.7f;
		}
		// Radius = 400·magnification/2. At magnification 1 that is 200, and at the minimum of 0.7
		// it is 140.
		GlobeRadius = (int)(GlobeViewSize*GlobeMagnification/2);
		GlobeDiameter = GlobeRadius << 1;
		repaint();
	}
}
