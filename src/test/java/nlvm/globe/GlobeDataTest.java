package nlvm.globe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobeDataTest {

	@Test
	public void everyRowIsASeparatorOrAPointOnTheSphere() {
		GlobeData data = new GlobeData();
		for (int i = 0; i < data.getNpoints(); i++) {
			int x = data.get(i, 0), y = data.get(i, 1), z = data.get(i, 2);
			if (x == -1 && y == -1 && z == -1)
				continue;
			double dx = x / 1000d - 1, dy = y / 1000d - 1, dz = z / 1000d - 1;
			assertEquals("row " + i, 1, Math.sqrt(dx * dx + dy * dy + dz * dz), 0.01);
		}
		// Init1 ends and Init4 starts on a point, so the tables between them open and close on a
		// separator.
		int[] separator = {-1, -1, -1};
		for (int row : new int[] {1512, 4535})
			assertArrayEquals(separator, new int[] {data.get(row, 0), data.get(row, 1), data.get(row, 2)});
	}
}
