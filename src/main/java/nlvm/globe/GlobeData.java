/*
 * Keeps one static table of 6048 three-int rows, which each construction reallocates and four
 * helper classes fill.
 */
package nlvm.globe;

class GlobeData {


	static int[][] input=null;

	GlobeData () {

	input = new int[6048][3];

	GlobeDataInit1.fill(this);
	GlobeDataInit2.fill(this);
	GlobeDataInit3.fill(this);
	GlobeDataInit4.fill(this);

	}

  int get (int i, int j) { return input[i][j]; }
		  int getNpoints   () { return 6048; }
		    void   set        (int i, int j, int value) 
		    { input[i][j] = value; }
};
