/*
 * Serves each page of a loaded PDF as its own single-page PDF and reports a pixel depth estimate
 * for it. A caller's writePage(int) fetches or creates a PageOutput for that page number from
 * pageCache. PageOutput.writePage then unlocks the source, moves the page into a PartialPDDocument
 * on a scratch file and copies its resources. Unreferenced resource entries are pruned by
 * replaying the page's parsed content through operator gatherers, and the pixel depth is estimated
 * from images, colour spaces and colour operators. The page is saved, and the page is then pointed
 * back at the source page tree. Options set through applyProperties, reservedKeys,
 * resourcesProcessed and the saved encryption state are shared by all PageOutputs. Because
 * preProcess and stripResources are copied into a PageOutput when it is created, applyProperties
 * has to run before pages are requested.
 */
package ji.server.pdf.splitter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import ji.conversation.control.ControlException;
import ji.image.PageBitmap;
import ji.image.PageImage;
import ji.io.DataSource;
import ji.io.TempFileManager;
import ji.metrics.ProgressMonitor;
import ji.streamer.splitter.PageWriter;
import ji.streamer.splitter.SplittableDocument;
import ji.v1event.PageListener;

import garrarel.pdf.splitter.SplitFileProvider;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.cos.ICOSVisitor;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryptionDictionary;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.StandardSecurityHandler;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.persistence.util.COSObjectKey;
import pdf.splitter.COSWriterPartial;
import pdf.splitter.PageWalker;
import pdf.splitter.PartialPDDocument;
import pdf.splitter.ResourceGatherer;
import pdf.splitter.ResourceWriter;
import pdf.splitter.VirtualCOSObject;
import org.apache.pdfbox.util.ImageParameters;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.operator.OperatorProcessor;

import startji.logging.jiLoggingLogger;

/**
 * Serves single-page pdf files split out of a larger pdf document. Resources not used by
 * the split page are removed, and the pixel depth needed to render each page is estimated.
 */
public class PageSplitDocument extends PDDocument implements SplittableDocument, Serializable
{
	private static final long serialVersionUID = -4840116523434239347L;
	/**
	 * Becomes true once unlockDocument has opened the protection, so later unlock calls skip
	 * decryption and keep the encryption dictionary and handler saved on the first call.
	 */
	private boolean encryptionApplied = false;

    /**
     * Breadth-first walker over one resource category dictionary. Each indirect reference it meets
     * in an array or dictionary is swapped for a VirtualCOSObject, which is registered in the
     * shared virtualObjects map. A reference that is already registered gets its use count raised
     * and the same replacement stored again. Resolved dictionaries and streams are queued rather
     * than recursed into, so deep or cyclic object graphs are walked iteratively.
     */
    private class ResourceCollector implements ICOSVisitor
    {
        /**
         * Passed to every VirtualCOSObject this collector creates; collectResourceUsage passes
         * either "image" or "font".
         */
        private final String label;
        /**
         * Category dictionary (for example the page's Font dictionary) where walk() starts.
         */
        private final COSDictionary resources;

        /**
         * FIFO work queue: walk() always removes index 0, so objects are visited level by level.
         */
        private final List pending = new ArrayList();
        /**
         * Items already handed to processObject; enqueue refuses them so a cycle of references
         * cannot be queued twice.
         */
        protected Set processed = new HashSet();

		/**
		 * Keyed by the reference that was replaced. The callers shown pass one map for a whole
		 * processing run, so the same object reached from several categories or pages maps to one
		 * replacement whose use count rises with each sighting.
		 */
		private final Map<COSBase, VirtualCOSObject> virtualObjects;

        /**
         * Builds keys from every entry in the shared map, not just the ones this collector added,
         * so with a shared map the result also holds objects registered by earlier collectors; the
         * set drops duplicates.
         */
        public Set<COSObjectKey> collectObjectKeys()
        {
        	Set<COSObjectKey> out = new HashSet<COSObjectKey>();
        	for(VirtualCOSObject o : virtualObjects.values())
        	{
        		// Object and generation numbers come from the replacement, which was built from
        		// the numbers of the reference it replaced.
        		COSObjectKey key = new COSObjectKey(o.getObjectNumber().longValue(),o.getGenerationNumber().longValue());
        		out.add(key);
        	}
        	return out;
        }

        public ResourceCollector(String label, COSDictionary objectDict, COSName type, Map<COSBase, VirtualCOSObject> virtualObjects)
        {
            this.label = label;
            this.resources = objectDict;
			this.virtualObjects = virtualObjects;
        }

        /**
         * Empties the queue and both visited sets. collectResourceUsage calls it after
         * collectObjectKeys, which reads only the shared map and is therefore unaffected.
         */
        public void reset()
        {
            if(pending != null)
                pending.clear();
            if(processed != null)
                processed.clear();
            if(seen != null)
                seen.clear();
        }

        /**
         * Queues the start dictionary and drains the queue; visiting an item can queue more. Any
         * exception, including a COSVisitorException that wraps an IOException from creating a
         * replacement, stops the walk and is logged, and the replacements made so far stay in
         * their containers.
         */
        public void walk()
        {
            try
            {
                enqueue(resources);
                while(pending.size() > 0)
                {
                    COSBase o = (COSBase)pending.remove(0);
                    processObject(o);
                }
            }
            catch (Exception e)
            {
                logError("", e);
            }
        }

        @Override
        public Object visitFromArray(COSArray value) throws COSVisitorException
        {
            // The index runs alongside the iterator because value.set(i, ...) replaces the current
            // element in place; it sits in the for header, so a continue still advances it.
            int i = 0;
            for (Iterator itr = value.iterator(); itr.hasNext(); i++)
            {
                COSBase item = (COSBase)itr.next();
                // Direct dictionaries are queued rather than visited now, keeping the walk
                // breadth-first.
                if(item instanceof COSDictionary)
                {
                    enqueue(item);
                }
                else if(item instanceof COSObject)
                {
                    COSObject obj = (COSObject)item;

                    // An element that is already a replacement is left alone, so an array reached
                    // a second time is neither wrapped again nor counted again.
                    if(obj instanceof VirtualCOSObject)
                    {
                        continue;
                    }

                    if(virtualObjects != null)
                    {
                        VirtualCOSObject vobj = virtualObjects.get(obj);
                        if(vobj == null)
                        {
                            try
                            {
                                // First sighting: wrap the reference with its object and
                                // generation numbers and this collector's label, put the wrapper
                                // in the array slot and register it.
                                vobj = new VirtualCOSObject(obj, obj.getObjectNumber().intValue(), obj.getGenerationNumber().intValue(), label);
                                value.set(i, vobj);
                                virtualObjects.put(obj, vobj);
                            }
                            catch(IOException e)
                            {
                                throw new COSVisitorException(e);
                            }
                        }
                        else
                        {
                            // Repeat sighting: one more use is counted and this slot is pointed at
                            // the replacement already shared by the earlier users.
                            vobj.setUseCount(vobj.getUseCount()+1);
                            value.set(i, vobj);
                        }
                    }

                    // obj is still the reference that was replaced, so its target is inspected:
                    // dictionaries and streams, and references whose target is null, are queued;
                    // any other target such as an array or number is visited directly.
                    COSBase dobj = obj.getObject();
                    if(dobj instanceof COSDictionary || dobj == null)
                    {
                        enqueue(obj);
                    }
                    else
                    {
                        dobj.accept(this);
                    }
                }
                else if(item == null)
                {
                    // A null element is visited as COSNull, whose visit does nothing.
                    COSNull.NULL.accept(this);
                }
                else
                {
                    item.accept(this);
                }
            }
            return null;
        }

        @Override
        public Object visitFromBoolean(COSBoolean value) throws COSVisitorException
        {
            return null;
        }

        /**
         * Same replacement scheme as visitFromArray, applied to the values of a dictionary;
         * replacements are stored back under the same key with setItem.
         */
        @Override
        public Object visitFromDictionary(COSDictionary value) throws COSVisitorException
        {
            Iterator itr = value.keyList().iterator();
            while(itr.hasNext())
            {
                COSName name = (COSName)itr.next();
                COSBase item = value.getItem(name);
                if(item != null)
                {
                    if(item != null)
                        name.accept(this);

                    if(item instanceof COSDictionary)
                    {
                        enqueue(item);
                    }
                    else if(item instanceof COSObject)
                    {
                    	if(item instanceof VirtualCOSObject)
                    	{
                    		continue;
                    	}
                        
                        if(virtualObjects != null)
                        {
                            VirtualCOSObject vobj = virtualObjects.get(item);
                            if(vobj == null)
                            {
                                try
                                {
                                    // createVirtualObject both stores the wrapper under this key
                                    // and registers it in the map.
                                    createVirtualObject(name, item, value);
                                }
                                catch(IOException e)
                                {
                                    throw new COSVisitorException(e);
                                }
                            }
                            else
                            {
                                vobj.setUseCount(vobj.getUseCount()+1);
                                value.setItem(name, vobj);
                            }
                        }

                        // If the reference points at another reference, that inner reference is
                        // wrapped as well and stored under the key, so the key ends up holding the
                        // inner reference's wrapper, not the one just made.
                        COSBase dobj = ((COSObject)item).getObject();
                        if(dobj != null && dobj instanceof COSObject)
                        {
                            try
                            {
                                if(item instanceof VirtualCOSObject)
                                {
                                    VirtualCOSObject vobj = (VirtualCOSObject)item;
                                    vobj.setUseCount(vobj.getUseCount()+1);
                                }
                                else
                                {
                                    value.setItem(name, createVirtualObject(name, dobj, value));
                                }
                            }
                            catch(IOException e)
                            {
                                throw new COSVisitorException(e);
                            }
                        }

                        // The target of the reference is queued or visited just as in
                        // visitFromArray.
                        if((dobj instanceof COSDictionary) || dobj == null)
                        {
                            enqueue(item);
                        }
                        else
                        {
                            dobj.accept(this);
                        }
                    }
                    else
                    {
                        item.accept(this);
                    }
                }
            }
            return null;
        }

