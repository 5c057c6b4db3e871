// Stand-in for the office engine's stream detector (com.sanatech, not available): Apache POI tells the format.
package com.sanatech.io.api;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/** Codes: 1 not an office format, 2 docx, 3 doc, 4 pptx, 5 ppt, 6 xlsx, 7 xls. */
public class StreamDetector {

	public int getStreamType(InputStream in) throws Exception {
		// the readers close what they read; the caller's stream stays open
		InputStream is = FileMagic.prepareToCheckMagic(new BufferedInputStream(new FilterInputStream(in) {
			@Override
			public void close() {
			}
		}));
		FileMagic magic = FileMagic.valueOf(is);
		if (magic == FileMagic.OLE2) {
			DirectoryNode root = new POIFSFileSystem(is).getRoot();
			return root.hasEntry("WordDocument") ? 3 : root.hasEntry("PowerPoint Document") ? 5
					: root.hasEntry("Workbook") || root.hasEntry("Book") ? 7 : 1;
		}
		if (magic == FileMagic.OOXML) {
			OPCPackage pkg = OPCPackage.open(is);
			try {
				return !pkg.getPartsByName(java.util.regex.Pattern.compile("/word/document\\.xml")).isEmpty() ? 2
						: !pkg.getPartsByName(java.util.regex.Pattern.compile("/ppt/presentation\\.xml")).isEmpty() ? 4
						: !pkg.getPartsByName(java.util.regex.Pattern.compile("/xl/workbook\\.xml")).isEmpty() ? 6 : 1;
			} finally {
				pkg.revert();
			}
		}
		return 1;
	}
}
