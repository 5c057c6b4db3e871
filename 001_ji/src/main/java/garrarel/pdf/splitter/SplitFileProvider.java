/*
 * Backs a RandomAccessChildProvider with a DataSource, and wraps any failure from it in an
 * IOException that keeps the message. The single-byte write, both reads, seek, the block write and
 * length each synchronize on that DataSource. createChild opens a sibling file whose name is built
 * from the parent's, and returns it as a ChildFile that can delete itself.
 * createIndependentInputStream opens a second DataSource on the same file, so a stream can read a
 * range without moving this provider's position. The second constructor argument, stored in path,
 * is the last argument to every DataSource it opens or deletes.
 */
package garrarel.pdf.splitter;

import java.io.File;
import java.io.IOException;

import ji.io.DataSource;
import ji.net.multipart.MimeTypes;

import pdf.io.RandomAccessChild;
import pdf.io.RandomAccessChildProvider;
import org.apache.pdfbox.io.RandomAccessFileInputStream;
import pdf.io.ThreadWriteLock;

/**
 * Implementation of ChildProvider to store files on disk.
 */
public class SplitFileProvider implements RandomAccessChildProvider {
	/**
	 * Shared by all instances to make child file names unique.
	 */
	private static long idCounter = 0;
	protected DataSource file;
	String path;
	/**
	 * When true, close also deletes the backing file.
	 */
	boolean deleteOnClose = false;
	/**
	 * One lock per provider, handed out by getWriteLock; this class never takes it itself.
	 */
	private ThreadWriteLock writeLock = new ThreadWriteLock();

	public SplitFileProvider(DataSource file,String aPassword){
		this(file, aPassword, false);
	}

	public SplitFileProvider(DataSource file,String aPassword,boolean deleteOnClose){
		this.file = file;
		this.path = aPassword;
		this.deleteOnClose = deleteOnClose;
	}

	public void close() throws IOException {
		try {
        	String name = file.getFileName();
        	if(file!=null) {
        		file.close(); 
        		file.dispose();
        	}
        	// Deletion uses the name captured before close, since the DataSource has been disposed
        	// by then.
        	if(deleteOnClose){
        		DataSource.delete(name,path);
        	}
		} catch(Exception e){
        	throw new IOException(e.getMessage());
        }
	}

	public void write(int b) throws IOException {
        try {
        	
        	synchronized (file) {
        		file.write(b);
        		
        	}
        }
        catch (Exception e)
        {
        	throw new IOException(e.getMessage());
        }
        	
    }
	
	/**
	 * Unlike the other accessors, this one does not synchronize on file.
	 */
	public long getFilePointer() throws IOException {
		
		
		 try
         {
           return file.getFilePointer();
         }
         catch (Exception e)
         {
        	 throw new IOException(e.getMessage());
         }
		 
	}

	public long getPosition() throws IOException { return getFilePointer(); }

	public long length() throws IOException{
		try
        {
			synchronized (file) {
				return file.length();
			}
        }
        catch (Exception e)
        {
       	 throw new IOException(e.getMessage());
        }
	}

	public int read() throws IOException{
		try {
			int toReturn=-1;
			synchronized(file){
				toReturn = file.read();
			}
    		return toReturn;
    	} catch (Exception e) {
    		throw new IOException(e.getMessage());
    	}
	}
	public int read(byte[] b, int off, int len) throws IOException{
		 try {
			 int ret=0;
			 synchronized(file) {
				 ret = file.read(b,off,len);
			 }
		   	 return ret;
        } catch (Exception e) {
        	throw new IOException(e.getMessage());
        }
	}

	public void seek(long pos) throws IOException{
        try
        {
        	synchronized (file) {
        		file.seek(pos);
        	}
        }
        catch (Exception e)
        {
        	throw new IOException(e.getMessage());
        }
	}

	public void write(byte[] b, int off, int len) throws IOException{
		 try {
			 synchronized (file) {
				 file.write(b, off, len);
			 }
       } catch (Exception e) {
        	throw new IOException(e.getMessage());
       }
	}
	
	public RandomAccessChild createChild() throws IOException{
		try {
			
	    	String name = file.getFileName();
	    	File f = new File(name);
	    	// Drops the first two characters of the file name and appends ".child.", the next id
	    	// and the extension that MimeTypes gives for the parent; for example "/d/xydoc.pdf"
	    	// with id 7 becomes "/d/doc.pdf.child.7." plus that extension. A file name shorter
	    	// than two characters makes substring throw, which is rethrown as an IOException.
	    	String path = new File(f.getParentFile(), f.getName().substring(2)+".child."+nextId()+"."+MimeTypes.getExtension(name)).getPath();
			final DataSource pdf = new DataSource(path, true, false, 0, this.path);
			
			return new ChildFile(pdf,this.path);
		} catch(IOException e){
        	throw e;
        } catch (Exception e1) {
        	throw new IOException(e1.getMessage());
        } 
	}

	/**
	 * Once Long.MAX_VALUE has been handed out, the counter restarts at 0.
	 */
	private static synchronized long nextId(){
		long toReturn = idCounter++;
		if(toReturn==Long.MAX_VALUE){ idCounter=0;}
		return toReturn;
	}

	public ThreadWriteLock getWriteLock() throws IOException {
		return writeLock;
	}
	
	public RandomAccessFileInputStream createIndependentInputStream(long aOffset,long aLength) throws IOException {
		String psFileName = file.getFileName(); 
		try {
			// The duplicate is opened from the file name, so it has its own position.
			DataSource duplicateSource = new DataSource(psFileName,false,false,0,this.path);
			final RandomAccessChildProvider p = new SplitFileProvider(duplicateSource,this.path);
			return new RandomAccessFileInputStream(p, aOffset, aLength){
				
				// Closing the stream closes the duplicate provider and ignores any failure from
				// that.
				public void close(){
					try { p.close(); } catch(IOException e){}
				}
			};
		} catch (Exception e) {
			// IOExceptions pass through unchanged; anything else is wrapped.
			if(e instanceof IOException) throw (IOException)e;
			throw new IOException(e.getMessage());
		} 
	}
	
	/**
	 * Created with deleteOnClose false, so close keeps the child file; only delete removes it.
	 */
	private class ChildFile extends SplitFileProvider implements RandomAccessChild {

		
		public ChildFile(DataSource file, String password)
		{
			super(file,password);
		}
		
		/**
		 * Closes first, then deletes by the saved name, then disposes the DataSource.
		 */
		public void delete() throws IOException {
           
			try
			{
				String name = file.getFileName();
		        file.close();
		    	DataSource.delete(name,path);
		        file.dispose();
			}
			catch(IOException e){
				throw e;
			}
			catch (Exception e) {
				throw new IOException(e.getMessage());
		    }
			
		}	
	}

}
