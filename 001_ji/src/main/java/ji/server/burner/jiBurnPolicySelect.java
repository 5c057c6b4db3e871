/*
 * Renders an HTML select element listing burn policies and tracks which ones are selected. The
 * constructors take a list of RedactionPolicyWrapper objects and take the selection either from a
 * parameter map, allowing several "burnPolicyId" values, or from a single policy id. The setters
 * adjust the element's attributes before render writes the markup. selectedSet decides which
 * options render as selected. selectedIndex, a 1-based list position where 0 means none, drives
 * getPolicy and getCurrentPolicyId. removeNonAccepting prunes the list and shifts selectedIndex so
 * it stays aligned with the remaining entries.
 */
package ji.server.burner;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import ji.server.burner.data.RedactionPolicyWrapper;
import ji.server.util.StringArrayMap;
import view.util.BoolParser;

public class jiBurnPolicySelect
{
	/**
	 * A size of 1 suppresses the size attribute; selectedIndex starts at 0, meaning nothing is
	 * selected.
	 */
	private jiBurnPolicySelect(List burnPolicyList)
    {
        this.burnPolicyList = burnPolicyList;
        hiddenParamRequired = false;
        selectedSet = new HashSet();
        size = 1;
        multiSelect = false;
        disabled = false;
    }

    /**
     * Adds every policy whose id appears among the map's burnPolicyId values, so several may end
     * up selected. selectedIndex stays 0, so getPolicy returns null for this selection.
     */
    public jiBurnPolicySelect(List burnPolicyList, StringArrayMap msgIdMap, boolean msgIdMapOnly)
    {
        this(burnPolicyList);
        if(msgIdMap.containsKey("burnPolicyId"))
        {
            int policyCount = burnPolicyList.size();
            RedactionPolicyWrapper policy = null;
            for(int i = 0; i < policyCount; i++)
            {
                policy = (RedactionPolicyWrapper)burnPolicyList.get(i);
                if(msgIdMap.containsEntry("burnPolicyId", policy.policyId()))
                    selectedSet.add(policy.policyId());
            }

        }
    }

