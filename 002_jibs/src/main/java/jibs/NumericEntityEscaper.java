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
                buff.append("&#").append((int)cbuff[i]).append(";");
            }
            content = buff.toString();
        }

        return content;
    }
}
