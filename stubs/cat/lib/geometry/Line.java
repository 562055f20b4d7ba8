// Replacement for the maker's utility library cat.lib: a segment from (x1, y1) to (x2, y2).
package cat.lib.geometry;

public class Line {
	private double x1, y1, x2, y2;

	public Line(Point a, Point b) { x1 = a.getX(); y1 = a.getY(); x2 = b.getX(); y2 = b.getY(); }
	public double getX1() { return x1; }
	public double getY1() { return y1; }
}
