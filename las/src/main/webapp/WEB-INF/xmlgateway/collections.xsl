<?xml version="1.0" encoding="UTF-8"?>
<!-- the gateway's collection list as the searchCollection elements of a search request (all collections) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <xsl:for-each select="collections/collection"><searchCollection cid="{@cid}"/></xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