        /**
         * link must be a COSObject, since it is cast for its numbers; a direct object here would
         * throw ClassCastException. FontResourceCollector overrides this to tag font file streams.
         */
        protected VirtualCOSObject createVirtualObject(COSName name, COSBase link, COSDictionary value) throws IOException
        {
            VirtualCOSObject vobj = new VirtualCOSObject(link, (((COSObject)link).getObjectNumber()).intValue(), ((COSObject)link).getGenerationNumber().intValue(), label);
            // The replacement goes into the container first and then into the map, so later
            // sightings find it through virtualObjects.get.
            value.setItem(name, vobj);
            virtualObjects.put(link, vobj);

            return vobj;
        }

        @Override
        public Object visitFromFloat(COSFloat value) throws COSVisitorException
        {
            return null;
        }

        @Override
        public Object visitFromInt(COSInteger value) throws COSVisitorException
        {
            return null;
        }

        @Override
        public Object visitFromName(COSName value) throws COSVisitorException
        {
            return null;
        }

        @Override
        public Object visitFromNull(COSNull value) throws COSVisitorException
        {
            return null;
        }

        /**
         * Streams are walked through their dictionary entries only; the stream data is never read.
         */
        @Override
        public Object visitFromStream(COSStream value) throws COSVisitorException
        {
            return visitFromDictionary(value);
        }

        @Override
        public Object visitFromString(COSString value) throws COSVisitorException
        {
            return null;
        }

        /**
         * Targets of everything queued so far. Two different references to the same target
         * therefore queue only the first, while processed and pending compare the queued items
         * themselves.
         */
        private final Set seen = new HashSet();

        /**
         * An item is queued only when it is neither processed, pending nor pointing at a target
         * already seen. A reference whose target is null is still queued but adds nothing to seen.
         */
        public void enqueue(COSBase item)
        {
            COSBase co = null;
            if(item instanceof COSObject)
                co = ((COSObject)item).getObject();
            else
                co = item;

            if(!processed.contains(item) && !pending.contains(item) && !seen.contains(co))
            {
                pending.add(item);
                if(co != null)
                    seen.add(co);
            }
        }

        /**
         * The item is marked processed before it is visited, so if the visit reaches the same item
         * again, enqueue rejects it.
         */
        public void processObject(COSBase o) throws COSVisitorException
        {
            if (o != null)
            {
                processed.add(o);
                o.accept(this);
            }
        }

        /**
         * Used when a whole COSDocument accepts this visitor: the trailer's Root and Info
         * dictionaries are queued and the queue is drained exactly as in walk().
         */
        @Override
        public Object visitFromDocument(COSDocument value) throws COSVisitorException
        {
            COSDictionary trailer = value.getTrailer();

            COSDictionary root = (COSDictionary)trailer.getDictionaryObject(COSName.ROOT);
            COSDictionary info = (COSDictionary)trailer.getDictionaryObject(COSName.getPDFName("Info"));
            if(root != null)
                enqueue(root);
            if(info != null)
                enqueue(info);

            while(pending.size() > 0)
            {
                COSBase o = (COSBase)pending.remove(0);
                processObject(o);
            }
            return null;
        }

    }

    /**
     * Collector for the Font category. Every replacement it creates through createVirtualObject
     * under a FontFile, FontFile2 or FontFile3 key is typed "fontfile". Elements of arrays are
     * wrapped by visitFromArray directly and never pass through that method, so only dictionary
     * entries can get the tag.
     */
    private class FontResourceCollector extends ResourceCollector
    {
        /**
         * The three keys under which a font descriptor holds embedded font program streams.
         */
        final private COSName[] fontNames =
        {
            COSName.FONT_FILE, COSName.FONT_FILE2, COSName.FONT_FILE3
        };

        public FontResourceCollector(String label, COSDictionary objectDict, COSName type, Map<COSBase, VirtualCOSObject> virtualObjects)
        {
            super(label, objectDict, type, virtualObjects);
        }

        @Override
        public Object visitFromArray(COSArray value)
        		throws COSVisitorException
        {
        	return super.visitFromArray(value);
        }

        @Override
        public void enqueue(COSBase item)
        {
        	// The item as received is kept so that, whatever is inspected below, the base class
        	// queues exactly what the caller passed.
        	COSBase orig = item;

        	if(item instanceof VirtualCOSObject)
        	{
        		item = ((VirtualCOSObject)item).getObject();
        	}

        	if(item instanceof COSObject)
        	{
        		COSBase subdict = ((COSObject)item).getObject();
        		if(subdict instanceof COSDictionary)
        		{
        			COSBase nameVal = ((COSDictionary)subdict).getDictionaryObject(COSName.SUBTYPE);
        			if(COSName.TYPE3.equals(nameVal))
        			{
        				System.out.println("type3");
        			}
        		}
        	}

    		super.enqueue(orig);
        }

        @Override
        protected VirtualCOSObject createVirtualObject(COSName name, COSBase link, COSDictionary value) throws IOException
        {
            VirtualCOSObject obj = super.createVirtualObject(name, link, value);
            // Only a named dictionary entry can be checked against the font file keys; with no
            // name the wrapper stays untyped.
            if(name == null)
                return obj;

            for(int i=0; i<fontNames.length; i++)
            {
                if(name.equals(fontNames[i]))
                {
                    obj.setType("fontfile");
                    break;
                }
            }

            return obj;
        }

    }

    /**
     * Estimates colour depth from colour-setting operators replayed by ContentWalker.
     * colorDepthState only moves upward: -1 before any colour, 0 for black and white only, 1 once
     * a gray tone is seen, 2 once colour is seen. For example "0 0 0 rg" from -1 gives 0, "0.5 0.5
     * 0.5 rg" after that gives 1, and "1 0 0 rg" gives 2, which getDepth reports as 24.
     */
    private class ColorDepthProcessor extends OperatorProcessor
    {
        private int colorDepthState = -1;
		public int getDepth()
		{
			// -1 and 0 both map to 1 bit, so a page with no colour operators counts as monochrome;
			// any other unknown state maps to 24.
			switch (colorDepthState)
			{
				case -1:
					return 1;
				case 0:
					return 1;
				case 1:
					return 8;
				case 2:
					return 24;

				default:
					return 24;
			}
		}
		
		/**
		 * Exact float comparison: 0.5/0.5/0.5 is equal, while 0.5/0.5/0.50001 counts as colour.
		 */
		private boolean isEqualRgb(float r, float g, float b)
        {
            return r==g && g==b;
        }

		/**
		 * Only cyan, magenta and yellow are summed; k is not looked at here.
		 */
		private boolean isBlackCmyk(float c, float m, float y, float k)
        {
            return (c+m+y)==0f;
        }

		/**
		 * With equal components a sum of 0 means all 0 (black) and a sum of 3 means all 1 (white).
		 */
		private boolean isBinaryRgb(float r, float g, float b)
        {
            return (r+g+b)==0f || (r+g+b)==3f;
        }
        
		/**
		 * A CMYK colour with no chromatic part is pure black or white only when k is exactly 0 or
		 * 1; for example k=0.4 counts as gray.
		 */
		private boolean isBinaryCmyk(float c, float m, float y, float k)
        {
            return k==0f || k==1f;
        }
        
        private boolean isBinaryGray(float gc)
        {
            return gc==0f || gc==1f;
        }
        
		/**
		 * Returns the new state for a 3-operand RGB-style or 4-operand CMYK-style colour. Operands
		 * are cast to COSNumber, so a name operand throws ClassCastException, which process turns
		 * into colour. Any other operand count is logged and yields 2.
		 */
		private int classifyColor(List arguments)
        {
            int result = 2;
            
            if(arguments.size() == 3)
            {
                COSNumber argument0 = (COSNumber)arguments.get(0);
                COSNumber argument1 = (COSNumber)arguments.get(1);
                COSNumber argument2 = (COSNumber)arguments.get(2);
                
                float r = argument0.floatValue();
                float g = argument1.floatValue();
                float b = argument2.floatValue();
                
                if(colorDepthState != 2 && isEqualRgb(r, g, b))
                {
                    // An equal-component colour stays gray once gray was seen; otherwise it is
                    // mono only when it is pure black or white, so for example state 0 with "0.3
                    // 0.3 0.3 rg" becomes 1.
                    result = 
                        colorDepthState == 1
                        || isBinaryRgb(r, g, b) == false
                    ? 1
                    : 0;
                }
                else
                    result = 2;
            }
            else if(arguments.size() == 4)
            {
                COSNumber argument0 = (COSNumber)arguments.get(0);
                COSNumber argument1 = (COSNumber)arguments.get(1);
                COSNumber argument2 = (COSNumber)arguments.get(2);
                COSNumber argument3 = (COSNumber)arguments.get(3);
                
                float c = argument0.floatValue();
                float m = argument1.floatValue();
                float y = argument2.floatValue();
                float k = argument3.floatValue();
                
                if(colorDepthState != 2 && isBlackCmyk(c, m, y, k))
                {
                    result = 
                        colorDepthState == 1
                        || isBinaryCmyk(c, m, y, k) == false
                    ? 1
                    : 0;
                }
                else
                    result = 2;
            }
            else
            {
                logText("invalid arg length");
            }

            return result;
        }
        
