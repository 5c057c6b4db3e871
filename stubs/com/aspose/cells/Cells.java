// Stand-in for the spreadsheet library's cell collection (com.aspose.cells, not available): column
// widths and row heights of an Apache POI sheet, in inches (96 pixels or 72 points to the inch).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class Cells {

	private final Sheet sheet;

	public Cells(Sheet sheet) {
		this.sheet = sheet;
	}

	public double getColumnWidthInch(int column) {
		return sheet.getColumnWidthInPixels(column) / 96d;
	}

	/** POI widths are in 1/256 of a 7-pixel character. */
	public void setColumnWidthInch(int column, double inches) {
		sheet.setColumnWidth(column, (int) Math.round(inches * 96 / 7 * 256));
	}

	public double getRowHeightInch(int row) {
		Row r = sheet.getRow(row);
		return (r != null ? r.getHeightInPoints() : sheet.getDefaultRowHeightInPoints()) / 72d;
	}

	public void setRowHeightInch(int row, double inches) {
		Row r = sheet.getRow(row);
		(r != null ? r : sheet.createRow(row)).setHeightInPoints((float) (inches * 72));
	}
}
