// Stand-in for the spreadsheet library's worksheet (com.aspose.cells, not available), on an Apache POI sheet.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;

public class Worksheet {

	private final Cells cells;

	public Worksheet(Sheet sheet) {
		cells = new Cells(sheet);
	}

	public Cells getCells() {
		return cells;
	}
}