        /**
         * Operator names are compared ignoring case, so stroking (RG, K, G, CS, SC, SCN) and
         * non-stroking forms are classified alike; scanTextColors registers both spellings.
         */
        @Override
        public void process(PDFOperator operator, List arguments)
                throws IOException
        {
            // Once colour has been reached nothing can lower it, so later operators are ignored at
            // no cost.
            if(colorDepthState == 2 || colorDepthState == 2)
                return;
            
            try
            {
                if(arguments.size() > 0)
                {
                    if(arguments.size() == 3 && operator.getOperation().equalsIgnoreCase("rg"))
                    {
                        colorDepthState = classifyColor(arguments);
                    }
                    else if(arguments.size() == 4 && operator.getOperation().equalsIgnoreCase("k"))
                    {
                        colorDepthState = classifyColor(arguments);
                    }
                    else if(arguments.size() == 1 && operator.getOperation().equalsIgnoreCase("g"))
                    {
                        if(colorDepthState == 2)
                        	return;
                            
                        COSNumber argument0 = (COSNumber)arguments.get(0);
                        float gc = argument0.floatValue();
                        
                        // Same rule as classifyColor for one gray operand: 0 or 1 keeps mono
                        // unless gray was already seen, and any value in between means gray.
                        colorDepthState = 
                            colorDepthState == 1 
                            || isBinaryGray(gc) == false
                        ?
                            1
                        :
                            0;
                    }
                    else if(arguments.size() == 1 && operator.getOperation().equalsIgnoreCase("cs"))
                    {
                        // A colour space operand sets the state directly: DeviceGray means gray,
                        // DeviceRGB and DeviceCMYK mean colour, and Pattern or any other name
                        // leaves the state as it is.
                        if(arguments.get(0) instanceof COSName)
                        {
                            COSName cname = (COSName)arguments.get(0);
                            if(cname.getName().equalsIgnoreCase("devicegray"))
                            {
                                colorDepthState = 1;
                            }
                            else if(cname.getName().equalsIgnoreCase("devicergb"))
                            {
                                colorDepthState = 2;
                            }
                            else if(cname.getName().equalsIgnoreCase("devicecmyk"))
                            {
                                colorDepthState = 2;
                            }
                            else if(cname.getName().equalsIgnoreCase("pattern"))
                            {
                            }
                        }
                    }
                    else if(
                        operator.getOperation().equalsIgnoreCase("scn")
                        || operator.getOperation().equalsIgnoreCase("sc")
                    )
                    {
                        // sc and scn are classified by operand count alone, reading 4 operands as
                        // CMYK and 3 as RGB, whatever colour space is current.
                        if(arguments.size() == 4)
                        {
                            colorDepthState = classifyColor(arguments);
                        }
                        else if(arguments.size() == 3)
                        {
                            colorDepthState = classifyColor(arguments);
                        }
                        else if(arguments.size() == 1)
                        {
                            //pattern
                            logText("not sure what to do here");
                        }
                    }
                }
                else if(operator.getOperation().equalsIgnoreCase("BI"))
                {
                    ImageParameters imp = operator.getImageParameters();
                    if(imp != null)
                    {
                        int colorComponents = imp.getBitsPerComponent();
                        if(colorComponents > -1)
                        {
                            if(colorDepthState != 2 && colorComponents < 24)
                            {
                                if(colorDepthState != 1 && colorComponents == 1)
                                {
                                    colorDepthState = 0;
                                }
                                else if(colorComponents == 8)
                                {
                                    colorDepthState = 1;
                                }
                            }
                            else
                            {
                                colorDepthState = 2;
                            }
                        }
                        else
                        {
                            // An unreadable bits-per-component value (below 0) or absent image
                            // parameters count as colour.
                            colorDepthState = 2;
                        }
                    }
                    else
                        colorDepthState = 2;
                }
            }
            catch(Exception e)
            {
                // Any failure while reading operands, such as a ClassCastException from an
                // unexpected operand type, counts as colour.
                colorDepthState = 2;
            }
        }
    }

    /**
     * Gathers colour space resource names from the content operators it is registered for: the
     * first operand when it is a name, as in "/CS0 cs". For operators with no operands (BI), the
     * inline image's CS or ColorSpace name is recorded only when getColorSpace throws, so a colour
     * space the library resolves adds no name here.
     */
    private class ColorSpaceGatherer extends OperatorProcessor implements ResourceGatherer
    {
        private final Set usedResources = new HashSet();
        public Set getUsedResources()
        {
            return usedResources;
        }

