/*
 * Looks up terrain heights from gridded elevation text files stored inside a zip archive, and
 * plots a height profile along a route. getHeight turns a map point into a grid reference with
 * toString, builds the archive path of the tile from the square letters and first digits, then
 * loads and caches that tile through getHeightData before indexing its grid. plotGraph converts
 * waypoints to local coordinates, samples heights at each whole unit along every leg and shows
 * them in a chart window. FromString maps a grid reference back to a point by searching the same
 * letter table.
 */
package jmap.DataSources.OSOpenData;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.swing.JFrame;

import jmap.Base.ZoomLevel;
import jmap.DataSources.GeoData.Route;
import jmap.DataSources.GeoData.Waypoint;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class UKHeight {
	/**
	 * Path of the zip archive; it is reopened for each tile that is not yet cached.
	 */
	private final String zipFile;

	public UKHeight(String zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * @return the zipFile
	 */
	public String getZipFile() {
		return zipFile;
	}
	/**
	 * Tiles keyed by archive entry path, loaded at most once per instance and never evicted; a
	 * failed load leaves no entry.
	 */
	private Map<String, HeightFile> loadedFiles = new HashMap<>();

	public double getHeight(Point2D p) throws IOException {
		// toString gives "letters easting northing", for example "SU 375 124", and the first digit
		// of each number is the 10 km column or row.
		String[] s = toString(p).split(" ");
		int x = Integer.parseInt(s[1].substring(0, 1));
		int y = Integer.parseInt(s[2].substring(0, 1));
		// Odd digits are rounded down, so "SU 375 124" gives x=2 and y=0 and the path ends in
		// "su/su20.asc"; only even digits appear in the names built here.
		x -= (x % 2);
		y -= (y % 2);

		String heightFile = "DTM/ASCII/data/" + s[0].toLowerCase() + "/" + s[0].toLowerCase() + String.valueOf(x) + String.valueOf(y) + ".asc";
		if (!loadedFiles.containsKey(heightFile)) {
			loadedFiles.put(heightFile, getHeightData(zipFile, heightFile));
		}
		HeightFile hf = loadedFiles.get(heightFile);
		// Bottom-left minus the point, so both parts are negative for points north-east of the
		// tile's origin, and the next line negates or adds them accordingly.
		Point2D offset = new Point2D.Double(hf.getBottomLeft().getX() - p.getX(), hf.getBottomLeft().getY() - p.getY());
		// The column is metres east divided by 50, and the row counts down from the last row
		// because row 0 is the northern edge. A point 1000 m east and 2000 m north in a tile of
		// 401 rows gives data[20][360]. The header's cell size is not used here.
		return hf.getData()[(int)(-offset.getX() / 50)][(int)(hf.getDataSize().y - 1 + offset.getY() / 50)];

	}

	private HeightFile getHeightData(String zipFile, String heightFile) throws IOException {
		// The whole tile is parsed before returning, so closing the archive here leaves the cached
		// HeightFile complete.
		try (ZipFile zf = new ZipFile(zipFile)) {
			return getHeightData(zf.getInputStream(zf.getEntry(heightFile)));
		}
	}

	private HeightFile getHeightData(InputStream is) throws IOException {
		HeightFile hf = new HeightFile();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		// header
		{
			// Exactly five header lines are consumed; keys are matched by lower-case prefix, and
			// each value is the token after the first space.
			for (int line = 0; line < 5; line++) {
				String s = br.readLine();
				if (s.toLowerCase().startsWith("ncols")) {
					// setDataSize reallocates the grid on each call, so the grid only has its full
					// size once both ncols and nrows have been read.
					Point p = hf.getDataSize();
					p.x = Integer.parseInt(s.split(" ")[1]);
					hf.setDataSize(p);
				} else if (s.toLowerCase().startsWith("nrows")) {
					Point p = hf.getDataSize();
					p.y = Integer.parseInt(s.split(" ")[1]);
					hf.setDataSize(p);
				} else if (s.toLowerCase().startsWith("xllcenter")) {
					hf.getBottomLeft().setLocation(Double.parseDouble(s.split(" ")[1]), hf.getBottomLeft().getY());
				} else if (s.toLowerCase().startsWith("yllcenter")) {
					hf.getBottomLeft().setLocation(hf.getBottomLeft().getX(), Double.parseDouble(s.split(" ")[1]));
				} else if (s.toLowerCase().startsWith("cellsize")) {
					hf.setCellSize(Integer.parseInt(s.split(" ")[1]));
				}
			}
		}
		// data
		{
			// The first data line becomes row 0, and each token x goes to data[x][y], so the first
			// index is the column.
			for (int y = 0; y < hf.getDataSize().y; y++) {
				String[] s = br.readLine().split(" ");
				for (int x = 0; x < hf.getDataSize().x; x++) {
					hf.addHeight(x, y, Double.parseDouble(s[x]));
				}
			}
		}
		return hf;
	}

	public void plotGraph(Route r, ZoomLevel zl) throws IOException {
		XYSeries series = new XYSeries(r.getName());
		double distance = 0D;
		// Starting from the first waypoint makes the first loop pass add a point at distance 0;
		// the route needs at least one waypoint.
		Point2D lastP = zl.getImageSource().longLatToLocal(r.getWaypoint(0).getPosition());
		for (Waypoint w : r.getWaypoints()) {
			Point2D p = zl.getImageSource().longLatToLocal(w.getPosition());
			// A repeated position would give dDist of zero and a division by zero in the unit
			// vector, so such legs skip the sampling.
			if (!p.equals(lastP)) {
				double dDist = p.distance(lastP);
				Point2D vector = new Point2D.Double((p.getX() - lastP.getX()) / dDist, (p.getY() - lastP.getY()) / dDist);
				// A leg of 2.5 units samples steps 0, 1 and 2, and its end point is then added
				// after the loop at the full leg length.
				for (int step = 0; step < dDist; step++) {
					Point2D p2 = new Point2D.Double(lastP.getX() + vector.getX() * step, lastP.getY() + vector.getY() * step);
					// Distances are divided by 1000 to match the kilometre axis label.
					series.add((distance + step) / 1000D, getHeight(p2));
				}
			}
			distance += p.distance(lastP);
			series.add(distance / 1000D, getHeight(p));
			lastP = p;
		}

		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series);
		JFreeChart chart = ChartFactory.createXYLineChart("Route Profile", "Distance (km)", "Height (m)", dataset, PlotOrientation.VERTICAL, true, true, false);

		ChartPanel panel = new ChartPanel(chart);
		// Each call opens a new window holding its own chart.
		JFrame frame = new JFrame();
		frame.setContentPane(panel);
		frame.pack();
		frame.setVisible(true);
	}
	/**
	 * First dimension is eastings, second is northings.
	 */
	private static String[][] GBGridLetters = {
		{"SV", "SQ", "SL", "SF", "SA", "NV", "NQ", "NL", "NF", "NA", "HV", "HQ", "HL", "HF", "HA",},
		{"SW", "SR", "SM", "SG", "SB", "NW", "NR", "NM", "NG", "NB", "HW", "HR", "HM", "HG", "HB",},
		{"SX", "SS", "SN", "SH", "SC", "NX", "NS", "NN", "NH", "NC", "HX", "HS", "HN", "HH", "HC",},
		{"SY", "ST", "SO", "SJ", "SD", "NY", "NT", "NO", "NJ", "ND", "HY", "HT", "HO", "HJ", "HD",},
		{"SZ", "SU", "SP", "SK", "SE", "NZ", "NU", "NP", "NK", "NE", "HZ", "HU", "HP", "HK", "HE",},
		{"TV", "TQ", "TL", "TF", "TA", "OV", "OQ", "OL", "OF", "OA", "JV", "JQ", "JL", "JF", "JA",},
		{"TW", "TR", "TM", "TG", "TB", "OW", "OR", "OM", "OG", "OB", "JW", "JR", "JM", "JG", "JB",},
		{"TX", "TS", "TN", "TH", "TC", "OX", "OS", "ON", "OH", "OC", "JX", "JS", "JN", "JH", "JC",},
		{"TY", "TT", "TO", "TJ", "TD", "OY", "OT", "OO", "OJ", "OD", "JY", "JT", "JO", "JJ", "JD",},
		{"TZ", "TU", "TP", "TK", "TE", "OZ", "OU", "OP", "OK", "OE", "JZ", "JU", "JP", "JK", "JE",}
	};

	/**
	 * Convert a point on the map to an Ordnance Survey coordinate. The first
	 * eastings digit corresponds to 100000m.
	 * @param p The point
	 * @return The grid reference, or "Outside" if the point lies in no grid block
	 */
	public static String toString(Point2D p) {
		// The cast and remainder give the position within the 100 km square, which is zero-padded
		// to five digits and cut to three, giving 100 m resolution: 437512 gives "375".
		String cenXhun = String.valueOf((int) p.getX() % 100000);
		String cenYhun = String.valueOf((int) p.getY() % 100000);
		while (cenXhun.length() < 5) {
			cenXhun = "0" + cenXhun;
		}
		while (cenYhun.length() < 5) {
			cenYhun = "0" + cenYhun;
		}
		cenXhun = cenXhun.substring(0, 3);
		cenYhun = cenYhun.substring(0, 3);

		// The block index selects the two-letter square; the letter table has 10 easting columns
		// of 15 northing rows each.
		int cenXblock = (int) p.getX() / 100000;
		int cenYblock = (int) p.getY() / 100000;
		String coordStr;
		if (cenXblock >= 0 && cenYblock >= 0) {
			coordStr = GBGridLetters[cenXblock][cenYblock] + " " + cenXhun
					+ " " + cenYhun;
		} else {
			// Not in any grid block, so can't assign coordinate
			coordStr = "Outside";
		}
		return coordStr;
	}

	/**
	 * Convert Ordnance Survey coordinate to a point on the map. The first
	 * eastings digit corresponds to 100000m.
	 * @param s The coordinate to convert.
	 * @return The point the co-ordinate represents
	 */
	public static Point FromString(String s) {
		// Expects "letters easting northing"; "SU 375 124" matches SU at [4][1], so x is "4375"
		// times 100, giving 437500, and y is "1124" times 100, giving 112400. Letters missing from
		// the table give null.
		String[] ss = s.split(" ");
		for (int i = 0; i < GBGridLetters.length; i++) {
			String[] strings = GBGridLetters[i];
			for (int j = 0; j < strings.length; j++) {
				String string = strings[j];
				if (string.equals(ss[0].toUpperCase())) {
					String x = String.valueOf(i) + ss[1];
					String y = String.valueOf(j) + ss[2];
					return new Point(Integer.parseInt(x) * 100, Integer.parseInt(y) * 100);
				}
			}
		}
		return null;
	}

	/**
	 * Grid of one tile, indexed [column][row] with row 0 at the first data line.
	 */
	public class HeightFile {

		private Point dataSize = new Point();
		private Point2D bottomLeft = new Point2D.Double();
		private double[][] data;
		private int cellSize;

		public Point getDataSize() {
			return dataSize;
		}

		public void setDataSize(Point dataSize) {
			this.dataSize = dataSize;
			// A new grid replaces the old one, so any heights already added are lost.
			data = new double[dataSize.x][dataSize.y];
		}

		public Point2D getBottomLeft() {
			return bottomLeft;
		}

		public void setBottomLeft(Point2D bottomLeft) {
			this.bottomLeft = bottomLeft;
		}

		public double[][] getData() {
			return data;
		}

		public void addHeight(int x, int y, double height) {
			data[x][y] = height;
		}

		public int getCellSize() {
			return cellSize;
		}

		public void setCellSize(int cellSize) {
			this.cellSize = cellSize;
		}
	}
}
