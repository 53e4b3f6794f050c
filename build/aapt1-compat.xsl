<?xml version="1.0" encoding="UTF-8"?>
<!-- Rewrites library resource XML into what Debian's aapt1 (API 29) accepts; an identity copy otherwise. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <!-- <id name="x"/> is written as <item type="id" name="x"/> -->
  <xsl:template match="/resources/id">
    <item type="id" name="{@name}"/>
  </xsl:template>
  <!-- an attr listed twice in one styleable is kept once -->
  <xsl:template match="declare-styleable/attr[@name = preceding-sibling::attr/@name]" priority="3"/>
  <!-- android:lStar (API 31) becomes an app attr of the same R field name -->
  <xsl:template match="declare-styleable/attr[@name = 'android:lStar']" priority="2">
    <attr name="android_lStar" format="float"/>
  </xsl:template>
  <!-- an android: attr in a styleable is a reference only, without format or values -->
  <xsl:template match="declare-styleable/attr[starts-with(@name, 'android:')]">
    <attr name="{@name}"/>
  </xsl:template>
  <!-- forward @id/ references need @+id/ -->
  <xsl:template match="@*[starts-with(., '@id/')]">
    <xsl:attribute name="{name()}" namespace="{namespace-uri()}">@+id/<xsl:value-of select="substring-after(., '@id/')"/></xsl:attribute>
  </xsl:template>
</xsl:stylesheet>
