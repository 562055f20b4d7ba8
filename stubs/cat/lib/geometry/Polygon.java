// Replacement for the maker's utility library cat.lib: a closed polygon.
package cat.lib.geometry;

public class Polygon {
	private Point[] points;

	public Polygon(Point[] points) { this.points = points == null ? new Point[0] : points; }
	public Point[] getPoints() { return points; }

	public Line[] getLines() {
		int n = points.length;
		if (n == 0) return null;
		Line[] l = new Line[n];
		for (int i = 0; i < n; i++) l[i] = new Line(points[i], points[(i + 1) % n]);
		return l;
	}

	public boolean pointInPolygon(Point p) {
		boolean dins = false;
		if (p == null) return false;
		for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
			Point a = points[i], b = points[j];
			if ((a.getY() > p.getY()) != (b.getY() > p.getY())
					&& p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) dins = !dins;
		}
		return dins;
	}

	public void dispose() { points = new Point[0]; }
}
