<?xml version="1.0" encoding="UTF-8"?>
<!-- fnxml annotations to INI: one [CLASSNAME] section per PropDesc with PAGE from F_PAGENUMBER, the other
     F_ attributes as KEY = value lines and TEXT from the F_TEXT element (hex UTF-16, decoded by the converter). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:for-each select="//PropDesc">
      <xsl:text>[</xsl:text><xsl:value-of select="@F_CLASSNAME"/><xsl:text>]&#10;</xsl:text>
      <xsl:text>PAGE = </xsl:text><xsl:value-of select="@F_PAGENUMBER"/><xsl:text>&#10;</xsl:text>
      <xsl:for-each select="@*[starts-with(name(), 'F_') and name() != 'F_CLASSNAME' and name() != 'F_PAGENUMBER']">
        <xsl:value-of select="substring(name(), 3)"/><xsl:text> = </xsl:text><xsl:value-of select="."/><xsl:text>&#10;</xsl:text>
      </xsl:for-each>
      <xsl:if test="F_TEXT">
        <xsl:text>TEXT = </xsl:text><xsl:value-of select="normalize-space(F_TEXT)"/><xsl:text>&#10;</xsl:text>
      </xsl:if>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
