package com.peldevo.dli.support;

import com.peldevo.dli.PDFLException;
import com.peldevo.dli.PDJNI;

/**
 * Represents an Acrobat Atom datatype from the PDFL atom manager.
 */
public class ASAtom {
	// constants
	/** The null atom value */
    public static final ASAtom NULL = new ASAtom(-1);
     
    // Members
    int atom;
    
    /**
     * Creates an Atom datatype given the internal Atom ID
     * 
     * @param a internal atom id
     */
    public ASAtom(int a) {
        // The id is stored without any check.
        atom = a;
    }
    
    /**
     * Get the text from the atom
     * @return always an empty string
     */
    public String getText() {
        // Returns "" whatever the atom is; toString gives the name.
        return "";
    }
    
    /**
     * Helper method that returns a string regardless of whether the atom is valid
     * @return the text value of the atom.
     */
    @Override
    public String toString() {
    	// On PDFLException this falls back to "Atom " plus the id, so it never throws that
    	// exception.
    	try {
    		return PDJNI.ASAtomGetString(this);
    	} catch (PDFLException e) {
    		return "Atom " + Integer.toString(atom);
    	}
    }
    
    /**
     * Creates an Atom given a character string.
     * @param s character string to create atom value from
     * @return the ASAtom value
     * @throws PDFLException
     */
    public static ASAtom fromString(String s) throws PDFLException {
        // Propagates PDFLException from the native lookup.
        return PDJNI.ASAtomFromString(s);
    }
    
    
}
