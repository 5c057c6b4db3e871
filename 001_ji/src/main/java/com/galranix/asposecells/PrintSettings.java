package com.galranix.asposecells;

import com.aspose.cells.Cells;

/** How blank columns and rows pad a sheet's last page out to the page size. */
public class PrintSettings {

	/** Pad cells stay blank. */
	public static final int PAD_STYLE = 0;
	/** Inches. */
	public static final double PAD_COLUMN_WIDTH = 0.75d;
	public static final double PAD_ROW_HEIGHT = 0.25d;

	public void padColumn(Cells cells, int style, int column, double width) {
		cells.setColumnWidthInch(column, width);
	}

	public void padRow(Cells cells, int style, int row, double height) {
		cells.setRowHeightInch(row, height);
	}
}