    /**
     * hiddenParamRequired switches both the field name and the option value format used by render.
     */
    public jiBurnPolicySelect(List burnPolicyList, String selectedPolicyId, boolean hiddenParamRequired)
    {
        this(burnPolicyList);
        this.hiddenParamRequired = hiddenParamRequired;
        addSelected(selectedPolicyId);
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    /**
     * Clears the selection first, so a null or unknown id leaves nothing selected.
     */
    public void setSelected(String selectedPolicyId)
    {
        selectedSet.clear();
        selectedIndex = 0;
        addSelected(selectedPolicyId);
    }

    /**
     * Stops at the first policy with that id and stores its 1-based position: an id held at list
     * position 2 sets selectedIndex to 3.
     */
    private void addSelected(String selectedPolicyId)
    {
        if(selectedPolicyId != null)
        {
            int policyCount = burnPolicyList.size();
            for(int i = 0; i < policyCount; i++)
                if(selectedPolicyId.equals(((RedactionPolicyWrapper)burnPolicyList.get(i)).policyId()))
                {
                    selectedSet.add(selectedPolicyId);
                    selectedIndex = i + 1;
                    return;
                }

        }
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public void setMultiSelect(boolean multiSelect)
    {
        this.multiSelect = multiSelect;
    }

    public void setOnChangeAction(String onChangeAction)
    {
        this.onChangeAction = onChangeAction;
    }

    public void setNoSelection(String optionValue, String optionText, String optionTitle)
    {
        noSelectionOption = optionValue;
        noSelectionText = optionText;
        noSelectionTitle = optionTitle;
    }
    
    /**
     * In hidden mode the field is named "burnpolicy" and its onchange always calls
     * updateConfigPreview, ignoring onChangeAction. Otherwise the field is named "burnPolicyId".
     */
    public void render(Writer writer)
        throws IOException
    {
        String selectName = null;
        if(hiddenParamRequired)
            selectName = "burnpolicy";
        else
            selectName = "burnPolicyId";
        writer.write("<select name=\"" + selectName + "\"");
        writer.write(" id=\"" + selectName + "\"");
        if(hiddenParamRequired)
            writer.write(" onchange=\"updateConfigPreview('" + selectName + "')\"");
        else
        if(onChangeAction != null)
            writer.write(" onchange=\"" + onChangeAction + "\"");
        if(multiSelect)
            writer.write(" multiple=\"true\"");
        if(size > 1)
            writer.write(" size=\"" + size + "\"");
        if(disabled)
            writer.write(" disabled=\"true\"");
        writer.write(" >");
        Object option;
        String optionvalue;
        String optiontext;
        String optionTitle;
        // The no-selection entry has an empty value and is marked selected only when selectedSet
        // is empty. A null title renders as the text "null" because it passes through
        // String.valueOf.
        if(noSelectionOption != null)
        {
            option = new StringBuffer();
            optionvalue = "";
            optiontext = noSelectionText;
            optionTitle = noSelectionTitle;
            ((StringBuffer) (option)).append("<option value=\"").append(optionvalue).append("\" title=\"").append(BoolParser.htmlEncode(String.valueOf(optionTitle))).append("\" ");
            if(selectedSet.isEmpty())
                ((StringBuffer) (option)).append("selected=\"true\" ");
            ((StringBuffer) (option)).append(">").append(BoolParser.htmlEncode(optiontext)).append("</option>");
            writer.write(((StringBuffer) (option)).toString());
        }
        int policyCount = burnPolicyList.size();
        RedactionPolicyWrapper policy = null;
        for(int i = 0; i < policyCount; i++)
        {
            policy = (RedactionPolicyWrapper)burnPolicyList.get(i);
            StringBuffer optionSB = new StringBuffer();
            optionSB.append("<option value=\"");
            StringBuffer valueSB = new StringBuffer();
            // In hidden mode the value is a single-quoted object literal listing the policy id,
            // the query part of the preview source, the annotation source and the destination
            // names. Single quotes are escaped in all but the id, and the whole value is
            // HTML-encoded afterwards.
            if(hiddenParamRequired)
            {
                valueSB.append("{").append("'burnPolicyID':'").append(policy.policyId()).append("','documentID':'");
                String path = policy.getPreviewDocumentSource();
                // keep only the query part of the preview source
                int query = path.indexOf('?');
                if(query != -1 && path.length() > query)
                    path = path.substring(query + 1);
                valueSB.append(escapeSingleQuote(path)).append("','annotID':'").append(escapeSingleQuote(policy.getAnnotationsSource())).append("','destinationFolder':'").append(escapeSingleQuote(policy.getDestinationNames())).append("'}");
            } else
            {
                valueSB.append(policy.policyId());
            }
            optionSB.append(BoolParser.htmlEncode(valueSB.toString()));
            optionSB.append("\" title=\"").append(BoolParser.htmlEncode(String.valueOf(policy.policyTitle()))).append("\" ");
            if(selectedSet.contains(policy.policyId()))
                optionSB.append("selected=\"true\" ");
            // Inactive policies are still listed but cannot be chosen.
            if(!policy.isActive())
                optionSB.append("disabled=\"true\"");
            String title = policy.policyTitle();
            // The label is "name:  title", or just the name when the title is null.
            String policyTitleStr = (title == null ? "" : ":  " + title);
            optionSB.append(">").append(BoolParser.htmlEncode(policy.policyName() + policyTitleStr)).append("</option>");
            optionvalue = optionSB.toString();
            writer.write(optionvalue);
        }

        writer.write("</select>");
    }

    public boolean isHiddenRequired()
    {
        return hiddenParamRequired;
    }

    /**
     * Returns "-1" when no policy is selected.
     */
    public String getCurrentPolicyId()
    {
    	RedactionPolicyWrapper policy = getPolicy();
        if(policy == null)
            return "-1";
        else
            return policy.policyId();
    }

    /**
     * Converts the 1-based selectedIndex into a list position: selectedIndex 3 returns element 2.
     * An index of 0, or one beyond the list size, returns null, with or without a no-selection
     * option.
     */
    public RedactionPolicyWrapper getPolicy()
    {
        if(selectedIndex > burnPolicyList.size())
            return null;
        int index = selectedIndex - 1;
        if(noSelectionOption != null)
        {
            if(selectedIndex == 0)
                index = -1;
            else
                index = selectedIndex - 1;
        }
        if(index != -1)
        {
            RedactionPolicyWrapper currentPolicy = (RedactionPolicyWrapper)burnPolicyList.get(index);
            return currentPolicy;
        } else
        {
            return null;
        }
    }

    /**
     * StringTokenizer is told to return the quote delimiters as tokens, so "it's" becomes "it\'s".
     * The source must be non-null.
     */
    private String escapeSingleQuote(String source)
    {
        if(source.indexOf("'") == -1)
            return source;
        StringTokenizer st = new StringTokenizer(source, "'", true);
        StringBuffer sb = new StringBuffer();
        String token = null;
        while(st.hasMoreTokens()) 
        {
            token = st.nextToken();
            if("'".equals(token))
                sb.append("\\'");
            else
                sb.append(token);
        }
        return sb.toString();
    }
    
    public boolean isEmpty()
    {
        return burnPolicyList.isEmpty();
    }

    /**
     * Advances i only when the policy is kept, so the next entry is checked after a removal.
     * Removing an entry before the selected one decrements selectedIndex; for example, with
     * selectedIndex 3, removing position 0 makes it 2. Removing the selected entry itself leaves
     * selectedIndex unchanged, so it then refers to whichever policy moves into that slot.
     * selectedSet is not changed.
     */
    public void removeNonAccepting(Object criteria)
    {
    	RedactionPolicyWrapper p = null;
        for(int i = 0; i < burnPolicyList.size();)
        {
            p = (RedactionPolicyWrapper)burnPolicyList.get(i);
            if(!p.accepts(criteria))
            {
                burnPolicyList.remove(i);
                if(i < selectedIndex - 1)
                    selectedIndex--;
            }
            else
                i++;
        }
    }

    private List burnPolicyList;
    private String onChangeAction;
    private int size;
    private boolean multiSelect;
    private int selectedIndex;
    private boolean hiddenParamRequired;
    private Object noSelectionOption;
    private String noSelectionTitle;
    private String noSelectionText;
    private boolean disabled;
    private HashSet selectedSet;

}
