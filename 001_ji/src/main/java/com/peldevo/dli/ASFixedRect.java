package com.peldevo.dli;

import com.peldevo.dli.support.ASFixed;

/**
 * Defines a rectangle that has been decomposed into four 
 * {@link com.peldevo.dli.support.ASFixed} values.
 */
public class ASFixedRect implements ASRectI {
	
	/** the left side of the rectangle */
	public ASFixed left;
	/**  the top side of the rectangle */
	public ASFixed top;
	/**  the right side of the rectangle */
	public ASFixed right;
	/** the bottom side of the rectangle */
	public ASFixed bottom;
	
	@Override
	public String toString() {
		// Output order is left, right, top, bottom. It throws NullPointerException while any side
		// is unset.
		StringBuffer s = new StringBuffer(20);
		s.append("left=" + left.intValue());
		s.append(",right=" + right.intValue());
		s.append(",top=" + top.intValue());
		s.append(",bottom=" + bottom.intValue());
		return s.toString();
	}
	
	/**
	 * The int and float overloads both replace the side with a new ASFixed.
	 */
	public void setBottom(int b) {
		bottom = new ASFixed(b);
	}

	public void setLeft(int l) {
		left = new ASFixed(l);			
	}

	public void setRight(int r) {
		right = new ASFixed(r);		
	}

	public void setTop(int t) {
		top = new ASFixed(t);		
	}
	
	/**
	 * After this, toString and every getter throw NullPointerException until the sides are set
	 * again.
	 */
	public void releaseResources() {
		left = null;
		right = null;
		top = null;
		bottom = null;
	}

	public int getBottomInt()
	{
		return bottom.intValue();
	}

	public int getLeftInt()
	{
		return left.intValue();
	}

	public int getRightInt()
	{
		return right.intValue();
	}

	public int getTopInt()
	{
		return top.intValue();
	}

	/**
	 * Returns floatValue, so fractions are kept, unlike getBottomInt.
	 */
	public float getBottomIntFloat()
	{
		return bottom.floatValue();
	}

	public float getLeftIntFloat()
	{
		return left.floatValue();
	}

	public float getRightIntFloat()
	{
		return right.floatValue();
	}

	public float getTopIntFloat()
	{
		return top.floatValue();
	}
	
	public void setBottom(float b) {
		bottom = new ASFixed(b);
	}
	
	public void setLeft(float l) {
		left = new ASFixed(l);			
	}
	
	public void setRight(float r) {
		right = new ASFixed(r);		
	}
	
	public void setTop(float t) {
		top = new ASFixed(t);		
	}
}