        @Override
        public void process(PDFOperator operator, List arguments) throws IOException
        {
            if(arguments.size() >= 1)
            {
                Object name = arguments.get(0);
                if(name instanceof COSName)
                {
                    COSName nameVal = (COSName)name;
                    usedResources.add(nameVal);
                }
            }
            else
            {
                ImageParameters imp = operator.getImageParameters();
                if(imp != null)
                {
                    try
                    {
                    PDColorSpace cs = imp.getColorSpace();
                    }
                    catch(IOException e)
                    {
                        COSBase cso = imp.getDictionary().getDictionaryObject(COSName.CS, COSName.COLORSPACE);
                        if(cso instanceof COSName)
                        {
                            usedResources.add(cso);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers resource names from operators: the first operand when it is a name, plus the last
     * one when it is a name. For example "/F1 12 Tf" gives F1, "0.2 0.4 0.6 /P1 scn" gives P1, and
     * "/OC /MC0 BDC" gives both OC and MC0. The set only grows, so the gatherer keeps names from
     * every stream it is fed.
     */
    private class ResourceNameGatherer extends OperatorProcessor implements ResourceGatherer
    {
        private final Set usedResources = new HashSet();
        public Set getUsedResources()
        {
            return usedResources;
        }

        @Override
        public void process(PDFOperator operator, List arguments) throws IOException
        {
            if(arguments.size() >= 1)
            {
                Object name = arguments.get(0);
                if(name instanceof COSName)
                {
                    COSName nameVal = (COSName)name;
                    usedResources.add(nameVal);

                }
                // the resource name comes last for scn/SCN with pattern components and for BDC/DP
                Object last = arguments.get(arguments.size()-1);
                if(last instanceof COSName)
                    usedResources.add(last);
            }
        }
    }

    /**
     * Parses the page's content stream into tokens once, at construction, and replays them on each
     * process() call through whichever operator processors were registered last with setOps. A
     * single walker per page serves all eight filter passes and the colour scan, so the parse cost
     * is paid once.
     */
    private class ContentWalker extends PageWalker
    {
        List streamTokens = null;
        public ContentWalker(PDPage page, long parsingTimeout)
        {
            super();
            try
            {
                PDStream content = page.getContents();
                if(content != null)
                {
					// The parser cannot be interrupted: after a timeout its thread runs to the end.
					final COSStream stream = content.getStream();
					// A fresh single-thread executor per page; get waits at most parsingTimeout
					// milliseconds for the tokens.
					java.util.concurrent.ExecutorService parser = java.util.concurrent.Executors.newSingleThreadExecutor();
					try
					{
						streamTokens = (List)parser.submit(new java.util.concurrent.Callable() {
							public Object call() throws IOException { return stream.getStreamTokens(); }
						}).get(parsingTimeout, java.util.concurrent.TimeUnit.MILLISECONDS);
					}
					catch(Exception e)
					{
						// A timeout, a failure inside the parse or an interruption of the wait is
						// rethrown as IOException so that the catch below handles all of them in
						// one place.
						throw new IOException("content tokens not parsed within " + parsingTimeout + "ms", e);
					}
					finally
					{
						// shutdown only stops new tasks from being accepted; a parse still running
						// finishes on its own thread and its result is discarded.
						parser.shutdown();
					}
                }
            }
            catch(IOException e)
            {
                // Null tokens make process() return false, which tells removeUnusedObjects to
                // remove nothing and makes scanTextColors assume 24 bits when the page has
                // content.
                streamTokens = null;
            }
        }

        /**
         * Replays the whole token list each call; the gatherers registered by setOps keep
         * accumulating into their own sets.
         */
        @Override
        public boolean process() throws IOException
        {
            if(streamTokens == null)
                return false;

            processSubStream(streamTokens);
            return true;
        }

        /**
         * Looks up the processor by exact operator string in the table filled by setOps; operators
         * with no registered processor are skipped.
         */
        protected void processOperator(PDFOperator o, List arguments) throws IOException
        {
            String operation = o.getOperation();
            OperatorProcessor processor = (OperatorProcessor)operators.get(operation);
            if( processor != null )
            {
            	processor.process(o, arguments);
            }
        }
    }

    /**
     * Writer for one page number, created once and kept in pageCache. It holds the preProcess and
     * stripResources values captured at creation and the pixel depth computed on the first
     * successful write; the other options are read live from the enclosing document on each call.
     */
    private class PageOutput implements PageWriter
    {
        PDDocument sourceDocument;
        int pageNumber;
        boolean preProcess = false;
        boolean stripResources = false;
        /**
         * Set only after a save has returned, so if the first write fails the pixel depth is
         * computed again on the next call.
         */
        boolean written = false;
        /**
         * Stays -1 until a write computes it; afterwards it is 1, 8, 24 or a product of image
         * components and bits, for example 3 x 8 = 24 or 1 x 4 = 4.
         */
        private int pixelDepth = -1;
        public int getOutputSize()
        {
            return pixelDepth;
        }

        public PageOutput(PageSplitDocument sourceDocument, int pageNumber, boolean preProcess, boolean stripResources)
        {
            this.sourceDocument = sourceDocument;
            this.pageNumber = pageNumber;
            this.preProcess = preProcess;
            this.stripResources = stripResources;
        }

        /**
         * Page numbers are 1-based: page 1 reads index 0, and 0 or below is logged and gives
         * false. An IOException is rethrown to the caller, while other failures are logged and
         * give false. After a page was picked, the finally block gives the page back to the source
         * page tree on every path.
         */
        public boolean writePage(OutputStream stream, ResourceWriter writer) throws IOException
        {
            boolean result = false;
            PartialPDDocument newDocument = null;
            PDPage pageToMove = null;
            PDDocument source = sourceDocument;
            if(source != null)
            {
                try
                {
                    int idx = pageNumber-1;
                    if(idx >= 0)
                    {
                        List pages = source.getDocumentCatalog().getAllPages();
                        // Encrypted sources are opened with the empty password on the first call;
                        // if that fails, the exception ends this write.
                        unlockWithEmptyPassword();
                        if(pages != null)
                        {
                            if(idx < pages.size())
                            {
                                try
                                {
                                    // Each split gets its own scratch-file-backed document, which
                                    // the finally block below closes.
                                    newDocument = new PartialPDDocument(createScratchFile());

									// When the source was unlocked, the split copy takes the
									// source's document ID together with the saved encryption
									// dictionary and the rebuilt handler, so it is written under
									// the same protection and permissions; the standard security
									// handler derives its keys from that ID.
									if(currentAccessPermission != null)
									{
                                        newDocument.getDocument().setDocumentID(source.getDocument().getDocumentID());
                                        newDocument.setEncryptionDictionary(encryptionDictionary);
                                        newDocument.getDocument().setEncryptionDictionary
                                            (encryptionDictionary.getCOSDictionary());

										newDocument.setSecurityHandler(securityHandler);
									}
                                    
                                    // With removeEncryption every split page is written without
                                    // encryption.
                                    if(removeEncryption)
                                    {
                                        newDocument.setAllSecurityToBeRemoved(true);
                                    }

                                    // The document-wide set that lazy processing fills and
                                    // COSWriterPartial receives.
                                    Set reservedKeys = PageSplitDocument.this.reservedKeys;

                                    newDocument.setDocumentInformation(source.getDocumentInformation());
                                    newDocument.getDocumentCatalog().setViewerPreferences(source.getDocumentCatalog().getViewerPreferences());

                                    // In lazy mode the first page written runs the whole-document
                                    // resource pass on this thread; resourcesProcessed is set only
                                    // at the end of that pass, so an interrupted pass leaves it
                                    // false and the next write runs the pass again.
                                    if(onlySplitWhenNeeded && !resourcesProcessed)
                                    {
                                        processDocumentResources(null, reservedKeys);
                                    }

                                    PDPage page = (PDPage)pages.get(idx);
                                    pageToMove = page;

                                    // Boxes and rotation inherited from parent page tree nodes are
                                    // written onto the page itself before it moves, because the
                                    // new document's page tree does not hold them; the library's
                                    // getTrimBox, getArtBox and getBleedBox fall back to the crop
                                    // box when the page has none.
                                    if(page.getCropBox() == null)
                                        page.setCropBox(page.findCropBox());
                                    if(page.getMediaBox() == null)
                                        page.setMediaBox(page.findMediaBox());
                                    if(page.getRotation() == null)
                                        page.setRotation(page.findRotation());
                                    if(page.getCOSDictionary().getDictionaryObject(COSName.TRIM_BOX) == null)
                                        page.setTrimBox(page.getTrimBox());
                                    if(page.getCOSDictionary().getDictionaryObject(COSName.ART_BOX) == null)
                                        page.setArtBox(page.getArtBox());
                                    if(page.getCOSDictionary().getDictionaryObject(COSName.BLEED_BOX) == null)
                                        page.setBleedBox(page.getBleedBox());
                                    
                                    // Resources are looked up before the move, while the parent
                                    // chain still reaches any inherited Resources.
                                    PDResources resources = page.findResources();
                                    newDocument.assignPage(page);
                                    
                                    // The page list is read again from the new document, and index
                                    // 0 is the page just assigned.
                                    pages = newDocument.getDocumentCatalog().getAllPages();
                                    PDPage newPage = (PDPage)pages.get(0);
                                    
                                    // Any box or rotation not present on the page now in the new
                                    // document is filled from the source page's values.
                                    if(newPage.getCropBox() == null)
                                        newPage.setCropBox(page.findCropBox());
                                    if(newPage.getMediaBox() == null)
                                        newPage.setMediaBox(page.findMediaBox());
                                    if(newPage.getRotation() == null)
                                        newPage.setRotation(page.findRotation());
                                    if(newPage.getCOSDictionary().getDictionaryObject(COSName.TRIM_BOX) == null)
                                        newPage.setTrimBox(page.getTrimBox());
                                    if(newPage.getCOSDictionary().getDictionaryObject(COSName.ART_BOX) == null)
                                        newPage.setArtBox(page.getArtBox());
                                    if(newPage.getCOSDictionary().getDictionaryObject(COSName.BLEED_BOX) == null)
                                        newPage.setBleedBox(page.getBleedBox());
                                    
                                    // Filtering below deletes entries from the category
                                    // dictionaries, so it must work on a copy that does not share
                                    // those dictionaries with the source.
                                    if(resources != null)
                                        newPage.setResources(copyResources(resources));
                                    
                                    fixAnnotations(newPage, stripResources);

                                    // The content is tokenised once here, subject to
                                    // tokenParsingTimeout, and reused by every filter pass and by
                                    // the colour scan.
                                    ContentWalker contentWalker = new ContentWalker(newPage, tokenParsingTimeout);

                                    logInfo("Removing unused resources");
                                    optimizePage(newPage, contentWalker);
                                    logInfo("Finished removing unused resources");

                                    // Depth is estimated in three stages, each run only while the
                                    // result stays under 24 and each only able to raise it: image
                                    // XObjects first, then named colour spaces, then colour
                                    // operators in the content. For example, a DeviceGray image
                                    // yields 8; if the content then only uses "0 g", the operator
                                    // scan gives 1 and max(1, 8) keeps 8.
                                    if(!written)
                                    {
                                        logInfo("Calculating pixel depth");
                                        updateImageDepth(newPage);

                                        if(pixelDepth < 24)
                                        {
                                            logInfo("No images, or all images are gray or mono, further analysis required");
                                            updateColorSpaceDepth(newPage);
        
                                            if(pixelDepth < 24)
                                            {
                                                logInfo("All colorspaces are gray or mono, further analysis required");
                                                scanTextColors(newPage, contentWalker);
                                            }
                                        }
                                            
                                        logInfo("pixelDepth of page " + pageNumber + ": " + pixelDepth);
                                    }

                                    try
                                    {
                                        // Eager mode: every object the new document lists under
                                        // the Resources type has its five categories walked so
                                        // references are swapped for virtual objects before
                                        // saving. reservedKeys is null here, so nothing is
                                        // reserved by this pass.
                                        if(onlySplitWhenNeeded == false)
                                        {
                                            Map virtualObjects = new HashMap();
                                            List resys = newDocument.getDocument().getObjectsByType(COSName.RESOURCES);
                                            for(int j=0; j<resys.size(); j++)
                                            {
                                                Object resy = ((COSObject)resys.get(j)).getObject();
                                                // Only dictionaries can hold resource categories;
                                                // other targets are skipped.
                                                if(!(resy instanceof COSDictionary)) 
                                                    continue;
                                                
                                                collectResourceUsage(null, (COSDictionary)resy, "image", COSName.XOBJECT, null, virtualObjects);
                                                collectResourceUsage(null, (COSDictionary)resy, "font", COSName.FONT, null, virtualObjects);
                                                collectResourceUsage(null, (COSDictionary)resy, "image", COSName.COLORSPACE, null, virtualObjects);
                                                collectResourceUsage(null, (COSDictionary)resy, "image", COSName.EXT_G_STATE, null, virtualObjects);
                                                collectResourceUsage(null, (COSDictionary)resy, "image", COSName.SHADING, null, virtualObjects);
                                            }
                                            virtualObjects.clear();
                                        }
                                        
                                        if(stripResources)
                                        {
                                            // COSWriterPartial gets the caller's stream and
                                            // ResourceWriter plus the preProcess and lazy-mode
                                            // flags; reserved keys are handed over as a list copy
                                            // of the shared set.
                                            COSWriterPartial cosWriter = new COSWriterPartial(stream, preProcess, onlySplitWhenNeeded, writer);
                                            if(reservedKeys != null)
                                            {
                                                List keys = new ArrayList(reservedKeys);
                                                cosWriter.setReservedKeys(keys);
                                            }

                                            newDocument.save(cosWriter);
                                            cosWriter.close();
                                        }
                                        else
                                        {
                                            newDocument.save(stream);
                                        }
                                        
                                        written = true;
                                        result = true;
                                    }
                                    catch(COSVisitorException e)
                                    {
                                        logError("", e);
                                        result = false;
                                    }
                                }
                                catch (Exception e)
                                {
                                    logError("", e);
                                }
                                finally
                                {
                                    if(newDocument != null)
                                    {
                                        newDocument.close();
                                    }
                                }
                            }
                            else
                            {
                                logText("requested page is outside page range");
                            }
                        }
                        else
                        {
                            logText("document appears to have no pages");
                        }
                    }
                    else
                    {
                        logText("page less than 1 requested (" + pageNumber + ")");
                    }
                }
                catch(IOException e)
                {
                    // IOExceptions, including a scratch file that cannot be created and failures
                    // from unlocking, reach the caller; everything else is logged.
                    throw e;
                }
                catch(Exception e)
                {
                    logError("", e);
                    result = false;
                }
                finally
                {
                    // The moved page is parented to the source document's root Pages node, so the
                    // source's page object refers to the source page tree again.
                    if(pageToMove != null && source != null)
                        pageToMove.setParent(source.getDocumentCatalog().getPages());
                }
            }
            
            return result;
        }

        /**
         * On failure the previous depth is kept, unlike updateColorSpaceDepth, which falls back to
         * 24.
         */
        private void updateImageDepth(PDPage page)
        {
            int dpth = pixelDepth;    
            
            try
            {
                if(page != null)
                {
                    long time = System.currentTimeMillis();
                    dpth = scanImageDepth(dpth, page.findResources());
                    long duration = System.currentTimeMillis() - time;
                    logText("time taken to process image colours page: " + duration + "ms");
                }
            }
            catch(Exception e)
            {
                logText("couldn't calculate pix depth, leaving as default");
			}	
			
			pixelDepth = dpth;
        }

        /**
         * Walks the XObjects of the resources, recursing into form XObjects' own resources, and
         * stops as soon as the depth reaches 24. The depth is only ever raised with Math.max.
         */
        private int scanImageDepth(int deep, PDResources resources) 
            throws IOException
        {    
            if(resources == null)
                return deep;
            
            Map objects = getObjects(resources, COSName.XOBJECT);
            if(objects != null)
            {
                Iterator itrIND = objects.keySet().iterator();
                while(itrIND.hasNext() && deep < 24)
                {
                    int bits = -1;
                    int numComponents = -1;
                    PDColorSpace colorSpace = null;
                    String name = (String)itrIND.next();
                    Object imgObject = objects.get(name);
                    if(imgObject instanceof PDXObjectForm)
                    {
                        PDXObjectForm form = (PDXObjectForm)imgObject;
                        deep = scanImageDepth(deep, form.getResources());
                    }
                    else if(imgObject instanceof PDXObjectImage)
                    {
                        PDXObjectImage image = (PDXObjectImage)imgObject;
                        bits = image.getBitsPerComponent();
                        String suffix = image.getSuffix();
                        colorSpace = image.getColorSpace();
                        String colorSpaceName = null;
                        if(colorSpace != null)
                        {
                            numComponents = colorSpace.getNumberOfComponents();
                            colorSpaceName = colorSpace.getName();
                        }
                        
                        logText("found image bpc=" + bits + ": " + suffix + ": numComponents=" + numComponents + ": colorspace=" + colorSpaceName);
                        
                        // DeviceRGB and DeviceCMYK give 24 and DeviceGray gives 8. Indexed and
                        // other spaces give components times bits, for example an ICC space with 3
                        // components at 8 bits gives 24. Values that could not be read give 24.
                        if(colorSpaceName != null)
                        {
                            if(colorSpaceName.equalsIgnoreCase("DeviceCMYK"))
                            {
                                deep = Math.max(24, deep);
                            }
                            else if(colorSpaceName.equalsIgnoreCase("DeviceRGB"))
                            {
                                deep = Math.max(24, deep);
                            }
                            else if(colorSpaceName.equalsIgnoreCase("DeviceGray"))
                            {
                                deep = Math.max(8, deep);
                            }
                            else if(colorSpaceName.equalsIgnoreCase("Indexed"))
                            {
                                if(numComponents > -1 && bits > -1)
                                {
                                    deep = Math.max(numComponents*bits, deep);
                                }
                                else
                                {
                                    // we expect things to have bad values
                                    deep = Math.max(24, deep);
                                }
                            }
                            else
                            {
                                if(numComponents > -1 && bits > -1)
                                {
                                    deep = Math.max(numComponents*bits, deep);
                                }
                                else
                                {
                                    // we expect things to have bad values
                                    deep = Math.max(24, deep);
                                }
                            }
                        }
                        else
                        {
                            // An image with no colour space only counts when it has 1 bit per
                            // component, which raises the depth to at least 1; any other bit depth
                            // leaves it unchanged.
                            if(bits == 1)
                            {
                                deep = Math.max(1, deep);
                            }
                        }
                    }
                }
            }
            
            return deep;
        }
    
        /**
         * A failure here sets the depth to 24.
         */
        private void updateColorSpaceDepth(PDPage page)
        {
            int dpth = pixelDepth;
            
            try
            {
                if(page != null)
                {
                    long time = System.currentTimeMillis();
                    dpth = scanColorSpaces(dpth, page.findResources());
                    long duration = System.currentTimeMillis() - time;
                    logText("time taken to process colorspaces for page: " + duration + "ms");
                }
            }
            catch(Exception e)
            {
                logError("couldn't calculate pixel depth, assuming 24bit", e);
                dpth = 24;
			}	
			
			pixelDepth = dpth;
        }
        
        /**
         * Every colour space named in the resources raises the depth: DeviceGray to 8, and every
         * other kind, including Indexed and spaces the library could not resolve, to 24. Form
         * XObjects are searched recursively only while the result is still below 24. For example,
         * a single DeviceGray entry gives 8, and adding a Separation space gives 24.
         */
        private int scanColorSpaces(int deep, PDResources resources) 
            throws IOException
        {    
            if(resources == null)
                return deep;
            
            Map spaces = resources.getColorSpaces();
            if(spaces != null)
            {
                Iterator itrCS = spaces.keySet().iterator();
                while(itrCS.hasNext() && deep < 24)
                {
                    int numComponents = -1;
                    String colorSpaceName = null;
                    PDColorSpace colorSpace = null;
                    String spaceName = (String)itrCS.next();
                    colorSpace = (PDColorSpace)spaces.get(spaceName);
                    if(colorSpace != null)
                    {
                        numComponents = colorSpace.getNumberOfComponents();
                        colorSpaceName = colorSpace.getName();
                    }

                    logText("found colorspace numComponents=" + numComponents + ": colorspace=" + colorSpaceName);
                    
                    if(colorSpaceName != null)
                    {
                        if(colorSpaceName.equalsIgnoreCase("DeviceCMYK"))
                        {
                            deep = Math.max(24, deep);
                        }
                        else if(colorSpaceName.equalsIgnoreCase("DeviceRGB"))
                        {
                            deep = Math.max(24, deep);
                        }
                        else if(colorSpaceName.equalsIgnoreCase("DeviceGray"))
                        {
                            deep = Math.max(8, deep);
                        }
                        else if(colorSpaceName.equalsIgnoreCase("Indexed"))
                        {
                            deep = Math.max(24, deep);
                        }
                        else
                        {
                            // we expect things to have bad values
                            deep = Math.max(24, deep);
                        }
                    }
                    else
                    {
                        // we expect things to have bad values
                        deep = Math.max(24, deep);
                    }
                }
            }
            
            if(deep < 24)
            {
                logInfo("Checking ColorSpace on Forms");
                Map objects = getObjects(resources, COSName.XOBJECT);
                if(objects != null)
                {
                    Iterator itrIND = objects.keySet().iterator();
                    while(itrIND.hasNext() && deep < 24)
                    {
                        String name = (String)itrIND.next();
                        Object imgObject = objects.get(name);
                        if(imgObject instanceof PDXObjectForm)
                        {
                            PDXObjectForm form = (PDXObjectForm)imgObject;
                            deep = scanColorSpaces(deep, form.getResources());
                        }
                    }
                }
            }
                
            return deep;
        }
    
        /**
         * Runs ColorDepthProcessor over the page's tokens and raises pixelDepth to its result. A
         * page without content skips the early return on a failed parse; the processor then stays
         * at -1 and contributes 1, so the depth becomes at least 1.
         */
        private void scanTextColors(PDPage page, ContentWalker contentWalker)
        {
            try
            {
                if(page != null)
                {
                    if(page.getAnnotations() != null && page.getAnnotations().size() > 0)
                    {
                        // with annotations present the page is assumed to need full colour
    					pixelDepth = 24;
    					return;
                    }                	
                	
                    long time = System.currentTimeMillis();
                    ColorDepthProcessor proc = new ColorDepthProcessor();
                    // Both the stroking and non-stroking spellings are registered so that
                    // ColorDepthProcessor's case-insensitive checks see every colour operator.
                    contentWalker.setOps
                    (
                        "CS, cs, SC, SCN, sc, scn, G, g, RG, rg, K, k, BI",
                        proc
                    );
                    if(!contentWalker.process() && page.getContents() != null)
                    {
                        // content that could not be parsed is assumed to need full colour
                        pixelDepth = 24;
                        return;
                    }
                    
                    long duration = System.currentTimeMillis() - time;
                    logText("time taken to process text colours page: " + duration + "ms");
                    /*
                     * -1 =init;
                     * 0 = is mono;
                     * 1 = is gray;
                     * 2 = is colour;
                     */
                    pixelDepth = Math.max(proc.getDepth(), pixelDepth);
                }
            }
            catch(Exception e)
            {
                logText("couldn't calculate pix depth, leaving as default");
                // Any failure during the scan counts as full colour.
                pixelDepth = 24;
            }
        }

        /**
         * After this the writer has no source, so its writePage returns false without doing
         * anything.
         */
        public void releaseSource()
        {
            sourceDocument = null;
        }
    }

    /**
     * preProcess and stripResources are copied into each PageOutput when it is created;
     * removeEncryption, onlySplitWhenNeeded and tokenParsingTimeout are read on every write.
     */
    boolean preProcess;
    boolean stripResources;
    /**
     * Set when a whole-document resource pass finishes; lazy mode runs that pass only while it is
     * false.
     */
    boolean resourcesProcessed = false;
    boolean removeEncryption = false;
	/**
	 * Milliseconds ContentWalker waits for a page's content to be tokenised; applyProperties falls
	 * back to defaultTokenTimeout for negative or non-numeric values.
	 */
	long tokenParsingTimeout = defaultTokenTimeout;

    /**
     * Object keys gathered by every collectResourceUsage call that receives this set, across all
     * pages; handed to COSWriterPartial when resources are stripped.
     */
    Set reservedKeys = new HashSet();

    /**
     * When true, the whole-document resource pass runs lazily on the first page write and the
     * per-page eager pass is skipped.
     */
    boolean onlySplitWhenNeeded = false;
    
    /**
     * Integer page number to PageOutput; out-of-range pages are not stored.
     */
    HashMap pageCache = new HashMap();
    
    static private long defaultTokenTimeout = 1000;

	/**
	 * Non-null only after unlockDocument opened an encrypted source; PageOutput.writePage treats
	 * it as the sign that each split must carry the encryption over.
	 */
	AccessPermission currentAccessPermission = null;
	/**
	 * After unlocking, a StandardSecurityHandler built from the current permissions and key length
	 * replaces the document's standard handler, and that one handler is shared by every split
	 * document.
	 */
	SecurityHandler securityHandler = null;
	// kept from before unlocking: opening the protection takes it off the document
	PDEncryptionDictionary encryptionDictionary = null;

    protected jiLoggingLogger logger = null;
    private final String sourceName;
    
    /**
     * A null logger makes logInfo and logError do nothing. sourceName selects the temp file
     * manager used for scratch files.
     */
    public PageSplitDocument(COSDocument doc, String sourceName, jiLoggingLogger logger)
    {
        super(doc);
        this.encryptionApplied = false;
        this.logger = logger;
        this.sourceName = sourceName;
        if(!isEncrypted())
        {
            initialize();
        }
    }

	/**
	 * Every split page gets a new temp file from the manager registered for sourceName; with no
	 * manager for that name no split can be made.
	 */
	private RandomAccess createScratchFile()
		throws IOException
	{
		TempFileManager master = TempFileManager.forSource(this.sourceName);
		if(master == null)
			throw new IOException("Cannot create scratch file");

		final String tempFilename = master.createTempFile("tmp", true);
		DataSource ds;
		try
		{
			ds = new DataSource(tempFilename, true, false, 0, false, false, this.sourceName, false, true, false);
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
		return new SplitFileProvider(ds, this.sourceName, true);
	}

    private void initialize()
    {
    }
    
    /** verbose log messages, currently discarded */
    public void logText(String text) 
    {
    }
    
    /** standard log messages */
    private void logInfo(String text)
    {
		if(logger != null)
		{
			logger.log(text);
		}
    }

    /** error log messages */
    private void logError(String text, Throwable throwable)
    {
        if(logger != null)
        {
            logger.log(text, throwable);
        }
    }
    
    /**
     * Applies properties to the engine.
     * 
     * properties available: preProcess:[true | false], stripResources:[true | false]-
     * Removes unused resources, onlySplitWhenNeeded:[true | false], removeEncryption:[true | false],
     * tokenParsingTimeout:[milliseconds].
     */
    public void applyProperties(Properties props)
    {
    	String val = (String)props.get("preProcess");
    	if(val != null)
    	{
    		if(val.equalsIgnoreCase("true")) 
				preProcess = true;
			else
				preProcess = false;
    	}
    	else
    		preProcess = false;
    	
    	val = (String)props.get("stripResources");
    	if(val != null)
    	{
    		if(val.equalsIgnoreCase("true")) 
				stripResources = true;
			else
				stripResources = false;
    	}
    	else
    		stripResources = false;
    		

    	val = (String)props.get("onlySplitWhenNeeded");
    	if(val != null)
    	{
    		if(val.equalsIgnoreCase("true")) 
				onlySplitWhenNeeded = true;
			else
				onlySplitWhenNeeded = false;
    	}
    	else
    		onlySplitWhenNeeded = false;

        val = (String)props.get("removeEncryption");
        if(val != null)
        {
            if(val.equalsIgnoreCase("true")) 
                removeEncryption = true;
            else
                removeEncryption = false;
        }
        else
            removeEncryption = false;
            

    	val = (String)props.get("tokenParsingTimeout");
    	if(val != null)
    	{
    		try
    		{
    			tokenParsingTimeout = Long.parseLong(val);
    			if(tokenParsingTimeout < 0)
    				tokenParsingTimeout = defaultTokenTimeout;
    		}
    		catch(NumberFormatException e)
    		{
				tokenParsingTimeout = defaultTokenTimeout;
    		}
    	}
    	else
    		tokenParsingTimeout = defaultTokenTimeout;

    }

    
    private ResourceThread resourceThread = null;
    /**
     * Runs the whole-document resource pass on its own thread, using the owner's reservedKeys and
     * the given progress monitor.
     */
    private class ResourceThread extends Thread
    {
        private boolean finished;
        PageSplitDocument owner;
        ProgressMonitor metrics;

        @Override
        public void run()
        {
            owner.logInfo("Resource processor thread started");

            boolean interrupted = false;
            try
            {
                // Interruption, checked before each page and before each category walk, ends the
                // pass early and leaves resourcesProcessed false.
                owner.processDocumentResources(metrics, owner.reservedKeys);
            }
            catch(InterruptedException e)
            {
                interrupted = true;
            }            
            
            // finished is set while holding this thread's monitor and notifyAll wakes any thread
            // waiting on that monitor, whether the pass completed or was interrupted.
            synchronized(this)
            {
                finished = true;
                notifyAll();
            }
            
            owner.logInfo("Resource processor thread completed, interrupted: " + interrupted);
        }
    }
    
    /**
     * Walks the five resource categories of every page with one shared virtual-object map, so an
     * object referenced from several pages gets one replacement whose use count grows. Progress is
     * reported with 6 stages per page. The estimate is sampled after page index totalPages/2, for
     * example after the sixth of ten pages. Ends by setting resourcesProcessed.
     */
    private void processDocumentResources(ProgressMonitor metrics, Set reservedKeys) 
		throws InterruptedException
    {
        long time = System.currentTimeMillis();

        HashMap virtualObjects = new HashMap();
        List pages = getDocumentCatalog().getAllPages();
        int totalPages = getNumberOfPages();
        
        if(metrics != null)
            metrics.start(totalPages, 6);
        
        long test = -1;
        
        for(int i=0; i<pages.size(); i++)
        {
        	if(Thread.interrupted())
        		throw new InterruptedException();

            processPageResources((PDPage)pages.get(i), virtualObjects, reservedKeys, metrics);
            if(metrics != null)
                metrics.setProgress(i+1);
            
            if(metrics != null && i == totalPages/2)
            {
                test = metrics.getEstimate();
            }
        }
        
        // Only the lookup map is emptied; the replacements already stored in the dictionaries stay
        // where they were put.
        virtualObjects.clear();
        
        long duration = System.currentTimeMillis() - time;
        logInfo("Document resource processing " + duration + "ms");
        if(test > -1)
        {
            logInfo("Document resource processing half way estimate " + test + "ms");
        }
        
        resourcesProcessed = true;
    }

    /**
     * Runs one collector per category of the page's resources, in the order XObject, Font,
     * ColorSpace, ExtGState, Shading, and reports stages 1 to 6 as they finish.
     */
    private void processPageResources(PDPage page,
									  HashMap<COSBase, VirtualCOSObject> virtualObjects,
									  Set reservedKeys,
									  ProgressMonitor metrics)
		throws InterruptedException
    {
        if(page != null)
        {
			ArrayList<COSObjectKey> dupes = new ArrayList<COSObjectKey>();

            // A page that only inherits its resources gets them set on itself, so it keeps them
            // when it is later moved into a split document.
            PDResources resources = page.getResources();
            if (resources == null)
            {
                resources = page.findResources();
                if(resources != null)
                {
                    page.setResources(resources);
                }
            }

            if (resources != null)
            {
            	if(resources.getCOSDictionary() != null)
            	{
	            	COSBase cb = resources.getCOSObject();
	            	if(cb instanceof COSObject)
	            	{
	            		COSObject o = (COSObject)cb;
	            		COSObjectKey key = new COSObjectKey(o);
	            		if(dupes.contains(key))
	            		{
	            			return;
	            		}
	            		dupes.add(key);
	            	}
            	}

              if(metrics != null)
                  metrics.setStage(1);

            COSDictionary objectDict = resources.getCOSDictionary();
            collectResourceUsage(reservedKeys, objectDict, "image", COSName.XOBJECT, COSName.IMAGE, virtualObjects);
              if(metrics != null)
                  metrics.setStage(2);
              
			collectResourceUsage(reservedKeys,objectDict,"font",COSName.FONT, null,virtualObjects);
              if(metrics != null)
                  metrics.setStage(3);
              
              collectResourceUsage(reservedKeys, objectDict, "image", COSName.COLORSPACE, null, virtualObjects);
              if(metrics != null)
                  metrics.setStage(4);
			
			collectResourceUsage(reservedKeys,objectDict,"image",COSName.EXT_G_STATE, null,virtualObjects);
              if(metrics != null)
                  metrics.setStage(5);
			
			collectResourceUsage(reservedKeys,objectDict,"image",COSName.SHADING, null,virtualObjects);
              if(metrics != null)
                  metrics.setStage(6);
			}
        }
    }
    
    /**
     * Eight pruning passes, each in its own try, so a failure leaves only that category untouched
     * and the remaining passes still run. Each pass registers its own gatherer on the shared
     * walker and replays the tokens again.
     */
    private void optimizePage(PDPage newPage, ContentWalker contentWalker)
    {
            try
            {
            filterFonts(newPage, contentWalker);
            }
            catch(Exception e)
            {
                logError("Error optimizing #1, skipping step.", e);
            }          
            
            try
            {
                filterXObjects(newPage, contentWalker);
            }
            catch(Exception e)
            {
                logError("Error optimizing #2, skipping step.", e);
            }
            
            try
            {
                filterGraphicsStates(newPage, contentWalker);
            }
            catch(Exception e)
            {
                logError("Error optimizing #3, skipping step.", e);
            }
            
            try
            {
                filterShadings(newPage, contentWalker);
            }
            catch(Exception e)
            {
                logError("Error optimizing #4, skipping step.", e);
            }
            
            try
            {
                filterPatterns(newPage, contentWalker);
            }
            catch(Exception e)
            {
                logError("Error optimizing #5, skipping step.", e);
            }

            try
            {
                filterProcSets(newPage, contentWalker);
            }
            catch(Exception e)
            {
                logError("Error optimizing #6, skipping step.", e);
            }
            
            try
            {
                filterProperties(newPage, contentWalker);
            }
            catch(Exception e)
            {
                logError("Error optimizing #7, skipping step.", e);
            }
            
            try
            {
                filterColorSpaces(newPage, contentWalker);
            }
            catch(Exception e)
            {
                logError("Error optimizing #8, skipping step.", e);
            }
    }

	/**
	 * @param reservedKeys if passed in non null set, the set may be populated with items that
	 *            must be reserved
	 */
    private void collectResourceUsage(Set reservedKeys,COSDictionary objectDict,String type,COSName name, COSName target,Map<COSBase, VirtualCOSObject> virtualObjects)
		throws InterruptedException
    {
    	if(Thread.interrupted())
    		throw new InterruptedException();

        if (objectDict != null)
        {
            COSBase resDict = objectDict.getDictionaryObject(name);
            if(resDict instanceof COSObject)
                resDict = ((COSObject)resDict).getObject();

            if(resDict instanceof COSDictionary)
            {
                COSDictionary dict = (COSDictionary)resDict;
                ResourceCollector collector;

				// Fonts get the collector that tags embedded font program streams.
				if("font".equals(type))
                    collector = new FontResourceCollector(type, dict, target, virtualObjects);
                else
                    collector = new ResourceCollector(type, dict, target, virtualObjects);

                collector.walk();

                // Copied before reset, although the keys come from the shared map, which reset
                // does not touch.
                Set keys = new HashSet(collector.collectObjectKeys());
				collector.reset();
                
                if(reservedKeys != null)
                    reservedKeys.addAll(keys);
            }
        }
    }

    /**
     * Only entries the library loads as PDExtendedGraphicsState may be removed; others are kept
     * whatever the content uses.
     */
    private void filterGraphicsStates(PDPage page, ContentWalker contentWalker) throws IOException
    {
        ResourceNameGatherer nameGatherer = new ResourceNameGatherer();
        contentWalker.setOps("gs", nameGatherer);
        removeUnusedObjects(page, contentWalker, nameGatherer, COSName.EXT_G_STATE, PDExtendedGraphicsState.class);        
    }
    
    private void filterShadings(PDPage page, ContentWalker contentWalker) throws IOException
    {
        ResourceNameGatherer nameGatherer = new ResourceNameGatherer();
        // Shading names come from the sh operator; no type filter applies, so any unreferenced
        // entry may go.
        contentWalker.setOps("sh", nameGatherer);
        removeUnusedObjects(page, contentWalker, nameGatherer, COSName.SHADING, null);        
    }

    private void filterPatterns(PDPage page, ContentWalker contentWalker) throws IOException
    {
        ResourceNameGatherer nameGatherer = new ResourceNameGatherer();
        // Pattern names arrive as the name operand of cs/CS or, for scn/SCN, as the last operand,
        // which ResourceNameGatherer also records.
        contentWalker.setOps("CS,cs,SCN,scn", nameGatherer);
        removeUnusedObjects(page, contentWalker, nameGatherer, COSName.PATTERN, null);        
    }

    private void filterProcSets(PDPage page, ContentWalker contentWalker) throws IOException
    {
        removeUnusedObjects(page, null, null, COSName.PROC_SET, null);        
    }
        
    private void filterProperties(PDPage page, ContentWalker contentWalker) throws IOException
    {
        ResourceNameGatherer nameGatherer = new ResourceNameGatherer();
        // Property list names come from marked-content operators; ResourceNameGatherer records
        // both the tag and the property name, as in "/OC /MC0 BDC".
        contentWalker.setOps("BDC,DP", nameGatherer);
        removeUnusedObjects(page, contentWalker, nameGatherer, COSName.PROPERTIES, null);        
    }

    private void filterColorSpaces(PDPage page, ContentWalker contentWalker) throws IOException
    {
        ColorSpaceGatherer csGatherer = new ColorSpaceGatherer();
        // ColorSpaceGatherer keeps only first operands that are names, so the names given to CS/cs
        // and sh, plus the inline image fallback, are what count as used here.
        contentWalker.setOps("CS, cs, SC, SCN, sc, scn, G, g, RG, rg, K, k, BI, sh", csGatherer);
        removeUnusedObjects(page, contentWalker, csGatherer, COSName.COLORSPACE, null);        
    }    

    private void filterXObjects(PDPage page, PageWalker contentWalker) throws IOException
    {
        ResourceNameGatherer sh6Gatherer = new ResourceNameGatherer();
        contentWalker.setOps("Do", sh6Gatherer);
        // The image type filter means only unreferenced image XObjects are removed; form XObjects
        // stay even when no Do names them.
        removeUnusedObjects(page, contentWalker, sh6Gatherer, COSName.XOBJECT, PDXObjectImage.class);        
    }    

    /**
     * Loads the category's objects by name, replays the page content through the gatherer, and
     * also replays the content of every form XObject in the page's XObject dictionary, referenced
     * or not. It then removes each entry passing typeFilter whose name was never gathered. For
     * example, fonts F1 and F2 with content "/F1 12 Tf" leave only F1. If nothing was gathered,
     * every entry passing the filter is removed. The check that follows runs after the removals,
     * so when it fails it only logs.
     */
    private void removeUnusedObjects(PDPage page, PageWalker splats, ResourceGatherer visitor, COSName objKey, Class typeFilter) throws IOException
    {
    	if(page == null) return;

		java.util.Set usedObjectNames = null;
        PDResources resources = page.findResources();
        Map objects = null;
        if(resources != null)
        {
			objects = getObjects(resources, objKey);

			// With no walker (ProcSet), usedObjectNames stays null and every entry of
			// this category is removed. If the walk fails, objects is cleared, so nothing is
			// removed when the used names are unknown.
			if(splats != null)
			{
				if(splats.process())
				{
	                usedObjectNames = visitor.getUsedResources();
	                // Form XObjects may use resources from the page's dictionary, so their streams
	                // are fed through the same gatherer.
	                COSDictionary XObjects = (COSDictionary)resources.getCOSDictionary().getDictionaryObject(COSName.XOBJECT);
	                if(XObjects != null)
	                {
	                	List keys = XObjects.keyList();
	                    if(keys != null)
	                    {
		                    for(int i=0; i<keys.size(); i++)
		                    {
		                        Object key = keys.get(i);
		                        if(key instanceof COSName)
		                        {
		                            COSBase obj = XObjects.getItem((COSName)key);
		                            COSDictionary dict = null;
		                            if (obj instanceof COSDictionary)
		                            {
		                                dict = (COSDictionary)obj;
		                            }
									else if (obj instanceof COSObject)
		                            {
										// The entry may be a reference to a reference; up to two
										// levels are followed to reach the dictionary.
										if(((COSObject)obj).getObject() instanceof COSDictionary)
										{
			                                dict = (COSDictionary)((COSObject)obj).getObject();
										}
		                            	else if(((COSObject)obj).getObject() instanceof COSObject)
										{
											COSObject indirect = (COSObject)((COSObject)obj).getObject();
											if(indirect.getObject() instanceof COSDictionary)
											{
			                                	dict = (COSDictionary)indirect.getObject();
											}
		                            	}
		                            }

									// Only streams whose Subtype is Form are replayed; image
									// XObjects carry no content to walk.
									if(dict != null && dict instanceof COSStream)
									{
	                                    COSBase subtypeVal = dict.getItem(COSName.SUBTYPE);
	                                    if(subtypeVal instanceof COSName && ((COSName)subtypeVal).equals(COSName.getPDFName("Form")))
	                                    {
	                                    	// ok this looks like a pdstream
	                                        splats.processSubStream(page, ((PDStream.createFromCOS((COSStream)dict)).getStream()));
	                                        // visitor.getUsedResources() returns the same set as
	                                        // usedObjectNames, so the names found in the form are
	                                        // already present.
	                                        usedObjectNames.addAll(visitor.getUsedResources());
	                                    }
		                            }
		                        }
		                    }
	                    }
	                }
				}
				else
					objects = null;
			}

            boolean fullCheck = true;
    			
            if(objects != null)
            {
				// After copyResources this is the page copy's category dictionary, so removals do
				// not reach the source page.
				COSDictionary parent = (COSDictionary)resources.getCOSDictionary().getDictionaryObject(objKey);
				Iterator itr = objects.keySet().iterator();

				while(itr.hasNext())
				{				
					// getObjects returns string keys, which are turned back into PDF names both
					// for the removal and for the membership test.
					String obj = String.valueOf(itr.next());
					Object val = objects.get(obj);					
					if(val != null && (typeFilter == null || typeFilter.isAssignableFrom(val.getClass())))
					{
						if(usedObjectNames == null || usedObjectNames.size() == 0)
						{
							parent.removeItem(COSName.getPDFName(obj));
						}
						else if(!usedObjectNames.contains(COSName.getPDFName(obj)))
						{
							parent.removeItem(COSName.getPDFName(obj));
						}
					}
				}
					

                // Every gathered name must still be present after removal. A gathered name of
                // another kind, such as /CS0 from "/CS0 cs" while checking patterns, also fails
                // the check.
                if(usedObjectNames != null && usedObjectNames.size() > 0)
                {
                    Map test = getObjects(resources, objKey);
                    fullCheck = (test != null && test.size() >= usedObjectNames.size()); 

                    if(fullCheck)
                    {
                        Iterator itu = usedObjectNames.iterator();
                        while(fullCheck && itu.hasNext())
                        {
                            if(!test.containsKey(((COSName)itu.next()).getName()))
                            {
                                fullCheck = false;
                            }
                        }
                    }
                }
                else if(usedObjectNames != null && usedObjectNames.size() > 0)
                {
                    fullCheck = false;
                }
            }

            if(!fullCheck)
            {
                logInfo("Objects [" + objKey + "] would be missing in the split page - aborting");
                return;
            }
		}
	}

    /**
     * The category sub-dictionaries are copied too: unused entries are removed from them, which
     * must not touch the source page's resources.
     */
    private static PDResources copyResources(PDResources resources)
    {
        // Only one level is copied: entries inside the category dictionaries still point at the
        // source's objects. A category stored as an indirect reference becomes a direct dictionary
        // in the copy.
        COSDictionary copy = new COSDictionary(resources.getCOSDictionary());
        for(COSName key : copy.keySet())
        {
            COSBase sub = copy.getDictionaryObject(key);
            if(sub instanceof COSDictionary)
                copy.setItem(key, new COSDictionary((COSDictionary)sub));
        }
        return new PDResources(copy);
    }

    /**
     * The loaded objects of one resource category by name. Properties come as their raw
     * dictionaries; ProcSet is an array, so it gives null. Fonts and XObjects are read through a
     * shallow copy: the stock getters write the loaded objects back over the references.
     */
    private static Map getObjects(PDResources resources, COSName category) throws IOException
    {
        if(COSName.FONT.equals(category)) return new PDResources(new COSDictionary(resources.getCOSDictionary())).getFonts();
        if(COSName.XOBJECT.equals(category)) return new PDResources(new COSDictionary(resources.getCOSDictionary())).getXObjects();
        if(COSName.EXT_G_STATE.equals(category)) return resources.getGraphicsStates();
        if(COSName.COLORSPACE.equals(category)) return resources.getColorSpaces();
        if(COSName.SHADING.equals(category)) return resources.getShadings();
        if(COSName.PATTERN.equals(category)) return resources.getPatterns();
        // Other categories, such as Properties, map each name string to its resolved value.
        COSBase dict = resources.getCOSDictionary().getDictionaryObject(category);
        if(!(dict instanceof COSDictionary))
            return null;
        Map objects = new HashMap();
        for(COSName key : ((COSDictionary)dict).keySet())
            objects.put(key.getName(), ((COSDictionary)dict).getDictionaryObject(key));
        return objects;
    }

    private void filterFonts(PDPage page, PageWalker contentWalker) throws IOException
    {
        // given content in a page, find used fonts and remove any unused fonts 
        
        ResourceNameGatherer fontGatherer = new ResourceNameGatherer();
        // Fonts used only inside form XObjects still count as used, because removeUnusedObjects
        // also replays forms.
        contentWalker.setOps("Tf", fontGatherer);
        removeUnusedObjects(page, contentWalker, fontGatherer, COSName.FONT, PDFont.class);        
    }

    /**
     * Prepares the annotations of the moved page in two passes over Annots. First, each parent
     * field gets its Kids array rebuilt from this page's annotations only. Second, Link
     * annotations are dropped and GoTo actions are stripped from the annotations that stay. A /B
     * array is removed from the page. Annots entries are cast to COSObject, so a direct dictionary
     * there throws; the exception is logged and ends the remaining steps.
     */
    private void fixAnnotations(PDPage page, boolean filterLinks)
    {
        try
        {
				COSArray annotations = (COSArray)page.getCOSDictionary().getDictionaryObject(COSName.ANNOTS);
				if(annotations != null)
				{
					// Groups this page's annotations by their Parent dictionary, for example two
					// widgets sharing one field give one entry with two kids.
					Hashtable parents = new Hashtable();
					int i = 0;
					int f = annotations.size();
					while(i < f)
					{
						COSObject obj = (COSObject)annotations.get(i); //indirect ref
						if(obj != null)
						{
							COSObject parentRef = (COSObject)obj.getItem(COSName.PARENT);
							if(parentRef != null)
							{
								COSDictionary core = (COSDictionary)parentRef.getObject();
								if(core != null)
								{
									ArrayList kids = (ArrayList)parents.get(core);
									if(kids == null)
									{
										kids = new ArrayList();
										parents.put(core, kids);
									}
									kids.add(obj);
								}
							}
						}
						i++;
					}
					Enumeration e = parents.keys();
					while(e.hasMoreElements())
					{
						COSDictionary col = (COSDictionary)e.nextElement();
						ArrayList kids_c = (ArrayList)parents.get(col);
						COSArray kids_a = new COSArray();
						int j = 0;
						while(kids_c != null && j < kids_c.size())
						{
							kids_a.add((COSBase)kids_c.get(j));
							j++;
						}
						// The parent's Kids are replaced, so kids living on other pages are no
						// longer listed there.
						col.setItem(COSName.KIDS, kids_a);
					}
					parents.clear();
					
					List remove_list = new ArrayList();
					
					i = 0;
					f = annotations.size();
					while(i < f)
					{
						COSObject al = (COSObject)annotations.get(i);
						if(al != null)
						{
							COSDictionary x = (COSDictionary)al.getObject();
							if(x != null)
							{
								COSBase obj = x.getItem(COSName.SUBTYPE);
								if(obj instanceof COSName && COSName.getPDFName("Link").equals(obj))
								{
									// Links are only collected here and removed after the loop, so
									// the indices of this loop do not shift.
									remove_list.add(al);
								}
								
								obj = x.getItem(COSName.A);
								if(obj != null)
								{
									if(obj instanceof COSObject)
										obj = ((COSObject)obj).getObject();
									
									if(obj instanceof COSDictionary)
									{
										COSName link_action = (COSName)((COSDictionary)obj).getItem(COSName.S);
										// A GoTo action is removed from any annotation that keeps
										// it, not only from links; other action types stay.
										if(COSName.getPDFName("GoTo").equals(link_action))
										{
											x.removeItem(COSName.A);
										}
									}
								}
							}
							else
							{
								logInfo("Invalid annotation dict");
							}
						}
						i++;
					}
					
					for(int j = 0; j < remove_list.size(); j ++)
					{
						Object obj = remove_list.get(j);
						if(obj instanceof COSBase)
							annotations.remove((COSBase)obj);
					}
				}
			
			// Only an array value under /B is removed from the page; other values stay.
			if(page.getCOSDictionary().getDictionaryObject(COSName.B) instanceof COSArray)
			{
				page.getCOSDictionary().removeItem(COSName.B);
			}
        }
        catch(Exception e)
        {
			logError("", e);
        }
    }

    public PageWriter createPageSplitter(int pageNumber)
    {
        PageOutput output = null;
        // A number above the page count gives null; 0 or below still gets a writer, whose
        // writePage logs and returns false. The writer captures preProcess and stripResources as
        // they are now.
        if(pageNumber <= getPageCount())
        {
            output = new PageOutput(this, pageNumber, this.preProcess, this.stripResources);
        }
        return(output);
    }

	/**
	 * Detaches every cached writer from this document and empties the cache, then closes the
	 * document; failures in either step are ignored.
	 */
	public void closeSplitters()
	{
		try
		{
            if(pageCache != null)
            {
                Iterator itr = pageCache.values().iterator();
                while(itr.hasNext())
                {
                    PageOutput sp = (PageOutput)itr.next();
                    sp.releaseSource();
                }
                pageCache.clear();
            }
		}
		catch(Exception e)
		{
		}
		
		try
		{
			close();
		}
		catch(Exception e)
		{
		}
		
	}
    
    /**
     * Any Exception or Error, including OutOfMemoryError, from splitting the page is logged and
     * reported as false.
     */
    public boolean writePage(int page, java.io.OutputStream output, ResourceWriter resources)
    {
        boolean written = false;
        
        PageWriter split = getCachedPageSplitter(page);
        
        if(split != null)
        {
            try
            {
                if(split != null)
                {
                    long time = System.currentTimeMillis();

                    written = split.writePage(output, resources);
					
                    long duration = System.currentTimeMillis() - time;
                    logInfo("Total time taken to process and serve page " + page + ": " + duration + "ms");
                }
            }
            catch(Exception e)
            {
				logError("", e);
                written = false;
            }
            catch(Error e)
            {
				logError("", e);
                written = false;
            }					
        }
        
        return written;
    }

	public String getPageTitle(int page)
    {
    	return "application/pdf";
    }
    
    public String getPageLabel(int page)
    { return "pdf filter"; }
    
    public String getPageSize(int page)
    { return null; }
    
    public String getPageText(int page)
    { return "pdf"; }

    /**
     * A null splitter is not cached, so a page number beyond the page count is tried again on
     * every call.
     */
    private PageWriter getCachedPageSplitter(int page)
    {
        PageWriter split = null;
        Integer key = new Integer(page);
        if(pageCache.containsKey(key))
        {
            split = (PageWriter)pageCache.get(key);
        }
        else
        {
            try
            {
                split = createPageSplitter(page);
                    if(split != null)
                    pageCache.put(key, split);
            }
            catch(Exception e)
            {
            }
            catch(Error e)
            {
            }
        }
        
        return split;
    }
    
    /**
     * Returns the page's pixel depth: 0 when no splitter can be made, -1 until the page has been
     * written once, then for example 8 for a gray page or 24 for colour.
     */
    public int getPageOffset(int page)
    {
        int base = 0;
		PageWriter proxy = getCachedPageSplitter(page);
        if(proxy != null)
        {
            base = proxy.getOutputSize();
        }
        return base;
    }
    public boolean writeScaledPage(int page, java.io.OutputStream output, ResourceWriter resources, int scale)
    {
        return false;
    }

    public boolean supportsBookmarks()
    {
        return false;
    }

    public boolean supportsText()
    {
        return false;
    }
    
	/**
	 * An unencrypted document always permits modification; otherwise the password is checked
	 * without opening the protection.
	 */
	public boolean canModify(String password)
		throws BadSecurityHandlerException, IOException, CryptographyException
	{
		boolean modifyPermitted;
		if(isEncrypted())
		{
			modifyPermitted = isModifyPermitted(new StandardDecryptionMaterial(password));
		}
		else
		{
			modifyPermitted = true;
		}

		return modifyPermitted;
	}
	
	/**
	 * Checks the password against the encryption dictionary without decrypting anything: the owner
	 * password may always modify, a user password as the permissions say.
	 */
	private boolean isModifyPermitted(StandardDecryptionMaterial material) throws IOException, CryptographyException
	{
		PDEncryptionDictionary enc = getEncryptionDictionary();
		// A null password is treated as empty, and the password bytes are taken as ISO-8859-1.
		byte[] password = (material.getPassword() == null ? "" : material.getPassword()).getBytes("ISO-8859-1");
		COSArray ids = getDocument().getDocumentID();
		// The first element of the trailer ID array feeds the key derivation; with no ID array an
		// empty byte array is used.
		byte[] id = ids == null || ids.size() == 0 ? new byte[0] : ((COSString)ids.getObject(0)).getBytes();
		// Length is stored in bits, so 128 gives a 16-byte key.
		int length = enc.getLength() / 8;
		StandardSecurityHandler handler = new StandardSecurityHandler();
		// The owner password grants modification outright; a user password only when the
		// permission bits allow modify.
		if(handler.isOwnerPassword(password, enc.getUserKey(), enc.getOwnerKey(), enc.getPermissions(), id, enc.getRevision(), length, enc.isEncryptMetaData()))
			return true;
		return handler.isUserPassword(password, enc.getUserKey(), enc.getOwnerKey(), enc.getPermissions(), id, enc.getRevision(), length, enc.isEncryptMetaData())
			&& new AccessPermission(enc.getPermissions()).canModify();
	}

	/**
	 * Called at the start of every page write; after the first success on an encrypted source it
	 * does nothing more.
	 */
	public void unlockWithEmptyPassword()
		throws BadSecurityHandlerException, IOException, CryptographyException, ControlException
	{
		unlockDocument("");
	}
	
	/**
	 * The first successful call on an encrypted document keeps the encryption dictionary, decrypts
	 * with the given password, records the handler and current permissions, and builds a
	 * StandardSecurityHandler with the same permissions and key length for the split documents. A
	 * handler of any other kind is kept as it is. A wrong password throws and leaves
	 * encryptionApplied false, so the next call tries again.
	 */
	public void unlockDocument(String password)
		throws BadSecurityHandlerException, IOException, CryptographyException, ControlException 
	{
		if(isEncrypted())
		{
			if(!encryptionApplied)
			{
				encryptionDictionary = getEncryptionDictionary();
				openProtection(new StandardDecryptionMaterial(password));
				
				securityHandler = getSecurityHandler();
				currentAccessPermission = getCurrentAccessPermission();
				StandardProtectionPolicy spp =
					new StandardProtectionPolicy(null, null, currentAccessPermission);
				spp.setEncryptionKeyLength(securityHandler.getKeyLength());
				if(securityHandler instanceof StandardSecurityHandler)
				{
					securityHandler = new StandardSecurityHandler(spp);
				}

				encryptionApplied = true;
			}
			
			initialize();
		}
	}

	/**
	 * Interrupts a running resource thread and waits up to 5 seconds for it before the underlying
	 * document is closed; an interrupted wait is printed and closing goes on.
	 */
	@Override
	public void close() throws IOException
	{
		if(resourceThread != null)
		{
			resourceThread.interrupt();
			try
			{
				resourceThread.join(5000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		super.close();
	}

	/**
	 * This and the methods below give fixed results: no listener is kept, width and height are 0,
	 * the document never reports ready or allowed, rendering returns a new PageBitmap and rotation
	 * is always 1.
	 */
	public void setListener(PageListener listener)
	{
	}

	public int getPageWidth(int page)
	{
		return 0;
	}

	public int getPageHeight(int page)
	{
		return 0;
	}

	public boolean isReady()
	{
		return false;
	}

	public void open(String filespec, String domain, int access, boolean isSession) throws Exception
	{
	}

	public boolean isAllowed()
	{
		return false;
	}

	public PageImage renderPage(int page)
	{
		return new PageBitmap();
	}

	public int getPageRotation(int page)
	{
		return 1;
	}
}
