// Replacement for the maker's utility library cat.lib: a point in the plane.
package cat.lib.geometry;

public class Point {
	private double x, y;

	public Point(double x, double y) { this.x = x; this.y = y; }
	public Point(int x, int y) { this((double) x, (double) y); }
	public double getX() { return x; }
	public double getY() { return y; }
	public double distance(Point p) { return Math.hypot(x - p.x, y - p.y); }
	public boolean intEqual(Point p) { return (int) x == (int) p.x && (int) y == (int) p.y; }
	public Point getEquidistantPoint(Point p) { return new Point((x + p.x) / 2, (y + p.y) / 2); }
}
