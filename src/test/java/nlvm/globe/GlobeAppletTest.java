/*
 * Runs GlobeApplet inside a visible frame, with a Host that hands over parameters and records
 * every showDocument call, then checks the GlobeView held in the applet. start builds the applet
 * on the event thread and keeps its first child as the view. Every mouse helper and paint then
 * acts on that view. clickCity reads the screen positions stored by the last paint, so a test must
 * call paint before it clicks cities. awaitFlight polls until the view drops its flight timer, and
 * close disposes the frame after each test.
 */
package nlvm.globe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Runs GlobeApplet in a 400x600 frame the way its host does: parameters come through the stub,
 * and showDocument is recorded by the context.
 */
public class GlobeAppletTest {

	/** The applet's stub and context: hands over the parameters and records showDocument. */
	static class Host implements AppletStub, AppletContext {
		/**
		 * Parameter name to value; a name that was never put gives null from getParameter, which
		 * is the case a bare start() tests.
		 */
		final Map<String, String> params = new HashMap<>();
		/**
		 * Each entry is the URL and target joined by a space, in call order.
		 */
		final List<String> opened = new ArrayList<>();

		public boolean isActive() { return true; }
		public URL getDocumentBase() { return null; }
		public URL getCodeBase() { return null; }
		public String getParameter(String name) { return params.get(name); }
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int width, int height) { }
		public AudioClip getAudioClip(URL url) { return null; }
		public Image getImage(URL url) { return null; }
		public Applet getApplet(String name) { return null; }
		public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
		/**
		 * The one-argument form is recorded with target "_self".
		 */
		public void showDocument(URL url) { showDocument(url, "_self"); }
		public void showDocument(URL url, String target) { opened.add(url + " " + target); }
		public void showStatus(String status) { }
		public void setStream(String key, InputStream stream) { }
		public InputStream getStream(String key) { return null; }
		public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
	}

	Host host = new Host();
	Frame frame = new Frame();
	GlobeApplet applet;
	GlobeView view;

	/** Starts the applet with name/value pairs as its parameters. */
	void start(String... params) throws Exception {
		// Values come in name/value pairs, so an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2)
			host.params.put(params[i], params[i + 1]);
		// invokeAndWait returns only after init and showing have finished, so view can be read
		// right after it.
		EventQueue.invokeAndWait(() -> {
			applet = new GlobeApplet();
			// The stub must be set before init, or init could not read the host's parameters.
			applet.setStub(host);
			applet.setSize(400, 600);
			applet.init();
			frame.add(applet);
			frame.setSize(400, 600);
			frame.setVisible(true);
		});
		// Relies on the view being the applet's first component.
		view = (GlobeView) applet.getComponent(0);
	}

	@After
	public void close() throws Exception {
		EventQueue.invokeAndWait(frame::dispose);
	}

	/**
	 * Dispatches on the event thread with a click count of 1, so the time gap between events is
	 * all that can tell a double click apart.
	 */
	void mouse(int id, int x, int y, long when, int modifiers) throws Exception {
		EventQueue.invokeAndWait(() -> view.dispatchEvent(
			new MouseEvent(view, id, when, modifiers, x, y, 1, false)));
	}

	/**
	 * Press and release share one timestamp; tests space city picks 10000 apart and a double click
	 * 100 apart.
	 */
	void click(int x, int y, long when) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y, when, InputEvent.BUTTON1_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, when, InputEvent.BUTTON1_MASK);
	}

	/**
	 * Press at time 1000 and one drag at time 1100, with no release.
	 */
	void drag(int x1, int y1, int x2, int y2, int modifiers) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1, 1000, modifiers);
		mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, 1100, modifiers);
	}

	/** Paints the view into an image, as update does, and returns it. */
	BufferedImage paint() throws Exception {
		// Same size as the frame, so the positions paint records match where clicks land.
		BufferedImage image = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> view.paint(image.getGraphics()));
		return image;
	}

	/** Clicks city k where the last paint put it, at time when. */
	void clickCity(int k, long when) throws Exception {
		click(view.axCities[k], view.ayCities[k], when);
	}

	void awaitFlight() throws Exception {
		// Waits at most 10 seconds; a flight still running at the deadline is left for the
		// assertions to catch.
		long deadline = System.currentTimeMillis() + 10000;
		while (view.flightTimer != null && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
	}

	@Test
	public void startsWithTheDefaultCitiesAndFirstTurn() throws Exception {
		start();
		assertEquals(Arrays.asList("Atlanta", "New York", "Chicago", "San Francisco", "Honolulu",
			"Bombay", "Cape Town", "Hong Kong", "London", "Moscow",
			"Rome", "Sydney", "Tokyo", "S\u00e3o Paulo", "Auckland"), view.vCities);
		assertEquals(15, view.NumberMarkers);
		assertArrayEquals(new double[] {33, -84}, view.adMarkers[0], 0);
		assertArrayEquals(new double[] {-37, 174}, view.adMarkers[14], 0);
		assertEquals(306, view.getLon(), 1e-9);
		assertEquals(20.25, view.getLat(), 1e-9);
	}

	@Test
	public void parametersLoadTheGivenCities() throws Exception {
		// An empty name is skipped, and coordinates may be negative or fractional.
		start("cities", "Paris,,Cape Town,", "coords", "48.85,2.35;-33.9,18.4;");
		assertEquals(Arrays.asList("Paris", "Cape Town"), view.vCities);
		assertEquals(2, view.NumberMarkers);
		assertArrayEquals(new double[] {48.85, 2.35}, view.adMarkers[0], 0);
		assertArrayEquals(new double[] {-33.9, 18.4}, view.adMarkers[1], 0);
	}

	@Test
	public void dragTurnsTheGlobe() throws Exception {
		start();
		drag(100, 300, 200, 300, InputEvent.BUTTON1_MASK);
		// A 100 pixel drag to the right takes 90 degrees off the longitude, from 306 to 216.
		assertEquals(306 - 90, view.getLon(), 1e-4);
		assertEquals(20.25, view.getLat(), 1e-4);
	}

	@Test
	public void metaDragZooms() throws Exception {
		start();
		// Moving 60 pixels up doubles the magnification to 2, and the radius doubles to 400, a
		// base of 200 at magnification 1.
		drag(200, 300, 200, 240, InputEvent.META_MASK);
		assertEquals(2, view.GlobeMagnification, 1e-6);
		assertEquals(400, view.GlobeRadius);
		assertEquals(306, view.getLon(), 1e-9);
	}

	@Test
	public void zoomStopsAtItsMinimum() throws Exception {
		start();
		// A full-height drag down would shrink the globe further, but it is held at 0.7, which
		// gives radius 200 times 0.7, or 140.
		drag(200, 0, 200, 600, InputEvent.META_MASK);
		assertEquals(0.7, view.GlobeMagnification, 1e-6);
		assertEquals(140, view.GlobeRadius);
	}

	@Test
	public void twoCitiesGiveTheRouteAndItsDistance() throws Exception {
		start();
		paint();
		clickCity(0, 10000);
		assertEquals(0, view.nStartCity);
		assertEquals(-1, view.nEndCity);
		clickCity(8, 20000);
		assertEquals(8, view.nEndCity);
		assertEquals("4245 miles", view.sGCDistance);
		// The timer thread ends on its own, with nothing thrown.
		List<Throwable> thrown = new ArrayList<>();
		// The handler collects errors from the flight thread so the test can assert that there
		// were none.
		Thread flight = view.flightTimer.thread;
		flight.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
		awaitFlight();
		// The join makes the thread's end visible before thrown is read.
		flight.join(1000);
		assertEquals(Collections.emptyList(), thrown);
		assertNull(view.flightTimer);
		assertEquals(view.nLLSteps, view.nFlightStep);
		paint();
		// A pick after a finished route starts a new one: city 2 becomes the start and the end is
		// cleared.
		clickCity(2, 30000);
		assertEquals(2, view.nStartCity);
		assertEquals(-1, view.nEndCity);
		assertTrue(host.opened.isEmpty());
	}

	@Test
	public void citiesPickedDuringAFlightGetTheirOwnRoute() throws Exception {
		start();
		paint();
		clickCity(0, 10000);
		clickCity(8, 20000);
		// These picks come while the first flight is still running, and Chicago to New York still
		// gets its own distance.
		clickCity(2, 30000);
		clickCity(1, 40000);
		assertEquals("738 miles", view.sGCDistance);
	}

	@Test
	public void routeAcrossTheDateLineIsSplitAtTheMapEdges() throws Exception {
		start("cities", "Tokyo,Honolulu", "coords", "35,139;21,-157;");
		paint();
		clickCity(0, 10000);
		clickCity(1, 20000);
		awaitFlight();
		BufferedImage image = paint();
		// The map spans x 2 to 398 for -180 to 180. Beside the city dots at x 352 and 28, the
		// route runs out to both edges and does not cross the middle.
		assertTrue(has(image, Color.red, 360, 400, 398, 600));
		assertTrue(has(image, Color.red, 2, 400, 24, 600));
		assertFalse(has(image, Color.red, 60, 400, 340, 600));
	}

	@Test
	public void doubleClickOpensTheUrlAtTheGlobesPosition() throws Exception {
		start("url", "http://localhost:8000/where.html", "target", "_blank");
		click(10, 10, 30000);
		click(10, 10, 30100);
		// The query carries the globe's starting position, lat 20.25 and lon 306.0, with the
		// target parameter.
		assertEquals(Arrays.asList("http://localhost:8000/where.html?lat=20.25&lon=306.0 _blank"), host.opened);
	}

	@Test
	public void doubleClickWithoutUrlOpensNothing() throws Exception {
		start();
		click(10, 10, 30000);
		click(10, 10, 30100);
		assertTrue(host.opened.isEmpty());
	}

	/**
	 * Scans the half-open box [x1, x2) by [y1, y2) for an exact RGB match.
	 */
	static boolean has(BufferedImage image, Color color, int x1, int y1, int x2, int y2) {
		for (int x = x1; x < x2; x++)
			for (int y = y1; y < y2; y++)
				if (image.getRGB(x, y) == color.getRGB())
					return true;
		return false;
	}
}
