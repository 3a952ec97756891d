/*
 * Turns an XML corrections document into a list of Correction objects with a pull parser. parse
 * moves the parser onto the root tag and hands it to parseCorrections, which walks the root's
 * children and sends each item to parseItem; that method reads the id, text and writtenform
 * children through readText. Each parse method starts on its START_TAG and returns positioned on
 * the matching END_TAG, and skipElement keeps this rule for unknown elements. Any failure makes
 * parse return null rather than a partial list.
 */
package com.ixnotec.speechanywhere.internal;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CorrectionsParser
{
    /**
     * A null namespace makes each require call skip the namespace check and match on tag name
     * alone.
     */
    public static final String namespace = null;

    private List<Correction> parseCorrections(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        List<Correction> corrections = new ArrayList<Correction>();
        parser.require(XmlPullParser.START_TAG, CorrectionsParser.namespace, "corrections");
        
        // we do not care about this data anyway
        parser.getAttributeValue(CorrectionsParser.namespace, "node");
        // Both attributes must be present integers: a missing one yields null, parseInt throws,
        // and parse returns null for the whole document.
        int selectionstart = Integer.parseInt(parser.getAttributeValue(CorrectionsParser.namespace, "selectionstart"));
        int selectionlength = Integer.parseInt(parser.getAttributeValue(CorrectionsParser.namespace, "selectionlength"));

        int iType;
        // Each child element is consumed up to its own end tag by parseItem or skipElement, so the
        // first END_TAG seen here belongs to the root; text between children is ignored.
        while ((iType = parser.next()) != XmlPullParser.END_TAG)
        {
            if (iType == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                if (name.equalsIgnoreCase("item"))
                    corrections.add(parseItem(parser));
                else
                    skipElement(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, CorrectionsParser.namespace, "corrections");

        return corrections;
    }

    private String parseId(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, CorrectionsParser.namespace, "id");
        String data = readText(parser);
        parser.require(XmlPullParser.END_TAG, CorrectionsParser.namespace, "id");
        return data;
    }

    private Correction parseItem(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        Correction correction = new Correction();
        parser.require(XmlPullParser.START_TAG, CorrectionsParser.namespace, "item");

        correction.type = parser.getAttributeValue(CorrectionsParser.namespace, "type");

        String value = parser.getAttributeValue(CorrectionsParser.namespace, "enabled");
        // A missing or empty enabled attribute counts as true; otherwise Boolean.valueOf applies,
        // so "TRUE" gives true but "yes" or "1" gives false.
        correction.enabled = (value != null && !value.isEmpty()) ? Boolean.valueOf(value).booleanValue() : true;

        // we do not care about this data anyway
        value = parser.getAttributeValue(CorrectionsParser.namespace, "source");

        int iType;
        while ((iType = parser.next()) != XmlPullParser.END_TAG)
        {
            if (iType == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                if (name.equalsIgnoreCase("id"))
                    correction.id = parseId(parser);
                else if (name.equalsIgnoreCase("text"))
                    correction.text = parseText(parser);
                else if (name.equalsIgnoreCase("writtenform"))
                    correction.writtenForms.add(parseWrittenForm(parser));
                else
                    skipElement(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, CorrectionsParser.namespace, "item");

        return correction;
    }
    
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, CorrectionsParser.namespace, "text");
        String data = readText(parser);
        parser.require(XmlPullParser.END_TAG, CorrectionsParser.namespace, "text");
        return data;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = "";
        // After the start tag, a TEXT event is kept and nextTag moves to the end tag. For an empty
        // element such as <id/>, next already lands on the END_TAG, so "" is returned and the
        // caller's require still passes; a nested element instead makes that require throw.
        if (parser.next() == XmlPullParser.TEXT)
        {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    private String parseWrittenForm(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, CorrectionsParser.namespace, "writtenform");
        String data = readText(parser);
        parser.require(XmlPullParser.END_TAG, CorrectionsParser.namespace, "writtenform");
        return data;
    }

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();
        // depth counts open elements from the current start tag: for <a><b/></a>, START b makes 2,
        // END b makes 1, END a makes 0, leaving the parser on the end tag of a.
        int depth = 1;
        while (depth != 0)
            switch (parser.next())
            {
            case XmlPullParser.END_TAG:
                --depth;
                break;
            case XmlPullParser.START_TAG:
                ++depth;
                break;
            }

    }

    // ///////////////////////////////////////////////////////////////
    // public API
    // ///////////////////////////////////////////////////////////////
    public class Correction
    {
        public String id;
        public String type;
        public boolean enabled;
        public String text;
        /**
         * Starts as an empty list so parseItem can append each writtenform in document order.
         */
        public List<String> writtenForms = new ArrayList<String>();
    }

    public List<Correction> parse(String s)
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(s));
            // nextTag skips leading whitespace and the XML declaration to reach the root start
            // tag, which parseCorrections then requires to be named corrections.
            parser.nextTag();
            return parseCorrections(parser);
        }
        catch (Exception e)
        {
            // XML and number errors alike end here; the stack trace is printed and the caller
            // receives null, so callers must check for it.
            e.printStackTrace();
        }
        return null;
    }
}
