package com.peldevo.dli;

import com.peldevo.dli.support.ASFixed;

/**
 * An instance of this class describes a 3x2 affine transformation matrix that has been decomposed into 
 * six ASFixed values.  See {@link com.peldevo.dli.support.ASFixed} for more information on using a  
 * fixed value.
 */
public class ASFixedMatrix implements ASMatrixI {
	/** the "a" matrix component */
	public ASFixed a;
	/** the "b" component */
	public ASFixed b;
	/** the "c" component */
	public ASFixed c;
	/** the "d" component */
	public ASFixed d;
	
	/** translation along the x axis */
	public ASFixed h;
	/** translation along the y axis */
	public ASFixed v;
	
	
	@Override
	public String toString() {
		// Prints each component twice, first as intValue and then as floatValue on a second line.
		StringBuffer s = new StringBuffer(100);
		s.append("a=" + a.intValue() + ",b=" + b.intValue()
			+ ",c=" + c.intValue() + ",d=" + d.intValue()
			+ ",h=" + h.intValue() + ",v=" + v.intValue());
		s.append("\na=" + a.floatValue() + ",b=" + b.floatValue()
				+ ",c=" + c.floatValue() + ",d=" + d.floatValue()
				+ ",h=" + h.floatValue() + ",v=" + v.floatValue());
		return s.toString(); 
	}
	
	/**
	 * Set the "a" component of the matrix.
	 * 
	 * @param aValue the value
	 */
	public void setA(double aValue) {
		// Each setter replaces the ASFixed object rather than changing it, so earlier references
		// keep the old value.
		a = new ASFixed(aValue);
	}

	/**
	 * Set the "b" component of the matrix.
	 * 
	 * @param aValue the value
	 */
	public void setB(double aValue) {
		b = new ASFixed(aValue);
	}

	/**
	 * Set the "c" component of the matrix.
	 * 
	 * @param aValue the value
	 */
	public void setC(double aValue) {
		c = new ASFixed(aValue);
	}
	
	/**
	 * Set the "d" component of the matrix.
	 * 
	 * @param aValue the value
	 */	
	public void setD(double aValue) {
		d = new ASFixed(aValue);
	}
	
	/**
	 * Set the x translation component of the matrix.
	 * 
	 * @param aValue the value
	 */
	public void setTX(double aValue) {
		h = new ASFixed(aValue);
	}
	
	/**
	 * Set the y translation component of the matrix.
	 * 
	 * @param aValue the value
	 */
	public void setTY(double aValue) {
		v = new ASFixed(aValue);
	}
}
