<?xml version="1.0" encoding="UTF-8"?>
<!-- the gateway's search results as an HTML page (SimpleSearch hands in the request's parameters) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="contextPath"/>
  <xsl:param name="start" select="1"/>
  <xsl:param name="pagesize" select="50"/>
  <xsl:param name="mode"/>
  <xsl:param name="type"/>
  <xsl:param name="cid"/>
  <xsl:param name="includefulldata"/>
  <xsl:param name="keywords"/>
  <xsl:template match="/searchResults">
    <html>
      <head><title>Search: <xsl:value-of select="$keywords"/></title></head>
      <body>
        <h1>Search: <xsl:value-of select="$keywords"/></h1>
        <p class="count"><xsl:value-of select="@total"/> records found</p>
        <ol start="{$start}">
          <xsl:for-each select="record">
            <li class="record">
              <a href="{$contextPath}/search?keywords={$keywords}&amp;cid={@cid}&amp;objectid={@objectid}&amp;imageid={@imageid}&amp;fulldata=true">
                <xsl:value-of select="field[@name='title']"/>
              </a>
              <xsl:text> (</xsl:text><xsl:value-of select="@collectionName"/><xsl:text>)</xsl:text>
              <xsl:if test="field[@name!='title']">
                <dl>
                  <xsl:for-each select="field[@name!='title']">
                    <dt><xsl:value-of select="@name"/></dt><dd><xsl:value-of select="."/></dd>
                  </xsl:for-each>
                </dl>
              </xsl:if>
            </li>
          </xsl:for-each>
        </ol>
        <xsl:if test="@total &gt;= $start + $pagesize">
          <a class="next" href="{$contextPath}/search?keywords={$keywords}&amp;start={$start + $pagesize}&amp;pagesize={$pagesize}&amp;fulldata={$includefulldata}">Next page</a>
        </xsl:if>
        <p><a href="{$contextPath}/search">New search</a></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
