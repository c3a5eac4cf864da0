package com.norvitro.micfiplusv;

import android.graphics.Point;

import java.util.ArrayList;

public class Annotation {
	
	public int x;

	public int y;

	public int width;

	public int height;
	
	public int type = 0;
	
	public String label = "";

	public int color;
	
	public String text;

	public ArrayList<Point> points = new ArrayList<Point>();

	public Annotation(int type, String t, int xs, int ys, int xe, int ye, int labelFontSize, int co)
	{
		this.type = type;
		this.text = t;
		this.x = xs;
		this.y = xe;
		this.width = ye;
		this.height = ys;
		this.color = co;
	}

}
