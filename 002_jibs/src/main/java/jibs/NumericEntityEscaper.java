/*
 * Turns every character into a decimal numeric entity, so "Aé" becomes "&#65;&#233;"; null and ""
 * come back unchanged.
 */
package jibs;

public class NumericEntityEscaper
{
    public static final String escape(String content)
    {
        if (content != null)
        {
            StringBuffer buff = new StringBuffer();
            char[] cbuff = content.toCharArray();

            for (int i=0; i<cbuff.length; i++)
            {
                // create numeric entity
                int cp = Character.codePointAt(cbuff, i);
                buff.append("&#").append(cp).append(";");
                // A supplementary character takes two chars, so the low surrogate is skipped.
                i += Character.charCount(cp) - 1;
            }
            content = buff.toString();
        }

        return content;
    }
}
