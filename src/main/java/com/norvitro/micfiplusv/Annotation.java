/*
 * Holds one annotation's settings (type, unit, decimal count, line width, colours, font size) and
 * a point list that starts empty for callers to fill; the constructor leaves label empty.
 */
package com.norvitro.micfiplusv;

import android.graphics.Point;

import java.util.ArrayList;

public class Annotation {
	
	public int decimals;

	public int lineColor;

	public int fontSize;

	public int lineWidth;
	
	public int type = 0;
	
	public String label = "";

	public int color;
	
	public String unit;

	public ArrayList<Point> points = new ArrayList<Point>();

	public Annotation(int type, String unit, int decimals, int lineWidth, int lineColor, int fontSize, int labelColor, int color)
	{
		this.type = type;
		this.unit = unit;
		this.decimals = decimals;
		this.lineColor = lineColor;
		this.fontSize = fontSize;
		this.lineWidth = lineWidth;
		this.color = color;
	}

}
