/*
 * Holds a name, fixed at construction, together with a document's flags and its data source. It
 * also carries an optional URL, category and label that callers set later, and it has only
 * accessors with no logic of its own.
 */
package app.streamer.servlet;

import java.net.URL;

import ji.document.DocumentFlags;
import ji.document.datasource.DataSource;

/**
 * Associates a name with a document and its data source.
 */
public class DocumentBinding {
	private DocumentFlags document;
	private DataSource dataSource;
	private final String name;
	private String category;
	private String label;
	/**
	 * Stays null until setUrl is called, as category and label do until their setters.
	 */
	private URL url;
	
	public DocumentBinding(String name, DocumentFlags document, DataSource dataSource) {
		this.document = document;
		this.name = name;
		this.dataSource = dataSource;
	}
	
	public void setDocument(DocumentFlags document) {
		this.document = document;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}
	
	public DocumentFlags getDocument() {
		return document;
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}

	public String getCategory() {
		return category;
	}

	public String getLabel() {
		return label;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
