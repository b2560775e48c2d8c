/*
 * Puts a rotatable globe view in the applet and loads city names and latitude/longitude pairs from
 * the "cities" and "coords" parameters, or from built-in defaults. Dragging rotates the globe, or
 * zooms it while the meta modifier is held. A second release within the click threshold opens the
 * "url" parameter with the current latitude and longitude appended, in the frame named by
 * "target". Each drag stores its rotation so that timer ticks can replay it.
 */
package nlvm.globe;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;

public class GlobeApplet extends Applet implements TimerListener 
{

	private GlobeView the_world = null;
       String  TargetName;
       String  TargetUrl;

    /**
     * Milliseconds allowed between two releases, compared with the difference of their Event.when
     * stamps.
     */
    private static long mouseDoubleClickThreshold = 300;
    /**
     * Zero means no first click is pending, because the difference from zero is far above the
     * threshold.
     */
    private  long mouseUpClickTime = 0;

    /**
     * Pointer position updated on every press and drag, so each drag step applies only the motion
     * since the previous event.
     */
    float prevy, prevx;
    boolean bMomentumEffect = false;
    Timer timer;
    /**
     * Last drag rotation, already in rotate2's argument order, replayed by timeOut.
     */
    float fDeltaYTheta, fDeltaXTheta;

    public String getAppletInfo() {
	return "GlobeApplet 96-04-14 JQP";
    }

    public void init() {


	setLayout(new BorderLayout(0, 0));
	setFont(new Font("TimesRoman", Font.PLAIN, 14));

	// create the Globe.
	the_world = new GlobeView();
	the_world.setSize(size().width, size().height);
	add("Center", the_world);

	// Default cities:
	// Atlanta,New York,Chicago,San Francisco,Honolulu,
	// Bombay,Cape Town,Hong Kong,London,Moscow,
	// Rome,Sydney,Tokyo,S\u00e3o Paulo,Auckland
	double[][] dRaw = null;

	int nCities = 0;
	String strCoords = null;
	String strCities = null;


	int i;

	// Load the link info
	try { 
           TargetName = getParameter("target");
           TargetUrl  = getParameter("url");
	    strCoords = getParameter("coords");
	    strCities = getParameter("cities");
	} catch (Throwable t) {
	    // ignore exception
	}

	if (strCities == null)
	    strCities = "Atlanta,New York,Chicago,San Francisco,Honolulu,"
		+"Bombay,Cape Town,Hong Kong,London,Moscow,"
		+"Rome,Sydney,Tokyo,S\u00e3o Paulo,Auckland,";

	if (strCoords == null)
	    strCoords = "33,-84;40,-73;41,-87;37,-122;21,-157;"
		+"19,72;-33,18;22,114;51,0;55,37;"
		+"41,14;-34,151;35,139;-23,-46;-37,174;";

	// Count the ; char to build the matrix
	for (i = 0; i < strCoords.length(); i++) {
	    if (strCoords.charAt(i) == ';')
		nCities++;
	}

	// create matrix to hold all lat/lon coords in degrees
	dRaw = new double[nCities][2];

	// characters of the number currently being read
	String strToken = "";
	int nIndex = 0;

	// parse the coords, using ',' as a delimiter
	// between latitude and longitude and ';' between cities.
	for (i = 0; i < strCoords.length(); i++) {
	    if (strCoords.charAt(i) == ';') {
		double dLon = Double.valueOf(strToken).doubleValue();

		dRaw[nIndex][1] = dLon;
		nIndex++;

		strToken = "";
	    }
	    if (strCoords.charAt(i) == ',') {
		double dLat = Double.valueOf(strToken).doubleValue();

		dRaw[nIndex][0] = dLat;
		strToken = "";
	    }
	    if (strCoords.charAt(i) != ';' && strCoords.charAt(i) != ',')
		strToken = strToken + strCoords.charAt(i);
	}

	// initial horizontal and vertical rotation, scaled by applet size

	float fRotateX, fRotateY;

     // For a 400-pixel applet this gives 20.25 and -81, passed Y first and X second.
     fRotateX = 8100 / (float)size().width;
     fRotateY = -32400 / (float)size().height;

     the_world.rotate2(fRotateY, fRotateX);


	the_world.LoadCoords(dRaw, nCities);

	the_world.setCities(strCities);

    }


    public boolean mouseDown(Event evt, int x, int y) {
	if (timer != null) {
	    fDeltaYTheta = 0;
	    timer.stop();
	    timer = null;
	}

	prevx = x;
	prevy = y;

	return true;
    }

    public boolean mouseDrag(Event evt, int x, int y) {
	if ((evt.modifiers & Event.META_MASK) != 0) {
	    // Dragging up the full height gives 10, and dragging down gives a negative value.
	    float fScale = 10.0f * (prevy - y) / size().height;

	    the_world.zoomin(fScale);	
	} else {
	    float fRotateY, fRotateX;

	    // A full-height drag is 180 degrees and a full-width drag is 360.
	    fRotateY = 180 * (prevy - y) / (float)size().height;
	    fRotateX = 360 * (x - prevx) / (float)size().width;

	    the_world.rotate2(-fRotateX, -fRotateY);
	    fDeltaYTheta = -fRotateX;
	    fDeltaXTheta = -fRotateY;
	}

	prevx = x;
	prevy = y;

	return true;
    }

    public boolean mouseUp(Event evt, int x, int y) {
	   long mouseUpTime = evt.when;
	   long mouseClickDelta = mouseUpTime - mouseUpClickTime;

	   /*
	    *	A second click within mouseDoubleClickThreshold 
	    * 	milliseconds of the last one opens the target URL
	    *	with the current latitude and longitude.
	    */

	   if (mouseClickDelta < 0) {
	      mouseClickDelta = -mouseClickDelta;
	   }

	   if (mouseDoubleClickThreshold > mouseClickDelta) {
               try {
                 String tempStr = TargetUrl;
                 tempStr = tempStr + "?lat="+Double.toString(the_world.getLat());
                 tempStr = tempStr + "&lon="+Double.toString(the_world.getLon());
                 URL url = new URL(tempStr);
                 getAppletContext().showDocument(url, TargetName);
                 System.out.println(TargetUrl);
                 System.out.println(TargetName);
                     } catch (MalformedURLException e) {
                 System.out.println("Malformed URL: Check Applet Tag.");

               }
	      // Clearing the stamp keeps a third quick click from counting as another double click.
	      mouseUpClickTime = 0;
           }

	   else {
	      mouseUpClickTime = mouseUpTime;

	      // Only deltas above 5 in the positive direction start the timer, and an existing timer
	      // is kept rather than replaced.
	      if (bMomentumEffect && (fDeltaYTheta > 5 || fDeltaXTheta > 5)) {
		    if (timer == null)
			timer = new Timer(this, 100);
	      } else {
		    if (timer != null) {
			// The field is cleared before stop is called, so the shared field no longer holds a
			// stopped timer.
			Timer t = timer;
			timer = null;
			t.stop();
		    }
	      }
	   }

        return true;
    }


    public void timeOut(Timer timer) {
	  the_world.rotate2(fDeltaYTheta, fDeltaXTheta);
    }
}
